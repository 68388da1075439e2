package com.ats.generator.variables.parameter;

import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.executor.drivers.engines.webservices.AtsWebService;
import com.ats.executor.drivers.engines.webservices.AtsWebServiceRunner;
import com.ats.executor.drivers.engines.webservices.StandaloneApiExecutor;
import com.ats.executor.drivers.engines.webservices.WsReturnExtractor;
import com.ats.script.actions.ActionWebService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180ParserBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads an <code>.api</code> data source.
 * <p>
 * The answer comes from a web service of the project, or else from an HTTP
 * request. It is read as JSON, CSV, XML or plain text and turned into rows:
 * columns picked and aliased, rows filtered, sorted and limited.
 * <pre>
 *   {
 *     "webservice": "get-account",
 *     "parameters": {"id": "${account.id}"},
 *     "columns":    [ "id", "owner.userId as user", "type as request" ],
 *     "filter":     "id = 'ID-TEST'",
 *     "sort":       "id asc",
 *     "maxRows":    1000
 *   }
 * </pre>
 * Where there is no web service, the same rules apply to an HTTP request.
 * <pre>
 *   {
 *     "url":       "https://api.example/test/api",
 *     "method":    "GET",
 *     "format":    "json",
 *     "headers":   {"Authorization": "Bearer ${role.token}"},
 *     "timeout":   30,
 *     "columns":   [ "id", "owner.userId as user", "request.type as request" ],
 *     "filter":    "id = 'ID-TEST'",
 *     "sort":      "id asc",
 *     "maxRows":   1000
 *   }
 * </pre>
 */
public final class ApiDataSource {

    public static final String EXTENSION = ".api";

    // the format of an answer
    public static final String JSON = "json";
    public static final String CSV  = "csv";
    public static final String XML  = "xml";
    public static final String TEXT = "text";

    private static final int DEFAULT_MAX_ROWS = 1000;
    private static final int DEFAULT_TIMEOUT  = 30;

    private static final Pattern VARIABLE  = Pattern.compile("\\$\\{([^}]+)}");
    private static final Pattern AS        = Pattern.compile("^(.+?)\\s+as\\s+(.+)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONDITION = Pattern.compile("^(.+?)\\s*(=~|!=|>=|<=|=|>|<)\\s*(.*)$");
    private static final Pattern INDEX     = Pattern.compile("^([^\\[]*)((?:\\[\\d+])+)$");

    private ApiDataSource() {}

    /**
     * The rows read. The columns are the names to show, once, in their order.
     */
    public static final class Result {

        public final List<String>       columns;
        public final List<List<String>> rows;

        Result(final List<String> columns, final List<List<String>> rows) {
            this.columns = columns;
            this.rows    = rows;
        }
    }

    /**
     * A malformed source, or a source badly answered.
     */
    static final class SourceException extends Exception {

        private static final long serialVersionUID = 1L;

        SourceException(final String message) {
            super(message);
        }
    }

    /**
     * The answer of the web service or of the request.
     */
    record Answer(String body, String contentType) {}

    /**
     * A row: its values, to filter and to sort on the original fields too.
     */
    record Row(Map<String, String> values, Function<String, String> field) {

        /**
         * @param name a column, or else a field of the answer
         * @return the value of the column or of the field
         */
        String get(final String name) {
            if (values.containsKey(name)) {
                return values.get(name);
            }
            final String v = field.apply(name);
            return v == null ? "" : v;
        }
    }

    /**
     * Read a data source.
     *
     * @param content text content of the <code>.api</code> file
     * @param status  test status
     * @param ts      scenario of execution
     * @return the rows of the answer, or null on error
     */
    public static Result read(final String content, final ActionStatus status, final ActionTestScript ts) {
        try {
            final JsonElement parsed = JsonParser.parseString(content);
            if (!parsed.isJsonObject()) {
                throw new SourceException("an .api data source is a JSON object");
            }
            final JsonObject config = parsed.getAsJsonObject();
            return select(config, fetch(config, ts));
        }
        catch (final SourceException e) {
            // Every failure is reported with code -24 and the method returns null, so a caller
            // must check for null before using the result.
            status.setError(-24, e.getMessage());
        }
        catch (final RuntimeException e) {
            status.setError(-24,
                    "an .api data source cannot be read -> " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
        return null;
    }

    /**
     * The answer by the web service the project holds, or by an HTTP request.
     *
     * @param config read in the source
     * @param ts     scenario of execution
     * @return the answer returned by the source
     * @throws SourceException when the source is not valid or the request fails
     */
    private static Answer fetch(final JsonObject config, final ActionTestScript ts) throws SourceException {
        final String webservice = text(config, "webservice");
        if (!webservice.isEmpty()) {
            return fetchWebService(webservice, config, ts);
        }

        final String url = resolve(text(config, "url"));
        if (url.isEmpty()) {
            throw new SourceException("an .api data source needs a url, or a webservice");
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new SourceException("the url of an .api data source starts with http:// or https:// -> " + url);
        }

        final int timeout = number(config, "timeout", DEFAULT_TIMEOUT);
        // The method is upper-cased so that "get" and "GET" send the same request.
        final String method = text(config, "method").isEmpty() ? "GET" : text(config, "method").toUpperCase(Locale.ROOT);
        final String body = resolve(text(config, "body"));

        final HttpRequest.Builder request;
        try {
            request = HttpRequest.newBuilder(new URI(url)).timeout(Duration.ofSeconds(timeout));
        }
        catch (final Exception e) {
            throw new SourceException("the url is not valid -> " + url);
        }
        if (config.has("headers") && config.get("headers").isJsonObject()) {
            for (final Map.Entry<String, JsonElement> h : config.getAsJsonObject("headers").entrySet()) {
                request.header(h.getKey(), resolve(h.getValue().getAsString()));
            }
        }
        // An empty body is sent as no body at all, whatever the method.
        request.method(method, body.isEmpty() ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));

        final HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(timeout))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        try {
            final HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() < 200 || response.statusCode() > 299) {
                throw new SourceException(method + " " + url + " answered " + response.statusCode());
            }
            // Only a 2xx status is an answer; a redirect has already been followed by the client,
            // so a 3xx seen here is a redirect it could not follow and is refused like any other
            // error.
            return new Answer(response.body(), response.headers().firstValue("Content-Type").orElse(""));
        }
        catch (final InterruptedException e) {
            // The interrupt flag is set again so that the thread running the test still sees it
            // once the exception has left this method.
            Thread.currentThread().interrupt();
            throw new SourceException(method + " " + url + " was interrupted");
        }
        catch (final IOException e) {
            throw new SourceException(method + " " + url + " failed -> " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }

    /**
     * The answer of the web service of the project.
     */
    private static Answer fetchWebService(final String name, final JsonObject config, final ActionTestScript ts) throws SourceException {
        if (ts == null) {
            throw new SourceException("an .api data source naming a webservice is read during a test run");
        }
        final AtsWebService ws = ActionWebService.load(ts, name);
        if (ws == null) {
            throw new SourceException("web service not found -> " + name);
        }
        final Map<String, String> params = new LinkedHashMap<>();
        if (config.has("parameters") && config.get("parameters").isJsonObject()) {
            for (final Map.Entry<String, JsonElement> p : config.getAsJsonObject("parameters").entrySet()) {
                params.put(p.getKey(), resolve(p.getValue().getAsString()));
            }
        }
        final StandaloneApiExecutor.Result result = new AtsWebServiceRunner(ts).run(ws, params);
        if (!result.getStatus().isPassed()) {
            throw new SourceException("web service " + name + " failed -> " + result.getStatus().getMessage());
        }
        // The body is the root of the answer's envelope, its text when it is not JSON; no content
        // type is given, so the format comes from the "format" property or from the first
        // character of the body.
        final JsonElement root = WsReturnExtractor.root(result.getSource());
        return new Answer(root.isJsonPrimitive() ? root.getAsString() : root.toString(), "");
    }

    /**
     * Select the columns, filter, sort and limit the rows.
     *
     * @param config read in the source
     * @param answer the answer of the service
     * @return the columns and the rows kept
     * @throws SourceException when the format is unknown or the answer is not of that format
     */
    static Result select(final JsonObject config, final Answer answer) throws SourceException {
        final String format = format(text(config, "format"), answer);

        final String rowsPath = text(config, "rows");
        final List<String[]> columns = columns(config);
        final List<Row> records = switch (format) {
            case JSON -> jsonRecords(answer.body(), rowsPath, columns);
            case CSV  -> csvRecords(answer.body(), columns);
            case XML  -> xmlRecords(answer.body(), rowsPath, columns);
            case TEXT -> textRecords(answer.body(), columns);
            default   -> throw new SourceException("format " + format + " is not one of " + JSON + ", " + CSV + ", " + XML + ", " + TEXT);
        };

        // the columns shown, in their order
        final List<String> names = new ArrayList<>();
        if (!columns.isEmpty()) {
            // With columns given, the names shown are exactly their aliases in their order, even
            // when no row has a value for them.
            columns.forEach(c -> names.add(c[1]));
        }
        else {
            // Without columns, the names are the union of the keys of all the rows, in the order
            // they first appear, so rows having different fields still line up.
            records.forEach(r -> r.values().keySet().forEach(k -> {
                if (!names.contains(k)) {
                    names.add(k);
                }
            }));
        }

        // The filter and the sort run before maxRows, so the rows kept are the first of the sorted
        // and filtered ones, not the first ones read.
        final List<Row> kept = sort(filter(records, text(config, "filter")), text(config, "sort"));

        final int maxRows = number(config, "maxRows", DEFAULT_MAX_ROWS);
        final List<List<String>> rows = new ArrayList<>();
        for (final Row r : kept) {
            if (rows.size() >= maxRows) {
                break;
            }
            final List<String> row = new ArrayList<>(names.size());
            // The values come from the selected columns only; a field used just for the filter or
            // the sort is not shown.
            names.forEach(n -> row.add(r.values().getOrDefault(n, "")));
            rows.add(row);
        }
        return new Result(names, rows);
    }

    /**
     * The format of the answer: the one said, else the one it declares, else the one its body points to.
     *
     * @param said   the format said in the source
     * @param answer the answer of the service
     * @return the format read
     */
    static String format(final String said, final Answer answer) {
        if (!said.isEmpty()) {
            return said.toLowerCase(Locale.ROOT);
        }
        final String type = answer.contentType().toLowerCase(Locale.ROOT);
        // The content type is checked for json before xml, so "application/xml+json"-like types
        // read as JSON; a type that names none of the three falls back to looking at the body.
        if (type.contains(JSON)) return JSON;
        if (type.contains(XML))  return XML;
        if (type.contains(CSV))  return CSV;

        final String body = answer.body() == null ? "" : answer.body().stripLeading();
        if (body.startsWith("{") || body.startsWith("[")) return JSON;
        if (body.startsWith("<"))                         return XML;
        // A body not starting with '{', '[' or '<' is CSV unless the content type says text/plain.
        return type.contains("text/plain") ? TEXT : CSV;
    }

    /**
     * The columns to read, as <code>[path (or field), name to show]</code>.
     *
     * @param config read in the source
     * @return the columns, empty when there are none
     */
    static List<String[]> columns(final JsonObject config) {
        final List<String[]> columns = new ArrayList<>();
        final JsonElement e = config.get("columns");
        if (e == null) {
            return columns;
        }
        final List<String> written = new ArrayList<>();
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(c -> written.add(c.getAsString()));
        }
        else if (e.isJsonPrimitive()) {
            // A single string is split on commas, e.g. "id, owner.userId as user" gives two
            // columns.
            for (final String c : e.getAsString().split(",")) {
                written.add(c);
            }
        }
        for (final String c : written) {
            final String column = c.trim();
            if (column.isEmpty()) {
                continue;
            }
            final Matcher m = AS.matcher(column);
            // AS is lazy on the path, so "a as b as c" gives path "a" and name "b as c"; a column
            // without "as" shows under its own path.
            columns.add(m.matches() ? new String[] { m.group(1).trim(), m.group(2).trim() } : new String[] { column, column });
        }
        return columns;
    }

    /**
     * The rows of a JSON answer.
     * <p>
     * The list of rows is the one at the given path, else the first array met
     * when looking through the tree.
     *
     * @param body     text content of the answer
     * @param rowsPath the path of the list of rows, empty when it has to be looked for
     * @param columns  the columns to read
     * @return the rows of the answer
     * @throws SourceException when the answer holds no list of rows
     */
    static List<Row> jsonRecords(final String body, final String rowsPath, final List<String[]> columns) throws SourceException {
        final JsonElement root;
        try {
            root = JsonParser.parseString(body);
        }
        catch (final RuntimeException e) {
            throw new SourceException("the answer is not json -> " + e.getMessage());
        }
        JsonElement list = rowsPath.isEmpty() ? firstList(root) : jsonPath(root, rowsPath);
        if (list == null) {
            throw new SourceException(rowsPath.isEmpty() ? "the answer holds no list of rows: say where they are with \"rows\"" : "rows not found in the answer -> " + rowsPath);
        }
        // A single object at the rows path is read as a list of one row, so a path to one record
        // still gives one row rather than an error.
        if (!list.isJsonArray()) {
            final JsonArray single = new JsonArray();
            single.add(list);
            list = single;
        }

        final List<Row> records = new ArrayList<>();
        for (final JsonElement row : list.getAsJsonArray()) {
            final Map<String, String> record = new LinkedHashMap<>();
            if (!columns.isEmpty()) {
                for (final String[] c : columns) {
                    record.put(c[1], jsonText(jsonPath(row, c[0])));
                }
            }
            else if (row.isJsonObject()) {
                row.getAsJsonObject().entrySet().forEach(f -> record.put(f.getKey(), jsonText(f.getValue())));
            }
            else {
                record.put("value", jsonText(row));
            }
            // The row keeps the element itself, so a filter or a sort may name any path of it,
            // even one not among the columns, e.g. "owner.userId" when only "id" is shown.
            records.add(new Row(record, name -> jsonText(jsonPath(row, name))));
        }
        return records;
    }

    /**
     * The first list found by looking through every object of the tree, level by level.
     *
     * @param root root of the answer
     * @return the first array found, null when there is none
     */
    static JsonElement firstList(final JsonElement root) {
        final ArrayDeque<JsonElement> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            final JsonElement e = queue.poll();
            if (e.isJsonArray()) {
                return e;
            }
            if (e.isJsonObject()) {
                // Breadth first: an array near the root wins over a deeper one, whatever the order
                // of the properties; e.g. {"a":{"b":[1]},"c":[2]} gives [2].
                queue.addAll(e.getAsJsonObject().asMap().values());
            }
        }
        return null;
    }

    /**
     * An element of the tree of a JSON answer, by a dotted path, <code>[n]</code> for
     * an element of an array.
     *
     * @param from root of the search
     * @param path dotted path
     * @return the element found, null when there is none
     */
    static JsonElement jsonPath(final JsonElement from, final String path) {
        JsonElement current = from;
        for (final String part : path.split("\\.")) {
            // An empty part, as in "a..b" or a trailing dot, stops the walk and returns the
            // element reached so far.
            if (current == null || part.isEmpty()) {
                return current;
            }
            // the name of the object, then its indexes
            final Matcher m = INDEX.matcher(part);
            final String key = m.matches() ? m.group(1) : part;
            if (!key.isEmpty()) {
                current = current.isJsonObject() ? current.getAsJsonObject().get(key) : null;
            }
            if (m.matches()) {
                // "[0][2]" becomes "0][2" once the outer brackets are dropped, then splits into
                // "0" and "2", each applied in turn.
                for (final String index : m.group(2).substring(1, m.group(2).length() - 1).split("]\\[")) {
                    final int i = Integer.parseInt(index);
                    // An index past the end, or applied to something other than an array, gives
                    // null rather than an exception; INDEX only allows digits, so a negative index
                    // never reaches this point.
                    current = (current != null && current.isJsonArray() && i < current.getAsJsonArray().size()) ? current.getAsJsonArray().get(i) : null;
                }
            }
        }
        return current;
    }

    /**
     * @param e an element of the tree of a JSON answer
     * @return its value, empty when there is none
     */
    private static String jsonText(final JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return "";
        }
        // Objects and arrays are kept as their JSON text, so a column naming a whole object shows
        // it as a single string.
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /**
     * The rows of a CSV answer, its first row being its headers.
     *
     * @param body    text content of the answer
     * @param columns the columns to read
     * @return the rows of the answer
     * @throws SourceException when the answer is not valid CSV
     */
    static List<Row> csvRecords(final String body, final List<String[]> columns) throws SourceException {
        final List<String[]> lines;
        try(CSVReader reader = new CSVReaderBuilder(new StringReader(body))
                .withCSVParser(new RFC4180ParserBuilder().build())
                .build()) {
            lines = reader.readAll();
        }
        catch (final Exception e) {
            throw new SourceException("the answer is not csv -> " + e.getMessage());
        }
        final List<Row> records = new ArrayList<>();
        if (lines.isEmpty()) {
            return records;
        }
        final String[] header = lines.get(0);
        for (final String[] line : lines.subList(1, lines.size())) {
            final Map<String, String> fields = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                // A line shorter than the headers gets empty values for its missing fields, and
                // values beyond the last header are dropped; with the same header twice, the last
                // one wins.
                fields.put(header[i].trim(), i < line.length ? line[i] : "");
            }
            // Field lookups go through the map, so a column naming an unknown header is read as
            // null and becomes an empty value in pick.
            records.add(new Row(pick(fields, columns, fields::get), fields::get));
        }
        return records;
    }

    /**
     * The rows of a plain text answer: one row per line.
     *
     * @param body    text content of the answer
     * @param columns the columns to read, the line itself when there are none
     * @return the rows of the answer
     */
    static List<Row> textRecords(final String body, final List<String[]> columns) {
        final List<Row> records = new ArrayList<>();
        for (final String line : body.split("\\R")) {
            if (line.isBlank()) {
                continue;
            }
            final Map<String, String> fields = new LinkedHashMap<>();
            fields.put("value", line.trim());
            records.add(new Row(pick(fields, columns, fields::get), fields::get));
        }
        return records
                ;
    }

    /**
     * The columns to keep out of the fields of a row.
     *
     * @param fields  all the fields of the row
     * @param columns the columns to read
     * @param value   how a field is read
     * @return the row having only those columns, the fields themselves when there are none
     */
    private static Map<String, String> pick(final Map<String, String> fields, final List<String[]> columns,
                                            final Function<String, String> value) {
        if (columns.isEmpty()) {
            return fields;
        }
        final Map<String, String> record = new LinkedHashMap<>();
        for (final String[] c : columns) {
            final String v = value.apply(c[0]);
            record.put(c[1], v == null ? "" : v);
        }
        return record;
    }

    /**
     * The rows of an XML answer.
     * <p>
     * The rows are the children of the root when the path is empty.
     *
     * @param body     text content of the answer
     * @param rowsPath the path of the list of rows, empty for the children of the root
     * @param columns  the columns to read
     * @return the rows of the answer
     * @throws SourceException when the answer is not valid XML
     */
    static List<Row> xmlRecords(final String body, final String rowsPath, final List<String[]> columns) throws SourceException {
        final Element root;
        try {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Documents carrying a DOCTYPE are refused outright and entity references are not
            // expanded, so no external entity or entity expansion is read from the answer.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            root = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        }
        catch (final Exception e) {
            throw new SourceException("the answer is not xml -> " + e.getMessage());
        }
        List<Element> level = List.of(root);
        if (!rowsPath.isEmpty()) {
            // Leading slashes are dropped, so "/root/item" and "root/item" read the same.
            final String[] parts = rowsPath.replaceAll("^/+", "").split("/");
            // the first element may hold the name of the root of the document
            final int start = parts.length > 0 && parts[0].equals(root.getTagName()) ? 1 : 0;
            for (int i = start; i < parts.length; i++) {
                final List<Element> next = new ArrayList<>();
                for (final Element e : level) {
                    // Each step keeps all the matching children of all the elements reached, so
                    // "a/b" gathers the b elements under every a.
                    next.addAll(children(e, parts[i]));
                }
                level = next;
            }
        }
        else {
            level = children(root, null);
        }

        final List<Row> records = new ArrayList<>();
        for (final Element row : level) {
            final Map<String, String> record = new LinkedHashMap<>();
            if (!columns.isEmpty()) {
                for (final String[] c : columns) {
                    record.put(c[1], xmlValue(row, c[0]));
                }
            }
            else {
                final NamedNodeMap attributes = row.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    record.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
                }
                for (final Element child : children(row, null)) {
                    // A repeated child tag keeps the text of the last one only, and child elements
                    // overwrite attributes of the same name.
                    record.put(child.getTagName(), child.getTextContent().trim());
                }
                // A leaf row, with no attribute and no child element, shows its own text under
                // "value".
                if (record.isEmpty()) {
                    record.put("value", row.getTextContent().trim());
                }
            }
            records.add(new Row(record, name -> xmlValue(row, name)));
        }
        return records;
    }

    /**
     * The children elements of an element having a given name, any one when the name is null.
     *
     * @param parent the element
     * @param name   the name of the children to keep, null for all
     * @return the children elements
     */
    private static List<Element> children(final Element parent, final String name) {
        final List<Element> found = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && (name == null || name.equals(e.getTagName()))) {
                found.add(e);
            }
        }
        return found;
    }

    /**
     * The value of a path of an XML row: element names by the <code>/</code>, starting by <code>@</code> for the name of an attribute of its last element.
     *
     * @param row  the row element
     * @param path slash separated path
     * @return the value found, empty when there is none
     */
    private static String xmlValue(final Element row, final String path) {
        Element current = row;
        final String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            final String part = parts[i];
            if (part.startsWith("@")) {
                // An attribute part ends the path, whatever follows it; an attribute that is
                // missing gives an empty string.
                return current.getAttribute(part.substring(1));
            }
            final List<Element> next = children(current, part);
            if (next.isEmpty()) {
                return "";
            }
            // Only the first child with that name is followed at each step.
            current = next.get(0);
        }
        return current.getTextContent().trim();
    }

    /**
     * The rows matching the conditions of a filter.
     * <p>
     * The conditions are anded (&&), each a column, an operator then a value,
     * which may be quoted. The regular expression matches are made by =~.
     *
     * @param records the rows read
     * @param filter  the conditions
     * @return the rows kept
     * @throws SourceException when the filter is not readable
     */
    static List<Row> filter(final List<Row> records, final String filter) throws SourceException {
        if (filter.isEmpty()) {
            return records;
        }
        final List<String[]> conditions = new ArrayList<>();
        // Only "&&" joins conditions; there is no "or", and a "&&" inside a quoted value still
        // splits it.
        for (final String part : filter.split("&&")) {
            final Matcher m = CONDITION.matcher(part.trim());
            if (!m.matches()) {
                throw new SourceException("a filter condition is column operator value -> " + part.trim());
            }
            // The operators are tried with the two-character ones first, so "a>=1" is read as ">="
            // and not as ">" with the value "=1".
            conditions.add(new String[] { m.group(1).trim(), m.group(2), unquote(m.group(3).trim()) });
        }

        final List<Row> kept = new ArrayList<>();
        for (final Row r : records) {
            boolean all = true;
            for (final String[] c : conditions) {
                // A column unknown to the row reads as an empty string, so "x = ''" matches rows
                // lacking x.
                if (!matches(r.get(c[0]), c[1], c[2])) {
                    all = false;
                    break;
                }
            }
            if (all) {
                kept.add(r);
            }
        }
        return kept;
    }

    /**
     * @param value    the value of the row
     * @param operator an operator of a filter
     * @param expected the value compared in it
     * @return true when the value matches the condition
     * @throws SourceException when a regular expression is not valid
     */
    private static boolean matches(final String value, final String operator, final String expected) throws SourceException {
        if ("=~".equals(operator)) {
            try {
                // find() matches any part of the value; anchor with ^ and $ for a whole-value
                // match.
                return Pattern.compile(expected).matcher(value).find();
            }
            catch (final RuntimeException e) {
                throw new SourceException("the filter regular expression is not valid -> " + expected);
            }
        }
        final int compared = compare(value, expected);
        return switch (operator) {
            case "="  -> compared == 0;
            case "!=" -> compared != 0;
            case ">"  -> compared > 0;
            case "<"  -> compared < 0;
            case ">=" -> compared >= 0;
            // Only "<=" reaches the default, since CONDITION allows no other operator.
            default   -> compared <= 0;
        };
    }

    /**
     * The rows in a given order.
     * <p>
     * The comparison is numeric when both sides are numbers, textual otherwise.
     *
     * @param records the rows read
     * @param sort    columns then direction, comma separated
     * @return the rows in it
     */
    static List<Row> sort(final List<Row> records, final String sort) {
        if (sort.isEmpty()) {
            return records;
        }
        Comparator<Row> order = null;
        for (final String part : sort.split(",")) {
            final String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            final String column = words[0];
            Comparator<Row> by = (a, b) -> compare(a.get(column), b.get(column));
            // Any second word other than "desc", such as "asc", keeps the ascending order.
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                by = by.reversed();
            }
            order = order == null ? by : order.thenComparing(by);
        }
        if (order == null) {
            return records;
        }
        final List<Row> sorted = new ArrayList<>(records);
        // The list sort is stable, so rows equal on every sort column keep the order they were
        // read in.
        sorted.sort(order);
        return sorted;
    }

    /**
     * @param a a value
     * @param b another one
     * @return negative, zero or positive, as the first value is lower, equal or greater than the other
     */
    static int compare(final String a, final String b) {
        final BigDecimal x = number(a);
        final BigDecimal y = number(b);
        if (x != null && y != null) {
            // Numbers compare by value regardless of their scale, so "1.0" equals "1" and "10" is
            // greater than "9".
            return x.compareTo(y);
        }
        // Otherwise the comparison is by character, case sensitive, so "10" comes before "9" when
        // either side is not a number.
        return a.compareTo(b);
    }

    /**
     * @param value text value meant to be a number
     * @return the number it is meant to be, null when it is not
     */
    private static BigDecimal number(final String value) {
        try {
            return (value == null || value.isBlank()) ? null : new BigDecimal(value.trim());
        }
        catch (final NumberFormatException e) {
            return null;
        }
    }

    /**
     * Remove the quotes around a value.
     *
     * @param value value to unquote
     * @return the value read
     */
    private static String unquote(final String value) {
        if (value.length() > 1 && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Replace the <code>${name}</code> variables in a value: environment variables first, java system properties after.
     *
     * @param value text having variables
     * @return text value with resolved variables
     * @throws SourceException if one variable is not defined
     */
    static String resolve(final String value) throws SourceException {
        if (value == null || !value.contains("${")) {
            return value == null ? "" : value;
        }
        final Matcher m = VARIABLE.matcher(value);
        final StringBuilder sb = new StringBuilder();
        while (m.find()) {
            final String name = m.group(1).trim();
            // An environment variable wins over a system property of the same name.
            String found = System.getenv(name);
            if (found == null) {
                found = System.getProperty(name);
            }
            if (found == null) {
                throw new SourceException("${" + name + "} is neither an environment variable nor a system property");
            }
            // quoteReplacement keeps any '$' or '\' in the value from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(found));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * A text configuration property.
     *
     * @param config read in the source
     * @param name   a property of the configuration
     * @return its value, empty when there is none
     */
    private static String text(final JsonObject config, final String name) {
        final JsonElement e = config.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString().trim() : "";
    }

    /**
     * A numeric configuration property, at least 1.
     *
     * @param config   read in the source
     * @param name     a property of the configuration
     * @param fallback the value when there is none
     * @return its value
     */
    static int number(final JsonObject config, final String name, final int fallback) {
        try {
            final JsonElement e = config.get(name);
            // Zero or negative values are raised to 1, and a non-numeric value falls back to the
            // default; e.g. "maxRows": 0 keeps one row.
            return (e != null && e.isJsonPrimitive()) ? Math.max(1, e.getAsInt()) : fallback;
        }
        catch (final RuntimeException e) {
            return fallback;
        }
    }
}
