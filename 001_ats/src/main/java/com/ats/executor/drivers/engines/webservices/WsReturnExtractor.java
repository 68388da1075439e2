package com.ats.executor.drivers.engines.webservices;

import java.util.List;
import java.util.Map;

public class WsReturnExtractor {

	public static Map<String, String> extract(String source, List<WsReturn> returns) {
		throw new UnsupportedOperationException("not written yet");
	}
}
