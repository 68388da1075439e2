package com.ats.executor.drivers.engines.webservices;

import java.util.ArrayList;
import java.util.List;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/** The cookies of the web services called by one test, kept in memory for the test. */
public class SessionCookieJar implements CookieJar {

	private final List<Cookie> cookies = new ArrayList<>();

	public SessionCookieJar() {
	}

	/** A cookie replaces the one of the same name, domain and path. */
	@Override
	public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
		for (Cookie cookie : received) {
			// At most one cookie per name, domain and path is kept; within one response the last
			// one wins.
			cookies.removeIf(c -> c.name().equals(cookie.name()) && c.domain().equals(cookie.domain()) && c.path().equals(cookie.path()));
			cookies.add(cookie);
		}
	}

	/** The cookies of the URL that have not expired. */
	@Override
	public synchronized List<Cookie> loadForRequest(HttpUrl url) {
		final long now = System.currentTimeMillis();
		// Expired cookies are dropped only here, when a request asks for cookies, not when they
		// are saved.
		cookies.removeIf(c -> c.expiresAt() < now);
		return cookies.stream().filter(c -> c.matches(url)).toList();
	}
}
