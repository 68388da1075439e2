package com.ats.tools;

import com.ats.driver.AtsRemoteWebDriver;
import com.ats.element.SearchedElement;
import com.ats.executor.ActionTestScript;
import com.ats.generator.objects.mouse.Mouse;
import com.ats.generator.variables.CalculatedProperty;
import com.ats.generator.variables.CalculatedValue;
import com.ats.generator.variables.Variable;
import com.ats.script.actions.Action;
import com.ats.script.actions.ActionAssertCount;
import com.ats.script.actions.ActionAssertProperty;
import com.ats.script.actions.ActionChannelClose;
import com.ats.script.actions.ActionChannelStart;
import com.ats.script.actions.ActionComment;
import com.ats.script.actions.ActionCondition;
import com.ats.script.actions.ActionExecute;
import com.ats.script.actions.ActionGotoUrl;
import com.ats.script.actions.ActionMouse;
import com.ats.script.actions.ActionMouseKey;
import com.ats.script.actions.ActionProperty;
import com.ats.script.actions.ActionPropertyMedia;
import com.ats.script.actions.ActionSelect;
import com.ats.script.actions.ActionText;
import com.ats.script.actions.condition.ExecuteOptions;
import com.ats.tools.logger.ExecutionLogger;
import com.ats.tools.logger.levels.AtsFailError;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebElement;

/**
 * ATS REPL mode: reads one ATS action per line from stdin,
 * executes it, and writes typed events to stdout.
 */
public class AtsRepl {

    /** Reference to the stdout stream captured at class-load time. All event-prefixed output
     * is written through this field. */
    private static final PrintStream ORIGINAL_OUT = System.out;

	/**
	 * Used both to split a command line into tokens and to rejoin a find selector; split treats it
	 * as a regex, and it holds no regex metacharacters.
	 */
	private static final String ATS_SEPARATOR = "->";

	/**
	 * Handed to ExecuteOptions.init with the first token; the greedy first group makes a token
	 * with several bracket pairs split at its last '['.
	 */
	private static final Pattern ACTION_PATTERN = Pattern.compile("(.*)\\[(.*?)\\]", Pattern.CASE_INSENSITIVE);

	/** "N op" count grammar (2+, 0!, 3-) */
	private static final Pattern COUNT_PATTERN = Pattern.compile("(\\d+)\\s?(\\-?\\+?=?!?)");

    /**
     * Shared by every command, so a channel started on one line is the one later lines act on.
     */
    private final ActionTestScript script;
    /**
     * Counts each non-blank, non-exit line, including lines that fail to parse, and is passed as
     * the line number to exec.
     */
    private int lineCounter = 0;

    public AtsRepl() {
        // The logger and ORIGINAL_OUT both write to the stdout stream, so log output interleaves
        // with the event records.
        final ExecutionLogger logger = new ExecutionLogger(System.out, "ai", "term");
        script = new ActionTestScript(logger);
    }

    public void run() {
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
            // The first READY comes before any input is read and signals that the loop accepts
            // commands.
            ORIGINAL_OUT.println("READY");
            ORIGINAL_OUT.flush();

            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // A blank line only gets a READY reply; it does not advance lineCounter.
                if (line.isEmpty()) {
                	ORIGINAL_OUT.println("READY");
                	ORIGINAL_OUT.flush();
                    continue;
                }
                // Exit is checked before counting, so it never reaches the parser.
                if ("exit".equalsIgnoreCase(line) || "quit".equalsIgnoreCase(line)) break;

                lineCounter++;
                try {
                    final Action action = parseLine(line);
                    if (action != null) executeAction(action);
                } catch (Exception e) {
                	// Catches parse failures, including the IllegalArgumentExceptions thrown for
                	// bad syntax; a null exception message prints as "null".
                	ORIGINAL_OUT.println("E\t" + System.currentTimeMillis() + "\tparse\t" + e.getMessage());
                	ORIGINAL_OUT.flush();
                }
                // Printed on success, on a built-in command and after an error alike.
                ORIGINAL_OUT.println("READY");
                ORIGINAL_OUT.flush();
            }
        } catch (Exception e) {
        	// Reached when reading stdin fails; the loop ends and no READY follows.
        	ORIGINAL_OUT.println("E\t" + System.currentTimeMillis() + "\tfatal\t" + e.getMessage());
        	ORIGINAL_OUT.flush();
        }
    }

    /** Parses a raw ATS line into an Action; built-in commands are handled here and return null. */
	private Action parseLine(final String line) {
        // A mutable list is needed because tokens are consumed with remove(0); a line made only of
        // separators, such as "->", splits into no tokens, and split also drops trailing empty
        // tokens.
        final ArrayList<String> dataArray = new ArrayList<>(Arrays.asList(line.split(ATS_SEPARATOR)));
        if (dataArray.isEmpty()) return null;

        final ExecuteOptions options = new ExecuteOptions();
        // Lower-cased here, so the PREDICATE tests below see a lower-case type.
        final String actionType = options.init(script, dataArray.remove(0).trim(), ACTION_PATTERN).toLowerCase();

        // A stop policy of 0 is replaced by 1 before any action is built.
        final int stopPolicy = (options.getStopPolicy() == 0) ? 1 : options.getStopPolicy();
        final int maxTry = options.getTryAndDelay().getMaxTry();
        final int delay = options.getTryAndDelay().getDelay();
        final int waitChar = options.getWaitChar();

    	// ────── BUILT-IN: virtual actions (no real ActionXxx) ──────

        // source: request HTML of the active channel and print it on a SRC-prefixed record
        if ("source".equalsIgnoreCase(actionType)) {
            final String html = script.getCurrentChannel().getSource();
            // CR and LF become spaces so the whole page fits on one SRC record.
            ORIGINAL_OUT.println("SRC\t" + html.replace("\r", " ").replace("\n", " "));
            ORIGINAL_OUT.flush();
            return null;
        }

        // screenshot: capture current page as PNG and emit "IMG\t<absolute-path>"
        if ("screenshot".equalsIgnoreCase(actionType)) {
            try {
                final AtsRemoteWebDriver driver = script.getCurrentChannel()
                    .getDriverEngine().getAtsRemoteDriver();
                final byte[] png = driver.getScreenshotAs(OutputType.BYTES);
                final Path filepath = Files.createTempFile("ats-screenshot-", ".png");
                Files.write(filepath, png);
                // The PNG goes to a new file in the system temp directory, and the record carries
                // its absolute path.
                ORIGINAL_OUT.println("IMG\t" + filepath.toAbsolutePath());
            } catch (Exception e) {
            	// Errors here are reported under "screenshot" and do not propagate, so run adds no
            	// parse error and still prints READY.
            	ORIGINAL_OUT.println("E\t" + System.currentTimeMillis() + "\tscreenshot\t" + e.getMessage());
            }
            ORIGINAL_OUT.flush();
            return null;
        }

        // find: echo every DOM node matching a CSS selector as one typed line.
        // Usage: find -> CSS_selector
        // Reply: "I" marker + one ELM line per match.
        if ("find".equalsIgnoreCase(actionType)) {
            if (dataArray.isEmpty()) {
                throw new IllegalArgumentException("find requires: CSS selector");
            }
            final String selector = String.join(ATS_SEPARATOR, dataArray).trim(); // rejoin a selector that contained the separator
            final AtsRemoteWebDriver driver = script.getCurrentChannel()
                .getDriverEngine().getAtsRemoteDriver();
            final List<WebElement> elements = driver.findElements(By.cssSelector(selector));
            // The count record comes first, then one ELM record per match, indexed from 0 in the
            // driver's order.
            ORIGINAL_OUT.println("I\t" + System.currentTimeMillis() + "\tfind\t" + elements.size() + " elements");
            for (int i = 0; i < elements.size(); i++) {
                final WebElement el = elements.get(i);
                final StringBuilder sb = new StringBuilder("ELM\t").append(i);
                sb.append("\ttag=").append(el.getTagName());
                final String id = el.getAttribute("id");
                // Each attribute is added only when present and non-empty, always in the order id,
                // name, value, type, class, then text.
                if ((id != null) && !id.isEmpty()) sb.append("\tid=").append(id);
                final String name = el.getAttribute("name");
                if ((name != null) && !name.isEmpty()) sb.append("\tname=").append(name);
                final String value = el.getAttribute("value");
                if ((value != null) && !value.isEmpty()) sb.append("\tvalue=").append(value);
                final String type = el.getAttribute("type");
                if ((type != null) && !type.isEmpty()) sb.append("\ttype=").append(type);
                final String cls = el.getAttribute("class");
                if ((cls != null) && !cls.isEmpty()) sb.append("\tclass=").append(cls);
                final String text = el.getText();
                if ((text != null) && !text.isEmpty()) {
                    // flatten the only characters that would break line framing
                    sb.append("\ttext=").append(text.replace("\n", " ").replace("\t", " "));
                }
                ORIGINAL_OUT.println(sb);
            }
            ORIGINAL_OUT.flush();
            return null;
        }

    	// ────── CHANNEL: no element ──────
        if (ActionChannelStart.PREDICATE.test(actionType)) {
			// Name and browser are the first two tokens; whatever follows, with "net" added when
			// absent, is passed on as channel options.
			if (dataArray.size() >= 2) {
				final String name = dataArray.remove(0).trim();
				final String browser = dataArray.remove(0).trim();
				// network recording is on by default unless the user already asked for it
				ensureRecordingDefault(dataArray);
				return new ActionChannelStart(script, options, name, new CalculatedValue(script, browser), dataArray);
			} else {
				throw new IllegalArgumentException("channel-start requires: name -> browser");
			}
		}
        if (ActionChannelClose.PREDICATE.test(actionType)) {
			// Without a name token the action gets an empty channel name.
			String cname = "";
			if (!dataArray.isEmpty()) cname = dataArray.remove(0).trim();
			return new ActionChannelClose(script, options, cname);
		}

    	// ────── NO ACTION ──────
    	if (ActionComment.PREDICATE.test(actionType)) {
			String type = "script";
			// The comment kind is the text after the first '-', so a type "comment-abc" gives
			// "abc", and a plain type keeps "script".
			if (actionType.contains("-")) type = actionType.substring(actionType.indexOf("-") + 1);
			String text = "";
			if (!dataArray.isEmpty()) text = dataArray.remove(0).trim();
			return new ActionComment(script, type, new CalculatedValue(script, text));
		}

    	// ────── TEXT AND MOUSE ACTIONS ──────
    	if (ActionText.PREDICATE.test(actionType)) {
			String dataText = "";
			if (!dataArray.isEmpty()) dataText = dataArray.remove(0).trim();
			// For text, the element is optional: with only the text token, the action is built
			// with a null element.
			final SearchedElement elem = dataArray.isEmpty() ? null : parseElement(dataArray);
			return new ActionText(script, options, stopPolicy, maxTry, delay, elem, new CalculatedValue(script, dataText), waitChar);
		}
    	if (Mouse.PREDICATE_OVER.test(actionType)) {
			final SearchedElement elem = parseElement(dataArray);
			return new ActionMouse(script, options, stopPolicy, maxTry, delay, elem, new Mouse("over"));
		}
    	if (Mouse.PREDICATE_CLICK.test(actionType)) {
			final SearchedElement elem = parseElement(dataArray);
			String mouseType = "click";
			// Only the exact types click-double and click-right change the mouse type; any other
			// click type stays "click".
			if ("click-double".equals(actionType)) mouseType = "click-double";
			else if ("click-right".equals(actionType)) mouseType = "click-right";
			return new ActionMouseKey(script, options, stopPolicy, maxTry, delay, elem, new Mouse(mouseType));
		}

    	// ────── VALUE ACTION (single data) ──────
    	if (dataArray.isEmpty()) throw new IllegalArgumentException("Unknown or incomplete action: " + actionType);
        // From here on every action needs this one data token; an action with nothing after the
        // type was rejected just above.
        final String dataOne = dataArray.remove(0).trim();

    	if (ActionGotoUrl.PREDICATE.test(actionType)) {
			return new ActionGotoUrl(script, options, stopPolicy, new CalculatedValue(script, dataOne));
		}

    	// ────── COUNT ACTION: assert-count ──────
    	if (ActionAssertCount.PREDICATE.test(actionType)) {
    		// Defaults used when the data does not match COUNT_PATTERN, so "abc" asserts a count
    		// equal to 1.
    		int value = 1;
			String operator = "=";
			final Matcher m = COUNT_PATTERN.matcher(dataOne);
			if (m.matches()) {
				value = Utils.string2Int(m.group(1).trim(), 1);
				// This pattern always reports two groups, so once it matches the suffix is always
				// examined.
				if (m.groupCount() > 1) {
					final String suffix = m.group(2).trim();
					// The suffix maps to an operator: "2+" becomes ">= 2", "3-" becomes "<= 3",
					// "0!" becomes "<> 0", and an empty or combined suffix such as "-+" keeps "=".
					switch (suffix) {
						case "+": operator = ">="; break;
						case "-": operator = "<="; break;
						case "!": operator = "<>"; break;
						default:
							// no suffix
							break;
					}
				}
			}
			final SearchedElement elem = parseElement(dataArray);
			return new ActionAssertCount(script, options, stopPolicy, maxTry, delay, elem, operator, value);
		}

    	// ────── PROPERTY ACTION (+ element) ──────
    	if (ActionAssertProperty.PREDICATE.test(actionType)) {
			final SearchedElement elem = parseElement(dataArray);
			return new ActionAssertProperty(script, options, stopPolicy, maxTry, delay, elem, new CalculatedProperty(script, dataOne));
		}
        if (ActionPropertyMedia.PREDICATE.test(actionType)) {
            // data: "type => var1, var2"
            final String[] mediaArray = dataOne.split("=>", 2);
            final Variable[] mediaVariables = (mediaArray.length > 1)
                    ? Arrays.stream(mediaArray[1].split(",")).map(String::trim).filter(s -> !s.isEmpty())
                            .map(name -> script.getVariable(name, true)).toArray(Variable[]::new)
                    : new Variable[0];
            // the element is optional
            final SearchedElement elem = dataArray.isEmpty() ? null : parseElement(dataArray);
            final ActionPropertyMedia media = new ActionPropertyMedia(script, options, stopPolicy, maxTry, delay, elem,
                    mediaArray[0].trim(), mediaVariables);
            // A non-null reason is thrown, so run reports it as a parse error and nothing
            // executes.
            final String invalid = media.invalidReason();
            if (invalid != null) {
                throw new IllegalArgumentException(invalid);
            }
            return media;
        }

        if (ActionProperty.PREDICATE.test(actionType)) {
            // DSL: "property-get -> propName => varName"
            final String[] propertyArray = dataOne.split("=>");
            if (propertyArray.length > 1) {
                final String propertyName = propertyArray[0].trim();
                final String varName = propertyArray[1].trim();
                final Variable variable = script.getVariable(varName, true);
                final SearchedElement elem = parseElement(dataArray);
                return new ActionProperty(script, options, stopPolicy, maxTry, delay, elem, propertyName, variable);
            }
            throw new IllegalArgumentException("property-get requires: propName => varName");
        }

    	// ────── SPECIAL ACTION: select ──────
    	if (ActionSelect.PREDICATE.test(actionType)) {
			final SearchedElement elem = parseElement(dataArray);
			return new ActionSelect(script, options, stopPolicy, maxTry, delay, elem, new CalculatedProperty(script, dataOne));
		}

        throw new IllegalArgumentException("Unknown action: " + actionType);
    }

    private SearchedElement parseElement(final ArrayList<String> dataArray) {
        // Every remaining token goes to the element and the list is cleared, so no later step can
        // consume the same tokens.
        if (dataArray.isEmpty()) throw new IllegalArgumentException("Missing element specification");
        final ArrayList<String> elements = new ArrayList<>(dataArray);
        dataArray.clear();
        return new SearchedElement(script, elements);
    }

    /**
     * Executes the action synchronously on the calling thread; execution errors are reported
     * on stdout and do not end the session.
     */
    private void executeAction(final Action action) {
        try {
            if (action instanceof ActionExecute ae) {
                // Overrides the stop policy parsed from the options with 1 for every
                // ActionExecute.
                ae.setStopPolicy(1);
                script.exec(lineCounter, ae);
            } else if (action instanceof ActionComment ac) {
                script.exec(lineCounter, ac);
            } else if (action instanceof ActionCondition ac) {
                // conditions run through their own execute() and are then reported as finished
                ac.execute(script, "repl", lineCounter, 0);
                // Conditions bypass exec, so their completion is reported by hand with this line
                // number.
                script.getTopScript().actionFinished("repl", lineCounter, ac, 1);
            } else {
                script.exec(lineCounter, action);
            }
        } catch (AtsFailError ignored) {
        	// a failed action does not end the session; the next stdin line keeps going
        } catch (Exception e) {
        	ORIGINAL_OUT.println("E\t" + System.currentTimeMillis() + "\texec\t" + e.getMessage());
        	ORIGINAL_OUT.flush();
        }
    }

    public static void main(final String[] args) {
        new AtsRepl().run();
    }

    /**
     * Injects the 'net' keyword at the head of a channel-start argument list unless the
     * list already contains a 'net' token.
     */
    static void ensureRecordingDefault(final List<String> dataArray) {
        // Matching is case-insensitive after trimming, and null tokens count as empty: ["a", " NET
        // "] is left as it is, while ["a"] becomes ["net", "a"].
        for (final String token : dataArray) {
            final String t = (token == null) ? "" : token.trim().toLowerCase();
            if ("net".equals(t)) {
                return;
            }
        }
        dataArray.add(0, "net");
    }
}
