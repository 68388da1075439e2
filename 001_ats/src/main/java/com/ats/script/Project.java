package com.ats.script;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.ErrorHandler;

public class Project {

	public static ErrorHandler SILENT_XML_ERRORS;

	public static Project getProjectData(File folder, Object unknown2, Object unknown3) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String getProjectFolderPath() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static Document getProjectProperties() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isValidated() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getDomain() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getVersion() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getDescription() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getGav() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getFolderPath() {
		throw new UnsupportedOperationException("not written yet");
	}

	public AtsScript[] loadScriptsInfo() {
		throw new UnsupportedOperationException("not written yet");
	}

	public AtsScript[] loadScriptsInfo(boolean b) {
		throw new UnsupportedOperationException("not written yet");
	}

	public Path getAtsSourceFolder() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Path getAssetsFolderPath() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Path getJavaSourceFolder() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Path getJavascriptSourceFolder() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Path getPythonSourceFolder() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Path getCSharpSourceFolder() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Path getSuiteSourceFolder() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Path getTargetFolderPath() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Map<String, String> getVariables() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ProjectUser[] getUsers() {
		throw new UnsupportedOperationException("not written yet");
	}

	public HashMap<String, NamedNodeMap> getGroups() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<String> getEnvironmentProperties() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<String> getPasswordNames() {
		throw new UnsupportedOperationException("not written yet");
	}

	public byte[] getUserPicString(String userName) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isDashboardSectionEnabled(String sectionId) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getScriptExecStart() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getScriptExecEnd() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getLogsType() {
		throw new UnsupportedOperationException("not written yet");
	}
}
