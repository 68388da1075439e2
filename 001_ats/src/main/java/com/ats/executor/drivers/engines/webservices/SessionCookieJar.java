package com.ats.executor.drivers.engines.webservices;

import java.util.List;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class SessionCookieJar implements CookieJar {

	public SessionCookieJar() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<Cookie> loadForRequest(HttpUrl url) {
		throw new UnsupportedOperationException("not written yet");
	}
}
