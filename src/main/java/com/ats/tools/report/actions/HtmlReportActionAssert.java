package com.ats.tools.report.actions;

import com.google.gson.Gson;

/**
 * An assertion block of the report, built by its subclass from a template and the action.
 */
public class HtmlReportActionAssert {

	/**
	 * One Gson shared by all subclasses.
	 */
	protected static final Gson gson = new Gson();

	protected String result;

	public HtmlReportActionAssert() {
		// Empty until a subclass builds its block.
		this.result = "";
	}

	public String getResult() {
		return result;
	}
}
