package com.ats.tools.report;

import java.io.File;

public class SuitesReportItem {

	public File getSuitesFile() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isNoSuiteLaunch() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isReporting() {
		throw new UnsupportedOperationException("not written yet");
	}
}
