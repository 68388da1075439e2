package com.ats.tools.report;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collection;

public class LensRouter extends OutputStream {

	public LensRouter(OutputStream main) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void add(ReportLens lens, OutputStream out, Path file) {
		throw new UnsupportedOperationException("not written yet");
	}

	public Collection<ReportLens> lenses() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void closeLens(ReportLens lens, byte[] tail) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void action(String actionType) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void write(int b) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}
}
