package com.ats.driver.ai;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilderFactory;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.ats.AtsSingleton;
import com.ats.generator.ATS;
import com.sun.net.httpserver.HttpServer;

public class AiProvidersTest {

	private static final String PAGE = "<html><body><input id=\"name\"><button id=\"go\">Go</button><a id=\"help\">Help</a></body></html>";

	private LlmStub stub;
	private AiProviderManager manager;

	@BeforeClass
	public void loadProjectProviders() throws IOException {
		stub = new LlmStub();
		final Path project = Files.createTempDirectory("ats-ai-");
		Files.writeString(project.resolve(".atsProjectProperties"), "<atsProject><name>ai</name><aiproviders>"
				+ "<provider name=\"openai_compatible\" label=\"oa\" model=\"m-oa\"><apiKey>k</apiKey><apiUrl>" + stub.url() + "/v1</apiUrl></provider>"
				+ "<provider name=\"ollama\" label=\"ol\" model=\"m-ol\"><apiUrl>" + stub.url() + "</apiUrl></provider>"
				+ "<provider name=\"anthropic\" label=\"an\" model=\"m-an\"><apiKey>k</apiKey><apiUrl>" + stub.url() + "</apiUrl></provider>"
				+ "<provider name=\"openai\" label=\"unset\" model=\"m\"><apiKey>${ATS_TEST_KEY_NEVER_SET}</apiKey></provider>"
				+ "<need id=\"security\" providers=\"an\"/><need id=\"assert\" providers=\"ol, oa, an\"/>"
				+ "<need id=\"healing\" providers=\"#disabled\"/></aiproviders></atsProject>");
		final String before = AtsSingleton.getInstance().getProjectPath();
		AtsSingleton.getInstance().setProjectPath(project.toString());
		try {
			manager = new ATS().getAiProviderManager();
		} finally {
			AtsSingleton.getInstance().setProjectPath(before);
		}
	}

	@AfterClass(alwaysRun = true)
	public void stopStub() {
		if (stub != null) {
			stub.close();
		}
	}

	@DataProvider
	public Object[][] families() {
		return new Object[][] { { "oa" }, { "ol" }, { "an" } };
	}

	@Test(dataProvider = "families")
	public void providerAnswersAndRunsTheAgentLoopToItsTerminalTool(String label) throws AiProviderException {
		final AiProvider provider = manager.byLabel(label);
		final AiRequestResult answer = provider.sendRequest("Which fields does the login page hold", null, null, null, null, null);
		assertTrue(answer.text().contains("Which fields does the login page hold"), answer.text());
		assertTrue(answer.usage().inputTokens() > 0 && answer.usage().outputTokens() > 0);

		final AiUsageTracker.Key key = new AiUsageTracker.Key(provider.getName(), provider.getReportedModel());
		final AiUsageTracker usage = AtsSingleton.getInstance().getAts().getAiProviderManager().getUsageTracker();
		final int callsBefore = usage.total(key).callCount();

		final AiAgentLoop loop = new AiAgentLoop(provider, 5, AiPurpose.HEAL);
		final AtomicReference<String> proposed = new AtomicReference<>();
		loop.registerTool("get_dom", "Returns the page", "{\"type\":\"object\",\"properties\":{}}", input -> PAGE);
		loop.registerTool("propose_selector", "Terminal tool.", "{\"type\":\"object\",\"properties\":{\"tag\":{\"type\":\"string\"},"
				+ "\"criteria\":{\"type\":\"object\"},\"parent\":{\"type\":\"string\"}},\"required\":[\"tag\",\"criteria\"]}", input -> {
					proposed.set(input);
					return "accepted";
				}, true);
		final AiAgentLoop.AiAgentResult result = loop.run("Heal the selector.",
				AiAgentLoop.buildInitialContent("The element BUTTON [id = go-button] was not found.", null));

		assertEquals(proposed.get().replace(" ", ""), "{\"tag\":\"BUTTON\",\"criteria\":{\"id\":\"go\"}}");
		assertEquals(result.iterations(), 3);
		assertTrue(result.text().contains("accepted"), result.text());
		assertEquals(usage.total(key).callCount(), callsBefore + 3);
	}

	@Test
	public void needsRouteToTheirProvidersAndFailuresAreProviderExceptions() throws Exception {
		assertEquals(labels(manager.providersFor(AiNeed.SECURITY)), List.of("an"));
		assertEquals(labels(manager.providersFor(AiNeed.ASSERT)), List.of("ol", "oa"));
		assertEquals(labels(manager.providersFor(AiNeed.IMAGE)), List.of("oa"));
		assertTrue(manager.providersFor(AiNeed.HEALING).isEmpty());
		assertTrue(manager.isDisabled(AiNeed.HEALING) && !manager.isHealingEnabled() && manager.isProjectConfigured());
		// a key left as an unset ${VAR} skips its provider
		assertNull(manager.byLabel("unset"));
		// healing="true" on the block opts healing in with the default provider, unless a <need> says otherwise
		final String provider = "<provider name=\"ollama\" label=\"h\" model=\"m\"/>";
		final AiProviderManager optedIn = new AiProviderManager();
		optedIn.loadFromXml(xml("<aiproviders healing=\"true\">" + provider + "</aiproviders>"));
		assertTrue(optedIn.isHealingEnabled() && optedIn.firstFor(AiNeed.HEALING).getLabel().equals("h"));
		final AiProviderManager optedOut = new AiProviderManager();
		optedOut.loadFromXml(xml("<aiproviders healing=\"true\">" + provider + "<need id=\"healing\" providers=\"#disabled\"/></aiproviders>"));
		assertTrue(!optedOut.isHealingEnabled() && optedOut.providersFor(AiNeed.HEALING).isEmpty());

		final int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		final AiProvider down = AiProviderManager.createProvider("anthropic", "down", "m", "k", "http://127.0.0.1:" + closed, 5, null, 0, null);
		final AiProviderException e = expectThrows(AiProviderException.class, () -> down.sendRequest("hello", null, null, null, null, null));
		assertTrue(e.getMessage().startsWith("Anthropic request to http://127.0.0.1:" + closed + "/v1/messages failed: connection refused"), e.getMessage());
	}

	@Test
	public void answers429And5xxAreTriedAgain() throws Exception {
		final List<Integer> statuses = new ArrayList<>(List.of(503, 429, 200));
		final HttpServer server = server(exchange -> statuses.isEmpty() ? 500 : statuses.remove(0), new ArrayList<>());
		try {
			final AiProvider provider = AiProviderManager.createProvider("openai_compatible", "r", "m", "k", url(server), 5, null, 0, null);
			assertEquals(provider.sendRequest("q", null, null, null, null, null).text(), "ok");
			assertTrue(statuses.isEmpty());
			final AiProviderException e = expectThrows(AiProviderException.class, () -> provider.sendRequest("q", null, null, null, null, null));
			assertTrue(e.getMessage().startsWith("OpenAI answered HTTP 500"), e.getMessage());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void keyCommandPrintsTheKeyAndIsRunAgainAfterA401() throws Exception {
		final Path counter = Files.createTempFile("ats-key-", ".txt");
		final List<String> keys = new ArrayList<>();
		final HttpServer server = server(exchange -> "Bearer key-1".equals(exchange) ? 401 : 200, keys);
		try {
			final AiProviderManager keyed = new AiProviderManager();
			keyed.loadFromXml(xml("<aiproviders><provider name=\"openai_compatible\" label=\"cmd\" model=\"m\">"
					+ "<apiKey>${ATS_TEST_KEY_NEVER_SET}</apiKey><apiUrl>" + url(server) + "</apiUrl>"
					+ "<apiKeyCommand>echo minting; n=$(($(cat " + counter + ") + 1)); echo $n > " + counter + "; echo key-$n</apiKeyCommand>"
					+ "<header name=\"X-Gateway\">gw</header></provider></aiproviders>"));
			final AiProvider provider = keyed.byLabel("cmd");
			assertEquals(provider.sendRequest("q", null, null, null, null, null).text(), "ok");
			assertEquals(provider.sendRequest("q", null, null, null, null, null).text(), "ok");
			assertEquals(keys, List.of("Bearer key-1 gw", "Bearer key-2 gw", "Bearer key-2 gw"));
		} finally {
			server.stop(0);
			Files.deleteIfExists(counter);
		}
	}

	/** A server answering the status chosen from the Authorization header, with an OpenAI-style "ok". */
	private static HttpServer server(java.util.function.Function<String, Integer> status, List<String> seen) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String auth = exchange.getRequestHeaders().getFirst("Authorization");
			seen.add(auth + " " + exchange.getRequestHeaders().getFirst("X-Gateway"));
			final int code = status.apply(auth);
			final byte[] body = (code == 200 ? "{\"choices\":[{\"message\":{\"content\":\"ok\"}}],\"usage\":{\"prompt_tokens\":1,\"completion_tokens\":1}}"
					: "{\"error\":\"busy\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Retry-After", "0");
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static Element xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
	}

	private static List<String> labels(List<AiProvider> providers) {
		return providers.stream().map(AiProvider::getLabel).toList();
	}
}
