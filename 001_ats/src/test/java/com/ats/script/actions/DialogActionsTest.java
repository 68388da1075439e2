package com.ats.script.actions;

import static org.testng.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.generator.ATS;
import com.ats.script.Project;
import com.sun.net.httpserver.HttpServer;

public class DialogActionsTest {

	@Test
	public void scriptAnswersConfirmAndPromptAndReadsTheirTexts() throws Exception {
		final Path folder = SampleProject.copy();
		final HttpServer server = SampleProject.serve();
		try {
			Files.writeString(folder.resolve("src/main/ats/main/Dialogs.ats"), """
					[ats-actions]
					channel-start -> dialogs -> chrome
					goto-url -> %s
					click -> BUTTON [id = ask]
					property-get -> text => question -> DIALOG
					click -> DIALOG [text = $var(question)]
					assert-property -> text = confirmed true -> P [id = answer]
					click -> BUTTON [id = prompt]
					assert-property -> text = Your name? -> DIALOG
					text -> Alice -> DIALOG
					click -> DIALOG
					assert-property -> text = hello Alice -> P [id = answer]
					assert-count -> 0 -> DIALOG
					channel-close
					""".formatted(SampleProject.url(server)));
			final Path suite = folder.resolve("src/exec/dialogs.xml");
			Files.writeString(suite, "<suite name=\"dialogs\"><test name=\"dialogs\"><classes><class name=\"main.Dialogs\"/></classes></test></suite>");

			final Project project = Project.getProjectData(folder.toFile(), null, null);
			assertEquals(ATS.run(project, ATS.compile(project, ATS.generate(project)), List.of(suite.toString())), 0);
		} finally {
			server.stop(0);
		}
	}
}
