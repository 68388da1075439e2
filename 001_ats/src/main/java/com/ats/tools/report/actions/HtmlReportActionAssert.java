package com.ats.tools.report.actions;

import com.google.gson.Gson;

public class HtmlReportActionAssert {

	protected static final Gson gson = null;

	protected String result;

	public HtmlReportActionAssert() {
		throw new UnsupportedOperationException("not written yet");
	}
}
