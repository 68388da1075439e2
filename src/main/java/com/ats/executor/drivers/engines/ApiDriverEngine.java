package com.ats.executor.drivers.engines;

import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.ats.driver.AtsProxyRouting;
import com.ats.driver.AtsProxySelector;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/** The HTTP clients of the web services called outside any channel. */
public class ApiDriverEngine {

	/** A client writing each exchange (verb, URL, status) to the log, on the routes of AtsProxyRouting. */
	public static OkHttpClient createStandaloneClient(PrintStream log) {
		// The request line is logged before the call and the status after it. When proceed throws,
		// only the "> " line is written.
		return new OkHttpClient.Builder().addInterceptor(chain -> {
			log.println("> " + chain.request().method() + " " + chain.request().url());
			final Response response = chain.proceed(chain.request());
			log.println("< " + response.code() + " " + chain.request().url());
			return response;
		}).proxySelector(new AtsProxySelector()).eventListener(new AtsProxySelector.Watcher()).proxyAuthenticator((route, response) -> {
			// Returning null makes OkHttp give up and return the 407. It gives up when no
			// credentials are known for this proxy, or when the rejected request already carried
			// them, which stops endless retries with the same credentials.
			final String authorization = AtsProxyRouting.basicAuthorization(route.proxy());
			return authorization == null || response.request().header("Proxy-Authorization") != null ? null
					: response.request().newBuilder().header("Proxy-Authorization", authorization).build();
		}).build();
	}

	/** The trust managers of the JDK's certificate authorities; the first one is an X509TrustManager. */
	public static TrustManager[] getTrustManager() {
		try {
			final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JDK's default trust store.
			factory.init((KeyStore) null);
			return factory.getTrustManagers();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
