package com.ats.tools.report.models;

/**
 * One action of a test, as recorded for the report.
 */
public class Action {

	/** Simple class name of the action, e.g. "ActionMouseKey". */
	private String type;

	/** Script of the action. */
	private String script;

	/** Line of the action in its script. */
	private int line;

	private boolean passed;

	/** Error code of the action, as text. */
	private String error;

	private String value;

	private String data;

	/** Element searched by the action, null when it searched none. */
	private ActionElement actionElement;

	/** Channel the action ran on, null when none. */
	private Action.ChannelInfo channel;

	/** Application opened by a channel action, null for other actions. */
	private AppDataJson appDataJson;

	/**
	 * Callers must check for null before reading the element's fields.
	 */
	public ActionElement getActionElement() {
		return actionElement;
	}

	/**
	 * Only channel actions carry one; other actions give null.
	 */
	public AppDataJson getAppDataJson() {
		return appDataJson;
	}

	/**
	 * Can be null, so check it before reading the name.
	 */
	public Action.ChannelInfo getChannel() {
		return channel;
	}

	public String getData() {
		return data;
	}

	public String getValue() {
		return value;
	}

	public String getError() {
		return error;
	}

	/**
	 * A plain int, so zero when no line was set.
	 */
	public int getLine() {
		return line;
	}

	public String getScript() {
		return script;
	}

	public String getType() {
		return type;
	}

	public boolean isPassed() {
		return passed;
	}

	/**
	 * The channel an action ran on.
	 */
	public static class ChannelInfo {

		private String name;

		public String getName() {
			return name;
		}
	}
}
