package com.ats.executor.drivers.engines.webservices;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web services of the tests on 127.0.0.1, answering from the request: an echo (behind basic,
 * bearer, digest, NTLM or AWS auth by the start of its path), a comparison, rows of items, a SOAP
 * calculator with its WSDL and a small GraphQL schema. It keeps the request lines it got.
 */
final class WsTestServer implements AutoCloseable {

	static final String USER = "user";
	static final String PASSWORD = "secret";
	static final String TOKEN = "token-1";
	static final String DOMAIN = "LAB";
	static final String AWS_SECRET = "aws-secret";
	/**
	 * Sent in the digest challenge and used again when checking the answer, so the client must
	 * return this exact value.
	 */
	static final String NONCE = "5ccc069c403ebaf9f0171e9517f40e41";
	/**
	 * The NTLM server challenge, written into the type 2 message and used again in the proof
	 * check.
	 */
	static final byte[] CHALLENGE = { 1, 2, 3, 4, 5, 6, 7, 8 };

	/**
	 * Splits a header into key=value fields. Group 2 is a quoted value and group 3 an unquoted
	 * one, so both qop=auth and qop="auth" are read.
	 */
	private static final Pattern FIELD = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

	/**
	 * Synchronized because the server's thread appends while a test thread may read it, including
	 * after close().
	 */
	final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer server;

	WsTestServer() throws IOException {
		// Port 0 lets the system choose a free port, and url() reads the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				// Turns any exception of handle(), such as a missing query parameter, into a 500
				// whose body is the exception text.
				answer(exchange, 500, "text/plain", e.toString(), null);
			}
		});
		server.start();
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws Exception {
		final URI uri = exchange.getRequestURI();
		final String method = exchange.getRequestMethod();
		final String path = uri.getPath();
		final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// A missing Authorization header becomes an empty string, so the checks below can compare
		// without null tests.
		final String auth = exchange.getRequestHeaders().getFirst("Authorization") == null ? "" : exchange.getRequestHeaders().getFirst("Authorization");
		final Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				final String[] kv = pair.split("=", 2);
				// Keys and values are decoded. A pair without '=' maps to an empty value, and a
				// repeated key keeps its last value.
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		// The URI is recorded as received, with its encoding, for example GET
		// /compare?actual=5&expected=5.
		requests.add(method + " " + uri);

		// The auth branches only answer failures. A request that passes its check falls through to
		// the routes below, which for the /basic, /bearer, /digest, /ntlm and /aws paths means the
		// echo.
		if (path.startsWith("/basic") && !auth.equals("Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes()))) {
			answer(exchange, 401, "text/plain", "basic", "Basic realm=\"ws\"");
		} else if (path.startsWith("/bearer") && !auth.equals("Bearer " + TOKEN)) {
			answer(exchange, 401, "text/plain", "bearer", "Bearer");
		} else if (path.startsWith("/digest") && !digestOk(auth, method)) {
			answer(exchange, 401, "text/plain", "digest", "Digest realm=\"ws\", qop=\"auth,auth-int\", nonce=\"" + NONCE + "\", opaque=\"o1\"");
		} else if (path.startsWith("/ntlm") && auth.startsWith("NTLM ") && Base64.getDecoder().decode(auth.substring(5))[8] == 1) {
			answer(exchange, 401, "text/plain", "ntlm", "NTLM " + Base64.getEncoder().encodeToString(type2()));
		} else if (path.startsWith("/ntlm") && !ntlmOk(auth)) {
			// A missing or wrong type 3 message gets a 401 with a bare NTLM header.
			answer(exchange, 401, "text/plain", "ntlm", "NTLM");
		} else if (path.startsWith("/aws") && !awsOk(exchange, method, uri, auth)) {
			// The AWS check answers 403 rather than 401, with no challenge header.
			answer(exchange, 403, "text/plain", "aws", null);
		} else if ("/compare".equals(path)) {
			// A missing actual parameter throws here and ends as a 500. Unequal values give 409.
			answer(exchange, query.get("actual").equals(query.get("expected")) ? 200 : 409, "text/plain", query.toString(), null);
		} else if ("/items".equals(path)) {
			final JsonArray items = new JsonArray();
			for (int i = 1; i <= Integer.parseInt(query.get("count")); i++) {
				final JsonObject item = new JsonObject();
				item.addProperty("id", i);
				item.addProperty("name", "item-" + i);
				item.addProperty("team", i % 2 == 0 ? "red" : "blue");
				// Scores are i*37 mod 100, so item 2 scores 74, item 4 scores 48 and item 8 scores
				// 96. Even items are red, odd ones blue.
				item.addProperty("score", i * 37 % 100);
				items.add(item);
			}
			final JsonObject answer = new JsonObject();
			answer.add("items", items);
			answer(exchange, 200, "application/json", answer.toString(), null);
		} else if ("/soap".equals(path)) {
			// GET returns the WSDL; any other method is a SOAP call whose body is summed.
			answer(exchange, 200, "text/xml", "GET".equals(method) ? wsdl() : soap(body), null);
		} else if ("/graphql".equals(path)) {
			answer(exchange, 200, "application/json", graphql(JsonParser.parseString(body).getAsJsonObject()), null);
		} else {
			final JsonObject echo = new JsonObject();
			echo.addProperty("method", method);
			echo.addProperty("path", path);
			final JsonObject values = new JsonObject();
			query.forEach(values::addProperty);
			echo.add("query", values);
			final JsonObject headers = new JsonObject();
			// Only the first value of each header is echoed.
			exchange.getRequestHeaders().forEach((k, v) -> headers.addProperty(k, v.getFirst()));
			echo.add("headers", headers);
			echo.addProperty("body", body);
			// The body is parsed as JSON only when it starts with '{'; otherwise json is null.
			echo.add("json", body.startsWith("{") ? JsonParser.parseString(body) : null);
			answer(exchange, 200, "application/json; charset=utf-8", echo.toString(), null);
		}
	}

	private static void answer(HttpExchange exchange, int code, String type, String text, String challenge) throws IOException {
		final byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		if (challenge != null) {
			exchange.getResponseHeaders().add("WWW-Authenticate", challenge);
		}
		// A length of -1 tells HttpExchange there is no body, whereas 0 would mean a chunked body
		// of unknown length.
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		exchange.getResponseBody().write(data);
		exchange.close();
	}

	private static boolean digestOk(String auth, String method) throws Exception {
		final Map<String, String> f = new HashMap<>();
		final Matcher m = FIELD.matcher(auth);
		while (m.find()) {
			f.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		}
		// HA1 is fixed to this user, the realm ws and the password, so only the right password
		// yields the expected response.
		final String ha1 = md5(USER + ":ws:" + PASSWORD);
		final String ha2 = md5(method + ":" + f.get("uri"));
		// Missing fields enter the hash as the text null, so an answer lacking any of them cannot
		// match.
		final String expected = md5(ha1 + ":" + NONCE + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2);
		// The qop must be auth even though the challenge also offers auth-int, and the opaque
		// value o1 must come back.
		return auth.startsWith("Digest ") && expected.equals(f.get("response")) && "auth".equals(f.get("qop")) && "o1".equals(f.get("opaque"));
	}

	private static String md5(String text) throws Exception {
		final StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			// Two lower-case hex digits per byte, which is the form the digest response is
			// compared in.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** A type 2 message: the challenge at 24, the target info (its end only) described at 40. */
	private static byte[] type2() {
		// 52 bytes in little-endian order: the signature and type 2 at 0 to 11, eight zero bytes
		// at 12, the flags at 20, the challenge at 24, and eight zero bytes at 32. Then come the
		// target info length 4, maximum 4 and offset 48 at 40, and four zero bytes at 48 that this
		// offset points to.
		final ByteBuffer b = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
		b.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2).putLong(0).putInt(0x00088207).put(CHALLENGE).putLong(0);
		b.putShort((short) 4).putShort((short) 4).putInt(48).putInt(0);
		return b.array();
	}

	/** The NTLMv2 proof of the type 3 message is that of the user's password over the challenge and the blob. */
	private static boolean ntlmOk(String auth) {
		// A header shorter than 10 characters is refused before decoding.
		if (!auth.startsWith("NTLM ") || auth.length() < 10) {
			return false;
		}
		final ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(auth.substring(5))).order(ByteOrder.LITTLE_ENDIAN);
		// In the type 3 message, the short at 20 holds the length and the int at 24 the offset of
		// the NT response, which is cut from the whole decoded array.
		final byte[] nt = Arrays.copyOfRange(b.array(), b.getInt(24), b.getInt(24) + b.getShort(20));
		// The first 16 bytes are the proof, and the rest is the blob it was computed over.
		final byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
		// The server's own NTOWFv2 key for user, LAB and secret is used in an HMAC-MD5 over the
		// challenge followed by the blob. A different domain or password changes the key and
		// therefore the proof.
		final byte[] proof = NtlmMessages.hmacMd5(NtlmMessages.ntowfV2(USER, DOMAIN, PASSWORD), NtlmMessages.concat(CHALLENGE, blob));
		return Arrays.equals(proof, Arrays.copyOf(nt, 16));
	}

	/** The signature sent is the one computed again from the request as received. */
	private static boolean awsOk(HttpExchange exchange, String method, URI uri, String auth) throws Exception {
		// The access key, region and service are taken from the received header itself, so only
		// the secret and the signature decide the result.
		final Matcher m = Pattern.compile("Credential=(\\w+)/(\\d{8})/([\\w-]+)/(\\w+)/aws4_request").matcher(auth);
		if (!m.find()) {
			return false;
		}
		final TreeMap<String, String> signed = new TreeMap<>();
		// Only these three headers are signed, with their values as received, and the payload hash
		// is signed as UNSIGNED-PAYLOAD.
		signed.put("host", exchange.getRequestHeaders().getFirst("Host"));
		signed.put("x-amz-content-sha256", exchange.getRequestHeaders().getFirst("x-amz-content-sha256"));
		signed.put("x-amz-date", exchange.getRequestHeaders().getFirst("x-amz-date"));
		// The raw path and the query canonicalized by the runner's own method are signed again,
		// and the whole header must equal the one received.
		return auth.equals(AtsWebServiceRunner.awsV4Authorize(m.group(1), AWS_SECRET, m.group(3), m.group(4), method, uri.getRawPath(),
				AtsWebServiceRunner.canonicalizeQuery(uri.getRawQuery()), signed, signed.get("x-amz-date"), "UNSIGNED-PAYLOAD"));
	}

	private String wsdl() {
		return "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\">"
				+ "<binding name=\"B\"><operation name=\"Add\"><soap:operation soapAction=\"urn:calculator#Add\"/></operation></binding>"
				+ "<service name=\"Calculator\"><port name=\"P\" binding=\"B\"><soap:address location=\"" + url() + "/soap\"/></port></service></definitions>";
	}

	private static String soap(String body) {
		final Matcher a = Pattern.compile("<a>(\\d+)</a>").matcher(body);
		final Matcher b = Pattern.compile("<b>(\\d+)</b>").matcher(body);
		// Sums the first <a> and <b> values, and a missing one counts as 0, so <a>2</a><b>3</b>
		// gives 5.
		final int sum = (a.find() ? Integer.parseInt(a.group(1)) : 0) + (b.find() ? Integer.parseInt(b.group(1)) : 0);
		return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<AddResponse xmlns=\"urn:calculator\"><result>" + sum + "</result></AddResponse></soap:Body></soap:Envelope>";
	}

	/** The fields greet(name) and add(a, b) of the query's selection; any other is an error. */
	private static String graphql(JsonObject request) {
		final String query = request.get("query").getAsString();
		final JsonObject variables = request.has("variables") ? request.getAsJsonObject("variables") : new JsonObject();
		final JsonObject data = new JsonObject();
		final JsonArray errors = new JsonArray();
		// Fields are read between the first '{' and the last '}', each being a name with an
		// optional argument list in parentheses.
		final Matcher field = Pattern.compile("(\\w+)\\s*(?:\\(([^)]*)\\))?").matcher(query.substring(query.indexOf('{') + 1, query.lastIndexOf('}')));
		while (field.find()) {
			final Map<String, String> args = new HashMap<>();
			// An argument is a quoted string, a $variable looked up in variables, or an integer.
			final Matcher arg = Pattern.compile("(\\w+)\\s*:\\s*(?:\"([^\"]*)\"|\\$(\\w+)|(-?\\d+))").matcher(field.group(2) == null ? "" : field.group(2));
			while (arg.find()) {
				// For example, add(a: 2, b: $b) with variables {b: 3} gives a=2 and b=3.
				args.put(arg.group(1), arg.group(3) != null ? variables.get(arg.group(3)).getAsString() : arg.group(2) != null ? arg.group(2) : arg.group(4));
			}
			switch (field.group(1)) {
			case "greet" -> data.addProperty("greet", "Hello, " + args.get("name"));
			// add returns the integer sum, so add(a: 2, b: 3) gives 5.
			case "add" -> data.addProperty("add", Integer.parseInt(args.get("a")) + Integer.parseInt(args.get("b")));
			default -> {
				final JsonObject error = new JsonObject();
				error.addProperty("message", "Cannot query field \"" + field.group(1) + "\" on type \"Query\".");
				errors.add(error);
			}
			}
		}
		final JsonObject answer = new JsonObject();
		// Any unknown field makes data null and adds errors, so one bad field drops the results of
		// the good ones.
		answer.add("data", errors.isEmpty() ? data : null);
		if (!errors.isEmpty()) {
			answer.add("errors", errors);
		}
		return answer.toString();
	}
}
