package com.ats.tools.report.network.models;

public class NetworkEntry {

	public long getStartDateTime() {
		throw new UnsupportedOperationException("not written yet");
	}

	public long getTime() {
		throw new UnsupportedOperationException("not written yet");
	}

	public NetworkEntry.Request getRequest() {
		throw new UnsupportedOperationException("not written yet");
	}

	public NetworkEntry.Response getResponse() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static class Request {

		public String getMethod() {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getUrl() {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class Response {

		public String getStatus() {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
