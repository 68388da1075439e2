package com.ats.tools.report.utils;

/**
 * Texts of a suite shown in the reports.
 */
public class RichText {

	/** The description of a suite, which may hold markup, with its line breaks kept; "" for none. */
	public static String suiteDescription(String description) {
		// CRLF becomes LF first, so a Windows line break gives one "<br>"; strip() drops line
		// breaks at both ends.
		return description == null ? "" : description.strip().replace("\r\n", "\n").replace("\n", "<br>");
	}

	/** A plain text made safe to show in a page. */
	public static String toText(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
