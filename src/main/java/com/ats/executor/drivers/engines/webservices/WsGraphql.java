package com.ats.executor.drivers.engines.webservices;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the web-service runner reads of a GraphQL request and of its answer. */
public class WsGraphql {

	/**
	 * Group 1 is the operation keyword. Group 2 is the operation name, and it is null for an
	 * anonymous operation such as "query { a }".
	 */
	private static final Pattern OPERATION = Pattern.compile("\\b(query|mutation|subscription)\\b\\s*([A-Za-z_][A-Za-z0-9_]*)?");

	/**
	 * The kind of the operation sent: that of the operation named, else of the first one of the
	 * document; a document starting with "{" is a query.
	 */
	public static String operationKind(String body, String operationName) {
		// the operations are at the top level of the document: the text between braces, the
		// strings and the comments are left out
		final StringBuilder top = new StringBuilder();
		// Depth counts the open braces. Only text at depth 0, outside strings and comments,
		// reaches the top-level text.
		int depth = 0;
		boolean inString = false;
		boolean inComment = false;
		// A null body is read as an empty document, so the method returns "query".
		for (char c : (body == null ? "" : body).toCharArray()) {
			// A '#' comment runs to the end of its line, so braces and quotes inside it change
			// neither the depth nor the string state.
			if (inComment) {
				inComment = c != '\n';
			} else if (inString) {
				// A string ends at the next double quote, so braces inside a string value never
				// change the depth.
				inString = c != '"';
			} else if (c == '#') {
				inComment = true;
			} else if (c == '"') {
				inString = true;
			} else if (c == '{') {
				// Each top-level selection set becomes a single " {". A shorthand document then
				// starts with "{" after the trim, and "query Q{" still leaves a word boundary
				// after Q.
				top.append(depth == 0 ? " {" : "");
				depth++;
			} else if (c == '}') {
				// The depth never goes below 0, so an extra closing brace cannot push the rest of
				// the document into a nested level.
				depth = Math.max(0, depth - 1);
			} else if (depth == 0) {
				top.append(c);
			}
		}
		// Variable definitions are removed. In "query Q($mutation: Int) {…}" the variable name
		// would otherwise match as a second operation keyword.
		final String document = top.toString().replaceAll("\\([^)]*\\)", " ").trim();
		final Matcher m = OPERATION.matcher(document);
		// The shorthand form "{ … }" has no keyword and is a query.
		String first = document.startsWith("{") ? "query" : null;
		while (m.find()) {
			if (first == null) {
				first = m.group(1);
			}
			// The requested name is trimmed and compared exactly, case included. A null or blank
			// name gives the kind of the first operation.
			if (operationName != null && !operationName.isBlank() && operationName.trim().equals(m.group(2))) {
				return m.group(1);
			}
		}
		// A document with no keyword and no leading brace is taken as a query.
		return first == null ? "query" : first;
	}

	/** The messages of the <code>errors</code> of a GraphQL answer, in the source of a web-service answer. */
	public static List<String> errors(String source) {
		final List<String> messages = new ArrayList<>();
		// root throws when the source is not the JSON envelope, and the exception reaches the
		// caller.
		final JsonElement root = WsReturnExtractor.root(source);
		// A missing "errors" member, or one that is not an array, gives an empty list.
		if (root != null && root.isJsonObject() && root.getAsJsonObject().has("errors") && root.getAsJsonObject().get("errors").isJsonArray()) {
			for (JsonElement error : root.getAsJsonObject().getAsJsonArray("errors")) {
				final JsonElement message = error.isJsonObject() ? error.getAsJsonObject().get("message") : null;
				// An error that is not an object, or whose message is missing or not a primitive,
				// is reported as its whole JSON text.
				messages.add(message != null && message.isJsonPrimitive() ? message.getAsString() : error.toString());
			}
		}
		return messages;
	}
}
