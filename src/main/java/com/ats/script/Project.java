package com.ats.script;

import com.ats.generator.GeneratorReport;
import com.ats.generator.parsers.Lexer;
import com.ats.tools.Utils;
import com.ats.tools.logger.levels.AtsLogger;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An ATS project folder, as described by its {@code .atsProjectProperties} file:
 *
 * <pre>
 * .atsProjectProperties      the project's XML properties (name, domain, version, variables, users…)
 * src/main/ats/**.ats        the scripts, named by their path: a/b/c.ats is a.b.c
 * src/main/java, src/main/javascript, src/main/python, src/main/csharp   the subscripts
 * src/exec/*.xml             the TestNG suites
 * src/assets                 the data files (and the password vault, under secret/)
 * libs                       the libraries
 * target                     the build and execution output
 * </pre>
 *
 * A folder without a readable properties file is not a project: {@link #isValidated()} is false.
 */
public class Project {

	/** The properties file, at the root of the project folder. */
	private static final String PROPERTIES_FILE = ".atsProjectProperties";

	private static final String TARGET_FOLDER = "target";
	private static final String ATS_EXTENSION = ".ats";

	/** The password vault keeps one file per password: {@code src/assets/secret/<name>.atsc}. */
	private static final String PASSWORDS_FOLDER = "secret";
	private static final String PASSWORD_EXTENSION = "atsc";

	private static final String DEFAULT_LOGS_TYPE = "info";

	/** Ignores warnings and errors; a fatal error still stops the parse, without being printed. */
	public static final ErrorHandler SILENT_XML_ERRORS = new ErrorHandler() {
		@Override
		public void warning(final SAXParseException e) {
			// ignored
		}

		@Override
		public void error(final SAXParseException e) {
			// ignored
		}

		@Override
		public void fatalError(final SAXParseException e) throws SAXException {
			throw e;
		}
	};

	/** The folder of the last project read by getProjectData, "" until one is read. */
	private static volatile String lastFolderPath = "";

	/** The properties of the last project read by getProjectData, null until one is read. */
	private static volatile Document lastProperties;

	private final Path folder;
	private final Path targetFolder;
	private final Document properties;

	private String name = "";
	private String domain = "";
	private String version = "";
	private String description = "";
	private String logsType = DEFAULT_LOGS_TYPE;
	private String scriptExecStart;
	private String scriptExecEnd;
	private final Map<String, String> variables = new LinkedHashMap<>();
	private final List<String> environmentProperties = new ArrayList<>();
	private final List<ProjectUser> users = new ArrayList<>();
	private final HashMap<String, NamedNodeMap> groups = new HashMap<>();
	private final Set<String> disabledSections = new HashSet<>();

	private Project(final Path folder, final Path targetFolder, final Document properties) {
		this.folder = folder;
		this.targetFolder = targetFolder;
		this.properties = properties;
		if (properties != null) {
			load(properties.getDocumentElement());
		}
	}

	/**
	 * Reads a project folder. The result is never null: see {@link #isValidated()}.
	 *
	 * @param folder         the project folder
	 * @param targetFolder   the output folder, relative to the project folder or absolute; null for {@code target}
	 * @param propertiesFile the properties file, relative to the project folder or absolute; null for {@code .atsProjectProperties}
	 * @return the project
	 */
	public static Project getProjectData(final File folder, final String targetFolder, final String propertiesFile) {
		final Path root = folder.toPath().toAbsolutePath().normalize();
		// An absolute target or properties path replaces the project folder, as Path.resolve does.
		final Path target = root.resolve(targetFolder == null ? TARGET_FOLDER : targetFolder);
		final Path file = root.resolve(propertiesFile == null ? PROPERTIES_FILE : propertiesFile);

		final Project project = new Project(root, target, readProperties(file));
		// A folder that is not a project leaves the last project in place.
		if (project.isValidated()) {
			lastFolderPath = root.toString();
			lastProperties = project.properties;
		}
		return project;
	}

	/**
	 * @return the folder of the last project read by getProjectData, "" when no project has been read
	 */
	public static String getProjectFolderPath() {
		return lastFolderPath;
	}

	/**
	 * @return the properties of the last project read by getProjectData, null when no project has been read
	 */
	public static Document getProjectProperties() {
		return lastProperties;
	}

	/** The properties document, null when the file is missing or is not well-formed XML. */
	private static Document readProperties(final Path file) {
		// A missing file or a folder gives null without parsing, and the project is not validated.
		if (!Files.isRegularFile(file)) {
			return null;
		}
		try {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The file is written by hand or by tools: a DOCTYPE is refused and no entity is
			// expanded, so reading it never fetches anything.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			final DocumentBuilder builder = dbf.newDocumentBuilder();
			builder.setErrorHandler(SILENT_XML_ERRORS);
			// Any parse or configuration failure gives null, the same as a missing file.
			return builder.parse(file.toFile());
		} catch (final ParserConfigurationException | SAXException | IOException e) {
			return null;
		}
	}

	private void load(final Element root) {
		name = text(root, "name", "");
		domain = text(root, "domain", "");
		version = text(root, "version", "");
		description = text(root, "description", "");

		final String logs = text(root, "logsType", DEFAULT_LOGS_TYPE);
		// An empty logsType element also falls back to info, not only a missing one.
		logsType = logs.isEmpty() ? DEFAULT_LOGS_TYPE : logs;

		final Element execution = child(root, "execution");
		if (execution != null) {
			// A missing start or end element leaves that script null.
			scriptExecStart = text(execution, "start", null);
			scriptExecEnd = text(execution, "end", null);
		}

		for (final Element variable : children(child(root, "variables"), "variable")) {
			// The value is kept untrimmed, unlike the other texts. A repeated name keeps its first
			// position and takes the last value.
			variables.put(variable.getAttribute("name"), variable.getTextContent());
		}

		for (final Element property : children(child(root, "environment"), "property")) {
			environmentProperties.add(property.getTextContent().trim());
		}

		for (final Element user : children(child(root, "users"), "user")) {
			final List<String> systemNames = new ArrayList<>();
			for (final Element system : children(user, "system")) {
				systemNames.add(system.getTextContent().trim());
			}
			// A missing name or email gives null. The picture path is resolved against the project
			// folder, and an absolute path replaces it.
			users.add(new ProjectUser(attribute(user, "name"), attribute(user, "email"),
					systemNames.toArray(new String[0]),
					user.hasAttribute("picture") ? folder.resolve(user.getAttribute("picture").trim()) : null));
		}

		for (final Element group : children(child(root, "groups"), "group")) {
			// A repeated group name keeps the attributes of the last group.
			groups.put(group.getAttribute("name"), group.getAttributes());
		}

		for (final Element section : children(child(root, "dashboard"), "section")) {
			// Only an explicit "false", in any case and with spaces around, disables a section. A
			// section without the attribute stays enabled.
			if ("false".equalsIgnoreCase(section.getAttribute("enabled").trim())) {
				disabledSections.add(section.getAttribute("id"));
			}
		}
	}

	/** The first child element of that name, null when there is none (or no parent). */
	private static Element child(final Element parent, final String tag) {
		final List<Element> found = children(parent, tag);
		// List.getFirst needs Java 21.
		return found.isEmpty() ? null : found.getFirst();
	}

	/** The child elements of that name, in document order; none when the parent is null. */
	private static List<Element> children(final Element parent, final String tag) {
		final List<Element> found = new ArrayList<>();
		if (parent != null) {
			for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
				// Only direct children are matched, not deeper descendants, and the tag is
				// compared case-sensitively.
				if (node instanceof Element element && tag.equals(element.getTagName())) {
					found.add(element);
				}
			}
		}
		return found;
	}

	/** The trimmed text of the first child element of that name, or the default when there is none. */
	private static String text(final Element parent, final String tag, final String defaultValue) {
		final Element element = child(parent, tag);
		// getTextContent also joins the text of nested elements.
		return element == null ? defaultValue : element.getTextContent().trim();
	}

	/** The trimmed value of the attribute, null when the element does not carry it. */
	private static String attribute(final Element element, final String attribute) {
		return element.hasAttribute(attribute) ? element.getAttribute(attribute).trim() : null;
	}

	//-------------------------------------------------------------------------------------------------
	// properties
	//-------------------------------------------------------------------------------------------------

	/** @return true when the folder holds a readable properties file */
	public boolean isValidated() {
		return properties != null;
	}

	public String getName() {
		return name;
	}

	public String getDomain() {
		return domain;
	}

	public String getVersion() {
		return version;
	}

	public String getDescription() {
		return description;
	}

	/** @return the Maven coordinates of the project: {@code domain:name:version} */
	public String getGav() {
		// Example: domain org.demo, name shop, version 1.0 gives org.demo:shop:1.0. Missing parts
		// leave empty fields between the colons.
		return domain + ":" + name + ":" + version;
	}

	/** @return the value of {@code logsType}, {@code info} when the project does not set it */
	public String getLogsType() {
		return logsType;
	}

	/** @return the script run once before a whole execution, null when the project has none */
	public String getScriptExecStart() {
		return scriptExecStart;
	}

	/** @return the script run once after a whole execution, null when the project has none */
	public String getScriptExecEnd() {
		return scriptExecEnd;
	}

	/** @return the project variables, name to value, in the order of the file */
	public Map<String, String> getVariables() {
		return variables;
	}

	/** @return the names of the execution variables that the suites give a value */
	public List<String> getEnvironmentProperties() {
		return environmentProperties;
	}

	public ProjectUser[] getUsers() {
		// Returns a new array on each call; changing it does not change the project's list.
		return users.toArray(new ProjectUser[0]);
	}

	/** @return the execution groups, name to the attributes of the group element (tag, color, description…) */
	public HashMap<String, NamedNodeMap> getGroups() {
		return groups;
	}

	/** @return false only for a section that the project switches off with {@code enabled="false"} */
	public boolean isDashboardSectionEnabled(final String sectionId) {
		return !disabledSections.contains(sectionId);
	}

	/**
	 * @param userName a name, an email or a system name of a project user
	 * @return the content of that user's picture file, null when no user matches or the user has no picture
	 * @throws IOException when the picture file cannot be read
	 */
	public byte[] getUserPicString(final String userName) throws IOException {
		// The first matching user wins, in the order of the file.
		for (final ProjectUser user : users) {
			if (user.matches(userName)) {
				return user.getPicture();
			}
		}
		return null;
	}

	/**
	 * @return the names of the passwords of the project's vault, sorted; the values are not read
	 */
	public List<String> getPasswordNames() {
		final List<String> names = new ArrayList<>();
		for (final Path file : Utils.listFilesWithExtension(getAssetsFolderPath().resolve(PASSWORDS_FOLDER), PASSWORD_EXTENSION)) {
			final String fileName = file.getFileName().toString();
			// Removes the dot and the extension, 5 characters: "db.atsc" gives "db".
			names.add(fileName.substring(0, fileName.length() - PASSWORD_EXTENSION.length() - 1));
		}
		return names;
	}

	//-------------------------------------------------------------------------------------------------
	// folders
	//-------------------------------------------------------------------------------------------------

	/** @return the absolute path of the project folder */
	public String getFolderPath() {
		return folder.toString();
	}

	public Path getAtsSourceFolder() {
		return folder.resolve("src").resolve("main").resolve("ats");
	}

	public Path getJavaSourceFolder() {
		return folder.resolve("src").resolve("main").resolve("java");
	}

	public Path getJavascriptSourceFolder() {
		return folder.resolve("src").resolve("main").resolve("javascript");
	}

	public Path getPythonSourceFolder() {
		return folder.resolve("src").resolve("main").resolve("python");
	}

	public Path getCSharpSourceFolder() {
		return folder.resolve("src").resolve("main").resolve("csharp");
	}

	public Path getAssetsFolderPath() {
		return folder.resolve("src").resolve("assets");
	}

	/** @return the folder of the TestNG suites */
	public Path getSuiteSourceFolder() {
		return folder.resolve("src").resolve("exec");
	}

	public Path getTargetFolderPath() {
		return targetFolder;
	}

	//-------------------------------------------------------------------------------------------------
	// scripts
	//-------------------------------------------------------------------------------------------------

	/** Same as {@code loadScriptsInfo(true)}. */
	public AtsScript[] loadScriptsInfo() {
		return loadScriptsInfo(true);
	}

	/**
	 * Reads every script of the project, in the order of their paths.
	 *
	 * @param log whether a script that cannot be read is reported
	 * @return the scripts read; a script the lexer cannot read is left out
	 */
	public AtsScript[] loadScriptsInfo(final boolean log) {
		final Path source = getAtsSourceFolder();
		// A project without a script folder has no scripts; this is not an error.
		if (!Files.isDirectory(source)) {
			return new AtsScript[0];
		}

		final List<Path> files;
		try (Stream<Path> walk = Files.walk(source)) {
			// Includes subfolders, sorted by natural Path order, so the result is stable from run
			// to run.
			files = walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(ATS_EXTENSION))
					.sorted().toList();
		} catch (final IOException e) {
			// An error while walking stops the whole load instead of skipping the file.
			throw new UncheckedIOException(e);
		}

		// One lexer reads every script of this load.
		final Lexer lexer = new Lexer(this, new GeneratorReport(), Script.DEFAULT_CHARSET);
		final List<AtsScript> scripts = new ArrayList<>();
		for (final Path file : files) {
			final AtsScript script = lexer.loadScript(file.toFile());
			// A script the lexer returns as null is left out, so the result can be shorter than
			// the file list.
			if (script != null) {
				scripts.add(script);
			} else if (log) {
				AtsLogger.printLog("unreadable ATS script: " + file);
			}
		}
		return scripts.toArray(new AtsScript[0]);
	}
}
