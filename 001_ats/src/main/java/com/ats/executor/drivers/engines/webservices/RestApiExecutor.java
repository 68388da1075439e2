package com.ats.executor.drivers.engines.webservices;

import com.ats.executor.channels.Channel;
import java.io.PrintStream;
import okhttp3.OkHttpClient;

public class RestApiExecutor extends ApiExecutor {

	public RestApiExecutor(PrintStream log, Object unknown2, OkHttpClient client, int timeout, int maxTry, Channel channel, String unknown7) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setWsBody(WsBody body) {
		throw new UnsupportedOperationException("not written yet");
	}
}
