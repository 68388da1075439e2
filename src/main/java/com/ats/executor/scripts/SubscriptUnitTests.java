/*
 * Finds test tag lines in the comments of an ATS project's Java, JavaScript and Python subscripts,
 * runs each case against its subscript and compares the returned values with the expected ones.
 * main collects the scripts (scriptsWithTests or the -only file) and hands each to run, which
 * parses the cases with readCases. Each case then goes through execute on its own timed worker
 * thread, which dispatches to runJava, runJavascript or runSubscriptClass. Every case yields a
 * CaseResult, printed on the saved console and optionally written as JUnit XML and JSON. The
 * project folder and class loader are fixed at construction and shared by all runs, while main
 * swaps System.out for the whole run.
 */
package com.ats.executor.scripts;

import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.parameter.Parameter;
import com.ats.generator.variables.parameter.ParameterList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;

/**
 * Unit tests embedded in an ATS project.
 *
 * <p>The syntax, in a comment line of the subscript:</p>
 * <pre>
 * Java line    : //  @test param1, param2, ... =&gt; val1, val2, ...
 * JS line      : *   @test param1, param2, ... =&gt; val1, val2, ...
 * Python line  : #   @test param1, param2, ... =&gt; val1, val2, ...
 * </pre>
 * Test expects to fail: <pre>//  @test param1, param2, ... =&gt; !error</pre>
 *
 * <p>The parameters are the ones put in the tag, the return values are the
 * ones returned by the subscript.</p>
 *
 * <p>A line without an arrow, like <pre>#  @test</pre>, is
 * considered malformed and declared in error.</p>
 *
 * <p>The JS tests run in-process in a polyglot context reseted for each test,
 * with no ATS browser: a subscript containing page or window function calls
 * is declared skipped.</p>
 *
 * <p>Command line: java -cp target/classes
 * com.ats.executor.scripts.SubscriptUnitTests -prj project [-only file]
 * [-report folder] [-json file]</p>
 */
public class SubscriptUnitTests {

    // -------------------------------------------------------------------------------
    // -- the test line syntax

    public static final String TEST_TAG = "@test";
    /**
     * Matched case-insensitively as a prefix of the right side, so "=> !Error" also marks the case
     * as expecting an error.
     */
    public static final String ERROR_EXPECTED = "!error";

    // hangs are possible (while / recursion), one case never delays the unit tests further
    private static final long CASE_TIMEOUT_SECONDS = 20;

    /**
     * Returned by main when at least one case is FAILED or ERROR; skipped cases do not count.
     */
    public static final int EXIT_FAILED = 3;

    private static final Pattern TEST_LINE = Pattern.compile("^\\s*(?:\\*|//|#)?\\s*" + TEST_TAG + "\\b(.*)$");

    // the JS engine runs with no ATS browser: a test calling the page is skipped
    private static final Pattern NEEDS_BROWSER =
            Pattern.compile("\\b(ats_element|document|window|navigator|localStorage|sessionStorage)\\b");

    /**
     * folder is the subfolder under src/main searched for scripts, and extension selects the files
     * there and picks the language in languageOf.
     */
    public enum Language {
        JAVA("java", ".java"),
        JAVASCRIPT("javascript", ".js"),
        PYTHON("python", ".py");

        final String folder;
        final String extension;

        Language(String folder, String extension) {
            this.folder = folder;
            this.extension = extension;
        }
    }

    /**
     * ERROR covers unreadable files, malformed lines, timeouts and unexpected exceptions; FAILED
     * covers wrong values, or a normal return when an error was expected.
     */
    public enum Status { PASSED, FAILED, ERROR, SKIPPED }

    /**
     * line is 1-based; expected is empty when errorExpected is set or when the line had no arrow.
     */
    public static class TestCase {

        public final int line;
        public final String text;
        public final List<String> parameters;
        public final List<String> expected;
        public final boolean errorExpected;

        TestCase(int line, String text, List<String> parameters, List<String> expected, boolean errorExpected) {
            this.line = line;
            this.text = text;
            this.parameters = parameters;
            this.expected = expected;
            this.errorExpected = errorExpected;
        }
    }

    /**
     * Mutable result, filled by result() and then by run(), and serialized as-is by Gson for the
     * -json output.
     */
    public static class CaseResult {
        public String script;
        public String language;
        public int line;
        public String test;
        public Status status;
        public List<String> actual = new ArrayList<>();
        public String message = "";
        public long durationMs;
    }

    /**
     * Reads the test cases of a script source, one per test tag line.
     */
    public static List<TestCase> readCases(String source) {

        List<TestCase> cases = new ArrayList<>();
        // The -1 limit keeps trailing empty lines, and \r?\n accepts CRLF sources, so the index i
        // + 1 matches the editor line number.
        String[] lines = source.split("\\r?\\n", -1);

        for (int i = 0; i < lines.length; i++) {

            Matcher m = TEST_LINE.matcher(lines[i]);
            if (!m.matches()) {
                continue;
            }

            String body = m.group(1).trim();
            int arrow = indexOutsideQuotes(body, "=>");

            if (arrow < 0) {
                // A case with no arrow keeps only its text; run recognises it by the missing "=>"
                // and reports it as malformed instead of executing it.
                cases.add(new TestCase(i + 1, body, List.of(), List.of(), false));
                continue;
            }

            List<String> parameters = splitValues(body.substring(0, arrow));
            String right = body.substring(arrow + 2).trim();

            // Example: "2, 3 => !error" gives parameters [2, 3] and errorExpected, with no
            // expected values.
            if (right.toLowerCase(Locale.ROOT).startsWith(ERROR_EXPECTED)) {
                cases.add(new TestCase(i + 1, body, parameters, List.of(), true));
            } else {
                // Example: "\"a, b\", 4 => ab4" gives parameters ["a, b", "4"] and expected
                // ["ab4"], because the quoted comma does not split.
                cases.add(new TestCase(i + 1, body, parameters, splitValues(right), false));
            }
        }

        return cases;
    }

    /**
     * Index of a substring outside of the quotes, a comma or an arrow in a quoted value
     * must not split anything.
     */
    private static int indexOutsideQuotes(String s, String what) {

        boolean quoted = false;

        for (int i = 0; i < s.length(); i++) {

            char c = s.charAt(i);

            // Inside quotes a backslash skips the next character, so an escaped quote neither
            // closes the value nor hides an arrow.
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && s.startsWith(what, i)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Splits on the commas outside of the quotes, with quotes a value is taken
     * as it is (spaces kept), the quotes of a pair are removed.
     */
    static List<String> splitValues(String s) {

        List<String> values = new ArrayList<>();

        // A blank side gives no values at all, so "=> 5" runs the subscript with no parameters.
        if (s.isBlank()) {
            return values;
        }

        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean wasQuoted = false;

        for (int i = 0; i < s.length(); i++) {

            char c = s.charAt(i);

            if (quoted) {
                // The escaped character is appended as-is; a backslash at the very end of the
                // string fails the bound check and is kept literally.
                if (c == '\\' && i + 1 < s.length()) {
                    current.append(s.charAt(++i));
                } else if (c == '"') {
                    quoted = false;
                } else {
                    current.append(c);
                }
            } else if (c == '"') {
                // Whitespace before an opening quote is dropped, but other text before it is kept,
                // so ab"cd" becomes "abcd".
                if (current.toString().isBlank()) {
                    current.setLength(0);
                }
                quoted = true;
                wasQuoted = true;
            } else if (c == ',') {
                values.add(wasQuoted ? current.toString() : current.toString().trim());
                current.setLength(0);
                wasQuoted = false;
            } else if (!wasQuoted) {
                current.append(c);
            }
        }

        // The last value is added even when empty, so "1," gives ["1", ""]; quoted values keep
        // their spaces, e.g. "\" a \"" stays " a ".
        values.add(wasQuoted ? current.toString() : current.toString().trim());

        return values;
    }

    // -------------------------------------------------------------------------------
    // -- execution

    private final Path project;
    /**
     * Loads the compiled Java subscripts and becomes the context loader of each test thread.
     */
    private final ClassLoader classLoader;

    public SubscriptUnitTests(Path project) {
        this(project, Thread.currentThread().getContextClassLoader());
    }

    public SubscriptUnitTests(Path project, ClassLoader classLoader) {
        this.project = project;
        this.classLoader = classLoader;
    }

    /**
     * The subscripts of a project with at least one test case, all languages.
     */
    public List<Path> scriptsWithTests() throws IOException {

        // Order is the enum order of languages, then sorted paths within each language folder.
        List<Path> found = new ArrayList<>();

        for (Language l : Language.values()) {

            Path root = project.resolve("src").resolve("main").resolve(l.folder);
            // A project without a folder for a language just has no scripts in that language.
            if (!Files.isDirectory(root)) {
                continue;
            }

            // The walk stream holds open directories, hence the try-with-resources.
            try (Stream<Path> files = Files.walk(root)) {

                files.filter(f -> Files.isRegularFile(f) && f.getFileName().toString().endsWith(l.extension))
                        .sorted().forEach(f -> {
                    try {
                        if (!readCases(Files.readString(f, StandardCharsets.UTF_8)).isEmpty()) {
                            found.add(f);
                        }
                    } catch (IOException e) {
                        // An unreadable file is still listed so that run reports it as an ERROR
                        // rather than silently dropping it.
                        found.add(f);
                    }
                });
            }
        }

        return found;
    }

    /**
     * Matches the file name suffix against the three extensions and returns null when none
     * matches.
     */
    public static Language languageOf(Path script) {

        String name = script.getFileName().toString();

        for (Language l : Language.values()) {
            if (name.endsWith(l.extension)) {
                return l;
            }
        }

        return null;
    }

    /**
     * The subscript name, java://, js:// or py:// followed by the dotted path.
     */
    public String displayName(Path script) {

        Language l = languageOf(script);
        Path root = project.resolve("src").resolve("main").resolve(l.folder);

        String rel = root.relativize(script).toString().replace(File.separatorChar, '.');
        rel = rel.substring(0, rel.length() - l.extension.length());

        return switch (l) {
            case JAVA -> "java://" + rel;
            case JAVASCRIPT -> "js://" + rel;
            case PYTHON -> "py://" + rel;
        };
    }

    /**
     * Runs all the cases of a subscript, a subscript with one broken case fails
     * only for this case.
     */
    public List<CaseResult> run(Path script) {

        List<CaseResult> results = new ArrayList<>();
        Language language = languageOf(script);

        String source;
        try {
            source = Files.readString(script, StandardCharsets.UTF_8);
        } catch (IOException e) {
            CaseResult r = result(script, language, 0, "");
            r.status = Status.ERROR;
            r.message = "unreadable: " + e.getMessage();
            results.add(r);
            return results;
        }

        for (TestCase tc : readCases(source)) {

            CaseResult r = result(script, language, tc.line, tc.text);
            // The result is added before its status is set, so a case that hits a continue below
            // still appears in the output.
            results.add(r);

            if (!tc.text.contains("=>")) {
                r.status = Status.ERROR;
                r.message = "malformed " + TEST_TAG + " line, expected: <parameters> => <return values>";
                continue;
            }

            // Comments are stripped first so a word like window in a comment does not skip the
            // script; the check covers the whole source, so every case of a matching script is
            // skipped.
            if (language == Language.JAVASCRIPT && NEEDS_BROWSER.matcher(stripComments(source)).find()) {
                r.status = Status.SKIPPED;
                r.message = "needs a browser page";
                continue;
            }

            // Timing starts before the executor is built, so durationMs includes thread setup.
            long start = System.currentTimeMillis();

            // one daemon thread per test, a script looping forever is cancelled at the timeout
            ExecutorService ex = Executors.newSingleThreadExecutor(t -> {
                Thread th = new Thread(t, "ats-subscript-test");
                th.setDaemon(true);
                // Class lookups made on this thread by the subscript then go through the project
                // class loader.
                th.setContextClassLoader(classLoader);
                return th;
            });

            try {

                Future<String[]> f = ex.submit(() -> execute(script, language, source, tc.parameters));

                // Waits at most CASE_TIMEOUT_SECONDS; an exception from the script arrives here
                // wrapped in an ExecutionException.
                String[] actual = f.get(CASE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                // A null return is treated like an empty result list.
                r.actual = actual == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(actual));

                // The subscript returned normally even though the case expected it to throw, so
                // the case fails whatever it returned.
                if (tc.errorExpected) {
                    r.status = Status.FAILED;
                    r.message = "an error was expected, the subscript returned " + r.actual;
                } else if (sameValues(tc.expected, r.actual)) {
                    r.status = Status.PASSED;
                } else {
                    r.status = Status.FAILED;
                    r.message = "expected " + tc.expected + ", returned " + r.actual;
                }

            } catch (TimeoutException e) {
                r.status = Status.ERROR;
                r.message = "no return after " + CASE_TIMEOUT_SECONDS + " s";
            } catch (Exception e) {
                // Any exception counts as the expected error, including a missing class or a
                // ClassCastException in runJava.
                if (tc.errorExpected) {
                    r.status = Status.PASSED;
                } else {
                    r.status = Status.ERROR;
                    // rootMessage unwraps the ExecutionException and any reflection wrapping down
                    // to the deepest cause.
                    r.message = rootMessage(e);
                }
            } finally {
                // shutdownNow interrupts the worker; a script that ignores the interrupt keeps
                // running, but as a daemon thread it does not keep the JVM alive.
                ex.shutdownNow();
                r.durationMs = System.currentTimeMillis() - start;
            }
        }

        return results;
    }

    /**
     * Builds a result with its identity fields only; status is left null for run to set.
     */
    private CaseResult result(Path script, Language language, int line, String text) {

        CaseResult r = new CaseResult();
        r.script = displayName(script);
        r.language = language.folder;
        r.line = line;
        r.test = text;

        return r;
    }

    /**
     * Runs on the worker thread started by run, so everything below it falls under the case
     * timeout.
     */
    private String[] execute(Path script, Language language, String source, List<String> parameters) throws Exception {

        return switch (language) {
            case JAVA -> runJava(script, parameters);
            case JAVASCRIPT -> runJavascript(source, parameters);
            case PYTHON -> runSubscriptClass(new AtsCallSubscriptPython(), source, parameters);
        };
    }

    private String[] runSubscriptClass(AtsCallSubscriptScript sub, String source, List<String> parameters)
            throws Exception {

        // A fresh top script for each case keeps cases from sharing state through it.
        sub.setTopScript(new ActionTestScript());
        sub.setScripCode(source);

        Path libs = project.resolve("libs");
        // The project's libs folder is passed only when it exists.
        if (Files.isDirectory(libs)) {
            sub.setProjectFolder(libs.toString());
        }

        sub.setParameterList(parameterList(parameters));
        invokeMain(sub);

        return sub.getReturnValues();
    }

    // -- runs the script in a polyglot context with the ats_ functions defined, no browser

    static String[] runJavascript(String source, List<String> parameters) {
        // Comments sent through ats_comment are discarded.
        return runJavascript(source, parameters, comment -> {});
    }

    /** Runs a JavaScript subscript; each text it gives to ats_comment goes to comments. */
    static String[] runJavascript(String source, List<String> parameters, Consumer<String> comments) {

        // Builds a JS array literal; each parameter is JSON-encoded by Gson, so quotes and
        // backslashes arrive intact and every parameter is a string, e.g. [1, x] becomes
        // ["1","x"].
        StringBuilder p = new StringBuilder("[");
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                p.append(',');
            }
            p.append(new Gson().toJson(parameters.get(i)));
        }
        p.append(']');

        // The source runs inside a function that predefines the ats_ helpers. ats_parameter(i)
        // returns '' past the last parameter, ats_return stores the value to return, and
        // console.log is wrapped so its arguments are also collected. The function returns
        // ats_result as its last statement.
        String code = "(function(){"
                + "function AtsResult(){this.return=null;this.logs=[];this.log=function(s){this.logs.push(s);};"
                + "this.comments=[];this.comment=function(s){this.comments.push(s);};}"
                + "const ats_result=new AtsResult();"
                + "const ats_return=function(data){ats_result.return=data;};"
                + "const ats_comment=function(data){ats_result.comment(data);};"
                + "var consoleLogFn=console.log;console.log=function(){consoleLogFn.apply(console,arguments);var args=Array.prototype.slice.call(arguments);for(var i=0;i<args.length;i++){ats_result.log(args[i]);}};\r\n"
                + "const ats_parameter=function(i){let p=" + p + ";if(i < p.length){return p[i];}else{return '';}};\n"
                + "const ats_iteration=0, ats_iterations_count=1;\n"
                + source + "\n;return ats_result;"
                + "})()";

        // A new Context per call, closed by the try, means no global state survives between cases;
        // its out and err go to buffers that are never read.
        try (Context ctx = Context.newBuilder("js")
                .option("engine.WarnInterpreterOnly", "false")
                .out(new ByteArrayOutputStream()).err(new ByteArrayOutputStream())
                .build()) {

            Value result = ctx.eval("js", code);
            Value ret = result == null ? null : result.getMember("return");
            Value said = result == null ? null : result.getMember("comments");
            // The guards tolerate a missing or non-array comments member.
            for (long i = 0; said != null && said.hasArrayElements() && i < said.getArraySize(); i++) {
                comments.accept(asText(said.getArrayElement(i)));
            }

            // A script that never calls ats_return yields an empty array, which matches a line
            // with nothing after the arrow.
            if (ret == null || ret.isNull()) {
                return new String[0];
            }

            // An array return gives one string per element; any other value gives a single string.
            if (ret.hasArrayElements()) {
                String[] values = new String[(int) ret.getArraySize()];
                for (int i = 0; i < values.length; i++) {
                    Value v = ret.getArrayElement(i);
                    values[i] = asText(v);
                }
                return values;
            }

            return new String[] { asText(ret) };
        }
    }

    private static String asText(Value v) {
        // Integral numbers that fit in a long are printed as plain digits; strings are taken
        // unquoted, and everything else uses the polyglot toString.
        if (v.isNumber() && v.fitsInLong()) {
            return Long.toString(v.asLong());
        }
        if (v.isString()) {
            return v.asString();
        }
        return v.toString();
    }

    private String[] runJava(Path script, List<String> parameters) throws Exception {

        // a java subscript must exist in the compiled project
        Path root = project.resolve("src").resolve("main").resolve("java");
        // Example: src/main/java/tools/Sum.java gives the class name tools.Sum.
        String className = root.relativize(script).toString()
                .replace(File.separatorChar, '.');
        className = className.substring(0, className.length() - ".java".length());

        // the file location may differ from the declared package
        String declared = declaredPackage(Files.readString(script, StandardCharsets.UTF_8));
        // Example: if that file declares package app.tools, "tools.Sum" does not start with
        // "app.tools." so the name becomes app.tools.Sum.
        if (declared != null && !className.startsWith(declared + ".")) {
            className = declared + "." + script.getFileName().toString().replace(".java", "");
        }

        Class<?> clazz;
        try {
            // The true flag runs static initializers at load time.
            clazz = Class.forName(className, true, classLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("class " + className + " not found: build the project first");
        }

        // Needs an accessible no-argument constructor and a subclass of ActionTestScript;
        // otherwise the reflection call or the cast throws, and run reports the case as ERROR.
        ActionTestScript ats = (ActionTestScript) clazz.getDeclaredConstructor().newInstance();
        ats.setTopScript(new ActionTestScript());
        ats.setParameterList(parameterList(parameters));

        invokeMain(ats);

        return ats.getReturnValues();
    }

    /**
     * Multiline mode lets ^ match at each line start; the first package declaration found wins.
     */
    private static final Pattern PACKAGE = Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)\\s*;");

    /**
     * Returns null for a source with no package statement, and the path-derived name is then used
     * unchanged.
     */
    private static String declaredPackage(String source) {
        Matcher m = PACKAGE.matcher(source);
        return m.find() ? m.group(1) : null;
    }

    private static ParameterList parameterList(List<String> parameters) {

        // Each parameter gets its 0-based position as index, in the order written on the test
        // line.
        ParameterList pl = new ParameterList(1);
        for (int i = 0; i < parameters.size(); i++) {
            pl.addParameter(new Parameter(i, parameters.get(i)));
        }
        return pl;
    }

    // runs testMain by reflection, the error thrown by the script is rethrown as it is
    private static void invokeMain(ActionTestScript ats) throws Exception {
        try {
            ats.getClass().getMethod("testMain").invoke(ats);
        } catch (InvocationTargetException e) {
            // An Error thrown by the script, such as an AssertionError, is wrapped in a
            // RuntimeException, so it also satisfies a case expecting an error.
            throw e.getCause() instanceof Exception ex ? ex : new RuntimeException(e.getCause());
        }
    }

    /**
     * Equality, numeric values are equal modulo the trailing zeros.
     */
    static boolean sameValues(List<String> expected, List<String> actual) {

        // Differing counts fail at once, e.g. expected [1] against returned [1, 2].
        if (expected.size() != actual.size()) {
            return false;
        }

        for (int i = 0; i < expected.size(); i++) {

            String e = expected.get(i).trim();
            // A null returned value compares as the empty string; both sides are trimmed, so even
            // quoted spaces do not matter here.
            String a = actual.get(i) == null ? "" : actual.get(i).trim();

            if (e.equals(a)) {
                continue;
            }

            try {
                // compareTo ignores scale, so "2.50" equals "2.5" and "1e2" equals "100"; a
                // non-numeric side throws and falls through to false.
                if (new BigDecimal(e).compareTo(new BigDecimal(a)) == 0) {
                    continue;
                }
            } catch (NumberFormatException ignored) {
            }

            return false;
        }

        return true;
    }

    private static String stripComments(String js) {
        // Block comments go first, then line comments; each is replaced by a space so tokens on
        // either side stay separated.
        return js.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("(?m)//.*$", " ");
    }

    private static String rootMessage(Throwable e) {
        Throwable t = e;
        // Walks to the deepest cause; the self-reference check stops at a throwable that is its
        // own cause.
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        String m = t.getMessage();
        // Example: an ExecutionException wrapping an IllegalStateException gives only the first
        // line of that message; with no message the simple class name is used.
        return m == null || m.isBlank() ? t.getClass().getSimpleName() : m.lines().findFirst().orElse(m);
    }

    public static void writeJunit(List<CaseResult> results, Path file) throws IOException {

        long failures = results.stream().filter(r -> r.status == Status.FAILED).count();
        long errors = results.stream().filter(r -> r.status == Status.ERROR).count();
        long skipped = results.stream().filter(r -> r.status == Status.SKIPPED).count();
        // The suite time is the sum of the case durations, converted from milliseconds to seconds.
        double time = results.stream().mapToLong(r -> r.durationMs).sum() / 1000.0;

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
        sb.append(String.format(Locale.ROOT,
                "<testsuite name=\"ats-subscripts\" tests=\"%d\" failures=\"%d\" errors=\"%d\" skipped=\"%d\" time=\"%.3f\">\n",
                results.size(), failures, errors, skipped, time));

        for (CaseResult r : results) {

            // Scripts become JUnit class names and each case is named by its line and test text,
            // so cases of one script group together.
            sb.append(String.format(Locale.ROOT, "  <testcase classname=\"%s\" name=\"%s\" time=\"%.3f\"",
                    xml(r.script), xml("line " + r.line + ": " + r.test), r.durationMs / 1000.0));

            switch (r.status) {
                // A passed case is a self-closing testcase; the other statuses add a child element
                // carrying the message.
                case PASSED -> sb.append("/>\n");
                case FAILED -> sb.append("><failure message=\"").append(xml(r.message)).append("\"/></testcase>\n");
                case ERROR -> sb.append("><error message=\"").append(xml(r.message)).append("\"/></testcase>\n");
                case SKIPPED -> sb.append("><skipped message=\"").append(xml(r.message)).append("\"/></testcase>\n");
            }
        }

        sb.append("</testsuite>\n");

        // Creates the report folder if needed before writing.
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
    }

    private static String xml(String s) {
        // The ampersand is escaped first so the entities added afterwards are not escaped twice.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * java -cp target/classes com.ats.executor.scripts.SubscriptUnitTests -prj project [-only file] [-report folder] [-json file]
     * Exit code 3 when a test fails.
     */
    public static void main(String[] args) throws Exception {

        // Without -prj the current directory is the project.
        Path project = Path.of(".").toAbsolutePath().normalize();
        Path only = null;
        Path report = null;
        Path json = null;

        // Options are read in pairs; an unknown flag is skipped along with its value, and an odd
        // last argument is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "-prj" -> project = Path.of(args[i + 1]).toAbsolutePath().normalize();
                case "-only" -> only = Path.of(args[i + 1]).toAbsolutePath().normalize();
                case "-report" -> report = Path.of(args[i + 1]);
                case "-json" -> json = Path.of(args[i + 1]);
                default -> {
                }
            }
        }

        PrintStream console = System.out;

        // the console output of the subscripts is discarded, only the results are printed
        System.setOut(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));

        SubscriptUnitTests tests = new SubscriptUnitTests(project);
        // With -only, that single file is run even if it has no test line, in which case it yields
        // no result.
        List<Path> scripts = only != null ? List.of(only) : tests.scriptsWithTests();

        List<CaseResult> results = new ArrayList<>();

        for (Path s : scripts) {
            List<CaseResult> rs = tests.run(s);
            results.addAll(rs);

            for (CaseResult r : rs) {
                console.println("[ATS-UNIT] " + r.status + "\t" + r.script + ":" + r.line
                        + "\t" + r.test + (r.message.isEmpty() ? "" : "\t" + r.message));
            }
        }

        // Restored before the summary so later output reaches the real console again.
        System.setOut(console);

        long passed = results.stream().filter(r -> r.status == Status.PASSED).count();
        // Errors count as failures for both the summary and the exit code.
        long failed = results.stream().filter(r -> r.status == Status.FAILED || r.status == Status.ERROR).count();
        long skipped = results.stream().filter(r -> r.status == Status.SKIPPED).count();

        if (results.isEmpty()) {
            console.println("[ATS-UNIT] no unit test in this project");
        } else {
            console.println("[ATS-UNIT] " + results.size() + " tests, " + passed + " passed, "
                    + failed + " failed, " + skipped + " skipped, in " + scripts.size() + " subscripts");
        }

        // The JUnit file is written only when at least one case ran.
        if (report != null && !results.isEmpty()) {
            writeJunit(results, report.resolve("TEST-ats-subscripts.xml"));
        }

        if (json != null) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // toAbsolutePath ensures a parent exists even for a bare file name; the JSON is
            // written even when there are no results.
            Files.createDirectories(json.toAbsolutePath().getParent());
            Files.writeString(json, gson.toJson(results), StandardCharsets.UTF_8);
        }

        // System.exit also ends any daemon thread still running a script that timed out.
        System.exit(failed > 0 ? EXIT_FAILED : 0);
    }
}
