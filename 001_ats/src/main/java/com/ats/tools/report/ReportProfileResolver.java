package com.ats.tools.report;

import com.ats.script.Project;
import java.util.List;

public class ReportProfileResolver {

	public static void apply(Project project) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static List<String> said() {
		throw new UnsupportedOperationException("not written yet");
	}
}
