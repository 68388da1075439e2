package com.ats.tools.report;

import java.util.List;

public enum ReportLens {
	WCAG;

	public static List<ReportLens> asked() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String fileNameFrom(String reportFileName) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isAsked() {
		throw new UnsupportedOperationException("not written yet");
	}
}
