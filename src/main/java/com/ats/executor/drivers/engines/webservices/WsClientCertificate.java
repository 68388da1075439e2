package com.ats.executor.drivers.engines.webservices;

import com.ats.executor.ActionTestScript;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.w3c.dom.Element;

/**
 * The client certificate a web service is called with, declared in
 * <code>.atsProjectProperties</code> for the URLs starting with a prefix:
 * <code>&lt;clientCertificate url="https://host/" file="certs/client.p12" password="${CERT_PASSWORD}"/&gt;</code>
 * (a PKCS#12 file, relative to the project folder).
 */
public class WsClientCertificate {

	private final Path file;
	private final String password;

	private WsClientCertificate(Path file, String password) {
		this.file = file;
		this.password = password;
	}

	/** @return the certificate of the longest prefix of the URL, null when none is declared */
	public static WsClientCertificate forUrl(ActionTestScript script, String url) {
		Element best = null;
		for (Element element : AuthPresets.projectElements("clientCertificate")) {
			final String prefix = element.getAttribute("url").trim();
			if (!prefix.isEmpty() && url.startsWith(prefix) && (best == null || prefix.length() > best.getAttribute("url").trim().length())) {
				best = element;
			}
		}
		if (best == null) {
			return null;
		}
		final Path folder = Path.of(script.getProjectData().getFolderPath());
		// A relative file is taken against the project folder, while an absolute one replaces it.
		// The password is not trimmed, and a missing one becomes "".
		return new WsClientCertificate(folder.resolve(AuthPresets.resolveSystemEnv(best.getAttribute("file").trim())),
				AuthPresets.resolveSystemEnv(best.getAttribute("password")));
	}

	public String id() {
		// The id is the resolved path, so prefixes that name the same file share one session
		// client.
		return file.toString();
	}

	public SSLSocketFactory socketFactory(TrustManager[] trustManagers) throws WsClientCertificate.WsCertificateException {
		final KeyStore store;
		try (InputStream in = Files.newInputStream(file)) {
			store = KeyStore.getInstance("PKCS12");
			store.load(in, password.toCharArray());
		} catch (Exception e) {
			throw new WsCertificateException("client certificate " + file + " cannot be read -> " + e.getMessage(), e);
		}
		try {
			final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same password opens both the store and its key.
			keys.init(store, password.toCharArray());
			final SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), trustManagers, null);
			return context.getSocketFactory();
		} catch (Exception e) {
			throw new WsCertificateException("client certificate " + file + " has no usable key -> " + e.getMessage(), e);
		}
	}

	/**
	 * The client certificate of a web service cannot be used: unreadable file, wrong password,
	 * no usable key.
	 */
	public static class WsCertificateException extends Exception {

		private static final long serialVersionUID = 1L;

		public WsCertificateException(String message) {
			super(message);
		}

		public WsCertificateException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
