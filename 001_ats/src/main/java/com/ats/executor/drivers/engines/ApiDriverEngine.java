package com.ats.executor.drivers.engines;

import java.io.PrintStream;
import javax.net.ssl.TrustManager;
import okhttp3.OkHttpClient;

public class ApiDriverEngine {

	public static OkHttpClient createStandaloneClient(PrintStream log) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static TrustManager[] getTrustManager() {
		throw new UnsupportedOperationException("not written yet");
	}
}
