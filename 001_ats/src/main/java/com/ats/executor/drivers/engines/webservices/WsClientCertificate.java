package com.ats.executor.drivers.engines.webservices;

import com.ats.executor.ActionTestScript;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class WsClientCertificate {

	public static WsClientCertificate forUrl(ActionTestScript script, String url) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String id() {
		throw new UnsupportedOperationException("not written yet");
	}

	public SSLSocketFactory socketFactory(TrustManager[] trustManagers) throws WsClientCertificate.WsCertificateException {
		throw new UnsupportedOperationException("not written yet");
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
