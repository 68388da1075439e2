package com.ats.script.network;

import com.ats.executor.drivers.engines.webservices.WsReturn;
import com.ats.executor.drivers.engines.webservices.WsReturnExtractor;
import com.ats.tools.performance.proxy.recorder.NetworkTrafficRecorder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

/**
 * Resolves a property against a selected network detail and the recorder's buffered body;
 * uses {@link WsReturnExtractor} only for the {@code content[<json-path>]} case.
 */
public final class NetworkProperties {

	private static final String CONTENT_TYPE = "content-type";

	private static final String HEADER_PREFIX = "header[";
	private static final String CONTENT_PREFIX = "content[";

	private NetworkProperties() {
		// static utility
	}

	/**
	 * Whether resolving {@code property} needs the response body, or the answer to have ended.
	 *
	 * Any {@code content[...]} read needs the body, and so does a bare {@code content}; the
	 * {@code size} and {@code duration} of an answer are known once it ended.
	 *
	 * @param property the property spec (trimmed); may be null
	 * @return true when the body must be available
	 */
	public static boolean needsBody(String property) {
		if (property == null) {
			return false;
		}
		final String low = property.toLowerCase();
		return low.equals("content") || low.startsWith(CONTENT_PREFIX) || low.equals("size") || low.equals("duration");
	}

	/**
	 * Resolve {@code property} against a row.
		* The property string is case-insensitive for plain names; {@code header[name]}
		* and {@code content[jsonpath]} carry raw payloads (name casing preserved). 
		* Returns null when the property cannot be read.
	 * @param property the property spec (trimmed); may be null
	 * @param row      the selected network request detail; may be null
	 * @param recorder the live recorder (body access)
	 * @param rowIndex row index for body access
	 * @return the property value, or null when unavailable
	 */
	public static String read(final String property, final NetworkTrafficRecorder.NetworkRequestDetail row, final NetworkTrafficRecorder recorder, final int rowIndex) {
		if ((property == null) || (row == null)) {
			return null;
		}
		final String low = property.toLowerCase();
		// Prefix is matched on the lowercased copy but the name is cut from the original, so
		// "HEADER[X-Id]" looks up "X-Id" with its casing kept; "header[]" yields an empty name.
		if (low.startsWith(HEADER_PREFIX) && property.endsWith("]")) {
			return header(row, property.substring(HEADER_PREFIX.length(), property.length() - 1).trim());
		}
		// Same slicing as headers: "content[a.b]" passes the raw path "a.b" to extract, and the
		// body is fetched only on this branch.
		if (low.startsWith(CONTENT_PREFIX) && property.endsWith("]")) {
			return extract(recorder.getResponseBody(rowIndex), property.substring(CONTENT_PREFIX.length(), property.length() - 1).trim());
		}
		// Plain names are compared lowercased, so "Status" and "STATUS" both hit "status"; an
		// unknown name falls to default and returns null.
		switch (low) {
			case "status":
				return String.valueOf(row.status());
			case "duration":
				return String.valueOf(row.timeMs());
			case "url":
				return row.url();
			case "method":
				return row.method();
			case "host":
				return host(row.url());
			case "path":
				return path(row.url());
			case "mime":
				// "mime" reuses the header lookup so the content-type parameters are dropped, e.g.
				// "text/html; charset=utf-8" gives "text/html".
				return header(row, CONTENT_TYPE);
			case "country":
				return row.countryIso();
			case "countryname":
				return row.countryName();
			case "content":
				return recorder.getResponseBody(rowIndex);
			case "size":
				// null when the body size is unknown
				final long size = recorder.getResponseBodySize(rowIndex);
				// A negative size means unknown and maps to null rather than "-1".
				return (size < 0) ? null : String.valueOf(size);
			default:
				return null;
		}
	}

	/**
	 * Extract {@code jsonPath} from a JSON body, reusing the
		* {@code wsreturn} syntax and {@link WsReturnExtractor}.
	 * Any failure (not JSON, bad path, missing node) yields null.
	 */
	static String extract(final String body, final String jsonPath) {
		// Empty body or empty path returns null before any parsing, so a bare "content[]" never
		// reaches the extractor.
		if ((body == null) || body.isEmpty() || jsonPath.isEmpty()) {
			return null;
		}
		try {
			// The parsed body is wrapped as {"response":{"root":<body>}} so the wsreturn extractor
			// sees the envelope shape it reads; the path then applies to that wrapped body.
			final JsonObject response = new JsonObject();
			response.add("root", JsonParser.parseString(body));
			final JsonObject envelope = new JsonObject();
			envelope.add("response", response);
			final Map<String, String> values = WsReturnExtractor.extract(envelope.toString(), List.of(new WsReturn("value", "body", jsonPath)));
			final String value = values.get("value");
			// An empty extracted string is reported as null, the same as a missing node.
			return ((value == null) || value.isEmpty()) ? null : value;
		} catch (RuntimeException notJson) {
			return null;
		}
	}

	/**
	 * Case-insensitive response-header lookup; {@code content-type} drops parameters.
	 */
	static String header(final NetworkTrafficRecorder.NetworkRequestDetail row, final String name) {
		final List<NetworkTrafficRecorder.HeaderEntry> headers = row.responseHeaders();
		if (headers == null) {
			return null;
		}
		for (NetworkTrafficRecorder.HeaderEntry h : headers) {
			// Headers without a name are skipped; the first case-insensitive match wins, so a
			// repeated header returns only its first value.
			if ((h.name() != null) && h.name().equalsIgnoreCase(name)) {
				final String v = h.value();
				if ((v != null) && CONTENT_TYPE.equalsIgnoreCase(name)) {
					final int semi = v.indexOf(';');
					// Only content-type is cut at the first ';' and trimmed; other headers come
					// back untouched.
					return (semi == -1) ? v.trim() : v.substring(0, semi).trim();
				}
				return v;
			}
		}
		return null;
	}

	/**
	 * Host of a URL ({@code scheme://host[:port]}).
	 */
	public static String host(final String url) {
		final int scheme = (url == null) ? -1 : url.indexOf("://");
		if (scheme == -1) {
			return null;
		}
		final int end = url.indexOf('/', scheme + 3);
		return (end == -1) ? url.substring(scheme + 3) : url.substring(scheme + 3, end);
	}

	/**
	 * Path (+query) part of a URL; the whole string when it has no scheme/host.
	 */
	public static String path(final String url) {
		final int scheme = (url == null) ? -1 : url.indexOf("://");
		if (scheme == -1) {
			// No "://" means the string is treated as already a path and returned as is, including
			// null.
			return url;
		}
		final int end = url.indexOf('/', scheme + 3);
		return (end == -1) ? "/" : url.substring(end);
	}
}
