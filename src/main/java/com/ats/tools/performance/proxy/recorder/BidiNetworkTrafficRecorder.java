package com.ats.tools.performance.proxy.recorder;

import com.ats.generator.ATS;
import com.ats.tools.GeolocationService;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.bidi.BiDi;
import org.openqa.selenium.bidi.HasBiDi;
import org.openqa.selenium.bidi.module.Network;
import org.openqa.selenium.bidi.network.BaseParameters;
import org.openqa.selenium.bidi.network.BeforeRequestSent;
import org.openqa.selenium.bidi.network.FetchError;
import org.openqa.selenium.bidi.network.FetchTimingInfo;
import org.openqa.selenium.bidi.network.Header;
import org.openqa.selenium.bidi.network.ResponseData;
import org.openqa.selenium.bidi.network.ResponseDetails;
import org.openqa.selenium.bidi.protocol.network.AddDataCollectorParameters;
import org.openqa.selenium.bidi.protocol.network.DataType;
import org.openqa.selenium.bidi.protocol.network.GetDataParameters;
import org.openqa.selenium.remote.Augmenter;

/**
 * Records the traffic of a browser session through its WebDriver BiDi network events: each request
 * with its answer, headers, cookies, timings and the country of its server, in the page that was
 * current when it was sent. The body of an answer is read from the browser only when asked. Each
 * exchange is handed to the exchange listener on a thread of its own, in full once its answer
 * started (or ended, when no start was told), and for the properties that need the body once it
 * ended: a page may never read the body of an answer, which then never ends. The recording is
 * written as a HAR 1.2 file.
 */
public class BidiNetworkTrafficRecorder implements NetworkTrafficRecorder {

	/** Largest answer body the browser keeps for a later read, in bytes. */
	private static final long MAX_BODY_SIZE = 20L * 1024 * 1024;

	/** The name of the threads on which Selenium hands over each message of its BiDi connections. */
	private static final String BIDI_THREAD = "BiDi Connection";

	/** How long none of those threads must be busy for the events already read to be taken as handled, in milliseconds. */
	private static final long EVENTS_QUIET = 150;

	/** One request and, once started, its answer. */
	private static final class Exchange {
		private final String requestId;
		private final String url;
		private final String method;
		private final long startedAt;
		private final List<HeaderEntry> requestHeaders;
		private final List<CookieEntry> cookies;
		private final long requestHeadersSize;
		private final String pageRef;
		private final String pageTitle;
		private int status;
		private String statusText = "";
		private String protocol = "";
		private List<HeaderEntry> responseHeaders = List.of();
		private String mimeType = "";
		/**
		 * -1 while the size of the body is unknown.
		 */
		private long bodySize = -1;
		private long timeMs;
		private HarTiming timings;
		/**
		 * Address of the server, country code, country name; each null when unknown.
		 */
		private String[] location = new String[3];
		private volatile String body;
		/**
		 * Position in exchanges, -1 until kept. Written under the exchanges lock, read without it
		 * by the waits, hence volatile.
		 */
		private volatile int index = -1;

		private Exchange(BaseParameters event, NavigableMap<Long, String[]> pages) {
			this.requestId = event.getRequest().getRequestId();
			this.url = event.getRequest().getUrl();
			this.method = event.getRequest().getMethod();
			final FetchTimingInfo timings = event.getRequest().getTimings();
			// Timings are relative to the time origin, in ms. For example, origin 1000.0 and
			// requestTime 12.6 give 1013. Without an origin, the event's own timestamp is used.
			this.startedAt = timings != null && timings.getTimeOrigin() > 0 ? Math.round(timings.getTimeOrigin() + timings.getRequestTime()) : event.getTimestamp();
			this.requestHeaders = headers(event.getRequest().getHeaders());
			this.cookies = event.getRequest().getCookies().stream()
					.map(c -> new CookieEntry(c.getName(), c.getValue().getValue(), c.getDomain(), c.getPath(), c.isSecure(), c.isHttpOnly())).toList();
			this.requestHeadersSize = event.getRequest().getHeadersSize();
			// the page of the time the request was sent, however late its event comes
			final String[] page = pages.floorEntry(Math.max(startedAt, pages.firstKey())).getValue();
			this.pageRef = page[0];
			this.pageTitle = page[1];
		}

		private NetworkRequestDetail detail() {
			return new NetworkRequestDetail(url, method, status, timeMs, requestHeaders, responseHeaders, cookies, location[1], location[2]);
		}
	}

	/**
	 * The position in this list is the index the getters, summaries and listener use.
	 */
	private final List<Exchange> exchanges = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by request id and redirect count, so each hop of a redirect is an exchange of its own.
	 */
	private final Map<String, Exchange> inFlight = new ConcurrentHashMap<>();
	/**
	 * Keys whose exchange was opened by a later event, so a late beforeRequestSent opens no second
	 * one.
	 */
	private final Set<String> openedFirst = ConcurrentHashMap.newKeySet();
	/**
	 * Keys already completed or failed, kept for the whole recording, so a second ending event is
	 * ignored.
	 */
	private final Set<String> ended = ConcurrentHashMap.newKeySet();
	private final List<HarPage> pages = new CopyOnWriteArrayList<>();
	private final Map<String, String[]> locations = new ConcurrentHashMap<>();
	private final AtomicInteger errors = new AtomicInteger();

	private volatile List<Pattern> whitelist = List.of();
	private volatile NetworkExchangeListener listener;
	private volatile boolean paused;
	private volatile boolean active;
	/** The shortest time an event took to come, with the difference of the clocks. */
	private long lag = Long.MAX_VALUE;
	/** The id and title of each page, by the time it started. */
	private final NavigableMap<Long, String[]> pageStarts = new ConcurrentSkipListMap<>();

	private ExecutorService deliveries;
	private BiDi bidi;
	private Network network;
	private org.openqa.selenium.bidi.protocol.module.Network dataModule;
	private String collector;

	/**
	 * Starts listening to the network events of the session, which must have been opened with the
	 * capability <code>webSocketUrl</code>.
	 *
	 * @param headers regular expressions of the URLs to record (all of them when empty)
	 */
	@Override
	public void startRecording(WebDriver driver, List<String> headers) {
		// A driver without BiDi, such as a remote one, is augmented to expose it.
		final WebDriver bidiDriver = driver instanceof HasBiDi ? driver : new Augmenter().augment(driver);
		bidi = ((HasBiDi) bidiDriver).getBiDi();
		dataModule = new org.openqa.selenium.bidi.protocol.module.Network(bidiDriver);
		// The collector must exist before the answers come for their bodies to be kept for
		// getData. Bodies over MAX_BODY_SIZE are not kept.
		collector = dataModule.addDataCollector(new AddDataCollectorParameters(List.of(DataType.RESPONSE), MAX_BODY_SIZE)).getCollector();
		// One thread, so deliveries reach the listener in the order they were kept. As a daemon it
		// does not keep the JVM alive.
		deliveries = Executors.newSingleThreadExecutor(r -> {
			final Thread thread = new Thread(r, "ats-network-recorder");
			thread.setDaemon(true);
			return thread;
		});
		setWhitelistUrls(headers);
		network = new Network(bidiDriver);
		network.onBeforeRequestSent(this::requestSent);
		network.onResponseStarted(this::responseStarted);
		network.onResponseCompleted(this::responseCompleted);
		network.onFetchError(this::fetchFailed);
		// recordable() refuses every event until this is set.
		active = true;
		startNewPage(CHANNEL_STARTED_PAGEID, "channel start");
	}

	/** The requests sent from now on belong to this page. */
	@Override
	public void startNewPage(String pageId, String additionalInfo) {
		// Keyed by millisecond: a second page started in the same millisecond replaces the first
		// here, though both stay in pages.
		pageStarts.put(System.currentTimeMillis(), new String[] { pageId, additionalInfo });
		pages.add(HarPage.builder().id(pageId).title(additionalInfo).startedDateTime(ZonedDateTime.now()).build());
	}

	/** While paused, new requests are not recorded; those already sent are still finished. */
	@Override
	public void pauseRecording(boolean value) {
		paused = value;
	}

	/** Stops listening; what was recorded stays readable. */
	@Override
	public void stopRecording() {
		if (!active) {
			return;
		}
		active = false;
		try {
			network.close();
		} catch (RuntimeException e) {
			// the session may already be gone
		}
		// Deliveries already queued still run; later ones are rejected in keep.
		deliveries.shutdown();
	}

	@Override
	public void setWhitelistUrls(List<String> urlWhiteList) {
		final List<Pattern> patterns = new ArrayList<>();
		if (urlWhiteList != null) {
			// Blank entries are dropped. An invalid expression throws PatternSyntaxException.
			// Patterns are used with find, so they match anywhere in the URL.
			urlWhiteList.stream().filter(p -> p != null && !p.isBlank()).forEach(p -> patterns.add(Pattern.compile(p.trim())));
		}
		whitelist = patterns;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setExchangeListener(NetworkExchangeListener listener) {
		this.listener = listener;
	}

	@Override
	public int getRequestCount() {
		return exchanges.size();
	}

	@Override
	public int getInFlightCount() {
		return inFlight.size();
	}

	@Override
	public int getErrorCount() {
		return errors.get();
	}

	@Override
	public List<NetworkRequestSummary> getRequestSummaries() {
		return exchanges.stream().map(x -> new NetworkRequestSummary(x.url, x.method, x.status, x.timeMs, x.startedAt, x.pageRef, x.pageTitle)).toList();
	}

	@Override
	public NetworkRequestDetail getRequestDetail(int index) {
		return index >= 0 && index < exchanges.size() ? exchanges.get(index).detail() : null;
	}

	/** Reads the body of an answer from the browser the first time it is asked; null when it cannot be had. */
	@Override
	public String getResponseBody(int index) {
		if (index < 0 || index >= exchanges.size()) {
			return null;
		}
		final Exchange exchange = exchanges.get(index);
		// No read for an exchange without a status, such as a failed fetch. A failed read returns
		// null and is tried again next time.
		if (exchange.body == null && exchange.status > 0) {
			try {
				final Map<String, Object> bytes = dataModule.getData(new GetDataParameters(DataType.RESPONSE, exchange.requestId).setCollector(collector)).getBytes().toMap();
				final String value = String.valueOf(bytes.get("value"));
				// The decoded bytes are taken as UTF-8, whatever charset the answer declared.
				exchange.body = "base64".equals(bytes.get("type")) ? new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8) : value;
			} catch (RuntimeException e) {
				return null;
			}
		}
		return exchange.body;
	}

	@Override
	public long getResponseBodySize(int index) {
		return index >= 0 && index < exchanges.size() ? exchanges.get(index).bodySize : -1;
	}

	/**
	 * Waits, at most the given time, for the events that the browser sent until now to be handled: a
	 * round trip to the browser comes back once they were read, but Selenium hands each message to a
	 * thread of its own, in no order, so they are taken as handled once none of those threads has been
	 * busy for a while.
	 */
	public void awaitEvents(long timeout) {
		final long end = System.currentTimeMillis() + timeout;
		try {
			// The round trip comes back only after the browser's earlier events were read.
			bidi.getBidiSessionStatus();
		} catch (RuntimeException e) {
			// the session is gone: no event is still to come
			return;
		}
		long quiet = System.currentTimeMillis();
		while (System.currentTimeMillis() - quiet < EVENTS_QUIET && System.currentTimeMillis() < end) {
			// A BiDi thread that is not timed-waiting counts as busy and restarts the quiet
			// period. The loop ends after 150 ms without one, or at the timeout.
			if (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> BIDI_THREAD.equals(t.getName()) && t.getState() != Thread.State.TIMED_WAITING)) {
				quiet = System.currentTimeMillis();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Waits for the requests in flight to be answered, at most the given time, then for the exchanges
	 * already known to be handed to the listener.
	 */
	public void awaitDeliveries(long inFlightTimeout) {
		// Waits only for requests in flight whose answer has not started, as started ones are
		// already kept.
		awaitDeliveries(inFlightTimeout, x -> x.index < 0);
	}

	/**
	 * As {@link #awaitDeliveries(long)}, for the answers in flight of the URLs and methods given to
	 * start, or to end when their body is needed.
	 */
	public void awaitAnswers(long inFlightTimeout, BiPredicate<String, String> urlAndMethod, boolean body) {
		// With body, matching exchanges are waited for until they end; without it, only until
		// their answer starts.
		awaitDeliveries(inFlightTimeout, x -> (body || x.index < 0) && urlAndMethod.test(x.url, x.method));
	}

	private void awaitDeliveries(long inFlightTimeout, Predicate<Exchange> awaited) {
		final long end = System.currentTimeMillis() + inFlightTimeout;
		while (inFlight.values().stream().anyMatch(awaited) && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		if (deliveries != null && !deliveries.isShutdown()) {
			try {
				final Future<?> delivered;
				// Submitted under the lock of the event handlers, so every keep of an event
				// already handled is queued before it. The single thread then runs it only after
				// those deliveries.
				synchronized (this) {
					// an exchange gone from the requests in flight was handed to the deliveries
					delivered = deliveries.submit(() -> {
					});
				}
				// At most 10 s, whatever inFlightTimeout is.
				delivered.get(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException | TimeoutException e) {
				// a listener still busy: what it finds later is taken later
			}
		}
	}

	/**
	 * Writes the recording as a HAR 1.2 file, the exchanges in the order they started, those still in
	 * flight with what is known of them.
	 */
	public void writeHar(Path file) throws IOException {
		final List<HarEntry> entries = new ArrayList<>();
		// Exchanges in flight that already have an index are in exchanges; the filter keeps them
		// from being written twice.
		Stream.concat(exchanges.stream(), inFlight.values().stream().filter(x -> x.index < 0)).sorted(Comparator.comparingLong(x -> x.startedAt)).forEach(x -> entries.add(harEntry(x)));
		final HarLog log = HarLog.builder().creator(HarCreatorBrowser.builder().name("ats").version(ATS.getAtsVersion()).build())
				.pages(pages).entries(entries).build();
		final JsonObject har = new JsonObject();
		final com.google.gson.Gson gson = new GsonBuilder().setPrettyPrinting()
				.registerTypeAdapter(ZonedDateTime.class, (JsonSerializer<ZonedDateTime>) (date, type, context) -> new JsonPrimitive(date.toOffsetDateTime().toString()))
				.create();
		har.add("log", gson.toJsonTree(log));
		Files.createDirectories(file.toAbsolutePath().getParent());
		Files.writeString(file, gson.toJson(har), StandardCharsets.UTF_8);
	}

	//-------------------------------------------------------------------------------------------------
	// BiDi events
	//-------------------------------------------------------------------------------------------------

	/** The events of one request may come in any order: the first one opens its exchange. */
	private synchronized void requestSent(BeforeRequestSent event) {
		arrived(event);
		// The marker is removed even when the request is not recordable, so it is always consumed.
		if (!openedFirst.remove(key(event)) && recordable(event)) {
			inFlight.put(key(event), new Exchange(event, pageStarts));
		}
	}

	/** The exchange of the request of an ending event; null when the request is not recorded or already ended. */
	private synchronized Exchange take(BaseParameters event) {
		arrived(event);
		if (!ended.add(key(event))) {
			return null;
		}
		final Exchange exchange = inFlight.remove(key(event));
		// The ending came before beforeRequestSent. The exchange is opened and marked here, and
		// never put in flight.
		return exchange != null || !recordable(event) ? exchange : open(event);
	}

	/** Keeps the shortest time an event took to come. */
	private void arrived(BaseParameters event) {
		lag = Math.min(lag, System.currentTimeMillis() - event.getTimestamp());
	}

	/** The exchange of a request whose <code>beforeRequestSent</code> event is still to come. */
	private Exchange open(BaseParameters event) {
		openedFirst.add(key(event));
		return new Exchange(event, pageStarts);
	}

	private boolean recordable(BaseParameters event) {
		final String url = event.getRequest().getUrl();
		return active && !paused && (whitelist.isEmpty() || whitelist.stream().anyMatch(p -> p.matcher(url).find()));
	}

	/** The answer of a request started: its exchange is known, with its status and headers, unless it already ended. */
	private synchronized void responseStarted(ResponseDetails event) {
		arrived(event);
		Exchange exchange = inFlight.get(key(event));
		// A start before beforeRequestSent opens the exchange, unless the request already ended.
		if (exchange == null && !ended.contains(key(event)) && recordable(event)) {
			exchange = open(event);
			inFlight.put(key(event), exchange);
		}
		if (exchange != null) {
			answer(exchange, event);
			// The first keep delivers the exchange in full; the one at completion delivers it for
			// its body.
			keep(exchange, false);
		}
	}

	private synchronized void responseCompleted(ResponseDetails event) {
		final Exchange exchange = take(event);
		if (exchange == null) {
			return;
		}
		answer(exchange, event);
		exchange.bodySize = event.getResponseData().getContent().orElse(-1L);
		final FetchTimingInfo t = event.getRequest().getTimings();
		// Browser timings are relative ms, so responseEnd minus requestTime is the duration.
		// Otherwise the event time minus the start is used.
		exchange.timeMs = t != null && t.getResponseEnd() > 0 ? Math.round(t.getResponseEnd() - t.getRequestTime())
				: Math.max(0, event.getTimestamp() - exchange.startedAt);
		// the browser's responseEnd may be that of the headers: the body ended when this event came, less
		// the shortest time an event took to come
		exchange.timeMs = Math.max(exchange.timeMs, System.currentTimeMillis() - lag - exchange.startedAt);
		if (t != null && t.getResponseEnd() > 0) {
			// Phases without timings are -1, as HAR asks.
			final long dns = t.getDnsEnd() > 0 ? Math.round(t.getDnsEnd() - t.getDnsStart()) : -1;
			final long connect = t.getConnectEnd() > 0 ? Math.round(t.getConnectEnd() - t.getConnectStart()) : -1;
			exchange.timings = HarTiming.builder().dns(dns).connect(connect)
					.ssl(t.getTlsStart() > 0 ? Math.round(t.getConnectEnd() - t.getTlsStart()) : -1L)
					.blocked(Math.max(0, Math.round(t.getRequestStart() - t.getRequestTime()) - Math.max(0, dns) - Math.max(0, connect)))
					.send(0L).waitTime(Math.round(t.getResponseStart() - t.getRequestStart())).receive(Math.max(0, exchange.timeMs - Math.round(t.getResponseStart() - t.getRequestTime())))
					.build();
		}
		keep(exchange, true);
	}

	private static void answer(Exchange exchange, ResponseDetails event) {
		final ResponseData response = event.getResponseData();
		exchange.status = response.getStatus();
		exchange.statusText = response.getStatusText();
		exchange.protocol = response.getProtocol();
		exchange.responseHeaders = headers(response.getHeaders());
		exchange.mimeType = response.getMimeType();
		// The time up to this event; responseCompleted then replaces it.
		exchange.timeMs = Math.max(0, event.getTimestamp() - exchange.startedAt);
	}

	private synchronized void fetchFailed(FetchError event) {
		final Exchange exchange = take(event);
		if (exchange == null) {
			return;
		}
		// Only failures of recorded requests are counted.
		errors.incrementAndGet();
		exchange.statusText = event.getErrorText();
		exchange.timeMs = Math.max(0, event.getTimestamp() - exchange.startedAt);
		keep(exchange, true);
	}

	/**
	 * Keeps an exchange the first time it is known and hands it to the listener, away from the thread
	 * of the events: in full that first time, for the properties that need the body once it ended.
	 */
	private void keep(Exchange exchange, boolean finished) {
		final boolean known;
		synchronized (exchanges) {
			// Under the exchanges lock, so the index always equals the position, and only the
			// first caller adds.
			known = exchange.index >= 0;
			if (!known) {
				exchanges.add(exchange);
				exchange.index = exchanges.size() - 1;
			}
		}
		try {
			// A completion that comes before any start makes both deliveries in the same task.
			deliveries.execute(() -> deliver(exchange, !known, finished));
		} catch (RejectedExecutionException e) {
			// the recording stopped: the exchange is kept, no longer watched
		}
	}

	private void deliver(Exchange exchange, boolean full, boolean body) {
		if (full) {
			// Looked up only once, on the delivery thread, as DNS and geolocation lookups block.
			exchange.location = locate(exchange.url);
		}
		// Read once, so both calls go to the same listener.
		final NetworkExchangeListener target = listener;
		if (target != null) {
			final NetworkRequestDetail detail = exchange.detail();
			if (full) {
				target.onExchange(this, exchange.index, detail, exchange.pageRef, exchange.pageTitle, false);
			}
			if (body) {
				target.onExchange(this, exchange.index, detail, exchange.pageRef, exchange.pageTitle, true);
			}
		}
	}

	/** The address of the server of a URL, its country code and its country name, as far as they are known. */
	private String[] locate(String url) {
		final String host;
		try {
			host = URI.create(url).getHost();
		} catch (IllegalArgumentException e) {
			return new String[3];
		}
		if (host == null) {
			return new String[3];
		}
		// Cached by host, failures too (all nulls), so each host is looked up only once.
		return locations.computeIfAbsent(host, h -> {
			final String[] location = new String[3];
			try {
				// Brackets are stripped from an IPv6 literal host before the lookup.
				location[0] = InetAddress.getByName(h.replace("[", "").replace("]", "")).getHostAddress();
				final Optional<GeolocationService.GeolocationInfo> info = GeolocationService.getInstance().getLocation(location[0]);
				info.ifPresent(i -> {
					location[1] = i.countryIsoCode();
					location[2] = i.country();
				});
			} catch (IOException e) {
				// unknown host, or no database: no country
			}
			return location;
		});
	}

	private static String key(BaseParameters event) {
		return event.getRequest().getRequestId() + "/" + event.getRedirectCount();
	}

	private static List<HeaderEntry> headers(List<Header> headers) {
		return headers.stream().map(h -> new HeaderEntry(h.getName(), h.getValue().getValue())).toList();
	}

	private static HarEntry harEntry(Exchange x) {
		// A missing protocol is written as HTTP/1.1; "http/1.1" becomes "HTTP/1.1".
		final String version = x.protocol == null || x.protocol.isEmpty() ? "HTTP/1.1" : x.protocol.toUpperCase();
		final HarRequest request = HarRequest.builder().method(x.method).url(x.url).httpVersion(version)
				.headers(x.requestHeaders.stream().map(h -> HarHeader.builder().name(h.name()).value(h.value()).build()).toList())
				.cookies(x.cookies.stream().map(c -> HarCookie.builder().name(c.name()).value(c.value()).domain(c.domain()).path(c.path())
						.secure(c.secure()).httpOnly(c.httpOnly()).build()).toList())
				.bodySize(-1).headersSize(x.requestHeadersSize).build();
		final HarResponse response = HarResponse.builder().status(x.status).statusText(x.statusText).httpVersion(version)
				.headers(x.responseHeaders.stream().map(h -> HarHeader.builder().name(h.name()).value(h.value()).build()).toList())
				.content(HarContent.builder().size(x.bodySize).mimeType(x.mimeType).text(x.body).build()).bodySize(x.bodySize).headersSize(-1).build();
		final HarEntry.Builder entry = HarEntry.builder().pageref(x.pageRef)
				.startedDateTime(ZonedDateTime.ofInstant(Instant.ofEpochMilli(x.startedAt), ZoneId.systemDefault())).time((int) x.timeMs)
				.request(request).response(response)
				.timings(x.timings != null ? x.timings : HarTiming.builder().send(0L).waitTime(x.timeMs).receive(0L).build());
		if (x.location[0] != null) {
			entry.serverIPAddress(x.location[0]);
		}
		return entry.build();
	}
}
