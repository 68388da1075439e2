package com.ats.tools.report;

import java.io.InputStream;
import java.util.function.Consumer;

public class AMF3StreamWriter implements AutoCloseable {

	public AMF3StreamWriter(InputStream in) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void readAndProcessStream(Consumer<Object> consumer) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void close() {
		throw new UnsupportedOperationException("not written yet");
	}
}
