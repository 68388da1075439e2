package com.ats.executor.drivers.engines.webservices;

import com.ats.executor.channels.Channel;
import java.io.PrintStream;
import okhttp3.OkHttpClient;

public class SoapApiExecutor extends ApiExecutor {

	public SoapApiExecutor(PrintStream log, Object unknown2, OkHttpClient client, int timeout, int maxTry, Channel channel, String wsdlContent, String wsdlUrl) throws Exception {
		throw new UnsupportedOperationException("not written yet");
	}
}
