/*
 * Turns the audit scores of the whole execution into an HTML section of the overview and into a
 * JSON object with the same figures. Both methods read AuditScores.execution() afresh on each
 * call: the security results by site, asked with a null argument, and the RGAA result of each
 * suite that rgaaSuites() names. Their output reflects whatever scores exist at the moment they
 * are called.
 */
package com.ats.tools.report.builders;

import com.ats.tools.report.audit.AuditScores;
import com.ats.tools.report.audit.RgaaSample;
import com.ats.tools.report.utils.HtmlActionUtils;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The audit section of the overview: the security grade of each audited site and the RGAA
 * compliance rate of each audited suite, from the scores of the execution.
 */
public class AuditReportBuilder {

	/** "" when nothing was audited. */
	public static String buildSection() {
		final Map<String, AuditScores.SecurityResult> security = AuditScores.execution().securityBySite(null);
		// The section is left out only when both the security map and the RGAA suite list are
		// empty; either one alone is enough for the table to be written.
		if (security.isEmpty() && AuditScores.execution().rgaaSuites().isEmpty()) {
			return "";
		}
		final StringBuilder html = new StringBuilder("<section class='overview-section audit-section'><h2>Audit</h2><table class='audit-table'>");
		// One row per site: its host escaped for HTML, then its grade and score, so a grade B with
		// a score of 72 reads "B (72/100)".
		security.values().forEach(s -> html.append("<tr><td>Security</td><td>").append(HtmlActionUtils.escapeHtml(s.host())).append("</td><td>")
				.append(s.grade()).append(" (").append(s.score()).append("/100)</td></tr>"));
		for (String suite : AuditScores.execution().rgaaSuites()) {
			final RgaaSample.RgaaResult rgaa = AuditScores.execution().rgaa(suite);
			// A suite with no result, or with a result whose concluded rate is null, shows "-";
			// otherwise the rate followed by "%".
			html.append("<tr><td>RGAA</td><td>").append(HtmlActionUtils.escapeHtml(suite)).append("</td><td>")
					.append(rgaa == null || rgaa.concludedRate() == null ? "-" : rgaa.concludedRate() + "%").append("</td></tr>");
		}
		return html.append("</table></section>").toString();
	}

	/** The same figures as a JSON object: {"security":{host:{grade,score}},"rgaa":{suite:rate}}. */
	public static String json() {
		final JsonObject json = new JsonObject();
		final JsonObject security = new JsonObject();
		AuditScores.execution().securityBySite(null).forEach((host, s) -> {
			final JsonObject site = new JsonObject();
			site.addProperty("grade", s.grade());
			site.addProperty("score", s.score());
			security.add(host, site);
		});
		final JsonObject rgaa = new JsonObject();
		for (String suite : AuditScores.execution().rgaaSuites()) {
			final RgaaSample.RgaaResult result = AuditScores.execution().rgaa(suite);
			// A suite with no result still gets its key, and Gson stores a null value as a JSON
			// null.
			rgaa.addProperty(suite, result == null ? null : result.concludedRate());
		}
		json.add("security", security);
		json.add("rgaa", rgaa);
		return json.toString();
	}
}
