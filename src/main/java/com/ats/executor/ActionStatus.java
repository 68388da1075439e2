package com.ats.executor;

import com.ats.executor.channels.Channel;

/**
 * The result of one action: its code (0 or more when it passed, 1 for one passed by a heal, a
 * negative error code otherwise), its message, the value and data it produced, and its duration.
 */
public class ActionStatus {

	/**
	 * Any code of 0 or more passes in isPassed; failures are negative.
	 */
	public static final int ACTION_OK = 0;
	public static final int OBJECT_NOT_FOUND = -1;
	public static final int ATTRIBUTE_CHECK_FAIL = -2;
	/** The element is wholly covered by another one, named in the data of the status. */
	public static final int OBJECT_COVERED = -3;
	public static final int JAVASCRIPT_ERROR = -4;
	public static final int ATTRIBUTE_NOT_SET = -5;
	public static final int ELEMENT_COUNT_FAIL = -8;
	public static final int CHANNEL_NOT_FOUND = -9;
	public static final int CHANNEL_START_ERROR = -10;
	public static final int UNREACHABLE_GOTO_URL = -11;
	public static final int OBJECT_NOT_INTERACTABLE = -12;
	public static final int CALL_SCRIPT_ERROR = -13;

	private final Channel channel;
	private final String testName;
	private final int testLine;

	private int code = ACTION_OK;
	private String message = "";
	private String value;
	private Object data;
	/**
	 * The duration counts from the creation of the status unless setStartedAt moves its start.
	 */
	private long startedAt = System.currentTimeMillis();
	private long duration;

	public ActionStatus() {
		this(null, "", 0);
	}

	public ActionStatus(Channel channel, String testName, int testLine) {
		this.channel = channel;
		this.testName = testName;
		this.testLine = testLine;
	}

	public Channel getChannel() {
		return channel;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public Object getData() {
		return data;
	}

	/**
	 * Data set here is text, while setError with a value stores any object.
	 */
	public void setData(String data) {
		this.data = data;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTestName() {
		return testName;
	}

	public int getTestLine() {
		return testLine;
	}

	/** Ends the measure of the action and returns its duration in milliseconds. */
	public long endDuration() {
		duration = System.currentTimeMillis() - startedAt;
		return duration;
	}

	public long getDuration() {
		return duration;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		// The message is never null, so getFailMessage never prints "null".
		this.message = message == null ? "" : message;
	}

	/** The message of a failed action, with its error code. */
	public String getFailMessage() {
		// Code -1 with message "not found" gives "[-1] not found".
		return "[" + code + "] " + message;
	}

	public boolean isPassed() {
		return code >= ACTION_OK;
	}

	public void setNoError() {
		code = ACTION_OK;
		message = "";
	}

	public void setNoError(String value) {
		setNoError();
		this.value = value;
	}

	public void setStartedAt(long time) {
		this.startedAt = time;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setError(int code, String message) {
		this.code = code;
		setMessage(message);
	}

	public void setError(int code, String message, Object value) {
		setError(code, message);
		this.data = value;
	}
}
