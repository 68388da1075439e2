package com.ats.tools.report.network.models;

/**
 * One request recorded during a test, with its response.
 */
public class NetworkEntry {

	/** When the request started, in epoch milliseconds. */
	private long startDateTime;

	/** How long the request took, in milliseconds. */
	private long time;

	private NetworkEntry.Request request;

	private NetworkEntry.Response response;

	/**
	 * @param startDateTime when the request started, in epoch milliseconds
	 * @param time          how long it took, in milliseconds
	 * @param status        the HTTP status of the answer, as text
	 */
	public NetworkEntry(long startDateTime, long time, String method, String url, String status) {
		// Start plus time gives the end, e.g. 1000 + 250 = 1250 ms.
		this.startDateTime = startDateTime;
		this.time = time;
		// Request and response are always built here, so their getters return non-null for an
		// entry made by this constructor.
		this.request = new Request();
		this.request.method = method;
		this.request.url = url;
		this.response = new Response();
		// Kept as text; parse it before comparing with numeric codes.
		this.response.status = status;
	}

	public long getStartDateTime() {
		return startDateTime;
	}

	public long getTime() {
		return time;
	}

	public NetworkEntry.Request getRequest() {
		return request;
	}

	public NetworkEntry.Response getResponse() {
		return response;
	}

	/**
	 * What was asked.
	 */
	public static class Request {

		/** HTTP method, e.g. "GET". */
		private String method;

		private String url;

		public String getMethod() {
			return method;
		}

		public String getUrl() {
			return url;
		}
	}

	/**
	 * What was answered.
	 */
	public static class Response {

		/** HTTP status code, as text. */
		private String status;

		public String getStatus() {
			return status;
		}
	}
}
