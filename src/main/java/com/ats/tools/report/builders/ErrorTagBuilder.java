package com.ats.tools.report.builders;

import com.ats.executor.MustFail;
import com.ats.tools.Utils;

import java.util.Locale;

/**
 * The error tag of an action block: the name of the error code the action ended with, nothing
 * when it passed.
 */
public class ErrorTagBuilder {

	private static final String TAG = "<span class='error-tag' title='%s'>%s</span>";

	public static String buildPropertyErrorTag(String error) {
		return tag(error, "");
	}

	public static String buildDialogElementErrorTag(String error) {
		return tag(error, "dialog ");
	}

	public static String buildSearchElementErrorTag(String error) {
		return tag(error, "element ");
	}

	/** "" for no error (code 0 or more, blank), else the code and its name, e.g. "element OBJECT_NOT_FOUND (-1)". */
	private static String tag(String error, String what) {
		// Zero and positive codes give no tag. Only a negative code is rendered.
		final int code = Utils.string2Int(error, 0);
		if (code >= 0) {
			return "";
		}
		final String name = MustFail.errorName(code);
		// A name FOO_BAR for code -3 gives "foo bar (-3)". A code with no name gives "error (-3)".
		final String text = (name == null ? "error" : name.toLowerCase(Locale.ROOT).replace('_', ' ')) + " (" + code + ")";
		return String.format(TAG, what + text, text);
	}
}
