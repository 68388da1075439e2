/*
 * Builds, once in the constructor, an index of the project and then answers two reports from it.
 * Every script under the ATS source folder is lexed into its enabled calls, keyed by the calling
 * script, along with its groups. The XML suites of src/exec are read into Suite objects. ofScript
 * walks that index up through callersOf to the scripts nobody calls and down through the callees.
 * It then matches those scripts against each suite and scans the calls whose name holds a
 * variable. ofDataFile matches call data files and suite parameters against one asset path. Names
 * on both sides are compared only after qualified or assetPath has normalised them.
 */
package com.ats.tools;

import com.ats.generator.GeneratorReport;
import com.ats.generator.parsers.Lexer;
import com.ats.script.AtsScript;
import com.ats.script.Project;
import com.ats.script.actions.Action;
import com.ats.script.actions.ActionCallScript;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What a script touches in the project.
 *
 * Goes up, with the call sites: who calls a script, directly and through the scripts that call it.
 * Goes down: what the script calls, and whether the name it calls is a file, a Java class or a
 * script. Reports the suites that run it and the calls whose name is built at run time and may reach
 * it.
 *
 * How a suite selects a script, by name, through the folder of the script, through the groups of the
 * script, with the groups a suite includes and with the groups it excludes, is read from the suite files.
 *
 * usage: CallTree <project folder> <script or data file> [depth, 3 by default, 10 at most]
 */
public class CallTree
{
    /**
     * Used when no third argument is given or when it is not an integer.
     */
    private static final int DEFAULT_DEPTH = 3;

    /** The most entries a list of the report prints. */
    private static final int MAX_LISTED = 60;

    private final Project project;
    /**
     * Three folders above the ATS source folder; readSuites resolves src/exec against it.
     */
    private final Path root;

    /** One call inside a script. */
    static final class Call
    {
        /**
         * Also the key under which this call is stored in CallTree.calls.
         */
        final String caller; // qualified name of the script calling
        /**
         * Zero or less when the source line is unknown; where() and the report then leave the line
         * out.
         */
        final int line;
        final String code;
        /**
         * When dynamic, this is the written text with its $ variables; otherwise it is the
         * calculated name. It is compared only through qualified or mayReach.
         */
        final String target; // the name called, not qualified, it may carry special characters
        final boolean dynamic; // the name is not fully known before running
        /**
         * Compared with the wanted file only through assetPath, so case, back slashes and an
         * assets: or src/assets/ prefix do not matter.
         */
        final String dataFile; // the data file of the call, null when none

        Call(String caller, int line, String code, String target, boolean dynamic, String dataFile)
        {
            this.caller = caller;
            this.line = line;
            this.code = code;
            this.target = target;
            this.dynamic = dynamic;
            this.dataFile = dataFile;
        }

        String where()
        {
            return caller + (line > 0 ? " line " + line : "");
        }
    }

    /** A suite of the project. */
    static final class Suite
    {
        /**
         * The file name alone, without its folder, as it is printed in the report.
         */
        final String file;
        final Set<String> classes = new HashSet<>();     // qualified name, listed by name
        final List<String> packages = new ArrayList<>(); // qualified name, the folder runs in full
        final Set<String> included = new HashSet<>();    // only the scripts of these groups run there
        final Set<String> excluded = new HashSet<>();    // no script of these groups runs there
        final Map<String, String> parameters = new LinkedHashMap<>(); // name to value, the value maybe a file

        Suite(String file)
        {
            this.file = file;
        }

        /** How this suite selects the script, with the reason, null when it does not select it. */
        String selects(String script, List<String> groups)
        {
            // An excluded group overrides everything else, even a suite that lists the script by
            // name.
            for (String group : groups)
            {
                if (excluded.contains(group))
                {
                    return null;
                }
            }

            String how = null;

            if (classes.contains(script))
            {
                how = "listed by name";
            }
            else
            {
                for (String folder : packages)
                {
                    // The dot is appended so that folder "web" selects "web.login" but not
                    // "webshop.login".
                    if (script.startsWith(folder + "."))
                    {
                        how = "through its folder " + folder;
                        break;
                    }
                }
            }

            // A suite naming classes or packages runs only those. A suite naming neither applies
            // to every script, subject only to its groups.
            if (how == null && (!classes.isEmpty() || !packages.isEmpty()))
            {
                return null;
            }

            // when the suite lists groups it includes, only the scripts having one of them run there
            if (!included.isEmpty())
            {
                // Keeps the script's groups in their own order, so the reason lists them as the
                // header gave them.
                List<String> matching = groups.stream().filter(included::contains).toList();

                if (matching.isEmpty())
                {
                    return null;
                }

                String by = "group " + String.join(", ", matching);

                // Example: listed by name and in group smoke gives "listed by name, kept by group
                // smoke". With no classes or packages, the same gives "through its group smoke".
                return how != null ? how + ", kept by " + by : "through its " + by;
            }

            return how != null ? how : "every script of the project";
        }
    }

    public static void main(String[] args)
    {
        // Both the project folder and the script or data file are required; the depth is optional.
        if (args.length < 2)
        {
            System.out.println("usage: CallTree <project folder> <script or data file> [depth]");
            System.exit(1);
            // System.exit does not return, but the compiler still needs this return so the code
            // after it is not reached in its flow analysis.
            return;
        }

        Project project = Project.getProjectData(new File(args[0]), null, null);

        if (project == null || !project.isValidated())
        {
            System.out.println("not an ATS project: " + new File(args[0]).getAbsolutePath());
            System.exit(1);
            return;
        }

        int depth = DEFAULT_DEPTH;

        if (args.length > 2)
        {
            try
            {
                // Clamped to 1..10: "0" gives 1, "25" gives 10, and " 4 " gives 4 because of the
                // trim.
                depth = Math.max(1, Math.min(10, Integer.parseInt(args[2].trim())));
            }
            catch (NumberFormatException ignored)
            {
            }
        }

        CallTree tree = new CallTree(project);
        String target = args[1].trim();
        // Data files are tested first, so a name ending in .xml or .csv is never looked up as a
        // script.
        Path script = isDataFile(target) ? null : ScriptCheck.scriptFile(project, target);

        if (script != null)
        {
            System.out.print(tree.ofScript(ScriptCheck.qualifiedName(project, script), depth));
        }
        else if (isDataFile(target))
        {
            System.out.print(tree.ofDataFile(target));
        }
        else if (ScriptCheck.libraryEntries(project).contains(target.replace('.', '/')))
        {
            // a script coming from a library has no file in the project, only its callers can be reported
            System.out.print(tree.ofScript(target, depth));
        }
        else
        {
            System.out.println(target
                    + ": no such script under src/main/ats nor in the libraries of the project, and not a data file");
            System.exit(1);
        }
    }

    /** The calls of each script, by the qualified name of the script calling. */
    private final Map<String, List<Call>> calls = new LinkedHashMap<>();

    /** The groups of each script, so the selection of the suites can be explained. */
    private final Map<String, List<String>> groups = new LinkedHashMap<>();

    /** The scripts the lexer could not read, so their calls may be missing. */
    private final List<String> unreadable = new ArrayList<>();

    /**
     * Filled only by readSuites; empty when src/exec is missing, and then every Suites section
     * prints none.
     */
    private final List<Suite> suites = new ArrayList<>();

    CallTree(Project project)
    {
        this.project = project;
        // Every report reads the index built here, so all scripts and suites are loaded before any
        // report runs.
        this.root = project.getAtsSourceFolder().getParent().getParent().getParent();

        // One lexer is reused for every script of the project.
        Lexer lexer = new Lexer(project, new GeneratorReport(), StandardCharsets.UTF_8);
        List<Path> files = ScriptCheck.scriptsOf(project, ".");

        // scriptsOf may return null, which is treated as a project without scripts.
        for (Path file : files != null ? files : List.<Path>of())
        {
            read(lexer, file);
        }

        readSuites();
    }

    private void read(Lexer lexer, Path file)
    {
        // The key in calls and groups, the same form that callers, suites and qualified use.
        String name = ScriptCheck.qualifiedName(project, file);
        List<String> source;
        AtsScript script;

        try
        {
            // The raw lines are read alongside the parsed script so that sourceLines can give each
            // action its line number.
            source = Files.readAllLines(file, StandardCharsets.UTF_8);
            script = lexer.loadScript(file.toFile());
        }
        catch (Exception e)
        {
            // Any failure, like a null script below, leaves the script out of calls and groups.
            // Its outgoing calls are then absent from every report, and ofScript describes it as a
            // library script.
            unreadable.add(name);
            return;
        }

        if (script == null)
        {
            unreadable.add(name);
            return;
        }

        List<String> scriptGroups = script.getHeader().getGroups();
        // A null list becomes empty so that Suite.selects can always iterate it.
        groups.put(name, scriptGroups != null ? scriptGroups : List.<String>of());

        List<Action> actions = script.getActions();
        // Indexed like actions: lines[i] is the line printed for action i.
        int[] lines = ScriptCheck.sourceLines(source, actions);

        List<Call> found = new ArrayList<>();

        for (int i = 0; i < actions.size(); i++)
        {
            // Disabled calls and calls without a name are never recorded, so they reach no report.
            if (actions.get(i) instanceof ActionCallScript call && !call.isDisabled() && call.getName() != null)
            {
                String written = call.getName().getData();
                String calculated = call.getName().getCalculated();

                // the written name carries the variables that are not yet known, what is resolved is needed to match
                boolean dynamic = written != null && written.contains("$");
                // Example: written "common/$prj(mod)" is dynamic and kept as written. Written
                // "common/login" is not dynamic, so its calculated "common/login" is kept.
                String target = dynamic ? written.trim() : (calculated != null ? calculated.trim() : "");

                // Empty names and _self calls, a script calling itself by that word, are left out.
                if (!target.isEmpty() && !"_self".equals(target))
                {
                    String data = call.getParameterFilePath() != null ? call.getParameterFilePath().getData() : null;

                    found.add(new Call(name, lines[i], ScriptCheck.codeOf(call), target, dynamic, data));
                }
            }
        }

        // Stored even when empty, so that containsKey tells a read project script from a library
        // one.
        this.calls.put(name, found);
    }

    private void readSuites()
    {
        Path exec = root.resolve("src").resolve("exec");

        // A project without src/exec simply has no suites.
        if (!Files.isDirectory(exec))
        {
            return;
        }

        List<Path> files;

        try (Stream<Path> list = Files.list(exec))
        {
            // Only the top level of src/exec is listed, and sorting keeps the report order stable
            // from one run to the next.
            files = list.filter(p -> p.toString().toLowerCase(Locale.ROOT).endsWith(".xml")).sorted().toList();
        }
        catch (IOException e)
        {
            return;
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        for (Path file : files)
        {
            try
            {
                // Keeps the parser from loading external DTDs and entities, so a suite file is
                // parsed from its own content only.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                Document doc = factory.newDocumentBuilder().parse(file.toFile());
                Suite suite = new Suite(file.getFileName().toString());

                // getElementsByTagName searches the whole document, so the tags of every test
                // inside one file merge into a single Suite. A missing name attribute reads as an
                // empty string.
                each(doc, "class", element -> suite.classes.add(element.getAttribute("name")));
                each(doc, "package", element -> suite.packages.add(element.getAttribute("name")));
                each(doc, "include", element -> suite.included.add(element.getAttribute("name")));
                each(doc, "exclude", element -> suite.excluded.add(element.getAttribute("name")));
                each(doc, "parameter", element -> suite.parameters.put(element.getAttribute("name"),
                        element.getAttribute("value")));

                // A file that fails anywhere above is skipped and never added as a suite.
                suites.add(suite);
            }
            catch (Exception ignored)
            {
            }
        }
    }

    static void each(Document doc, String tag, Consumer<Element> action)
    {
        // Elements come in document order, which fixes the insertion order of parameters.
        NodeList nodes = doc.getElementsByTagName(tag);

        for (int i = 0; i < nodes.getLength(); i++)
        {
            action.accept((Element) nodes.item(i));
        }
    }

    // ------------------------------------------------------------------------
    // the report
    // ------------------------------------------------------------------------

    String ofScript(String script, int depth)
    {
        StringBuilder out = new StringBuilder(script);

        // With no key the script was never read, either because it comes from a library or because
        // the lexer failed on it.
        if (!this.calls.containsKey(script))
        {
            out.append(" (script of a library: its own calls are not read)");
        }

        out.append("\n\n");

        List<Call> direct = callersOf(script);
        // Counts distinct callers: two scripts with three calls print "Called by (2 scripts, 3
        // calls):".
        long scripts = direct.stream().map(c -> c.caller).distinct().count();

        out.append("Called by (").append(scripts).append(scripts > 1 ? " scripts, " : " script, ")
                .append(direct.size()).append(direct.size() > 1 ? " calls" : " call").append("):\n");

        if (direct.isEmpty())
        {
            out.append("  nothing: no script of the project calls it by its name\n");
        }
        else
        {
            // The chain starts with the script itself, so a script calling itself is shown as a
            // loop. The one-element array is a counter shared across the whole recursion, capping
            // the total number of callers listed.
            callers(out, script, 1, depth, new HashSet<>(Set.of(script)), new int[] {0});
        }

        // the scripts at the end of the chains, those the suites run
        Set<String> tops = new TreeSet<>();
        // The top scripts are found without any depth limit. When nobody calls the script, the
        // only top is the script itself, and it is removed on the next line.
        topCallers(script, new HashSet<>(), tops);
        tops.remove(script);

        if (!tops.isEmpty())
        {
            out.append("\nTests reached through those calls (scripts nobody calls): ").append(tops.size()).append("\n");
            // The count shows every top caller, while only the first MAX_LISTED are named.
            out.append("  ").append(String.join(", ", limit(new ArrayList<>(tops)))).append("\n");
        }

        out.append("\nCalls:\n");

        List<Call> callees = this.calls.getOrDefault(script, List.of());

        if (callees.isEmpty())
        {
            out.append("  nothing\n");
        }
        else
        {
            callees(out, script, 1, depth, new HashSet<>(Set.of(script)));
        }

        out.append("\nSuites:\n");

        List<String> running = new ArrayList<>();
        Set<String> reach = new HashSet<>(tops);
        reach.add(script);

        for (Suite suite : this.suites)
        {
            List<String> why = new ArrayList<>();
            // Groups are empty for an unread script, so then only its name or folder can select
            // it.
            String self = suite.selects(script, this.groups.getOrDefault(script, List.of()));

            if (self != null)
            {
                why.add("runs it " + self);
            }

            int through = 0;

            // Example: a suite selecting two of three top callers prints "runs 2 tests calling
            // it".
            for (String top : tops)
            {
                if (suite.selects(top, this.groups.getOrDefault(top, List.of())) != null)
                {
                    through++;
                }
            }

            if (through > 0)
            {
                why.add("runs " + through + " test" + (through > 1 ? "s" : "") + " calling it");
            }

            if (!why.isEmpty())
            {
                running.add("  " + suite.file + ": " + String.join("; ", why));
            }
        }

        if (running.isEmpty())
        {
            out.append("  none\n");
        }
        else
        {
            running.forEach(line -> out.append(line).append("\n"));
        }

        dynamicCalls(out, script);

        if (!this.unreadable.isEmpty())
        {
            out.append("\nNot read (the lexer failed on them, their calls are missing): ")
                    .append(String.join(", ", limit(this.unreadable))).append("\n");
        }

        return out.toString();
    }

    /** Every call targeting the script, whatever it is written with. */
    private List<Call> callersOf(String script)
    {
        List<Call> found = new ArrayList<>();

        for (List<Call> list : this.calls.values())
        {
            for (Call call : list)
            {
                // Dynamic calls are left to dynamicCalls, since their name cannot be compared
                // exactly.
                if (!call.dynamic && sameScript(call.target, script))
                {
                    found.add(call);
                }
            }
        }

        return found;
    }

    private void callers(StringBuilder out, String script, int level, int depth, Set<String> path, int[] listed)
    {
        // Groups the calls of one caller in the order they were read, so each caller prints once
        // with all its lines.
        Map<String, List<Call>> byCaller = new LinkedHashMap<>();

        for (Call call : callersOf(script))
        {
            byCaller.computeIfAbsent(call.caller, k -> new ArrayList<>()).add(call);
        }

        for (var e : byCaller.entrySet())
        {
            // The counter is incremented before each caller. Once MAX_LISTED callers have been
            // printed, the next one prints the note once; every later check finds the count higher
            // and returns silently.
            if (listed[0]++ >= MAX_LISTED)
            {
                if (listed[0] == MAX_LISTED + 1)
                {
                    out.append("  ...more callers not listed\n");
                }
                return;
            }

            String caller = e.getKey();
            List<Call> list = e.getValue();

            out.append("  ".repeat(level)).append(caller);

            if (list.size() == 1)
            {
                out.append(list.get(0).line > 0 ? " line " + list.get(0).line : "");
            }
            else
            {
                out.append(" lines ").append(String.join(", ",
                        list.stream().map(c -> String.valueOf(c.line)).toList()));
            }

            // Only the code of the first call is shown; the others are counted.
            out.append(": ").append(shorten(list.get(0).code))
                    .append(list.size() > 1 ? " (and " + (list.size() - 1) + " more)" : "");

            // Checked after printing, so the loop still appears in the report, but the walk goes
            // no further up that chain.
            if (path.contains(caller))
            {
                out.append("  (loop: already in this chain)\n");
                continue;
            }

            out.append("\n");

            if (level < depth)
            {
                // The caller is added for the recursion and removed afterwards, so path holds only
                // the current chain. A caller reached by two different chains is therefore printed
                // under both.
                path.add(caller);
                callers(out, caller, level + 1, depth, path, listed);
                path.remove(caller);
            }
            else if (!callersOf(caller).isEmpty())
            {
                out.append("  ".repeat(level + 1)).append("... called by more (raise the depth)\n");
            }
        }
    }

    private void topCallers(String script, Set<String> seen, Set<String> tops)
    {
        // Seen stops both cycles and repeated work. Scripts that only call each other in a cycle
        // have no top caller: when A and B call only each other, nothing is added.
        if (!seen.add(script))
        {
            return;
        }

        List<Call> list = callersOf(script);

        if (list.isEmpty())
        {
            tops.add(script);
            return;
        }

        for (Call call : list)
        {
            topCallers(call.caller, seen, tops);
        }
    }

    private void callees(StringBuilder out, String script, int level, int depth, Set<String> path)
    {
        for (Call call : this.calls.getOrDefault(script, List.of()))
        {
            out.append("  ".repeat(level)).append(call.line > 0 ? "line " + call.line + ": " : "");

            // A dynamic name is printed as written and never followed further.
            if (call.dynamic)
            {
                out.append(call.target).append("  (name built at run time: ").append(shorten(call.code))
                        .append(")\n");
                continue;
            }

            String target = qualified(call.target);

            out.append(target).append(kind(target));

            if (call.dataFile != null && !call.dataFile.isBlank())
            {
                out.append(" with data ").append(call.dataFile);
            }

            if (path.contains(target))
            {
                out.append("  (loop: already in this chain)\n");
                continue;
            }

            out.append("\n");

            // Only scripts of the project are expanded; Java, other languages, library and
            // not-found targets stay leaves.
            if (this.calls.containsKey(target))
            {
                if (level < depth)
                {
                    path.add(target);
                    callees(out, target, level + 1, depth, path);
                    path.remove(target);
                }
                else if (!this.calls.get(target).isEmpty())
                {
                    out.append("  ".repeat(level + 1)).append("... calls more (raise the depth)\n");
                }
            }
        }
    }

    /** The calls whose name is built at run time and may reach the script. */
    private void dynamicCalls(StringBuilder out, String script)
    {
        List<String> lines = new ArrayList<>();

        for (List<Call> list : this.calls.values())
        {
            for (Call call : list)
            {
                if (call.dynamic && mayReach(call.target, script))
                {
                    // a $env or $prj holds the whole name, its value can confirm it
                    String detail = call.where() + ": " + shorten(call.code);

                    // Finds a $env(...) or $prj(...), taking its name from group 2.
                    Matcher only = Pattern.compile("\\$(env|prj)\\(([^)]+)\\)").matcher(call.target);

                    // A value can be checked only when this variable is the sole $ in the name.
                    // Example: "common.$prj(mod).login" splits into "common." and ".login" around
                    // mod.
                    if (only.find() && call.target.indexOf('$', only.end()) < 0
                            && call.target.lastIndexOf('$', only.start() - 1) < 0)
                    {
                        String before = call.target.substring(0, only.start());
                        String after = call.target.substring(only.end());
                        String variable = only.group(2).trim();

                        if ("prj".equals(only.group(1)))
                        {
                            String v = this.project.getVariables().get(variable);

                            // An unknown or empty project variable leaves the call listed as
                            // possible, with nothing to confirm it.
                            if (v != null && !v.isEmpty())
                            {
                                if (!sameScript(before + v + after, script))
                                {
                                    // The value is known and names another script, so this call
                                    // cannot reach it.
                                    continue;
                                }

                                detail += "  [reaches it: project variable " + variable + " = " + v + "]";
                            }
                        }
                        else
                        {
                            List<String> giving = new ArrayList<>();
                            boolean valued = false;

                            for (Suite suite : this.suites)
                            {
                                String v = suite.parameters.get(variable);

                                if (v != null && !v.isEmpty())
                                {
                                    valued = true;

                                    if (sameScript(before + v + after, script))
                                    {
                                        giving.add(suite.file);
                                    }
                                }
                            }

                            // Dropped only when at least one suite gives a value and none of the
                            // values give this script. With no value anywhere, the call stays
                            // listed as possible.
                            if (valued && giving.isEmpty())
                            {
                                continue; // every suite gives it another script
                            }

                            if (!giving.isEmpty())
                            {
                                detail += "  [reaches it with the value of " + String.join(", ", giving) + "]";
                            }
                        }
                    }

                    lines.add(detail);
                }
            }
        }

        if (!lines.isEmpty())
        {
            out.append("\nCalls to a name built at run time that may reach this script: ").append(lines.size())
                    .append("\n");
            limit(lines).forEach(line -> out.append("  ").append(line).append("\n"));
        }
    }

    /** True when the name written, variables replaced with anything, may be the script. */
    static boolean mayReach(String written, String script)
    {
        String t = written.trim();

        // java:// js:// py:// cs:// leave the project, the variables inside them are no file parts
        if (t.matches("(?i)^(java|js|py|cs)://.*"))
        {
            return false;
        }

        StringBuilder regex = new StringBuilder();
        // Matches $name(...) allowing one level of nested parentheses, such as $env(a(b)).
        Matcher v = Pattern.compile("\\$[a-zA-Z]+\\((?:[^()]|\\([^()]*\\))*\\)").matcher(t);
        int from = 0;

        while (v.find())
        {
            // Each literal piece is normalised and quoted, and each variable becomes ".*".
            // Example: "sub/$prj(x)/login.ats" becomes sub. then .* then .login, which matches
            // "sub.a.login" and also "sub.a.b.login".
            regex.append(Pattern.quote(qualified(t.substring(from, v.start())))).append(".*");
            from = v.end();
        }

        regex.append(Pattern.quote(qualified(t.substring(from))));

        return script.matches(regex.toString());
    }

    private boolean sameScript(String target, String script)
    {
        return qualified(target).equals(script);
    }

    /** The name of a script, whatever it is written with, back slashes, src/main/ats/, .ats. */
    static String qualified(String target)
    {
        String t = target.trim().replace('\\', '/');

        if (t.startsWith("src/main/ats/"))
        {
            // Example: "src\main\ats\web\login.ats" becomes "src/main/ats/web/login.ats", then
            // "web/login.ats", then "web.login".
            t = t.substring("src/main/ats/".length());
        }

        if (t.endsWith(".ats"))
        {
            t = t.substring(0, t.length() - 4);
        }

        // js://, py://, cs:// and the like only carry the back slashes
        return t.contains("://") ? t : t.replace('/', '.');
    }

    /** A suffix naming what a call reaches: the qualified name alone is the same for a class and a script. */
    private String kind(String target)
    {
        // The prefix tests come first, since a name with :// keeps its slashes and is never found
        // as a script.
        if (target.startsWith("java://"))
        {
            return " (Java)";
        }
        if (target.startsWith("js://"))
        {
            return " (JavaScript)";
        }
        if (target.startsWith("py://"))
        {
            return " (Python)";
        }
        if (target.startsWith("cs://"))
        {
            return " (C#)";
        }

        // A script read from the project takes no suffix, being the usual case.
        if (this.calls.containsKey(target))
        {
            return "";
        }

        // A qualified name with dots is turned back into a path and tried in the Python,
        // JavaScript and Java folders in that order, then in the library entries.
        String relative = target.replace('.', '/');

        if (Files.isRegularFile(this.project.getPythonSourceFolder().resolve(relative + ".py")))
        {
            return " (Python)";
        }

        if (Files.isRegularFile(this.project.getJavascriptSourceFolder().resolve(relative + ".js")))
        {
            return " (JavaScript)";
        }

        if (Files.isRegularFile(this.project.getJavaSourceFolder().resolve(relative + ".java")))
        {
            return " (Java)";
        }

        if (ScriptCheck.libraryEntries(this.project).contains(relative))
        {
            return " (library)";
        }

        return " (NOT FOUND in the project)";
    }

    // ------------------------------------------------------------------------
    // data files
    // ------------------------------------------------------------------------

    static boolean isDataFile(String target)
    {
        String t = target.toLowerCase(Locale.ROOT);

        // Example: "assets:users.csv" and "data/list.xml" are data files; "web/login" is not.
        return t.startsWith("assets:") || t.startsWith("src/assets/")
                || t.matches(".*\\.(csv|json|db|xlsx|xls|xml|txt)$");
    }

    /** The path of a data file, relative to the assets folder, whatever it is written with: assets:, src/assets/, a back slash, case. */
    static String assetPath(String path)
    {
        String p = path.trim().replace('\\', '/');
        // Example: "Assets:/data\Users.CSV" becomes "data/users.csv". The prefixes are removed
        // before lowercasing, and only the assets: test ignores case.
        p = p.replaceFirst("^(?i)assets:/*", "").replaceFirst("^src/assets/", "");

        return p.toLowerCase(Locale.ROOT);
    }

    /** True when the file name written, variables replaced with anything, may be the file. */
    static boolean mayBeFile(String written, String wanted)
    {
        String path = assetPath(written);
        StringBuilder regex = new StringBuilder();
        // Only lowercase variable names match, which holds because assetPath has already
        // lowercased the path.
        Matcher v = Pattern.compile("\\$[a-z]+\\((?:[^()]|\\([^()]*\\))*\\)").matcher(path);
        int from = 0;

        while (v.find())
        {
            regex.append(Pattern.quote(path.substring(from, v.start()))).append(".*");
            from = v.end();
        }

        regex.append(Pattern.quote(path.substring(from)));

        return wanted.matches(regex.toString());
    }

    String ofDataFile(String file)
    {
        String wanted = assetPath(file);
        StringBuilder out = new StringBuilder(file).append("\n\n");

        List<Call> users = new ArrayList<>();

        for (List<Call> list : this.calls.values())
        {
            for (Call call : list)
            {
                // Exact matches after normalisation; names holding variables are handled further
                // down.
                if (call.dataFile != null && assetPath(call.dataFile).equals(wanted))
                {
                    users.add(call);
                }
            }
        }

        out.append("Scripts calling a subscript with it (").append(users.size()).append("):\n");

        if (users.isEmpty())
        {
            out.append("  none by this path\n");
        }

        limit(users).forEach(c -> out.append("  ").append(c.where()).append(": ").append(shorten(c.code))
                .append("\n"));

        List<String> params = new ArrayList<>();

        for (Suite suite : this.suites)
        {
            suite.parameters.forEach((k, v) -> {
                // A parameter whose value is this file, as a test reads it with $env.
                if (assetPath(v).equals(wanted))
                {
                    params.add("  " + suite.file + ": parameter " + k + " (read with $env(" + k + "))");
                }
            });
        }

        if (!params.isEmpty())
        {
            out.append("\nSuite parameters naming it:\n");
            params.forEach(line -> out.append(line).append("\n"));
        }

        List<String> dynamic = new ArrayList<>();

        for (List<Call> list : this.calls.values())
        {
            for (Call call : list)
            {
                // Only names holding a $ are matched loosely. Example: "data/$env(lang).csv" may
                // be "data/en.csv".
                if (call.dataFile != null && call.dataFile.contains("$") && mayBeFile(call.dataFile, wanted))
                {
                    dynamic.add("  " + call.where() + ": " + shorten(call.code));
                }
            }
        }

        if (!dynamic.isEmpty())
        {
            out.append("\nData file named at run time (may be this one): ").append(dynamic.size()).append("\n");
            limit(dynamic).forEach(line -> out.append(line).append("\n"));
        }

        return out.toString();
    }

    static <T> List<T> limit(List<T> list)
    {
        // Returns a view of the first MAX_LISTED entries, so the callers print the full count
        // themselves.
        return list.size() > MAX_LISTED ? list.subList(0, MAX_LISTED) : list;
    }

    static String shorten(String text)
    {
        // The cut text plus "..." is exactly 160 characters, the same length as the longest text
        // left whole.
        return text.length() > 160 ? text.substring(0, 157) + "..." : text;
    }
}
