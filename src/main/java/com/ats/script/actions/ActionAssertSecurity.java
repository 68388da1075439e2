/*
 * Runs security checks of up to four kinds on the channel's page and turns each check into a
 * result line that the audit base class scores. runChecks clears the disabled list and resolves
 * the level once. It then runs the traffic checks from the proxy's recorder, the page checks from
 * DOM_SCRIPT run in the browser, and the browser log checks, in that order, each passing through
 * add to filter by level and format the line. A kind that cannot run is recorded in disabled and
 * shown by getTypesString instead of giving lines. Level and threshold come from the action
 * options, else from suite parameters, through setting and source.
 */
package com.ats.script.actions;

import com.ats.driver.ai.AiNeed;
import com.ats.executor.channels.Channel;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;
import com.ats.tools.performance.proxy.recorder.NetworkTrafficRecorder;
import com.ats.tools.report.audit.AuditScores;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.logging.LogType;

/**
 * Checks the security of the page of the current channel:
 * <code>check-security[level = AA, threshold = 80, ai] -&gt; dom, console</code>. The types are
 * <code>http</code> and <code>network</code> (the traffic the channel recorded), <code>dom</code> (the
 * page) and <code>console</code> (the browser logs), all four when none is given. Each check gives a
 * line <code>SEC!</code> (weakness) or <code>SEC.</code> (checked, none found), its level between
 * brackets, its category and its message; the score is the share of the checks passed.
 */
public class ActionAssertSecurity extends ActionAssertUsingAI {

	public static final String SCRIPT_LABEL = "check-security";

	public static final Predicate<String> PREDICATE = p -> SCRIPT_LABEL.equals(p);

	private static final List<String> TYPES = List.of("http", "network", "dom", "console");

	/**
	 * Searched anywhere in a console message, case ignored: secret-like words, a bearer value of
	 * ten or more characters, or two dot-joined parts that each begin with eyJ.
	 */
	private static final Pattern LEAK = Pattern.compile("(?i)(password|passwd|secret|api[-_]?key|access[-_]?token|bearer\\s+[\\w.-]{10,}|eyJ[\\w-]{8,}\\.eyJ[\\w-]{8,})");
	/**
	 * Multiline so that ^ matches after each line break: an indented "at" frame, a Python
	 * traceback header, a Java frame naming a .java file and line, or a path under common server
	 * folders or a Windows drive.
	 */
	private static final Pattern STACK = Pattern.compile("(?m)(^\\s+at\\s+(\\S+\\s*\\(|\\S+:\\d+:\\d+)|Traceback \\(most recent call last\\)|\\bat [\\w$.]+\\([\\w$]+\\.java:\\d+\\)|(/home/|/var/www/|/usr/local/|[A-Z]:\\\\)[\\w./\\\\-]+)");
	/**
	 * Needs a secret-like name right after ? or & and directly followed by =, so "session="
	 * matches while "sessionid=" does not.
	 */
	private static final Pattern SENSITIVE_QUERY = Pattern.compile("(?i)[?&](password|passwd|pwd|token|secret|api[-_]?key|session)=");
	/**
	 * Any digits-dot-digits in the Server or X-Powered-By value counts as a disclosed version,
	 * e.g. a value holding 2.4.
	 */
	private static final Pattern VERSION = Pattern.compile("\\d+\\.\\d+");

	/* @formatter:off */
	/* The page checks: [category, level, weaknesses found, elements checked, message] for each */
	private static final String DOM_SCRIPT =
		"var out=[],https=location.protocol==='https:';"
		+ "function all(s){return Array.prototype.slice.call(document.querySelectorAll(s));}"
		+ "function add(cat,level,bad,checked,what){out.push([cat,level,bad.length,checked,bad.length?bad.length+' '+what:checked+' checked']);}"
		+ "var post=all('form').filter(function(f){return (f.getAttribute('method')||'get').toLowerCase()==='post';});"
		+ "add('dom-csrf','A',post.filter(function(f){return !f.querySelector('input[type=hidden][name*=csrf i],input[type=hidden][name*=token i],input[type=hidden][name*=xsrf i]');}),post.length,'POST form(s) without an anti-CSRF token');"
		+ "add('dom-form-action','A',https?all('form[action^=\"http:\"]'):[],all('form').length,'form(s) posting over plain HTTP');"
		+ "add('dom-get-sensitive','AA',all('form').filter(function(f){return (f.getAttribute('method')||'get').toLowerCase()==='get'&&f.querySelector('input[type=password]');}),all('form').length,'GET form(s) sending a password in the URL');"
		+ "add('dom-mixed-content','AA',https?all('script[src^=\"http:\"],img[src^=\"http:\"],iframe[src^=\"http:\"],link[href^=\"http:\"]'):[],all('script[src],img[src],iframe[src],link[href]').length,'HTTP sub-resource(s) on an HTTPS page');"
		+ "add('dom-js-href','AA',all('a[href^=\"javascript:\" i]'),all('a[href]').length,'link(s) with a javascript: address');"
		+ "add('dom-svg-script','AA',all('svg script'),all('svg').length,'inline SVG(s) holding a script');"
		+ "add('dom-base-href','AA',all('base[href]').filter(function(b){return new URL(b.href,location.href).origin!==location.origin;}),all('base').length,'base address(es) on another origin');"
		+ "add('dom-data-uri','AA',all('iframe[src^=\"data:\" i],object[data^=\"data:\" i],embed[src^=\"data:\" i]'),all('iframe,object,embed').length,'frame(s) or object(s) loading a data: address');"
		+ "add('dom-autocomplete','AAA',all('input[type=password]:not([autocomplete])'),all('input[type=password]').length,'password field(s) without an autocomplete policy');"
		+ "var handlers=all('*').filter(function(e){return Array.prototype.some.call(e.attributes,function(a){return /^on/i.test(a.name);});});"
		+ "add('dom-inline-handlers','AAA',handlers,all('*').length,'element(s) with inline event handlers');"
		+ "add('dom-iframe-sandbox','AAA',all('iframe:not([sandbox])'),all('iframe').length,'frame(s) without sandbox');"
		+ "var keys=[];['localStorage','sessionStorage'].forEach(function(s){try{var st=window[s];for(var i=0;i<st.length;i++){keys.push(s+'.'+st.key(i));}}catch(e){}});"
		+ "add('dom-storage','AA',keys.filter(function(k){return /token|secret|password|jwt|api[-_]?key/i.test(k);}),keys.length,'stored key(s) holding secrets');"
		+ "var data=[];all('*').forEach(function(e){Array.prototype.forEach.call(e.attributes,function(a){if(a.name.indexOf('data-')===0){data.push(a);}});});"
		+ "add('dom-sensitive-attr','AA',data.filter(function(a){return /secret|password|token|api[-_]?key/i.test(a.name)||/^eyJ[\\w-]{8,}\\./.test(a.value);}),data.length,'data attribute(s) carrying secrets');"
		+ "var blank=all('a[target=_blank]');"
		+ "add('dom-tabnapping','AAA',blank.filter(function(a){return !/noopener|noreferrer/i.test(a.getAttribute('rel')||'');}),blank.length,'link(s) opening a tab without rel=noopener');"
		+ "var ext=all('script[src],link[rel=stylesheet][href]').filter(function(e){return new URL(e.src||e.href,location.href).origin!==location.origin;});"
		+ "add('dom-sri','AAA',ext.filter(function(e){return !e.integrity;}),ext.length,'external script(s) or style(s) without integrity');"
		+ "var comments=[],w=document.createTreeWalker(document,NodeFilter.SHOW_COMMENT),n;while((n=w.nextNode())){comments.push(n);}"
		+ "add('dom-comments','AAA',comments.filter(function(c){return /password|secret|api[-_]?key|token|todo|fixme/i.test(c.textContent);}),comments.length,'comment(s) with sensitive words');"
		+ "var ref=document.querySelector('meta[name=referrer]');"
		+ "add('dom-referrer','AAA',!ref||/unsafe-url|no-referrer-when-downgrade/i.test(ref.content)?[document]:[],1,'page without a strict referrer policy');"
		+ "result=JSON.stringify(out);";
	/* @formatter:on */

	private final String types;
	/**
	 * Starts true and changes only when http or network is asked, so enrichResultsJson reports
	 * true when neither kind is asked.
	 */
	private boolean networkActive = true;
	/**
	 * Kinds that were asked but could not run in the last runChecks; it is cleared at the start of
	 * each run so a retry reports afresh.
	 */
	private final List<String> disabled = new ArrayList<>();

	public ActionAssertSecurity(Script script, ExecuteOptions options, int stopPolicy, String types) {
		super(script, options, stopPolicy, options.hasOption("ai"), null);
		this.types = types;
	}

	@Override
	protected String getCheckLabel() {
		return "Security";
	}

	@Override
	protected String getPrefixBase() {
		return "SEC";
	}

	@Override
	protected AiNeed aiNeed() {
		return AiNeed.SECURITY;
	}

	/** The types asked, all of them when none is; a type that could not run is marked "(disabled)". */
	@Override
	protected String getTypesString() {
		final List<String> list = new ArrayList<>();
		for (String type : asked()) {
			// Reads disabled, so the marks reflect the last runChecks; before any run, no kind is
			// marked.
			list.add(disabled.contains(type) ? type + " (disabled)" : type);
		}
		return String.join(",", list);
	}

	private List<String> asked() {
		return askedTypes(types, TYPES);
	}

	@Override
	protected List<String> runChecks(Channel channel) {
		final List<String> lines = new ArrayList<>();
		disabled.clear();
		final String level = resolveLevel();
		final List<String> asked = asked();
		// One recorder lookup serves both traffic kinds; without an active recorder, each asked
		// traffic kind is marked disabled and gives no lines.
		if (asked.contains("http") || asked.contains("network")) {
			final NetworkTrafficRecorder recorder = channel.getAtsProxy().getNetworkTrafficRecorder();
			networkActive = recorder != null && recorder.isActive();
			if (networkActive) {
				networkChecks(recorder, channel.getUrl(), asked, level, lines);
			} else {
				asked.stream().filter(t -> t.equals("http") || t.equals("network")).forEach(disabled::add);
			}
		}
		if (asked.contains("dom")) {
			// A null answer marks dom disabled; otherwise the answer's text is parsed as a JSON
			// array of checks.
			final Object answer = channel.executeScript(channel.newActionStatus(), DOM_SCRIPT);
			if (answer != null) {
				for (JsonElement e : JsonParser.parseString(answer.toString()).getAsJsonArray()) {
					final JsonArray c = e.getAsJsonArray();
					// A check with nothing to inspect (checked count 0) gives no line, so it
					// neither passes nor fails; dom-referrer always reports 1 checked, so it
					// always gives a line. E.g. [dom-csrf, A, 1, 2, "1 POST form(s) without an
					// anti-CSRF token"] becomes SEC![A], the category and the message when level A
					// is enabled.
					if (c.get(3).getAsInt() > 0) {
						add(lines, level, c.get(1).getAsString(), c.get(2).getAsInt() > 0, c.get(0).getAsString(), c.get(4).getAsString());
					}
				}
			} else {
				disabled.add("dom");
			}
		}
		if (asked.contains("console")) {
			consoleChecks(channel, level, lines);
		}
		return lines;
	}

	/** The browser logs: secrets written in them, stack traces or server paths they show. */
	private void consoleChecks(Channel channel, String level, List<String> lines) {
		final List<String> messages = new ArrayList<>();
		// Any runtime failure while reading the logs marks console disabled and adds no console
		// lines.
		try {
			for (LogEntry entry : channel.getDriverEngine().getAtsRemoteDriver().manage().logs().get(LogType.BROWSER)) {
				// chromedriver gives the line breaks of a message as a literal \n, which the STACK pattern reads as lines
				messages.add(entry.getMessage().replace("\\n", "\n"));
			}
		} catch (RuntimeException e) {
			disabled.add("console");
			return;
		}
		// Counted per message, not per match: a message with two secrets counts once.
		final long leaks = messages.stream().filter(m -> LEAK.matcher(m).find()).count();
		final long stacks = messages.stream().filter(m -> STACK.matcher(m).find()).count();
		// Both lines are added even when there are no messages, and then read as passed with "0
		// console message(s) checked".
		add(lines, level, "A", leaks > 0, "console-leak", leaks > 0 ? leaks + " console message(s) with sensitive data" : messages.size() + " console message(s) checked");
		add(lines, level, "AA", stacks > 0, "console-stack", stacks > 0 ? stacks + " console message(s) with a stack trace or a file path" : messages.size() + " console message(s) checked");
	}

	/** The traffic the channel recorded: its headers and cookies (http), its addresses and credentials (network). */
	private void networkChecks(NetworkTrafficRecorder recorder, String pageUrl, List<String> asked, String level, List<String> lines) {
		final List<NetworkTrafficRecorder.NetworkRequestDetail> requests = new ArrayList<>();
		// Only the indexes whose detail the recorder returns are kept; null details are skipped.
		for (int i = 0; i < recorder.getRequestSummaries().size(); i++) {
			final NetworkTrafficRecorder.NetworkRequestDetail detail = recorder.getRequestDetail(i);
			if (detail != null) {
				requests.add(detail);
			}
		}
		// A null or non-https page URL turns off the HSTS rule, the Secure cookie rule and the
		// plain-HTTP request rule.
		final boolean https = pageUrl != null && pageUrl.startsWith("https:");
		if (asked.contains("http")) {
			// Only responses whose URL equals the page URL exactly count as documents; when none
			// matches, the header check passes with "0 document(s) checked".
			final List<NetworkTrafficRecorder.NetworkRequestDetail> documents = requests.stream().filter(r -> r.url().equals(pageUrl)).toList();
			// A document counts once if it lacks CSP or nosniff, or, on an HTTPS page, HSTS; only
			// the presence of each header is tested, not its value.
			final long missing = documents.stream().filter(r -> header(r.responseHeaders(), "content-security-policy") == null
					|| header(r.responseHeaders(), "x-content-type-options") == null
					|| (https && header(r.responseHeaders(), "strict-transport-security") == null)).count();
			add(lines, level, "AA", missing > 0, "header", missing > 0 ? missing + " document(s) without CSP, nosniff or HSTS headers" : documents.size() + " document(s) checked");
			final List<String> cookies = new ArrayList<>();
			// Collects every Set-Cookie value of every response, lowercased so that the attribute
			// tests below ignore case.
			requests.forEach(r -> r.responseHeaders().stream().filter(h -> h.name().equalsIgnoreCase("set-cookie")).forEach(h -> cookies.add(h.value().toLowerCase(Locale.ROOT))));
			// Substring tests: a cookie counts without httponly or samesite, and on HTTPS also
			// without secure; e.g. "id=1; samesite=lax; secure" counts for lacking httponly.
			final long weak = cookies.stream().filter(c -> !c.contains("httponly") || !c.contains("samesite") || (https && !c.contains("secure"))).count();
			add(lines, level, "AA", weak > 0, "set-cookie", weak > 0 ? weak + " Set-Cookie without Secure, HttpOnly or SameSite" : cookies.size() + " Set-Cookie checked");
			// A missing header yields "null" from both String.valueOf and string concatenation;
			// that text holds no digits, so it cannot match VERSION.
			final long disclosed = requests.stream().filter(r -> VERSION.matcher(String.valueOf(header(r.responseHeaders(), "server")) + header(r.responseHeaders(), "x-powered-by")).find()).count();
			add(lines, level, "AAA", disclosed > 0, "server-info", disclosed > 0 ? disclosed + " response(s) telling the server version" : requests.size() + " response(s) checked");
			// Only a wildcard origin paired with credentials set to true counts; either header
			// alone does not.
			final long open = requests.stream().filter(r -> "*".equals(header(r.responseHeaders(), "access-control-allow-origin"))
					&& "true".equalsIgnoreCase(header(r.responseHeaders(), "access-control-allow-credentials"))).count();
			add(lines, level, "A", open > 0, "cors", open > 0 ? open + " response(s) open to any origin with credentials" : requests.size() + " response(s) checked");
		}
		if (asked.contains("network")) {
			// Plain-HTTP requests count only when the page itself is HTTPS; on an HTTP page this
			// check always passes.
			final long plain = https ? requests.stream().filter(r -> r.url().startsWith("http:")).count() : 0;
			add(lines, level, "AA", plain > 0, "http", plain > 0 ? plain + " request(s) over plain HTTP" : requests.size() + " request(s) checked");
			final long query = requests.stream().filter(r -> SENSITIVE_QUERY.matcher(r.url()).find()).count();
			add(lines, level, "A", query > 0, "query", query > 0 ? query + " request(s) with secrets in the address" : requests.size() + " request(s) checked");
			// Unlike the plain-HTTP rule, this one ignores the page scheme: any http: request
			// carrying an Authorization header counts.
			final long auth = requests.stream().filter(r -> r.url().startsWith("http:") && header(r.requestHeaders(), "authorization") != null).count();
			add(lines, level, "A", auth > 0, "auth-header", auth > 0 ? auth + " request(s) sending credentials over plain HTTP" : requests.size() + " request(s) checked");
		}
	}

	private static String header(List<NetworkTrafficRecorder.HeaderEntry> headers, String name) {
		// The name match ignores case and the first match wins; a null list or no match gives
		// null, which callers read as absent.
		return headers == null ? null : headers.stream().filter(h -> h.name().equalsIgnoreCase(name)).map(NetworkTrafficRecorder.HeaderEntry::value).findFirst().orElse(null);
	}

	/** Adds the line of one check when its level is within the level asked. */
	private static void add(List<String> lines, String requested, String level, boolean weakness, String category, String message) {
		// A check that levelEnabled rejects is dropped entirely rather than counted as passed.
		if (levelEnabled(requested, level)) {
			// SEC! or SEC., the level in brackets, then the category and message separated by
			// tabs; isIssue and isPassed read only the prefix.
			lines.add("SEC" + (weakness ? "!" : ".") + "[" + level + "]\t" + category + "\t" + message);
		}
	}

	@Override
	protected boolean isIssue(String result) {
		return result.startsWith("SEC!");
	}

	@Override
	protected boolean isPassed(String result) {
		return result.startsWith("SEC.");
	}

	@Override
	public String resolveLevel() {
		// The option comes first, else ats.security.level; the value is uppercased so "aa" and
		// "AA" agree, and the superclass level is used when neither is set.
		final String level = setting("level", "ats.security.level");
		return level != null ? level.toUpperCase(Locale.ROOT) : super.resolveLevel();
	}

	/** The threshold of the action, else of the suite (<code>ats.security.threshold</code>), else 100. */
	@Override
	protected int getAssertThreshold() {
		final Integer threshold = AuditScores.thresholdOf(setting("threshold", "ats.security.threshold"));
		// When thresholdOf gives null, the threshold is 100.
		return threshold != null ? threshold : 100;
	}

	/** An option of the action, else the parameter of the suite; null when neither is given. */
	String setting(String option, String suiteParameter) {
		// The option is returned as written, untrimmed; only the suite parameter is trimmed, and a
		// blank one counts as unset.
		final String value = options.getValue(option);
		if (value != null) {
			return value;
		}
		final String parameter = getSuiteParameter(suiteParameter);
		return parameter == null || parameter.isBlank() ? null : parameter.trim();
	}

	/** Where a setting comes from: "action", "suite" or "default". */
	String source(String option, String suiteParameter) {
		// Mirrors setting: with the option absent, a non-null setting can only come from the suite
		// parameter. E.g. no level option and ats.security.level = " aa " gives "suite", and
		// resolveLevel gives AA.
		if (options.getValue(option) != null) {
			return "action";
		}
		return setting(option, suiteParameter) != null ? "suite" : "default";
	}

	@Override
	protected void enrichResultsJson(JsonObject json) {
		// Level and threshold are resolved again here, with their sources written alongside, so
		// the report shows where each value came from.
		json.addProperty("level", resolveLevel());
		json.addProperty("threshold", getAssertThreshold());
		json.addProperty("levelSource", source("level", "ats.security.level"));
		json.addProperty("thresholdSource", source("threshold", "ats.security.threshold"));
		json.addProperty("networkActive", networkActive);
		json.addProperty("score", getScore());
	}

	@Override
	protected String buildAiSystemPrompt() {
		return "You are a web security auditor. The page under test is open in a browser you drive with tools. "
				+ "Look for runtime weaknesses a static scan misses: postMessage handlers that do not check the origin, "
				+ "open redirects, DOM XSS sinks fed by the address or the storage, secrets exposed to scripts. "
				+ "Report each check with report_finding, level A for an exploitable weakness, AA for a dangerous pattern, "
				+ "AAA for a missing defence in depth. Requested level: " + resolveLevel() + ".";
	}

	@Override
	public StringBuilder getJavaCode() {
		// The superclass builds the start of the constructor call; this appends the types as a
		// Java string literal and closes the call, matching the constructor's last argument.
		return super.getJavaCode().append(", ").append(Script.javaString(types)).append(")");
	}
}
