/*
 * Two end-to-end runs of generated scripts that handle browser dialogs. The first compiles and
 * runs against the sample page. It reads a confirm's text into a variable and clicks the dialog
 * matched by that text. It then answers a prompt and checks the page's replies and that no dialog
 * is left open. The second serves a page whose frame, on another host name, opens a confirm just
 * before the page navigates away. That run must fail, and its log must say once that the browser
 * closed the confirm.
 */
package com.ats.script.actions;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.Stubs;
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
			// The stages must run in order: generate, then compile its output, then run the suite
			// file; 0 means the run succeeded.
			assertEquals(ATS.run(project, ATS.compile(project, ATS.generate(project)), List.of(suite.toString())), 0);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aConfirmThatTheBrowserClosedIsToldOnce() throws Exception {
		final Path folder = SampleProject.copy();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The port is read before the handler is set, so the default page can point its frame at
		// localhost on the same port. That is a different site from 127.0.0.1.
		final int port = server.getAddress().getPort();
		// the page navigates while its frame of another site (localhost) shows a confirm: the browser closes it
		server.createContext("/", exchange -> {
			final byte[] page = (switch (exchange.getRequestURI().getPath()) {
				// The confirm opens after 300 ms, before the parent navigates at 1500 ms, so it is
				// open when the browser leaves the page.
				case "/ask" -> "<script>setTimeout(function () { confirm('Leave?'); }, 300);</script>";
				case "/next" -> "<p id=\"next\">next</p>";
				default -> "<iframe src=\"http://localhost:" + port + "/ask\"></iframe><script>setTimeout(function () { location.href = '/next'; }, 1500);</script>";
			}).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			Files.writeString(folder.resolve("src/main/ats/main/Leave.ats"), """
					[ats-actions]
					channel-start -> leave -> chrome
					goto-url -> http://127.0.0.1:%d/
					assert-property -> text = next -> P [id = next]
					click[nofail] -> DIALOG
					click -> DIALOG
					channel-close
					""".formatted(port));
			Files.writeString(folder.resolve("src/exec/leave.xml"), "<suite name=\"leave\"><test name=\"leave\"><classes><class name=\"main.Leave\"/></classes></test></suite>");
			// The run returns 1 because the second dialog click has no nofail and finds no dialog.
			assertEquals(Stubs.runSuite(folder, "leave"), 1);
		} finally {
			server.stop(0);
		}
		final String log = Files.readString(folder.resolve("run.log"));
		// The first dialog click must report the confirm the browser closed, and the second must
		// report that no dialog is open.
		assertTrue(log.contains("line 3: [-1] a confirm box [Leave?] was opened, then closed by the browser itself") && log.contains("line 4: [-1] no dialog box open"), log);
	}
}
