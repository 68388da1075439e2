package com.ats.driver;

import static org.testng.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.testng.annotations.Test;

import com.sun.net.httpserver.HttpServer;

/** The order of the routes when the machine declares a proxy in its environment (no .atsProperties proxy in the test's home). */
public class AtsProxyRoutingTest {

	private static List<Proxy> order(String url, String noProxy) {
		final Map<String, String> environment = noProxy == null ? Map.of("HTTPS_PROXY", "http://proxy.corp:3128")
				: Map.of("HTTPS_PROXY", "http://proxy.corp:3128", "NO_PROXY", noProxy);
		return AtsProxyRouting.order(URI.create(url), environment::get);
	}

	@Test
	public void localAndPrivateAddressesGoDirectOthersTryBothRoutes() {
		final Proxy proxy = AtsProxyRouting.parse("proxy.corp:3128");
		for (String local : new String[] { "https://localhost/", "https://127.0.0.1:8443/", "https://10.1.2.3/", "https://192.168.0.7/",
				"https://172.16.0.1/", "https://172.31.255.1/", "https://169.254.1.1/", "https://[fe80::1]/", "https://[fd00::1]/", "https://printer.local/" }) {
			assertEquals(order(local, null), List.of(Proxy.NO_PROXY), local);
		}
		// 172.32 is not private: a direct attempt first, then the proxy
		assertEquals(order("https://172.32.0.1/", null), List.of(Proxy.NO_PROXY, proxy));
		// a name this machine cannot resolve goes to the proxy first
		assertEquals(order("https://intranet.invalid/", null), List.of(proxy, Proxy.NO_PROXY));
		assertEquals(order("https://app.intranet.invalid/", "*.intranet.invalid"), List.of(Proxy.NO_PROXY));
	}

	@Test
	public void credentialsOfADeclaredProxyGoToThatProxyAlone() throws Exception {
		final HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final List<String> told = new CopyOnWriteArrayList<>();
		other.createContext("/", exchange -> {
			told.add(String.valueOf(exchange.getRequestHeaders().getFirst("Proxy-Authorization")));
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		other.start();
		try {
			AtsProxyRouting.parse("http://user:secret@proxy.corp:3128");
			final Proxy route = AtsProxyRouting.parse("127.0.0.1:" + other.getAddress().getPort());
			AtsProxyRouting.sendVia(HttpRequest.newBuilder(URI.create("http://app.invalid/")).build(), HttpResponse.BodyHandlers.discarding(), route);
			assertEquals(told, List.of("null"));
		} finally {
			other.stop(0);
			AtsProxyRouting.forget();
		}
	}
}
