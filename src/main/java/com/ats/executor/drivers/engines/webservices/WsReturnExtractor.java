package com.ats.executor.drivers.engines.webservices;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

/**
 * Reads values from the source of a web-service answer, a JSON envelope
 * <code>{"response":{"status":200,"headers":{"name":"value"},"root":&lt;the body, parsed when it is JSON, else its text&gt;}}</code>.
 */
public class WsReturnExtractor {

	/** @return the value of each return by its name; a value that can't be read is "" */
	public static Map<String, String> extract(String source, List<WsReturn> returns) {
		// The source must be a JSON object. Otherwise Gson throws here, before any return is read.
		final JsonObject response = JsonParser.parseString(source).getAsJsonObject().getAsJsonObject("response");
		final Map<String, String> values = new LinkedHashMap<>();
		for (WsReturn ret : returns) {
			// Any kind other than "status" and "header" is read as a body path. A null kind makes
			// the switch throw.
			final JsonElement value = switch (ret.kind()) {
			case "status" -> response.get("status");
			case "header" -> header(response.getAsJsonObject("headers"), ret.path());
			default -> body(response.get("root"), ret.path());
			};
			// Primitives give their text, so status 200 gives "200". Objects and arrays give their
			// JSON text. A repeated name keeps its first position and takes the last value.
			values.put(ret.name(), value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString());
		}
		return values;
	}

	/** @return the body of the answer, the root of its envelope */
	public static JsonElement root(String source) {
		// The body is what the answer held: a parsed JSON element, or a string primitive when the
		// body was not JSON.
		return JsonParser.parseString(source).getAsJsonObject().getAsJsonObject("response").get("root");
	}

	private static JsonElement header(JsonObject headers, String name) {
		if (headers != null) {
			for (Map.Entry<String, JsonElement> entry : headers.entrySet()) {
				// Header names match whatever their case. When two keys differ only in case, the
				// first in envelope order wins.
				if (entry.getKey().equalsIgnoreCase(name)) {
					return entry.getValue();
				}
			}
		}
		return null;
	}

	/** Follows a dotted path with [index] steps into a JSON body, or an XPath into an XML body. */
	private static JsonElement body(JsonElement root, String path) {
		// A null, blank or "$" path returns the whole body.
		if (root == null || path == null || path.isBlank() || "$".equals(path)) {
			return root;
		}
		if (path.startsWith("/")) {
			try {
				// An XML body is normally held as a string primitive. Any other element is read as
				// its JSON text.
				final String text = root.isJsonPrimitive() ? root.getAsString() : root.toString();
				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// External general and parameter entities and external DTDs are not loaded, so
				// parsing reads only the body text. A parser that lacks one of these features
				// throws here, and the value then reads as "".
				factory.setNamespaceAware(false);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// XPath.evaluate returns the string value. A path that selects nothing gives "",
				// and a parse or XPath error gives null, which extract also turns into "".
				return new JsonPrimitive(XPathFactory.newInstance().newXPath()
						.evaluate(path, factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)))));
			} catch (Exception e) {
				return null;
			}
		}
		JsonElement node = root;
		// "$.data.items[0].id" becomes "data.items.[0].id", giving the steps data, items, [0] and
		// id. The empty step left by a leading "[" is skipped.
		for (String step : path.replaceFirst("^\\$\\.?", "").replace("[", ".[").split("\\.")) {
			if (step.isEmpty()) {
				continue;
			}
			if (step.startsWith("[") && node != null && node.isJsonArray()) {
				final JsonArray array = node.getAsJsonArray();
				// The text between the brackets must be an integer. "[abc]" throws
				// NumberFormatException, and the caller of extract receives it.
				final int index = Integer.parseInt(step.substring(1, step.length() - 1).trim());
				// An index out of range gives null, and the next step then returns null.
				node = index >= 0 && index < array.size() ? array.get(index) : null;
			} else if (node != null && node.isJsonObject()) {
				node = node.getAsJsonObject().get(step);
			} else {
				return null;
			}
		}
		return node;
	}
}
