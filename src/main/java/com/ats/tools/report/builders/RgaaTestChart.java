package com.ats.tools.report.builders;

import com.ats.tools.report.audit.AuditScores;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bars of the RGAA test results of a suite (conform, non conform, not applicable, open) and the
 * scores line of the audit report.
 */
public class RgaaTestChart {

	/**
	 * The keys are the only result codes that are counted and drawn. A code with no entry here
	 * gets no colour.
	 */
	private static final Map<String, String> COLORS = Map.of("C", "#16a34a", "NC", "#dc2626", "NA", "#94a3b8", "O", "#ca8a04");

	/** "" when no RGAA test was counted. */
	public static String html(RgaaTestChart.Totals totals) {
		// An empty total returns early, so the percentage below never divides by zero.
		final int all = totals.results.values().stream().mapToInt(Integer::intValue).sum();
		if (all == 0) {
			return "";
		}
		final StringBuilder bars = new StringBuilder("<div class='rgaa-chart' style='display:flex;height:14px;border-radius:4px;overflow:hidden;'>");
		final StringBuilder legend = new StringBuilder("<div class='rgaa-chart-legend' style='font-size:11px;'>");
		totals.results.forEach((result, count) -> {
			// Locale.US keeps a dot as the decimal separator, which CSS needs. For example, 3 of 8
			// gives width:37.50%. A zero count still writes a zero-width bar.
			bars.append(String.format(java.util.Locale.US, "<div title='%s: %d' style='width:%.2f%%;background:%s;'></div>", result, count, count * 100.0 / all, COLORS.get(result)));
			legend.append("<span style='color:").append(COLORS.get(result)).append(";margin-right:8px;'>").append(result).append(" ").append(count).append("</span>");
		});
		return bars.append("</div>").append(legend).append("</div>").toString();
	}

	/** The tests validated, established and requested, and the mean confidence of the validated ones. */
	public static String scores(int validated, int established, int requested, int confidenceSum) {
		// The mean divides by validated, with a floor of 1 so the division never hits zero. For
		// example, a sum of 250 over 3 gives 83. The mean is left out when all three counts are
		// zero.
		final int all = validated + established + requested;
		return "<div class='rgaa-scores' style='font-size:12px;'>"
				+ "<span style='color:#15803d;'>" + validated + " validated</span> &middot; "
				+ "<span style='color:#1d4ed8;'>" + established + " established</span> &middot; "
				+ "<span style='color:#b45309;'>" + requested + " requested</span>"
				+ (all == 0 ? "" : " &middot; " + Math.round(confidenceSum * 1.0 / Math.max(1, validated)) + " mean confidence")
				+ "</div>";
	}

	/** Counts of the RGAA test results, fed with the audit values of the actions. */
	public static class Totals {

		private final Map<String, Integer> results = new LinkedHashMap<>();

		public Totals() {
			// Map.of has no fixed iteration order, so the keys are sorted by their position in "C
			// NC NA O". The LinkedHashMap then keeps that order for the bars and the legend.
			COLORS.keySet().stream().sorted((a, b) -> "C NC NA O".indexOf(a) - "C NC NA O".indexOf(b)).forEach(r -> results.put(r, 0));
		}

		/** Counts the "r" of each test of an RGAA assertion value; other actions and unreadable values count nothing. */
		public void add(String actionType, String value) {
			if (!AuditScores.RGAA_ACTION.equals(actionType) || value == null) {
				return;
			}
			try {
				// A value without an "rgaa" object or a "tests" array throws, and the catch below
				// leaves the counts unchanged.
				final JsonObject rgaa = JsonParser.parseString(value).getAsJsonObject().getAsJsonObject("rgaa");
				for (JsonElement test : rgaa.getAsJsonArray("tests")) {
					// computeIfPresent only increments the four seeded codes, and an unknown "r"
					// is never added as a key. A test without "r" throws, which stops the loop,
					// but the tests before it stay counted.
					results.computeIfPresent(test.getAsJsonObject().get("r").getAsString(), (r, n) -> n + 1);
				}
			} catch (RuntimeException e) {
				// not a per-test RGAA value: nothing to count
			}
		}
	}
}
