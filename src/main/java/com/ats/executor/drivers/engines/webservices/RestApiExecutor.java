package com.ats.executor.drivers.engines.webservices;

import com.ats.executor.channels.Channel;
import com.ats.generator.variables.ApiData;
import com.ats.script.actions.ActionApi;

import java.io.PrintStream;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A REST call: the verb and URL of the action, its fields added to the query of the URL, and the
 * body rendered by {@link WsBody}.
 */
public class RestApiExecutor extends ApiExecutor {

	/** The verbs that okhttp sends only with a body. */
	private static final List<String> BODY_REQUIRED = List.of("POST", "PUT", "PATCH", "PROPPATCH", "REPORT");

	private final String baseUrl;
	private WsBody wsBody;

	/**
	 * @param baseUrl the URL a relative URL of the action is joined to, "" when there is none
	 */
	public RestApiExecutor(PrintStream log, Object engine, OkHttpClient client, int timeout, int maxTry, Channel channel, String baseUrl) {
		super(log, client, timeout, maxTry);
		this.baseUrl = baseUrl == null ? "" : baseUrl;
	}

	public void setWsBody(WsBody body) {
		this.wsBody = body;
	}

	@Override
	protected Request.Builder request(ActionApi api) {
		final String written = api.getMethod().getCalculated().trim();
		final HttpUrl url = HttpUrl.parse(written.contains("://") || baseUrl.isEmpty() ? written : baseUrl + written);
		if (url == null) {
			throw new IllegalArgumentException("not a http or https URL -> '" + written + "'");
		}
		final HttpUrl.Builder full = url.newBuilder();
		for (ApiData field : api.getData()) {
			// Fields are appended after any query already written in the URL.
			full.addQueryParameter(field.getName(), field.getValue().getCalculated());
		}
		final String verb = api.getVerb().toUpperCase();
		RequestBody body = wsBody == null ? null : wsBody.getBody();
		if (body == null && BODY_REQUIRED.contains(verb)) {
			// An empty body with no media type, since okhttp refuses these verbs without one.
			body = RequestBody.create(new byte[0], null);
		}
		final Request.Builder request = new Request.Builder().url(full.build()).method(verb, body);
		final boolean declared = api.getHeaders().stream().anyMatch(h -> "content-type".equalsIgnoreCase(h.getName()));
		// The body's content type is used only when the action declares no Content-Type header, in
		// any letter case.
		if (!declared && wsBody != null && wsBody.getContentType() != null && !wsBody.getContentType().isEmpty()) {
			request.header("Content-Type", wsBody.getContentType());
		}
		return request;
	}
}
