package com.ats.executor.drivers.engines.webservices;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** Renders the request body of a Web Service test step: every field is run through the
 * surrounding variable resolver, then the declared body type (or an explicit Content-Type)
 * decides how the body is serialized. */
public final class WsBody {

	/** Default Content-Type per body type. */
	static final String CT_JSON = "application/json";
	static final String CT_XML = "application/xml";
	static final String CT_TEXT = "text/plain";
	static final String CT_FORM = "application/x-www-form-urlencoded";
	static final String CT_MULTIPART = "multipart/form-data";
	static final String CT_BINARY = "application/octet-stream";
	static final String CT_SPARQL = "application/sparql-query";

	private static final Gson GSON = new Gson();

	private final RequestBody body;
	/** Effective Content-Type, not applied when null (multipart sets its own boundary). */
	private final String contentType;
	/** Rendered text content, null for binary and multipart bodies. */
	private final String text;

	private WsBody(RequestBody body, String contentType, String text) {
		this.body = body;
		this.contentType = contentType;
		this.text = text;
	}

	public RequestBody getBody() {
		return body;
	}

	public String getContentType() {
		return contentType;
	}

	/** @return the rendered text content, null for binary and multipart bodies. */
	public String asText() {
		return text;
	}

	public static class WsBodyException extends Exception {
		private static final long serialVersionUID = 1L;

		public WsBodyException(String message) {
			super(message);
		}
	}

	/** Renders the body declared by {@code req}, null when the request has none.
	 *
	 * @param req            the web-service test step
	 * @param resolve        the surrounding variable resolver
	 * @param headerContentType the Content-Type explicitly declared in the headers, '' if none */
	public static WsBody build(AtsWebService.Request req, UnaryOperator<String> resolve, String headerContentType)
			throws WsBodyException {
		// Lower-casing happens before the switch, so body types match without regard to case.
		final String mode = req.getBodyType().toLowerCase();
		if ("none".equals(mode)) {
			return null;
		}

		// an explicitly declared Content-Type header wins over the request's one and the default
		final String declared = firstFilled(headerContentType, resolve.apply(req.getContentType()));

		switch (mode) {
		case "json":
		case "xml":
		case "text":
		case "sparql":
			return raw(resolve.apply(req.getBody()), firstFilled(declared, defaultContentType(mode)));

		case "graphql":
			return raw(graphqlPayload(resolveQuery(req.getBody(), resolve), resolve.apply(req.getVariables()),
					resolve.apply(req.getOperationName())),
					firstFilled(declared, CT_JSON));

		case "form":
			return raw(urlEncodedForm(req, resolve), firstFilled(declared, CT_FORM));

		case "multipart":
			return multipart(req, resolve, firstFilled(declared, CT_MULTIPART));

		case "binary":
			return binary(resolve.apply(req.getFile()), firstFilled(declared, CT_BINARY));

		default:
			throw new WsBodyException("unknown body type '" + req.getBodyType() + "'");
		}
	}

	/** Default Content-Type of a body form, '' for unknown ones. */
	static String defaultContentType(String mode) {
		return switch (mode == null ? "" : mode.toLowerCase()) {
		case "json" -> CT_JSON;
		case "xml" -> CT_XML;
		case "text" -> CT_TEXT;
		case "graphql" -> CT_JSON;
		case "form" -> CT_FORM;
		case "multipart" -> CT_MULTIPART;
		case "binary" -> CT_BINARY;
		case "sparql" -> CT_SPARQL;
		default -> "";
		};
	}

	private static WsBody raw(String payload, String contentType) {
		// The body is created with no media type, and the caller applies the content type as a
		// header.
		return new WsBody(RequestBody.create(payload.getBytes(StandardCharsets.UTF_8), null), contentType, payload);
	}

	/** GraphQL query resolution: GraphQL's own {@code $variable} collides with ATS's
	 * {@code ${variable}} convention, so genuine GraphQL variables are masked before resolution.
	 * ATS variables ({@code ${...}}) and calls ({@code $name(...)}, {@code $(...)}) are not
	 * masked and pass through. */
	private static final Pattern GRAPHQL_VARIABLE = Pattern.compile("\\$[A-Za-z_][A-Za-z0-9_]*+(?!\\s*\\()");

	private static final String MASK = "AtsGraphqlVariable";
	private static final String ASSETS = "assets:///";
	private static final String FILE_SCHEME = "file://";

	static String resolveQuery(String query, UnaryOperator<String> resolve) {
		if (query == null || query.isEmpty()) {
			return "";
		}
		final List<String> kept = new ArrayList<>();
		final Matcher found = GRAPHQL_VARIABLE.matcher(query);
		final StringBuilder masked = new StringBuilder();
		int from = 0;
		while (found.find()) {
			// The index and trailing '_' keep the masks distinct, so MASK1_ never matches inside
			// MASK10_.
			masked.append(query, from, found.start()).append(MASK).append(kept.size()).append('_');
			kept.add(found.group());
			from = found.end();
		}
		masked.append(query.substring(from));

		String out = resolve.apply(masked.toString());
		for (int i = 0; i < kept.size(); i++) {
			// If the resolver alters a mask string, that GraphQL variable is not restored.
			out = out.replace(MASK + i + "_", kept.get(i));
		}
		return out;
	}

	private static String graphqlPayload(String query, String variables, String operationName) throws WsBodyException {
		final JsonObject payload = new JsonObject();
		payload.addProperty("query", query);
		if (!operationName.trim().isEmpty()) {
			payload.addProperty("operationName", operationName.trim());
		}
		if (!variables.trim().isEmpty()) {
			payload.add("variables", graphqlVariables(variables));
		}
		return GSON.toJson(payload);
	}

	/** The GraphQL request encoded as URL query parameters: the query and its companions become
	 * the parameters. */
	public static Map<String, String> graphqlQueryParams(AtsWebService.Request req, UnaryOperator<String> resolve)
			throws WsBodyException {
		final Map<String, String> out = new LinkedHashMap<>();
		out.put("query", resolveQuery(req.getBody(), resolve));
		final String operation = resolve.apply(req.getOperationName()).trim();
		if (!operation.isEmpty()) {
			out.put("operationName", operation);
		}
		final String variables = resolve.apply(req.getVariables()).trim();
		if (!variables.isEmpty()) {
			// parsed and re-serialized, so invalid JSON fails here
			out.put("variables", GSON.toJson(graphqlVariables(variables)));
		}
		return out;
	}

	private static JsonElement graphqlVariables(String variables) throws WsBodyException {
		try {
			return JsonParser.parseString(variables);
		} catch (JsonSyntaxException e) {
			throw new WsBodyException("graphql variables are not valid JSON -> " + e.getMessage());
		}
	}

	private static String urlEncodedForm(AtsWebService.Request req, UnaryOperator<String> resolve) {
		final StringBuilder out = new StringBuilder();
		for (AtsWebService.NameValue field : req.getForm()) {
			// Disabled or unnamed fields are skipped before any '&' is written, so no empty pair
			// appears.
			if (!field.isEnabled() || field.getName().isEmpty()) {
				continue;
			}
			if (out.length() > 0) {
				out.append('&');
			}
			out.append(URLEncoder.encode(resolve.apply(field.getName()), StandardCharsets.UTF_8))
					.append('=')
					.append(URLEncoder.encode(resolve.apply(field.getValue()), StandardCharsets.UTF_8));
		}
		return out.toString();
	}

	private static WsBody multipart(AtsWebService.Request req, UnaryOperator<String> resolve, String contentType)
			throws WsBodyException {
		final MediaType type = MediaType.parse(contentType);
		final MultipartBody.Builder parts = new MultipartBody.Builder()
				.setType(type == null ? MultipartBody.FORM : type);
		boolean any = false;
		for (AtsWebService.NameValue part : req.getForm()) {
			if (!part.isEnabled() || part.getName().isEmpty()) {
				continue;
			}
			final String name = resolve.apply(part.getName());
			final String value = resolve.apply(part.getValue());
			if (part.isFile()) {
				final String partType = firstFilled(resolve.apply(part.getContentType()), CT_BINARY);
				parts.addFormDataPart(name, fileName(value), fileBody(value, partType));
			} else if (part.getContentType().isEmpty()) {
				parts.addFormDataPart(name, value);
			} else {
				parts.addFormDataPart(name, null,
						RequestBody.create(value.getBytes(StandardCharsets.UTF_8),
								MediaType.parse(resolve.apply(part.getContentType()))));
			}
			any = true;
		}
		if (!any) {
			throw new WsBodyException("multipart body without any field to send");
		}
		// The content type is null because the multipart body carries its own boundary in its
		// type.
		return new WsBody(parts.build(), null, null);
	}

	private static WsBody binary(String location, String contentType) throws WsBodyException {
		if (location.trim().isEmpty()) {
			throw new WsBodyException("binary body without a file");
		}
		return new WsBody(fileBody(location, contentType), contentType, null);
	}

	/** @return a request body over a project asset ({@code assets:///} URI) or a local file. */
	private static RequestBody fileBody(String location, String contentType) throws WsBodyException {
		final MediaType type = MediaType.parse(contentType);
		if (location.startsWith(ASSETS)) {
			final String rel = location.substring(ASSETS.length());
			try (InputStream in = WsBody.class.getClassLoader().getResourceAsStream("assets/" + rel)) {
				if (in == null) {
					throw new WsBodyException("project asset not found -> " + location);
				}
				return RequestBody.create(in.readAllBytes(), type);
			} catch (IOException e) {
				throw new WsBodyException("unreadable project asset " + location + " -> " + e.getMessage());
			}
		}
		final File file = new File(localPath(location));
		if (file.exists() && !file.isDirectory()) {
			return RequestBody.create(file, type);
		}
		throw new WsBodyException("file not found -> " + location);
	}

	/** @return the local filesystem path behind a file-pick location: the {@code file://} scheme
	 * is stripped (Windows paths keep their {@code C:/...} shape). */
	static String localPath(String location) {
		String path = location;
		if (path.regionMatches(true, 0, FILE_SCHEME, 0, FILE_SCHEME.length())) {
			path = path.substring(FILE_SCHEME.length());
			path = path.replaceFirst("^/+", "/"); // 'file:///C:/...' leaves one '/' too many
			if (path.matches("^/[A-Za-z]:.*")) {
				path = path.substring(1);
			}
		}
		return path;
	}

	private static String fileName(String location) {
		String path = location.startsWith(ASSETS)
				? location.substring(ASSETS.length())
				: localPath(location);
		// Both separators are checked, so Windows and URI-style paths both yield the last segment.
		final int cut = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return cut < 0 ? path : path.substring(cut + 1);
	}

	private static String firstFilled(String... values) {
		for (String value : values) {
			if (value != null && !value.trim().isEmpty()) {
				// The returned value is trimmed, and the result is empty when every value is
				// blank.
				return value.trim();
			}
		}
		return "";
	}
}
