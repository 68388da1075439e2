package com.ats.executor.drivers.engines.webservices;

import com.ats.AtsSingleton;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.executor.channels.EmptyChannel;
import com.ats.executor.drivers.engines.ApiDriverEngine;
import com.ats.script.ProjectToken;
import com.ats.script.actions.ActionApi;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Standalone execution of a single ActionApi step. */
public final class StandaloneApiExecutor {

	private StandaloneApiExecutor() {
	}

	/** Per-test session clients, one per client certificate id. */
	private static final Map<ActionTestScript, Map<String, OkHttpClient>> SESSIONS = Collections
			.synchronizedMap(new WeakHashMap<>());

	private static final Map<ActionTestScript, SessionCookieJar> COOKIES = Collections
			.synchronizedMap(new WeakHashMap<>());

	/** {@link OkHttpClient} sharing this session's cookies, for the given (possibly null) client
	 * certificate. */
	private static OkHttpClient sessionClient(ActionTestScript ts, PrintStream log, WsClientCertificate certificate)
			throws WsClientCertificate.WsCertificateException {
		final Map<String, OkHttpClient> clients = SESSIONS.computeIfAbsent(ts, k -> new ConcurrentHashMap<>());
		// The empty string is the key of the client without a certificate.
		final String key = certificate == null ? "" : certificate.id();
		// Two threads can both miss here and each build a client, and the later put replaces the
		// earlier one.
		final OkHttpClient known = clients.get(key);
		if (known != null) {
			return known;
		}

		// All clients of one test share one cookie jar, so cookies set over one certificate are
		// sent over the others too.
		final SessionCookieJar jar = COOKIES.computeIfAbsent(ts, k -> new SessionCookieJar());
		final OkHttpClient.Builder builder = ApiDriverEngine.createStandaloneClient(log).newBuilder().cookieJar(jar);
		if (certificate != null) {
			final TrustManager[] trust = ApiDriverEngine.getTrustManager();
			// The trust manager array is assumed to hold an X509TrustManager first, since OkHttp
			// needs it next to the socket factory.
			builder.sslSocketFactory(certificate.socketFactory(trust), (X509TrustManager) trust[0]);
		}
		final OkHttpClient client = builder.build();
		clients.put(key, client);
		return client;
	}

	/** Result of a single-step execution. */
	public static final class Result {
		private final ActionStatus status;
		private final String source;
		private String warning;
		private final boolean sent;

		Result(ActionStatus status, String source) {
			this(status, source, true);
		}

		Result(ActionStatus status, String source, boolean sent) {
			this.status = status;
			this.source = source;
			this.sent = sent;
		}

		/** @return the full {@link ActionStatus}. */
		public ActionStatus getStatus() {
			return status;
		}

		/** @return true if the API call succeeded on its own terms. */
		public boolean isPassed() {
			return status.isPassed();
		}

		/** @return the status code. */
		public int getCode() {
			return status.getCode();
		}

		/** @return the rendered source (request echo). */
		public String getSource() {
			return source;
		}

		/** @return the authentication warning, or null when none was set. */
		public String getWarning() {
			return warning;
		}

		/** @return false when the result was built by {@link StandaloneApiExecutor#failed}, true
		 * otherwise. */
		public boolean isSent() {
			return sent;
		}

		void setWarning(String warning) {
			this.warning = warning;
		}
	}

	/** Builds a standalone error {@link Result} without running anything: a FAILED status
	 * carrying {@code code}/{@code message} and a {@code sent=false} flag. */
	public static Result failed(ActionTestScript ts, int code, String message) {
		// A fresh EmptyChannel is used because no executor or session exists at this point.
		final ActionStatus status = new ActionStatus(new EmptyChannel(ts), ts.getTestName(), 0);
		status.setError(code, message);
		return new Result(status, "", false);
	}

	public static Result run(ActionApi api, ActionTestScript ts, String authScheme, String authValue) {
		return run(api, ts, authScheme, authValue, null, null, null);
	}

	public static Result run(ActionApi api, ActionTestScript ts, String authScheme, String authValue,
			String wsdlUrl) {
		return run(api, ts, authScheme, authValue, wsdlUrl, null, null);
	}

	/** Executes one step using the project API driver engine, in a channel-less session. */
	public static Result run(ActionApi api, ActionTestScript ts, String authScheme, String authValue,
			String wsdlUrl, String oauthTokenName, WsBody wsBody) {
		final EmptyChannel channel = new EmptyChannel(ts);
		final ActionStatus status = new ActionStatus(channel, ts.getTestName(), 0);

		// Executor output is discarded because this path has no console to write to.
		final PrintStream log = new PrintStream(OutputStream.nullOutputStream());

		// The target URL resolved from the step (endpoint for REST, wsdl for SOAP) selects the
		// client certificate.
		final String target = "SOAP".equalsIgnoreCase(api.getType()) ? wsdlUrl
				: api.getMethod().getCalculated();
		final OkHttpClient client;
		try {
			client = sessionClient(ts, log, WsClientCertificate.forUrl(ts, target == null ? "" : target));
		} catch (WsClientCertificate.WsCertificateException e) {
			return failed(ts, ApiExecutor.REQUEST_ERROR, e.getMessage());
		}

		final int timeout = AtsSingleton.getInstance().getWebServiceTimeOut();
		final int maxTry = AtsSingleton.getInstance().getMaxTryWebservice();

		final ApiExecutor executor;
		if ("SOAP".equalsIgnoreCase(api.getType())) {
			if (wsdlUrl == null || wsdlUrl.isEmpty()) {
				status.setError(-23, "SOAP web service requires a 'wsdl' location");
				return new Result(status, "");
			}
			// The WSDL is fetched through the session client, so the certificate and cookies also
			// apply to the WSDL request.
			final String wsdlContent = fetchWsdl(client, wsdlUrl);
			if (wsdlContent == null) {
				status.setError(ApiExecutor.REQUEST_ERROR, "could not fetch WSDL -> " + wsdlUrl);
				return new Result(status, "");
			}
			final ApiExecutor soap;
			try {
				soap = new SoapApiExecutor(log, null, client, timeout, maxTry, channel, wsdlContent, wsdlUrl);
			} catch (Exception e) {
				status.setError(ApiExecutor.REQUEST_ERROR, "invalid WSDL (" + wsdlUrl + ") -> " + e.getMessage());
				return new Result(status, "");
			}
			executor = soap;
		} else {
			final RestApiExecutor rest = new RestApiExecutor(log, null, client, timeout, maxTry, channel, "");
			rest.setWsBody(wsBody);
			executor = rest;
		}

		// A null or empty scheme leaves the executor's default authentication in place.
		if (authScheme != null && !authScheme.isEmpty()) {
			executor.setAuthentication(authScheme, authValue);
		}
		if (oauthTokenName != null && !oauthTokenName.isEmpty()) {
			final ProjectToken token = AtsSingleton.getInstance().getProjectToken(oauthTokenName);
			if (token == null) {
				status.setError(ApiExecutor.REQUEST_ERROR, "OAuth2 token '" + oauthTokenName + "' not found in the project");
				return new Result(status, "");
			}
			try {
				// The access token is fetched before the request is executed, so a token failure
				// reports error -16 and nothing is sent.
				token.fetchAccessToken();
				executor.setProjectToken(token);
			} catch (Exception e) {
				status.setError(ApiExecutor.REQUEST_ERROR,
						"OAuth2 token error for '" + oauthTokenName + "': " + e.getMessage());
				return new Result(status, "");
			}
		}

		// Method and header values are decrypted right before execution, after every early return,
		// so a failed setup never decrypts them.
		api.getMethod().uncrypt(ts);
		if (api.getHeaders() != null) {
			api.getHeaders().forEach(h -> h.getValue().uncrypt(ts));
		}

		executor.execute(status, api);
		return new Result(status, executor.getSource());
	}

	/** @return the WSDL content, or null when it could not be fetched. */
	private static String fetchWsdl(OkHttpClient client, String url) {
		try (Response resp = client.newCall(new Request.Builder().url(url).get().build()).execute()) {
			if (resp.isSuccessful() && resp.body() != null) {
				return resp.body().string();
			}
		} catch (Exception e) {
			// null -> the caller reports the API error
		}
		return null;
	}
}
