package com.ats.executor;

import com.ats.executor.channels.Channel;

public class ActionStatus {

	public ActionStatus() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ActionStatus(Channel channel, String testName, int testLine) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getCode() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setCode(int code) {
		throw new UnsupportedOperationException("not written yet");
	}

	public Object getData() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setData(String data) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getTestName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getTestLine() {
		throw new UnsupportedOperationException("not written yet");
	}

	public long endDuration() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getMessage() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setMessage(String message) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getFailMessage() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isPassed() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setNoError() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setNoError(String value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setStartedAt(long time) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setDuration(long duration) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setError(int code, String message) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setError(int code, String message, Object value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setValue(String value) {
		throw new UnsupportedOperationException("not written yet");
	}
}
