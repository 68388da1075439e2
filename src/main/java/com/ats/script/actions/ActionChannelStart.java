/*
 * Starts a named browser channel as a script action and later describes it in the XML report.
 * execute passes the calculated browser and the options to the test script, keeps the channel that
 * became current only when the status passed, and reads the CVE suite parameter. getXmlElement
 * reads the fields that execute sets, so it must run after execute. It replaces the first channel
 * element built by the superclass with one for this channel. getJavaCode rebuilds the constructor
 * call for generated Java.
 */
package com.ats.script.actions;

import com.ats.executor.ActionTestScript;
import com.ats.executor.channels.Channel;
import com.ats.executor.drivers.DriverInfoRemote;
import com.ats.generator.variables.CalculatedValue;
import com.ats.script.Script;
import com.ats.script.ScriptHeader;
import com.ats.script.actions.condition.ExecuteOptions;
import com.ats.tools.security.BrowserCveChecker;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.function.Predicate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts a channel, a browser session that becomes the current channel:
 * <code>channel-start -&gt; name -&gt; browser [-&gt; option]...</code>.
 */
public class ActionChannelStart extends ActionExecute {

	public static final String SCRIPT_LABEL = "channel-start";

	public static final Predicate<String> PREDICATE = p -> SCRIPT_LABEL.equals(p);

	private final String name;
	private final CalculatedValue browser;
	private final ArrayList<String> channelOptions;

	/** The suite parameter that puts the CVEs of the started browser in the report. */
	private static final String CVE_CHECK = "ats.cve.check";
	/**
	 * Null until execute runs and null after a failed start, so the report then gets no version,
	 * remote or CVE attributes.
	 */
	private Channel started;
	/**
	 * True only when the suite parameter equals "true", ignoring case; any other value, or no
	 * value, leaves the CVEs out of the report.
	 */
	private boolean cveCheck;

	public ActionChannelStart(Script script, ExecuteOptions options, String name, CalculatedValue browser, ArrayList<String> channelOptions) {
		super(script, options, TEST_STOP_FAIL);
		this.name = name;
		this.browser = browser;
		this.channelOptions = channelOptions;
	}

	public String getName() {
		return name;
	}

	public CalculatedValue getBrowser() {
		return browser;
	}

	@Override
	public void execute(ActionTestScript ts, String testName, int line, int tryNum) {
		super.execute(ts, testName, line, tryNum);
		ts.startChannel(status, name, browser.getCalculated(), channelOptions);
		// The current channel is read only on success, so a failed start reports no channel of its
		// own.
		started = status.isPassed() ? ts.getCurrentChannel() : null;
		cveCheck = "true".equalsIgnoreCase(ts.getTestParameters().get(CVE_CHECK));
		status.endDuration();
	}

	/** The channel of the action is the one it started, not the one current when it began. */
	@Override
	public Element getXmlElement(Document document, ScriptHeader header, int line) {
		final Element action = super.getXmlElement(document, header, line);
		// Only the first channel element, if any, is removed; the new one is appended at the end
		// of the action.
		final NodeList channels = action.getElementsByTagName("channel");
		if (channels.getLength() > 0) {
			action.removeChild(channels.item(0));
		}
		final Element channel = channelElement(document, name, browser.getCalculated());
		if (started != null && started.getAppVersion() != null) {
			channel.setAttribute("appVersion", started.getAppVersion());
		}
		// Options are joined with commas as given, untrimmed, unlike in getJavaCode; an empty list
		// gives an empty attribute.
		channel.setAttribute("options", String.join(",", channelOptions));
		// Remote attributes are written only when the driver info is a DriverInfoRemote; the
		// pattern variable gives its provider type and name.
		if (started != null && started.getDriverInfo() instanceof DriverInfoRemote remote) {
			channel.setAttribute("remotePlatform", started.getRemotePlatform());
			channel.setAttribute("remoteProviderType", remote.getProviderType());
			channel.setAttribute("remoteProvider", remote.getProviderName());
			channel.setAttribute("remoteOsVersion", started.getRemoteOsVersion());
		}
		// All three conditions are needed: a started channel, the parameter set to true, and a CVE
		// result to write.
		if (started != null && cveCheck && started.getCveResult() != null) {
			append(document, channel, "cve", cveJson(started.getCveResult()));
		}
		action.appendChild(channel);
		return action;
	}

	/** The CVEs of a browser version as the channel cell of the report reads them. */
	private static String cveJson(BrowserCveChecker.Result result) {
		final JsonObject json = new JsonObject();
		json.addProperty("product", result.product());
		json.addProperty("version", result.version());
		// findingsCount is the size of the findings list, so three findings give 3; bySeverity
		// maps each severity name to its count.
		json.addProperty("findingsCount", result.findings().size());
		final JsonObject bySeverity = new JsonObject();
		result.bySeverity().forEach((severity, count) -> bySeverity.addProperty(severity.name(), count));
		json.add("bySeverity", bySeverity);
		json.addProperty("dbGeneratedAt", String.valueOf(result.dbGeneratedAt()));
		json.addProperty("dbEntriesCount", result.dbEntriesCount());
		return json.toString();
	}

	@Override
	public StringBuilder getJavaCode() {
		// Options go into a new ArrayList built from List.of. Each option is trimmed, passed
		// through Script.javaString and separated by ", "; an empty list gives List.of().
		final StringBuilder code = new StringBuilder("new ActionChannelStart(this, ").append(options.getJavaCode()).append(", ")
				.append(Script.javaString(name)).append(", ").append(browser.getJavaCode()).append(", new ArrayList<>(List.of(");
		for (int i = 0; i < channelOptions.size(); i++) {
			code.append(i > 0 ? ", " : "").append(Script.javaString(channelOptions.get(i).trim()));
		}
		return code.append(")))");
	}
}
