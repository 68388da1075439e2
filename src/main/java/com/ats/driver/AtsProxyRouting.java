package com.ats.driver;

import com.ats.AtsSingleton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

/**
 * Decides, for each connection the engine opens, whether it goes directly or
 * through the proxy -- and what to do when that decision is wrong.
 *
 * <p>The proxy comes from the project's {@code <proxy>} section, else from the
 * {@code *_proxy} environment variables, the machine's proxy selector and the
 * Windows Internet Settings. Callers ask {@link #order(URI)} for the routes to
 * try, and report through {@link #worked(URI, Proxy)} and
 * {@link #failed(URI, Proxy, String)} which one carried the target, so the
 * next call takes it into account.
 *
 * <p>Loopback, link-local and private addresses are never sent through a proxy.
 */
public final class AtsProxyRouting {

	/** Connect timeout of the clients built here. */
	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);

	/** target -> the route that last carried it. */
	private static final Map<String, Proxy> LEARNED = new ConcurrentHashMap<>();

	/** Messages already spoken about, one line per fact. */
	private static final Set<String> SAID = ConcurrentHashMap.newKeySet();

	/** The console stream as it was when this class was loaded. */
	private static final PrintStream log = System.out;

	/**
	 * No instances: every member is static and the learned routes, messages and clients are shared
	 * by the whole process.
	 */
	private AtsProxyRouting() {
	}

	/**
	 * The order in which routes must be tried for this target: the proxy of the
	 * project when one is named, otherwise the proxy the machine declares along
	 * with a direct attempt, or direct alone when there is none.
	 */
	public static List<Proxy> order(URI target) {
		return order(target, System::getenv);
	}

	/**
	 * The environment is passed in so the variables can be replaced; the public overload reads the
	 * real process environment.
	 */
	static List<Proxy> order(URI target, UnaryOperator<String> environment) {
		AtsSystemProxy explicit = AtsSingleton.getInstance().getProxy();
		if (explicit != null && "manual".equals(explicit.getType())) {
			// A manual proxy is the only route offered, with no direct attempt to fall back on.
			return List.of(explicit.getHttpProxy());
		}
		if (explicit != null && "direct".equals(explicit.getType())) {
			return List.of(Proxy.NO_PROXY);
		}
		Proxy candidate = resolve(target, environment);
		// resolve already answers null for local addresses and for hosts listed in no_proxy, so
		// those always get a single direct route.
		if (candidate == null || candidate.type() == Proxy.Type.DIRECT) {
			return List.of(Proxy.NO_PROXY);
		}
		List<Proxy> order = new ArrayList<>(2);
		// the proxy goes first when it already carried this target or when the
		// name cannot be resolved here; otherwise a direct attempt comes first.
		if (candidate.equals(LEARNED.get(key(target))) || !resolves(target.getHost())) {
			order.add(candidate);
			order.add(Proxy.NO_PROXY);
		} else {
			order.add(Proxy.NO_PROXY);
			order.add(candidate);
		}
		return order;
	}

	/**
	 * Records which route carried this target and speaks once, in the console, of
	 * going through a proxy at all.
	 */
	public static void worked(URI target, Proxy route) {
		if (target == null || route == null) {
			return;
		}
		// The put returns the previous route, so the message is printed only when a target moves
		// onto a new proxy.
		Proxy before = LEARNED.put(key(target), route);
		if (route.type() != Proxy.Type.DIRECT && !route.equals(before)) {
			say("[proxy] " + target.getHost() + " reached through " + address(route));
		}
	}

	/**
	 * Forgets a route that did not carry this target, so the next call decides
	 * again, and speaks about it once.
	 */
	public static void failed(URI target, Proxy route, String reason) {
		if (target == null || route == null) {
			return;
		}
		// The two-argument remove forgets the route only if it is still the learned one; a failure
		// of the other route leaves a route that worked in place.
		LEARNED.remove(key(target), route);
		if (route.type() == Proxy.Type.DIRECT) {
			say("[proxy] " + target.getHost() + " not reachable directly (" + reason + "), trying the proxy");
		} else {
			say("[proxy] " + address(route) + " did not carry " + target.getHost() + " (" + reason + ")");
		}
	}

	/** Drops every learned route, cached resolution, message, client and credential. */
	public static void forget() {
		LEARNED.clear();
		// A name that failed once is cached as unresolvable until this call, even if the network
		// changes later.
		RESOLVES.clear();
		SAID.clear();
		CLIENTS.clear();
		credentials = null;
		REMEMBERED.clear();
	}

	/** Whether the engine can resolve this name. */
	private static final Map<String, Boolean> RESOLVES = new ConcurrentHashMap<>();

	private static boolean resolves(String host) {
		// The lookup blocks on DNS the first time a host is seen; afterwards the cached answer is
		// used.
		return RESOLVES.computeIfAbsent(host, h -> {
			try {
				InetAddress.getByName(h);
				return Boolean.TRUE;
			} catch (UnknownHostException e) {
				say("[proxy] " + h + " is not a name this machine can resolve, trying the proxy first");
				return Boolean.FALSE;
			}
		});
	}

	private static String key(URI target) {
		// Routes are learned per scheme and host, port and path aside: http and https of the same
		// host learn separately, two ports of one host share a route.
		return target.getScheme() + "://" + target.getHost();
	}

	private static String address(Proxy route) {
		// An unresolved address prints as "host/<unresolved>:port"; the marker is dropped so the
		// message reads "host:port".
		return route.address() == null ? route.toString()
				: route.address().toString().replace("/<unresolved>", "");
	}

	/**
	 * Makes the machine's own proxy configuration readable through the JDK
	 * selector by setting {@code java.net.useSystemProxies}, unless that property
	 * is already set.
	 */
	public static synchronized void askTheMachine() {
		// An explicit value, true or false, is respected, and the selector is not wrapped in that
		// case either.
		if (System.getProperty(USE_SYSTEM_PROXIES) != null) {
			return;
		}
		System.setProperty(USE_SYSTEM_PROXIES, "true");
		// The JDK selector is wrapped so that it only answers for schemes a JVM
		// proxy property names; every other scheme goes direct.
		ProxySelector current = ProxySelector.getDefault();
		// Only the JDK's own selector is wrapped; one installed by someone else is left as it is.
		if (current != null && JDK_SELECTOR.equals(current.getClass().getName())) {
			ProxySelector.setDefault(new ProcessDefault(current));
		}
	}

	private static final String USE_SYSTEM_PROXIES = "java.net.useSystemProxies";

	/** {@code sun.net.spi.DefaultProxySelector}, a JDK-internal class that can
	 * only be recognized by its name. A different selector is not replaced. */
	private static final String JDK_SELECTOR = "sun.net.spi.DefaultProxySelector";

	/** Wraps the machine's selector: a scheme with a JVM proxy host property
	 * keeps its answer, every other scheme is answered direct. */
	static final class ProcessDefault extends ProxySelector {

		/** The JVM proxy host properties each scheme honors. A scheme that is not
		 * listed is answered direct. */
		private static final Map<String, String[]> HOST_PROPERTIES = Map.of(
				"http", new String[] { "http.proxyHost", "proxyHost", "socksProxyHost" },
				"https", new String[] { "https.proxyHost", "proxyHost", "socksProxyHost" },
				"ftp", new String[] { "ftp.proxyHost", "ftpProxyHost", "proxyHost", "socksProxyHost" },
				"socket", new String[] { "socksProxyHost" });

		/** The direct answer. */
		private static final List<Proxy> DIRECT = List.of(Proxy.NO_PROXY);

		final ProxySelector machine;

		ProcessDefault(ProxySelector machine) {
			this.machine = machine;
		}

		@Override
		public List<Proxy> select(URI uri) {
			// the contract of select() forbids a null URI.
			if (uri == null) {
				throw new IllegalArgumentException("uri can't be null");
			}
			// Schemes with no proxy host property, and those whose properties are all empty, get a
			// direct answer without asking the machine.
			return declaredByProperties(uri.getScheme()) ? machine.select(uri) : DIRECT;
		}

		@Override
		public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			machine.connectFailed(uri, sa, ioe);
		}

		/**
		 * Whether a JVM property names a proxy host for this scheme; an empty
		 * value counts as absent.
		 */
		static boolean declaredByProperties(String scheme) {
			if (scheme == null) {
				return false;
			}
			String[] names = HOST_PROPERTIES.get(scheme.toLowerCase(Locale.ROOT));
			if (names == null) {
				return false;
			}
			for (String name : names) {
				String host = System.getProperty(name);
				if (host != null && !host.isEmpty()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The proxy the machine declares for this address, or {@code null} to go
	 * direct.
	 */
	public static Proxy resolve(URI target) {
		return resolve(target, System::getenv);
	}

	/**
	 * The environment variables first, then the machine's selector, then the
	 * Windows Internet Settings.
	 *
	 * <p>A PAC file is not interpreted: when one is declared and nothing
	 * answered first, the engine says so once and goes direct.
	 */
	static Proxy resolve(URI target, UnaryOperator<String> environment) {
		if (target == null || target.getHost() == null || isLocalNetwork(target.getHost())) {
			return null;
		}
		Proxy environmental = fromEnvironment(target, environment);
		if (environmental != null) {
			// A no_proxy match stops the search here, so the machine selector and Windows settings
			// are not asked for that host.
			return environmental.type() == Proxy.Type.DIRECT ? null : environmental;
		}
		try {
			// ask the machine's selector, not the wrapper around it
			ProxySelector asked = ProxySelector.getDefault();
			if (asked instanceof ProcessDefault masked) {
				// The wrapper would answer direct for any scheme without JVM properties, hiding
				// the machine's proxy.
				asked = masked.machine;
			}
			// The first non-direct proxy the selector lists wins; a list made only of direct
			// entries falls through to the Windows settings.
			for (Proxy p : asked.select(target)) {
				if (p.type() != Proxy.Type.DIRECT) {
					return p;
				}
			}
		} catch (RuntimeException errorNotWorthFailingOn) {
			// the settings are still queried below
		}
		Proxy windows = WindowsInternetSettings.get().proxyFor(target);
		if (windows != null) {
			return windows;
		}
		if (WindowsInternetSettings.get().hasAutoConfig()) {
			say("[proxy] this machine is configured by a PAC file ("
					+ WindowsInternetSettings.get().autoConfigUrl()
					+ ") and the engine cannot evaluate one. Name the proxy in "
					+ ".atsProperties (<proxy><type>manual</type><host>..</host><port>..</port></proxy>)"
					+ " or set HTTPS_PROXY.");
		}
		return null;
	}

	/**
	 * The {@code http_proxy}/{@code https_proxy}/{@code all_proxy}/{@code no_proxy}
	 * family, read in upper case first, then in lower case. Returns
	 * {@link Proxy#NO_PROXY} for a host named in {@code no_proxy}, {@code null}
	 * when nothing is declared.
	 */
	static Proxy fromEnvironment(URI target, UnaryOperator<String> environment) {
		String host = target.getHost();
		if (host == null) {
			return null;
		}
		// no_proxy is checked before any proxy variable, so a listed host goes direct even when
		// all_proxy is set.
		if (bypasses(host, value(environment, "no_proxy"), ',')) {
			return Proxy.NO_PROXY;
		}
		boolean https = "https".equalsIgnoreCase(target.getScheme());
		String declared = value(environment, https ? "https_proxy" : "http_proxy");
		if (declared == null) {
			declared = value(environment, "all_proxy");
		}
		return declared == null ? null : parse(declared);
	}

	private static String value(UnaryOperator<String> environment, String name) {
		// An upper-case variable that is blank counts as unset, so the lower-case one is read
		// instead.
		String given = environment.apply(name.toUpperCase(Locale.ROOT));
		if (given == null || given.isBlank()) {
			given = environment.apply(name.toLowerCase(Locale.ROOT));
		}
		return given == null || given.isBlank() ? null : given.trim();
	}

	/**
	 * A declared proxy, in the forms {@code host:port}, {@code scheme://host:port}
	 * or {@code host:port/}, optionally carrying {@code user:password@}. The
	 * credentials are remembered for the proxy.
	 */
	static Proxy parse(String declared) {
		String rest = declared.trim();
		int scheme = rest.indexOf("://");
		if (scheme >= 0) {
			rest = rest.substring(scheme + 3);
		}
		rest = trimSlash(rest);
		// The last @ is used, so a password that contains @ stays in the identity part.
		int at = rest.lastIndexOf('@');
		PasswordAuthentication found = null;
		if (at >= 0) {
			String identity = rest.substring(0, at);
			rest = rest.substring(at + 1);
			int colon = identity.indexOf(':');
			if (colon >= 0) {
				// Credentials are kept only when a colon separates user and password; a bare user
				// is dropped.
				found = new PasswordAuthentication(identity.substring(0, colon),
						identity.substring(colon + 1).toCharArray());
				remember(found);
			}
		}
		int colon = rest.lastIndexOf(':');
		// No colon, or a colon at the start, means no host or no port: the declaration is ignored
		// and null goes direct.
		if (colon <= 0) {
			return null;
		}
		try {
			int port = Integer.parseInt(rest.substring(colon + 1));
			// left unresolved: the client resolves the proxy's name itself
			Proxy proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(rest.substring(0, colon), port));
			if (found != null) {
				REMEMBERED.put(proxy, found);
			}
			return proxy;
		} catch (NumberFormatException notAPort) {
			return null;
		}
	}

	private static String trimSlash(String value) {
		return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
	}

	/**
	 * Whether {@code host} is named by an exception list. An entry matches the
	 * host itself and its subdomains, a leading {@code *} or {@code .} aside;
	 * {@code *} matches every host.
	 */
	static boolean bypasses(String host, String list, char separator) {
		if (host == null || list == null || list.isBlank()) {
			return false;
		}
		String needle = host.trim().toLowerCase(Locale.ROOT);
		// Spaces separate entries as well as the given separator; "a.com, b.org" gives a.com and
		// b.org.
		for (String raw : list.split("[" + separator + " ]")) {
			String entry = raw.trim().toLowerCase(Locale.ROOT);
			if (entry.isEmpty()) {
				continue;
			}
			if ("*".equals(entry)) {
				return true;
			}
			// <local> stands for names without a dot and localhost
			if ("<local>".equals(entry)) {
				if (!needle.contains(".") || "localhost".equals(needle)) {
					return true;
				}
				continue;
			}
			String suffix = entry.startsWith("*") ? entry.substring(1) : entry;
			if (suffix.startsWith(".")) {
				suffix = suffix.substring(1);
			}
			if (needle.equals(suffix) || needle.endsWith("." + suffix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loopback, link-local, private and {@code .local} addresses, which are never
	 * sent through a proxy, whatever the machine lists.
	 */
	static boolean isLocalNetwork(String host) {
		// IPv6 literals may come bracketed
		String bare = host.trim().toLowerCase(java.util.Locale.ROOT).replace("[", "").replace("]", "");
		if ("localhost".equals(bare) || "::1".equals(bare) || bare.startsWith("127.")
				|| bare.endsWith(".local")
				// link-local and fc00::/7 unique local IPv6 addresses
				|| bare.startsWith("fe80:")
				|| (bare.contains(":") && (bare.startsWith("fc") || bare.startsWith("fd")))) {
			return true;
		}
		// These prefixes test text only, so a name such as "10.example.com" is treated as local
		// too.
		if (bare.startsWith("10.") || bare.startsWith("192.168.") || bare.startsWith("169.254.")) {
			return true;
		}
		if (bare.startsWith("172.")) {
			String[] octets = bare.split("\\.");
			if (octets.length == 4) {
				try {
					int second = Integer.parseInt(octets[1]);
					return second >= 16 && second <= 31;
				} catch (NumberFormatException ignored) {
				}
			}
		}
		return false;
	}

	/** Volatile: written and read from different threads. */
	private static volatile PasswordAuthentication credentials;

	/** proxy -> the credentials found inside its declared address. */
	private static final Map<Proxy, PasswordAuthentication> REMEMBERED = new ConcurrentHashMap<>();

	/**
	 * Remembers the credentials found inside a declared proxy address.
	 */
	static void remember(PasswordAuthentication value) {
		credentials = value;
	}

	/**
	 * Credentials for the proxy. The user of the project's {@code <proxy>}
	 * section wins over credentials remembered from a declared proxy address.
	 */
	public static PasswordAuthentication credentials() {
		AtsSystemProxy explicit = AtsSingleton.getInstance().getProxy();
		// An empty user in the project section counts as none, and remembered credentials are
		// used.
		if (explicit != null && explicit.getUser() != null && !explicit.getUser().isEmpty()) {
			return new PasswordAuthentication(explicit.getUser(),
					(explicit.getPassword() == null ? "" : explicit.getPassword()).toCharArray());
		}
		return credentials;
	}

	/**
	 * A Basic authorization value built from the known proxy credentials, or
	 * {@code null} when there are none.
	 */
	public static String basicAuthorization() {
		return basic(credentials());
	}

	private static String basic(PasswordAuthentication who) {
		if (who == null) {
			return null;
		}
		// Basic credentials are "user:password" in UTF-8, then Base64; "u" and "p" give "Basic
		// dTpw".
		String pair = who.getUserName() + ":" + new String(who.getPassword());
		return "Basic " + Base64.getEncoder()
				.encodeToString(pair.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A Basic authorization value for this proxy: the user of the project's {@code <proxy>}
	 * section, else the credentials declared inside this proxy's own address, or {@code null}.
	 */
	public static String basicAuthorization(Proxy route) {
		AtsSystemProxy explicit = AtsSingleton.getInstance().getProxy();
		PasswordAuthentication who = explicit != null && explicit.getUser() != null && !explicit.getUser().isEmpty()
				? credentials() : REMEMBERED.get(route);
		return basic(who);
	}

	/**
	 * The clients that follow a route of this class, one per route.
	 */
	private static final Map<Proxy, HttpClient> CLIENTS = new ConcurrentHashMap<>();

	/**
	 * Sends the request through the routes of {@link #order(URI)} in turn. The
	 * route that takes it is recorded through {@link #worked}, each one that did
	 * not through {@link #failed}; the last failure is thrown when none took it.
	 */
	public static <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> body)
			throws IOException, InterruptedException {
		URI target = request.uri();
		List<Proxy> routes = order(target);
		IOException last = null;
		for (Proxy route : routes) {
			try {
				HttpResponse<T> response = sendVia(request, body, route);
				worked(target, route);
				return response;
			} catch (IOException failure) {
				failed(target, route, failure.getClass().getSimpleName()
						+ (failure.getMessage() == null ? "" : ": " + failure.getMessage()));
				last = failure;
			}
		}
		throw last == null ? new IOException("no route to " + target) : last;
	}

	/**
	 * A single route, through the client configured for it, without recording
	 * the outcome.
	 */
	public static <T> HttpResponse<T> sendVia(HttpRequest request, HttpResponse.BodyHandler<T> body, Proxy route)
			throws IOException, InterruptedException {
		return client(route).send(identify(request, route), body);
	}

	/**
	 * Adds a {@code Proxy-Authorization} header when the route is a proxy and
	 * credentials are known, unless the request already carries one.
	 */
	private static HttpRequest identify(HttpRequest request, Proxy route) {
		if (route == null || route.type() == Proxy.Type.DIRECT) {
			return request;
		}
		String authorization = basicAuthorization(route);
		if (authorization == null || request.headers().firstValue("Proxy-Authorization").isPresent()) {
			return request;
		}
		// The filter accepts every header, so the copy keeps all original headers before the
		// authorization is added.
		return HttpRequest.newBuilder(request, (name, value) -> true)
				.header("Proxy-Authorization", authorization).build();
	}

	private static HttpClient client(Proxy route) {
		return CLIENTS.computeIfAbsent(route, proxy -> {
			// allows Basic authentication on proxy tunnels when credentials are
			// known, unless the property was already set
			if (credentials() != null
					&& System.getProperty("jdk.http.auth.tunneling.disabledSchemes") == null) {
				System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
			}
			return HttpClient.newBuilder()
					.connectTimeout(CONNECT_TIMEOUT)
					.followRedirects(HttpClient.Redirect.NORMAL)
					.proxy(proxy.type() == Proxy.Type.DIRECT
							? HttpClient.Builder.NO_PROXY
							: ProxySelector.of((InetSocketAddress) proxy.address()))
					.build();
		});
	}

	private static void say(String message) {
		// Each distinct text is printed once per process, or once after each call to forget.
		if (SAID.add(message)) {
			log.println(message);
		}
	}

	/**
	 * The proxy settings of the current Windows user: whether a proxy is
	 * enabled, its address, the bypass list and the address of a PAC file
	 * ({@code AutoConfigURL}), which is not interpreted (see {@link #resolve}).
	 * Read once per process through {@code reg query}. Off Windows there is
	 * nothing to read and every lookup is empty.
	 */
	static final class WindowsInternetSettings {

		private static final String KEY =
				"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

		private static volatile WindowsInternetSettings read;

		private final boolean enabled;
		private final String server;
		private final String override;
		private final String autoConfig;

		private WindowsInternetSettings(boolean enabled, String server, String override, String autoConfig) {
			this.enabled = enabled;
			this.server = server;
			this.override = override;
			this.autoConfig = autoConfig;
		}

		static WindowsInternetSettings get() {
			// Double-checked locking on a volatile field: the registry is queried once even if
			// threads race here.
			if (read == null) {
				synchronized (WindowsInternetSettings.class) {
					if (read == null) {
						read = load();
					}
				}
			}
			return read;
		}

		private static WindowsInternetSettings load() {
			if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
				return new WindowsInternetSettings(false, null, null, null);
			}
			Map<String, String> values = query();
			return new WindowsInternetSettings("0x1".equalsIgnoreCase(values.get("ProxyEnable")),
					values.get("ProxyServer"), values.get("ProxyOverride"), values.get("AutoConfigURL"));
		}

		private static Map<String, String> query() {
			Map<String, String> values = new HashMap<>();
			try {
				// Merging stderr into stdout means one stream to drain, so the child cannot block
				// on a full error pipe.
				Process process = new ProcessBuilder("reg", "query", KEY).redirectErrorStream(true).start();
				List<String> lines;
				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
					lines = reader.lines().toList();
				}
				// Output is read to its end before waiting, so waitFor does not block on a full
				// pipe; a hung query yields no values.
				if (!process.waitFor(5, TimeUnit.SECONDS)) {
					process.destroyForcibly();
					return values;
				}
				for (String line : lines) {
					// Registry lines are "name type value"; the limit of 3 keeps spaces inside the
					// value.
					String[] columns = line.trim().split("\\s+", 3);
					if (columns.length == 3) {
						values.put(columns[0], columns[2].trim());
					}
				}
			} catch (IOException ignored) {
				// no registry answer : every lookup comes empty
			} catch (InterruptedException interrupted) {
				Thread.currentThread().interrupt();
			}
			return values;
		}

		/** Whether the machine declared a PAC file the engine will not interpret. */
		boolean hasAutoConfig() {
			return autoConfig != null && !autoConfig.isBlank();
		}

		/** The PAC file address, for the warning that names it. */
		String autoConfigUrl() {
			return autoConfig;
		}

		/** The proxy these settings declare for this target, or {@code null} for direct. */
		Proxy proxyFor(URI target) {
			if (!enabled || server == null || server.isBlank()) {
				return null;
			}
			if (AtsProxyRouting.bypasses(target.getHost(), override, ';')) {
				return null;
			}
			String chosen = forScheme(server, "https".equalsIgnoreCase(target.getScheme()));
			return chosen == null ? null : parse(chosen);
		}

		/**
		 * Which of the declared addresses serves this scheme : the
		 * {@code scheme=host:port} entry for it, else the first one without a
		 * scheme, which applies to everything.
		 */
		static String forScheme(String declared, boolean https) {
			String general = null;
			// Entries are split on ';' and spaces, so "http=a:80;https=b:443" gives a:80 for http
			// and b:443 for https.
			for (String piece : declared.split("[; ]")) {
				String entry = piece.trim();
				if (entry.isEmpty()) {
					continue;
				}
				int equals = entry.indexOf('=');
				if (equals < 0) {
					if (general == null) {
						general = entry;
					}
				} else if (entry.substring(0, equals).trim().equalsIgnoreCase(https ? "https" : "http")) {
					return entry.substring(equals + 1).trim();
				}
			}
			return general;
		}
	}
}
