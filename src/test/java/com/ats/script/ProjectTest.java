/*
 * Builds a throwaway project tree once before the class and checks what Project.getProjectData
 * reads from it. The tree holds a properties XML, an exec folder with one suite XML beside a text
 * file, one user picture and two password files. Each test reads the project again and checks one
 * part: validation, XML values and their defaults, user matching and pictures, groups, dashboard
 * sections, suite and password listing, target and properties-file overrides, and the statics left
 * by the last read. Folders added by single tests go under the same temp root, so the alwaysRun
 * cleanup removes them even after a failure.
 */
package com.ats.script;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.ats.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class ProjectTest {

	/**
	 * Sets domain, name and version, which make the GAV, plus a start class, two variables, one
	 * environment property, two users and one group. Only the first user has a picture and a
	 * system name. The two dashboard sections switch one off and one on. End class, description
	 * and logs type are left out, so their defaults can be checked.
	 */
	private static final String PROPERTIES = """
			<?xml version="1.0" encoding="UTF-8"?>
			<atsProject>
			  <name>sample</name><domain>com.example</domain><version>1.0.0</version>
			  <execution><start>tools.Setup</start></execution>
			  <variables><variable name="baseUrl">http://127.0.0.1:8080</variable><variable name="login">alice</variable></variables>
			  <environment><property>browser</property></environment>
			  <users>
			    <user name="Alice Martin" email="alice@example.com" picture="src/assets/users/alice.png"><system>amartin</system></user>
			    <user name="Bob" email="bob@example.com"/>
			  </users>
			  <groups><group name="smoke" tag="S" color="#2a2" description="quick checks"/></groups>
			  <dashboard><section id="sec-quests" enabled="false"/><section id="sec-team" enabled="true"/></dashboard>
			</atsProject>
			""";

	/**
	 * Written as the first user's picture file, then compared back both as raw bytes and as
	 * Base64.
	 */
	private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

	/**
	 * Parent of the project folder; it has no properties file of its own, so it serves as a folder
	 * that is not a project.
	 */
	private Path temp;
	private File folder;

	@BeforeClass
	public void createProject() throws IOException {
		temp = Files.createTempDirectory("ats-project-test");
		folder = Files.createDirectory(temp.resolve("sample")).toFile();
		final Path root = folder.toPath();
		Files.writeString(root.resolve(".atsProjectProperties"), PROPERTIES, StandardCharsets.UTF_8);
		Files.createDirectories(root.resolve("src/exec"));
		Files.writeString(root.resolve("src/exec/smoke.xml"), "<suite name=\"smoke\"/>", StandardCharsets.UTF_8);
		// A non-XML file in the suite folder, so the suite listing must filter by extension.
		Files.writeString(root.resolve("src/exec/notes.txt"), "not a suite", StandardCharsets.UTF_8);
		Files.createDirectories(root.resolve("src/assets/users"));
		Files.write(root.resolve("src/assets/users/alice.png"), PICTURE);
		// Two .atsc files whose names, without the extension, must come back as the password
		// names.
		Files.createDirectories(root.resolve("src/assets/secret"));
		Files.writeString(root.resolve("src/assets/secret/smtp.atsc"), "x", StandardCharsets.UTF_8);
		Files.writeString(root.resolve("src/assets/secret/db.atsc"), "x", StandardCharsets.UTF_8);
	}

	@AfterClass(alwaysRun = true)
	public void deleteProject() throws IOException {
		Utils.deleteRecursive(temp.toFile());
	}

	@Test
	public void folderWithoutPropertiesIsNotAProject() {
		// temp only contains the project folder and has no properties file, so the read is not
		// validated.
		assertFalse(Project.getProjectData(temp.toFile(), null, null).isValidated());
	}

	@Test
	public void malformedPropertiesIsNotAProject() throws IOException {
		final Path broken = Files.createDirectory(temp.resolve("broken"));
		// The name element is never closed, so the XML cannot be parsed and the project is
		// rejected.
		Files.writeString(broken.resolve(".atsProjectProperties"), "<atsProject><name>x</atsProject>", StandardCharsets.UTF_8);
		assertFalse(Project.getProjectData(broken.toFile(), null, null).isValidated());
	}

	@Test
	public void propertiesAreReadFromTheXml() {
		final Project project = Project.getProjectData(folder, null, null);
		assertTrue(project.isValidated());
		// The GAV joins domain, name and version with colons.
		assertEquals(project.getGav(), "com.example:sample:1.0.0");
		assertEquals(project.getVariables(), Map.of("baseUrl", "http://127.0.0.1:8080", "login", "alice"));
		assertEquals(project.getEnvironmentProperties(), List.of("browser"));
		assertEquals(project.getScriptExecStart(), "tools.Setup");
		// what the file does not set
		assertNull(project.getScriptExecEnd());
		assertEquals(project.getDescription(), "");
		assertEquals(project.getLogsType(), "info");
	}

	@Test
	public void usersMatchTheirNameEmailOrSystemNameIgnoringCase() throws IOException {
		final Project project = Project.getProjectData(folder, null, null);
		final ProjectUser alice = project.getUsers()[0];
		assertTrue(alice.matches("alice martin"));
		assertTrue(alice.matches("ALICE@example.com"));
		assertTrue(alice.matches("AMartin"));
		assertFalse(alice.matches("Bob"));

		// The lookup goes through the system name and returns the picture's bytes; TestNG compares
		// the arrays by content.
		assertEquals(project.getUserPicString("amartin"), PICTURE);
		assertEquals(alice.getPicBase64(), Base64.getEncoder().encodeToString(PICTURE));
		// The second user has no picture attribute, and an unknown name finds no user, so both
		// give null.
		assertNull(project.getUserPicString("Bob"));
		assertNull(project.getUsers()[1].getPicBase64());
		assertNull(project.getUserPicString("nobody"));
	}

	@Test
	public void groupsKeepTheAttributesOfTheirElement() {
		final Project project = Project.getProjectData(folder, null, null);
		// Groups are keyed by their name attribute, and each value keeps the element's attributes
		// as named items.
		assertEquals(project.getGroups().keySet(), Set.of("smoke"));
		assertEquals(project.getGroups().get("smoke").getNamedItem("tag").getNodeValue(), "S");
		assertEquals(project.getGroups().get("smoke").getNamedItem("description").getNodeValue(), "quick checks");
	}

	@Test
	public void dashboardSectionsAreEnabledUnlessSwitchedOff() {
		final Project project = Project.getProjectData(folder, null, null);
		assertFalse(project.isDashboardSectionEnabled("sec-quests"));
		assertTrue(project.isDashboardSectionEnabled("sec-team"));
		// A section absent from the dashboard counts as enabled; only an explicit enabled="false"
		// switches one off.
		assertTrue(project.isDashboardSectionEnabled("sec-groups"));
	}

	@Test
	public void suitesAndPasswordsAreListedFromTheirFolders() {
		final Project project = Project.getProjectData(folder, null, null);
		assertEquals(Utils.listFilesWithExtension(project.getSuiteSourceFolder(), "xml"),
				List.of(folder.toPath().resolve("src/exec/smoke.xml")));
		// Password names drop the .atsc extension and are expected sorted, with db before smtp.
		assertEquals(project.getPasswordNames(), List.of("db", "smtp"));
	}

	@Test
	public void targetAndPropertiesFileCanBeOverridden() throws IOException {
		final Path root = folder.toPath().toAbsolutePath();
		// With no override, the target is "target" under the absolute project path.
		assertEquals(Project.getProjectData(folder, null, null).getTargetFolderPath(), root.resolve("target"));

		final Path other = Files.createDirectory(temp.resolve("other"));
		Files.writeString(other.resolve("project.xml"), PROPERTIES, StandardCharsets.UTF_8);
		// The second argument names the target folder and the third the properties file, both
		// relative to the project folder.
		final Project project = Project.getProjectData(other.toFile(), "out", "project.xml");
		assertTrue(project.isValidated());
		assertEquals(project.getTargetFolderPath(), other.toAbsolutePath().resolve("out"));
	}

	@Test
	public void staticsAnswerForTheLastProjectRead() {
		Project.getProjectData(folder, null, null);
		// a folder that is not a project does not replace it
		Project.getProjectData(temp.toFile(), null, null);
		// The earlier valid read still sets the folder path and the parsed properties document.
		assertEquals(Project.getProjectFolderPath(), folder.getAbsolutePath());
		assertEquals(Project.getProjectProperties().getElementsByTagName("name").item(0).getTextContent(), "sample");
	}
}
