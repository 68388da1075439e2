/*
 * Contract for report generators: one call that builds a report and may fail with an IOException.
 */
package com.ats.tools.report.generators;

import java.io.IOException;

public interface ReportGenerator {

	void generateReport() throws IOException;
}
