package com.ats.tools.report.models;

public class Action {

	public ActionElement getActionElement() {
		throw new UnsupportedOperationException("not written yet");
	}

	public AppDataJson getAppDataJson() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Action.ChannelInfo getChannel() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getData() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getValue() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getError() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getLine() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getScript() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getType() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isPassed() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static class ChannelInfo {

		public String getName() {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
