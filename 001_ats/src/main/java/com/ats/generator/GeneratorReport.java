package com.ats.generator;

public class GeneratorReport {

	public GeneratorReport() {
		throw new UnsupportedOperationException("not written yet");
	}
}
