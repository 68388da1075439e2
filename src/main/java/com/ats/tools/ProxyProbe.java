package com.ats.tools;

import com.ats.AtsSingleton;
import com.ats.driver.AtsProxyRouting;

import java.net.Proxy;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;

/**
 * Prints which proxy the ATS configuration and the machine declare for a URL, the route ats-core
 * resolves and the order it would try, then sends one GET through each route and prints the status
 * or the failure.
 *
 * <p>Exit code: 0 if some route opens the URL, 1 if none does.
 *
 * <pre>
 * mvn -q exec:java -Dexec.mainClass=com.ats.tools.ProxyProbe \
 *     -Dexec.args="https://svn.example/repo/" -Dhttps.proxyHost=… -Dhttps.proxyPort=8080
 * </pre>
 */
public class ProxyProbe {

	private static final String DEFAULT_URL = "https://www.google.com/generate_204";

	public static void main(final String[] args) {
		// A blank or missing first argument falls back to the default URL; any other is trimmed
		// first.
		System.exit(run(args.length > 0 && !args[0].isBlank() ? args[0].trim() : DEFAULT_URL));
	}

	static int run(final String url) {
		final URI uri;
		try {
			// URI.create throws IllegalArgumentException on a malformed address, which here ends
			// the run with exit code 1 before any output header.
			uri = URI.create(url);
		} catch (final IllegalArgumentException e) {
			System.out.println("Not an address: " + url);
			return 1;
		}

		System.out.println("ats-core — proxy probe");
		System.out.println("  url        : " + url);
		System.out.println("  machine    : " + System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + " / java " + System.getProperty("java.version"));

		sayWhatAtsDeclares();

		sayWhatTheMachineDeclares();

		final var resolved = AtsProxyRouting.resolve(uri);
		// A null or DIRECT resolution is reported as direct; only a real proxy gets its address
		// printed.
		System.out.println("  resolved   : " + (resolved != null && resolved.type() != Proxy.Type.DIRECT
				? describe(resolved) : "no proxy for this url (direct)"));

		final var routes = AtsProxyRouting.order(uri);
		System.out.println("  order      : " + routes.stream().map(ProxyProbe::describe).toList());
		System.out.println();

		var open = false;
		for (final var route : routes) {
			// |= keeps trying every route even after one opens, so each route gets its own line of
			// output.
			open |= tryOnce(uri, route);
		}

		System.out.println();
		if (open) {
			System.out.println("A path is open. Nothing to configure.");
		} else {
			System.out.println("No path is open. If this machine only gets out through a proxy that asks who is calling "
					+ "(Negotiate/NTLM), no Java client can present the Windows identity of the session: set HTTPS_PROXY, "
					+ "or name the proxy in this machine's .atsProperties (<proxy><type>manual</type><host>..</host><port>..</port>"
					+ "<user>..</user><password>${VAR}</password></proxy>). "
					+ "Otherwise send these lines to support.");
		}
		// Any route answering with any status counts as open, even an error status; only
		// exceptions count as closed.
		return open ? 0 : 1;
	}

	/** Prints the proxy declared in the ATS configuration. */
	private static void sayWhatAtsDeclares() {
		try {
			final var declared = AtsSingleton.getInstance().getProxy();
			// A missing declaration or type is reported as "system", so the "nothing declared"
			// note also covers a null proxy entry.
			final var type = declared != null && declared.getType() != null ? declared.getType() : "system";
			final var said = new StringBuilder("  ats config : <proxy> type=").append(type);
			// declared cannot be null here because type is "manual" only when it came from
			// declared.
			if ("manual".equals(type)) {
				said.append(' ').append(declared.getHost()).append(':').append(declared.getPort());
			}
			if (declared != null && declared.getUser() != null && !declared.getUser().isEmpty()) {
				said.append(" user=").append(declared.getUser());
			}
			if ("system".equals(type)) {
				said.append("  (nothing declared — the machine is asked)");
			}
			System.out.println(said);
		} catch (final Exception e) {
			System.out.println("  ats config : unreadable — " + e);
		}
	}

	/** What the machine hands over by itself: JVM discovery flag, environment, JVM properties — names and shape, never secrets. */
	private static void sayWhatTheMachineDeclares() {
		System.out.println("  discovery  : java.net.useSystemProxies="
				+ System.getProperty("java.net.useSystemProxies", "not set"));

		for (final var name : new String[] { "HTTPS_PROXY", "HTTP_PROXY", "NO_PROXY" }) {
			// The upper-case name wins; the lower-case one is only read when the upper-case one is
			// unset.
			final var value = System.getenv(name) == null ? System.getenv(name.toLowerCase(Locale.ROOT)) : System.getenv(name);
			if (value != null && !value.isBlank()) {
				// credentials written in the proxy address are masked
				System.out.println("  env        : " + name + "=" + value.replaceAll("(^|//)[^/@\\s]*@", "$1***@"));
			}
		}
		for (final var name : new String[] { "https.proxyHost", "http.proxyHost", "http.nonProxyHosts" }) {
			final var value = System.getProperty(name);
			if (value != null && !value.isBlank()) {
				System.out.println("  jvm        : -D" + name + "=" + value);
			}
		}
	}

	/** Sends one GET through the route and prints the status code or the failure, with the elapsed time. */
	private static boolean tryOnce(final URI uri, final Proxy route) {
		// Wall-clock time is taken before building the request so failures also report how long
		// they took.
		final var start = System.currentTimeMillis();
		try {
			final var request = HttpRequest.newBuilder(uri)
					.timeout(Duration.ofSeconds(20))
					.header("User-Agent", "ats-proxy-probe")
					.GET().build();
			// The body is discarded: only reaching the server and its status matter.
			final var response = AtsProxyRouting.sendVia(request, HttpResponse.BodyHandlers.discarding(), route);
			System.out.println("  [" + describe(route) + "] " + response.statusCode()
					+ " in " + (System.currentTimeMillis() - start) + " ms");
			return true;
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			System.out.println("  [" + describe(route) + "] interrupted");
			return false;
		} catch (final Exception e) {
			System.out.println("  [" + describe(route) + "] failed in " + (System.currentTimeMillis() - start)
					+ " ms — " + e.getClass().getSimpleName()
					+ (e.getMessage() == null ? "" : ": " + e.getMessage()));
			return false;
		}
	}

	/** The route as "host:port", or "direct". */
	static String describe(final Proxy proxy) {
		// The address text is trimmed of "/<unresolved>" so an unresolved proxy prints as
		// "host:port".
		return proxy == null || proxy.type() == Proxy.Type.DIRECT
				? "direct" : String.valueOf(proxy.address()).replace("/<unresolved>", "");
	}
}
