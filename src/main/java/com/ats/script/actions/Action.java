package com.ats.script.actions;

import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.executor.channels.Channel;
import com.ats.script.Script;
import com.ats.script.ScriptHeader;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One line of the actions of a script. Read from a script file, it keeps the source line it comes
 * from and its rank among the actions; created by the generated Java, it runs.
 */
public class Action {

	/**
	 * Null until execute runs; the log and XML builders check for that.
	 */
	protected ActionStatus status;

	/** Start time of the last execution, in milliseconds. */
	protected long timeLine;

	/**
	 * Null when built with the no-argument constructor.
	 */
	private Script script;
	private Channel channel;

	/** The source line of the action, without the "//" of a disabled line. */
	private String code;
	/**
	 * -1 until setSource is called.
	 */
	private int line = -1;
	private boolean disabled;

	public Action() {
	}

	public Action(Script script) {
		this.script = script;
	}

	/**
	 * Where the action stands in its script file.
	 *
	 * @param code the source line
	 * @param line the rank of the action among the lines of the actions section
	 * @param disabled the line is commented out with "//"
	 */
	public void setSource(String code, int line, boolean disabled) {
		this.code = code;
		this.line = line;
		this.disabled = disabled;
	}

	public String getCode() {
		return code;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public ActionStatus getStatus() {
		return status;
	}

	public void setStatus(ActionStatus status) {
		this.status = status;
	}

	public int getLine() {
		return line;
	}

	public Script getScript() {
		return script;
	}

	public Channel getCurrentChannel() {
		return channel;
	}

	/**
	 * Starts the execution: takes the current channel of the script and a new status.
	 */
	public void execute(ActionTestScript ts, String testName, int line, int tryNum) {
		// The channel is taken first because the new status is built from it. The time is stamped
		// before the status exists.
		channel = ts.getCurrentChannel();
		timeLine = System.currentTimeMillis();
		status = new ActionStatus(channel, testName, line);
	}

	/**
	 * The start of the Java constructor call that creates this action in a generated script.
	 */
	public StringBuilder getJavaCode() {
		// The text stays open after "(this, "; subclasses append their arguments and the closing
		// parenthesis.
		return new StringBuilder("new ").append(getClass().getSimpleName()).append("(this, ");
	}

	public ArrayList<String> getKeywords() {
		final ArrayList<String> keywords = new ArrayList<>();
		keywords.add(getClass().getSimpleName());
		return keywords;
	}

	/**
	 * The log line of the action: its type, script and line, then its data, to which the result of
	 * the action is added.
	 */
	public StringBuilder getActionLogs(String scriptName, int scriptLine, JsonObject data) {
		// The caller's JSON object is changed. Results are added only after an execution, and
		// error and message only on a failure.
		if (status != null) {
			data.addProperty("passed", status.isPassed());
			data.addProperty("duration", status.getDuration());
			if (!status.isPassed()) {
				data.addProperty("error", status.getCode());
				data.addProperty("message", status.getFailMessage());
			}
		}
		// For example: ActionAssertCount (main.Test:12) followed by the JSON data.
		return new StringBuilder(getClass().getSimpleName()).append(" (").append(scriptName).append(":").append(scriptLine).append(") ").append(data);
	}

	/**
	 * The action as the report reads it: an &lt;action type="..."&gt; element with the script and
	 * the line of the action, its start, duration and result, and the channel it ran on.
	 */
	public Element getXmlElement(Document document, ScriptHeader header, int line) {
		final Element action = document.createElement("action");
		action.setAttribute("type", getClass().getSimpleName());
		append(document, action, "script", header.getQualifiedName());
		// The line given as an argument is written, not the line field.
		append(document, action, "line", String.valueOf(line));
		append(document, action, "timeLine", String.valueOf(timeLine));
		if (status != null) {
			append(document, action, "duration", String.valueOf(status.getDuration()));
			append(document, action, "passed", String.valueOf(status.isPassed()));
			// The error code is written even when the action passed.
			append(document, action, "error", String.valueOf(status.getCode()));
			// A null text adds no element, so a passed action has no message.
			append(document, action, "message", status.isPassed() ? null : status.getFailMessage());
			append(document, action, "value", status.getValue());
			append(document, action, "data", status.getData() == null ? null : String.valueOf(status.getData()));
		}
		if (channel != null) {
			// The app is empty when the channel has no driver info.
			action.appendChild(channelElement(document, channel.getName(), channel.getDriverInfo() == null ? "" : channel.getDriverInfo().getName()));
		}
		return action;
	}

	/** The channel an action ran on: its name, its application and the system it ran on. */
	protected static Element channelElement(Document document, String name, String app) {
		final Element channelElement = document.createElement("channel");
		channelElement.setAttribute("name", name);
		channelElement.setAttribute("app", app);
		// The system is the one of this JVM, read when the element is built.
		channelElement.setAttribute("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
		return channelElement;
	}

	/** Adds a child element with a text, nothing when the text is null. */
	protected static void append(Document document, Element parent, String name, String text) {
		if (text != null) {
			final Element child = document.createElement(name);
			child.setTextContent(text);
			parent.appendChild(child);
		}
	}
}
