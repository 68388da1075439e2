/*
 * Runs suites that click an image found through a template picture and that score the page with
 * security and RGAA audits. A second test runs a suite whose RGAA check asks a stub
 * Anthropic-style provider to judge. The button template is cut at run time from a screenshot of
 * the served sample page, so it matches this machine's rendering; a seeded noise picture serves as
 * a template that cannot be found. Results are read from testng-results.xml, each script's
 * actions.xml and the generated HTML pages.
 */
package com.ats.generator;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.openqa.selenium.By;
import org.openqa.selenium.Rectangle;
import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.Stubs;
import com.ats.driver.ai.LlmStub;
import com.ats.driver.AtsRemoteWebDriver;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.tools.logger.ExecutionLogger;
import com.sun.net.httpserver.HttpServer;

public class ImageAndAuditRunTest {

	/**
	 * `%s` names the template picture: "go" for the cut button, "noise" for the picture that is
	 * nowhere on the page.
	 */
	private static final String SCRIPT = "[ats-header]\nid -> 20\n\n[ats-actions]\nchannel-start -> images -> chrome\n"
			+ "goto-url -> $env(baseUrl)\ntext -> image -> INPUT [id = name]\nclick[try = 1] -> @IMAGE [src = assets:///images/%s.png]\n"
			+ "assert-property -> text = added 2 -> P [id = message]\nchannel-close\n";

	private static final String AUDIT = "[ats-header]\nid -> 21\n\n[ats-actions]\nchannel-start -> audit -> chrome\ngoto-url -> $env(baseUrl)\n"
			+ "check-security[threshold = 60] -> dom, console\ncheck-rgaa[threshold = 50] -> semantic, visual\ncheck-rgaa -> %s\nchannel-close\n";

	private static final String AI_AUDIT = "[ats-header]\nid -> 22\n\n[ats-actions]\nchannel-start -> cart -> chrome\ngoto-url -> $env(baseUrl)\n"
			+ "check-rgaa[level = AA, threshold = 50, ai] -> visual\ncheck-security[threshold = 10] -> console\nchannel-close\n";

	/**
	 * Pale grey text and a script that logs an error stack to the console give the contrast and
	 * console checks something to find.
	 */
	private static final String PALE = "<html lang=\"en\"><head><title>Cart</title></head><body><p id=\"pale\" style=\"color:#ccc\">Delivery in three days</p>"
			+ "<script>console.error(new Error('checkout failed').stack);</script></body></html>";

	/** The button of the sample page, cut from a screenshot of the page, and a picture that is nowhere on it. */
	private static void templates(Path images, String url) throws Exception {
		final ActionTestScript script = new ActionTestScript(new ExecutionLogger());
		final ActionStatus status = new ActionStatus();
		// A separate channel, outside any suite, used only to take the screenshot.
		script.startChannel(status, "cut", "chrome", new ArrayList<>());
		assertTrue(status.isPassed(), status.getMessage());
		try {
			final AtsRemoteWebDriver driver = script.getCurrentChannel().getDriverEngine().getAtsRemoteDriver();
			driver.get(url);
			// The screenshot is in device pixels while getRect is in CSS pixels, so the rectangle
			// is scaled by devicePixelRatio. With ratio 2, a button at x = 10 and width 60 is cut
			// from x = 20 with width 120.
			final BufferedImage screen = ImageIO.read(new ByteArrayInputStream(script.getCurrentChannel().getPageScreenShot()));
			final double ratio = ((Number) driver.executeScript("return window.devicePixelRatio")).doubleValue();
			final Rectangle button = driver.findElement(By.id("go")).getRect();
			ImageIO.write(screen.getSubimage((int) (button.x * ratio), (int) (button.y * ratio), (int) (button.width * ratio), (int) (button.height * ratio)),
					"png", images.resolve("go.png").toFile());
		} finally {
			script.closeChannels();
		}
		final BufferedImage noise = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		// The fixed seed gives the same noise picture on every run.
		final Random random = new Random(7);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				noise.setRGB(x, y, random.nextInt(0xFFFFFF));
			}
		}
		ImageIO.write(noise, "png", images.resolve("noise.png").toFile());
	}

	/**
	 * Matches a dotted key that starts with one of the listed prefixes and continues with a
	 * lower-case letter. The key must not be preceded by a word character, dot, $, slash or
	 * hyphen. "visual.Cart" does not match because C is upper case, while "rgaa.title" would.
	 */
	private static final Pattern RAW_LABEL_KEY = Pattern.compile(
			"(?<![\\w.$/-])(?:rgaa|audit|aiimage|overview|visual|exec|heal|option|covered|mustfail|syssec|vuln|security|design)\\.[a-z][\\w.-]*");

	@Test
	public void imagesAreClickedWhereTheirTemplateIsSeenAndAuditsScoreThePage() throws Exception {
		final Path folder = SampleProject.copy();
		final HttpServer server = SampleProject.serve();
		try {
			final Path images = Files.createDirectories(folder.resolve("src/assets/images"));
			templates(images, SampleProject.url(server));
			final Path scripts = Files.createDirectories(folder.resolve("src/main/ats/images"));
			Files.writeString(scripts.resolve("ClickImage.ats"), SCRIPT.formatted("go"));
			Files.writeString(scripts.resolve("MissingImage.ats"), SCRIPT.formatted("noise"));
			// the fields of the page have no label: the interactive profile scores 0, under the default threshold
			Files.writeString(scripts.resolve("Audit.ats"), AUDIT.formatted("visual"));
			Files.writeString(scripts.resolve("FailedAudit.ats"), AUDIT.formatted("interactive"));
			final Path suite = folder.resolve("src/exec/images.xml");
			Files.writeString(suite, "<suite name=\"images\"><parameter name=\"baseUrl\" value=\"" + SampleProject.url(server) + "\"/>"
					+ "<test name=\"images\"><classes><class name=\"images.ClickImage\"/><class name=\"images.MissingImage\"/>"
					+ "<class name=\"images.Audit\"/><class name=\"images.FailedAudit\"/></classes></test></suite>");

			// Report level 1 with the WCAG lens; exit code 1 is expected because two scripts fail.
			assertEquals(Stubs.runSuite(folder, "images", "-Dats-report=1", "-Dats-report-lens=wcag"), 1, Files.readString(folder.resolve("run.log")));
		} finally {
			server.stop(0);
		}
		final String results = Files.readString(folder.resolve("target/testng-output/testng-results.xml"));
		assertTrue(results.matches("(?s).*<class name=\"images.ClickImage\">\\s*<test-method [^>]*status=\"PASS\".*"), results);
		// ClickImage and Audit pass, while MissingImage and FailedAudit fail.
		assertTrue(results.contains("total=\"4\" passed=\"2\" failed=\"2\""), results);
		assertTrue(results.contains("images.FailedAudit line 4: [-6] 1 RGAA issue(s) found"), results);
		// the recorded actions carry the scores the report reads
		final String audit = Files.readString(folder.resolve("target/images/images.Audit_xml/actions.xml"));
		// The security check over dom and console recorded 2 issues and 4 passed tests.
		assertTrue(audit.contains("<value>{\"types\":\"dom,console\",\"issues\":2,\"passed\":4,"), audit);
		// The semantic and visual RGAA check scored 75 against its threshold of 50.
		assertTrue(audit.contains("\"threshold\":50,\"score\":75,\"rgaa\":{\"tests\":["), audit);
		assertTrue(results.contains("images.MissingImage line 3: [-1] element not found: @IMAGE [src = assets:///images/noise.png]"), results);
		// the playlist banner scores the suite's RGAA results against its threshold, 80% by default
		assertTrue(Files.readString(folder.resolve("target/ats-report.html")).matches("(?s).*RGAA compliance.*\\d+% (passed|failed) \\(threshold 80%\\).*"));
		// every label key that the WCAG copy and the overview ask for has its label: none shows as a raw key
		for (String page : List.of("ats-report-wcag.html", "ats-overview.html")) {
			final Matcher raw = RAW_LABEL_KEY.matcher(Files.readString(folder.resolve("target").resolve(page)));
			if (raw.find()) {
				fail(page + " shows the label key " + raw.group());
			}
		}
	}

	@Test
	public void theRgaaAiOfAnAnthropicProviderJudgesOverThePageDigestAndTheConsoleStackIsFound() throws Exception {
		final Path folder = SampleProject.copy();
		final Path properties = folder.resolve(".atsProjectProperties");
		// A server on a free port that returns the PALE page for every path.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final byte[] body = PALE.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try (LlmStub llm = new LlmStub()) {
			// Adds an anthropic provider labelled "an" that points at the stub, and maps the rgaa
			// need to that label alone.
			Files.writeString(properties, Files.readString(properties).replace("</atsProject>", "<aiproviders><provider name=\"anthropic\" label=\"an\" model=\"m\">"
					+ "<apiKey>k</apiKey><apiUrl>" + llm.url() + "</apiUrl></provider><need id=\"rgaa\" providers=\"an\"/></aiproviders></atsProject>"));
			Files.writeString(Files.createDirectories(folder.resolve("src/main/ats/visual")).resolve("Cart.ats"), AI_AUDIT);
			Files.writeString(folder.resolve("src/exec/cart.xml"), "<suite name=\"cart\"><parameter name=\"baseUrl\" value=\"http://127.0.0.1:"
					+ server.getAddress().getPort() + "/\"/><test name=\"cart\"><classes><class name=\"visual.Cart\"/></classes></test></suite>");
			// The whole suite is expected to pass, exit code 0.
			assertEquals(Stubs.runSuite(folder, "cart"), 0, Files.readString(folder.resolve("run.log")));
		} finally {
			server.stop(0);
		}
		final String actions = Files.readString(folder.resolve("target/cart/visual.Cart_xml/actions.xml"));
		// the pale text, measured by a heuristic, reaches the judge of the only provider of the rgaa need
		assertTrue(actions.contains("RGAA: an judged 1 test(s)"), actions);
		assertTrue(actions.contains("1 console message(s) with a stack trace"), actions);
	}
}
