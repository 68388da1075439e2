package com.ats.tools.report.generators;

import com.ats.tools.report.context.reader.ReportContextExecutionReader;

public class CampaignReportGenerator {

	public CampaignReportGenerator(ReportContextExecutionReader reader) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void generateSuitsHtmlReports() {
		throw new UnsupportedOperationException("not written yet");
	}
}
