package com.ats.tools.report.context.reader;

import com.ats.tools.report.models.ReportItem;
import com.ats.tools.report.models.ReportSettings;

public class ReportContextExecutionReader {

	public static ReportContextExecutionReader buildBasedOnSettings(ReportSettings settings, ReportItem item) {
		throw new UnsupportedOperationException("not written yet");
	}
}
