package com.ats.executor.visualcheck;

import com.ats.tools.report.utils.ReportLabels;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What the AI visual check of one test run returned, as the report wants to see it :
 * the alerts reloaded from the "{test}_ai-visual.json" file written beside the test results.
 *
 * <p>Every piece of report HTML produced here starts and ends with the markers below.
 */
public final class VisualCheckResult {

	/** One alert, bound to the point of the test it was spotted on. */
	public record Alert(long timeLine, int line, String script, String category,
			String severity, String message, List<String> by, Boolean confirmed, List<Screen> compared) {
	}

	/** The exact screen an alert compared against. */
	public record Screen(long timeLine, int line, String script) {
	}

	/** Defect alerts keyed by the timeLine of their action, for showing an action its own alerts. */
	private final Map<Long, List<Alert>> byTimeLine = new HashMap<>();

	private final String test;
	private final int screens;
	private final String model;
	private final String error;
	private final List<Alert> alerts;

	/** Whether the defect analysis ran ; false hides its blocks. */
	private final boolean defects;
	private final boolean consistency;
	private final String consistencyError;
	/** Cross screen hints, each holding the linked screens in {@link Alert#compared()}. */
	private final List<Alert> hints;
	private final Map<Long, List<Alert>> hintsByTimeLine = new HashMap<>();

	/** The count shown when the defect analysis did not run or failed. */
	public static final String NOT_CHECKED = "-";
	public static final String START = "<!--ats-visual-check-->";
	public static final String END = "<!--/ats-visual-check-->";
	private static final String ACCENT = "#B26A00";
	private static final String NOTE = "#55708A";

	private VisualCheckResult(String test, int screens, String model, String error,
			List<Alert> alerts, boolean defects, boolean consistency, String consistencyError, List<Alert> hints) {
		this.test = test == null ? "" : test;
		this.screens = screens;
		this.model = model;
		this.error = error;
		this.alerts = alerts;
		// byTimeLine points at the same Alert objects held in alerts, grouped in file order within
		// each timeLine.
		for (Alert alert : alerts) {
			byTimeLine.computeIfAbsent(alert.timeLine(), key -> new ArrayList<>()).add(alert);
		}
		this.defects = defects;
		this.consistency = consistency;
		this.consistencyError = consistencyError;
		this.hints = hints;
		for (Alert hint : hints) {
			hintsByTimeLine.computeIfAbsent(hint.timeLine(), key -> new ArrayList<>()).add(hint);
		}
	}

	/**
	 * Loads the result file of one analysis. Null when it is missing or unreadable.
	 */
	public static VisualCheckResult load(Path file) {
		if (file == null || !Files.isRegularFile(file)) {
			return null;
		}
		try {
			JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
			return new VisualCheckResult(text(o, "test"), o.has("screens") ? o.get("screens").getAsInt() : 0,
					text(o, "model"), o.has("error") ? text(o, "error") : null,
					alerts(o, "alerts"),
					// An absent flag keeps rendering defects.
					o.has("defects") ? o.get("defects").getAsBoolean() : true,
					o.has("consistency") && o.get("consistency").getAsBoolean(),
					o.has("consistencyError") ? text(o, "consistencyError") : null,
					alerts(o, "hints"));
		} catch (Exception e) {
			// Any parse or shape error drops the whole result rather than part of it. The report
			// then shows NOT_CHECKED, as it does for a missing file.
			return null;
		}
	}

	private static List<Alert> alerts(JsonObject o, String key) {
		List<Alert> alerts = new ArrayList<>();
		if (!o.has(key) || !o.get(key).isJsonArray()) {
			return alerts;
		}
		for (JsonElement e : o.getAsJsonArray(key)) {
			JsonObject a = e.getAsJsonObject();
			List<String> by = new ArrayList<>();
			if (a.has("by") && a.get("by").isJsonArray()) {
				// "by" may be an array or a single value. Both are read into a list, so
				// confirmation() can join them the same way.
				a.getAsJsonArray("by").forEach(m -> by.add(m.getAsString()));
			} else if (a.has("by")) {
				by.add(a.get("by").getAsString());
			}
			// Kept as a Boolean so an absent flag stays null. confirmation() and suspects() show
			// no badge for null, which is distinct from false.
			Boolean confirmed = a.has("confirmed") ? a.get("confirmed").getAsBoolean() : null;
			List<Screen> compared = new ArrayList<>();
			if (a.has("compared") && a.get("compared").isJsonArray()) {
				for (JsonElement c : a.getAsJsonArray("compared")) {
					JsonObject seen = c.getAsJsonObject();
					compared.add(new Screen(seen.has("timeLine") ? seen.get("timeLine").getAsLong() : 0L,
							seen.has("line") ? seen.get("line").getAsInt() : 0, text(seen, "script")));
				}
			}
			// timeLine and line have no default, unlike the compared screens. An alert missing
			// either one throws here, and load then returns null for the whole file.
			alerts.add(new Alert(a.get("timeLine").getAsLong(), a.get("line").getAsInt(),
					text(a, "script"), text(a, "category"), text(a, "severity"), text(a, "message"),
					by, confirmed, compared));
		}
		return alerts;
	}

	/** Where the checker wrote the result, from a test xml folder. */
	public static Path fileFor(Path testXmlFolder) {
		// A null parent means there is no folder to write beside, so no file can be named.
		if (testXmlFolder == null || testXmlFolder.getParent() == null) {
			return null;
		}
		String folder = testXmlFolder.getFileName().toString();
		// Strips the "_xml" suffix, 4 characters. For example, "checkout_xml" gives
		// "checkout_ai-visual.json" in the parent folder. A folder without that suffix is used as
		// is.
		String test = folder.endsWith("_xml") ? folder.substring(0, folder.length() - 4) : folder;
		return testXmlFolder.getParent().resolve(test + "_ai-visual.json");
	}

	private static String text(JsonObject o, String key) {
		// A JSON null or absent key gives "", never null. model and test therefore can be tested
		// with isEmpty() without a null check.
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	/** The defect alerts at one timeLine. */
	public List<Alert> alertsAt(long timeLine) {
		return byTimeLine.getOrDefault(timeLine, Collections.emptyList());
	}

	/** The alerts of the defect analysis. */
	public List<Alert> alerts() {
		return alerts;
	}

	/** The cross screen hints of the consistency pass. */
	public List<Alert> hints() {
		return hints;
	}

	/**
	 * The cross screen hints anchored at one timeLine.
	 */
	public List<Alert> hintsAt(long timeLine) {
		return hintsByTimeLine.getOrDefault(timeLine, Collections.emptyList());
	}

	/**
	 * The visual check column of one report row : the defect count, or "-" when that
	 * analysis has not run or failed, so a row never shows a misleading zero.
	 */
	public String count() {
		// An empty error string counts as no error. Only a non-empty one turns the count into
		// NOT_CHECKED.
		return defects && (error == null || error.isEmpty()) ? String.valueOf(alerts.size()) : NOT_CHECKED;
	}

	/**
	 * The visual check column of a row, "-" when there is no result at all.
	 */
	public static String count(VisualCheckResult result) {
		return result == null ? NOT_CHECKED : result.count();
	}

	/**
	 * The HTML shown on the report row of one action : warnings where the analysis saw a
	 * defect, hint cards where it linked this screen to others, or nothing when it
	 * produced neither.
	 */
	public String actionBlock(long timeLine) {
		// Each part is either empty or wrapped in START and END on its own. An action with both
		// shows two marked blocks, one after the other.
		return defectsBlock(timeLine) + hintsBlock(timeLine);
	}

	private String defectsBlock(long timeLine) {
		// Copied because the list from alertsAt may be the shared map entry or an immutable empty
		// list, and it is sorted below.
		List<Alert> here = new ArrayList<>(alertsAt(timeLine));
		if (here.isEmpty()) {
			return "";
		}
		// Sorts highest rank first: comparing b before a gives descending order. The copy made
		// above keeps the shared list in byTimeLine unsorted.
		here.sort((a, b) -> VisualCheckAnalysis.rank(b.severity()) - VisualCheckAnalysis.rank(a.severity()));
		StringBuilder html = new StringBuilder(START)
				.append("<div class='ai-visual-check' id='").append(anchor(timeLine)).append("'")
				.append(" style='margin:8px 0 2px;padding:8px 12px;border:1px solid #F0D9B5;")
				.append("border-left:4px solid ").append(ACCENT).append(";border-radius:4px;")
				.append("background:#FFF9F0;font-size:12px;font-family:Arial, sans-serif;'>")
				.append("<div style='font-weight:600;color:").append(ACCENT).append(";margin-bottom:4px;'>")
				.append("&#128065; ").append(escape(ReportLabels.get("visual.check.title")))
				.append(model.isEmpty() ? "" : " <span style='font-weight:400;color:#8A7A60;'>(" + escape(model) + ")</span>")
				.append(" <span style='margin-left:6px;color:#5F4B2A;'>")
				.append(escape(ReportLabels.get("visual.check.action.alerts", here.size())))
				.append("</span>").append(tally(here)).append("</div>");
		for (Alert alert : here) {
			html.append("<div style='display:flex;gap:8px;align-items:baseline;margin-top:3px;'>")
					.append("<span style='flex:0 0 auto;font-size:10px;font-weight:600;text-transform:uppercase;padding:1px 6px;")
					.append("border-radius:8px;color:#fff;background:").append(severityColor(alert.severity())).append(";'>")
					.append(escape(label("visual.severity.", alert.severity()))).append("</span>")
					.append("<span style='flex:0 0 auto;font-weight:600;color:#5F4B2A;'>")
					.append(escape(label("visual.category.", alert.category()))).append("</span>")
					.append("<span style='color:#3A3A3A;'>").append(escape(alert.message())).append("</span>")
					.append(confirmation(alert)).append("</div>");
		}
		return html.append("</div>").append(END).toString();
	}

	private String hintsBlock(long timeLine) {
		List<Alert> here = hintsAt(timeLine);
		if (here.isEmpty()) {
			return "";
		}
		StringBuilder html = new StringBuilder(START)
				.append("<div class='ai-visual-consistency' id='").append(hintAnchor(timeLine)).append("'")
				.append(" style='margin:8px 0 2px;padding:8px 12px;border:1px solid #D3DCE6;")
				.append("border-left:4px solid ").append(NOTE).append(";border-radius:4px;")
				.append("background:#F6F8FB;font-size:12px;font-family:Arial, sans-serif;'>")
				.append("<div style='font-weight:600;color:").append(NOTE).append(";margin-bottom:4px;'>")
				.append("&#9878; ").append(escape(ReportLabels.get("visual.consistency.title")))
				.append(" <span style='margin-left:6px;font-weight:400;color:#4A5A6A;'>")
				.append(escape(ReportLabels.get("visual.consistency.action", here.size())))
				.append("</span></div>");
		for (Alert hint : here) {
			html.append("<div style='display:flex;gap:8px;align-items:baseline;margin-top:3px;'>")
					.append("<span style='color:#3A3A3A;'>").append(escape(hint.message())).append("</span>");
			// Screens without a line or script were loaded as 0 and "" and are still listed.
			if (!hint.compared().isEmpty()) {
				List<String> lines = new ArrayList<>();
				for (Screen screen : hint.compared()) {
					lines.add(ReportLabels.get("visual.check.at", screen.line(), screen.script()));
				}
				html.append("<span style='flex:0 0 auto;margin-left:auto;font-size:10px;color:#6B7C8C;'>")
						.append(escape(ReportLabels.get("visual.consistency.compared", String.join(", ", lines))))
						.append("</span>");
			}
			html.append(confirmation(hint)).append("</div>");
		}
		return html.append("</div>").append(END).toString();
	}

	/**
	 * The per-severity counts of the alerts on one action, as small colored pills after
	 * the total.
	 */
	private static String tally(List<Alert> sorted) {
		// A LinkedHashMap keeps the order of first appearance. Since the input is sorted by rank,
		// the pills come out highest severity first.
		LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
		for (Alert alert : sorted) {
			// Blank severities count as "medium", which severityColor also colours as its default.
			// Keys are trimmed and lowercased, so "High" and "high" share one pill.
			String severity = alert.severity() == null || alert.severity().isBlank()
					? "medium" : alert.severity().trim().toLowerCase();
			counts.merge(severity, 1, Integer::sum);
		}
		StringBuilder html = new StringBuilder();
		counts.forEach((severity, n) -> html.append(" <span style='margin-left:4px;font-size:10px;font-weight:600;padding:1px 6px;border-radius:8px;color:#fff;background:")
				.append(severityColor(severity)).append(";'>").append(n).append(' ')
				.append(escape(label("visual.severity.", severity))).append("</span>"));
		return html.toString();
	}

	/** The in-report anchor a suspect link scrolls to. */
	public String anchor(long timeLine) {
		// Characters outside [A-Za-z0-9_-] become "_" so the anchor is usable as an HTML id and in
		// the href. For example, test "login page" at timeLine 1200 gives
		// "ats-vc-login_page-1200". Two tests that differ only in such characters share the same
		// prefix.
		return "ats-vc-" + test.replaceAll("[^A-Za-z0-9_-]", "_") + "-" + timeLine;
	}

	/** The anchor of a hint card. */
	public String hintAnchor(long timeLine) {
		// Uses a different prefix from anchor() so a defect block and a hint card at the same
		// timeLine keep distinct ids.
		return "ats-vh-" + test.replaceAll("[^A-Za-z0-9_-]", "_") + "-" + timeLine;
	}

	/**
	 * The block a report test title bar carries : the defect analysis first, then the
	 * consistency one, each only when it ran.
	 */
	public String banner() {
		// The START and END markers wrap the banner even when neither analysis ran, leaving an
		// empty div.
		return START
				+ "<div style='margin:0 0 4px;font-family:Arial, sans-serif;'>"
				+ (defects ? defectsBanner() : "")
				+ (consistency ? consistencyBanner() : "")
				+ "</div>" + END;
	}

	private String defectsBanner() {
		String text;
		if (error != null && !error.isEmpty()) {
			text = ReportLabels.get("visual.check.failed", error);
		} else if (alerts.isEmpty()) {
			text = ReportLabels.get("visual.check.clean", screens);
		} else {
			text = ReportLabels.get("visual.check.alerts", alerts.size(), screens);
		}
		// The colours follow the alert count alone, so a failed run with no alerts still uses the
		// green box. Only its text reports the failure.
		boolean worry = !alerts.isEmpty();
		return "<div style='display:flex;align-items:center;gap:8px;padding:6px 12px;border:1px solid "
				+ (worry ? "#F0D9B5" : "#D5E8D4") + ";border-left:4px solid " + (worry ? ACCENT : "#2E7D32") + ";"
				+ "border-radius:4px;background:" + (worry ? "#FFF9F0" : "#F4FAF3") + ";font-size:13px;color:#3A3A3A;'>"
				+ "<span style='font-weight:600;'>&#128065; " + escape(ReportLabels.get("visual.check.title")) + "</span>"
				+ "<span>" + escape(text) + "</span>"
				+ (model.isEmpty() ? "" : "<span style='color:#8A8A8A;font-size:11px;'>" + escape(model) + "</span>")
				+ "</div>" + suspects();
	}

	private String consistencyBanner() {
		String text;
		if (consistencyError != null && !consistencyError.isEmpty()) {
			text = ReportLabels.get("visual.consistency.failed", consistencyError);
		} else if (hints.isEmpty()) {
			text = ReportLabels.get("visual.consistency.clean", screens);
		} else {
			text = ReportLabels.get("visual.consistency.hints", hints.size(), screens);
		}
		StringBuilder html = new StringBuilder()
				.append("<div style='display:flex;align-items:center;gap:8px;margin-top:")
				.append(defects ? "4px" : "0")
				.append(";padding:6px 12px;border:1px solid #D3DCE6;border-left:4px solid ")
				.append(NOTE).append(";border-radius:4px;background:#F6F8FB;font-size:13px;color:#3A3A3A;'>")
				.append("<span style='font-weight:600;color:").append(NOTE).append(";'>&#9878; ")
				.append(escape(ReportLabels.get("visual.consistency.title"))).append("</span>")
				.append("<span>").append(escape(text)).append("</span>")
				.append("</div>");
		// With no hints, the linked list below is omitted and only the summary box is returned.
		if (hints.isEmpty()) {
			return html.toString();
		}
		html.append("<div style='margin:2px 0 0;padding:4px 12px 6px 16px;border:1px solid #D3DCE6;border-top:none;")
				.append("border-radius:0 0 4px 4px;background:#FAFBFD;font-size:12px;'>");
		// A copy into a TreeMap lists the hint lines in timeLine order. The HashMap order would be
		// arbitrary. Each line shows only the first hint anchored at that timeLine.
		for (Map.Entry<Long, List<Alert>> entry : new TreeMap<>(hintsByTimeLine).entrySet()) {
			Alert first = entry.getValue().get(0);
			html.append("<div style='display:flex;gap:8px;align-items:baseline;margin-top:3px;'>")
					.append("<a href='#").append(hintAnchor(entry.getKey())).append("'")
					.append(" onclick='return atsGotoVisualAlert(this,\"").append(hintAnchor(entry.getKey())).append("\")'")
					.append(" style='flex:0 0 auto;color:").append(NOTE).append(";font-weight:600;text-decoration:none;'>")
					.append("&#8594; ").append(escape(ReportLabels.get("visual.check.at", first.line(), first.script()))).append("</a>")
					.append("<span style='color:#3A3A3A;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;'>")
					.append(escape(first.message())).append("</span>")
					.append("</div>");
		}
		return html.append("</div>").toString();
	}

	/**
	 * The item the AI check appears as in the report header details line : the defect
	 * count when the defect analysis ran, otherwise the consistency hint count, with the
	 * full outcome in its title.
	 */
	public String headerItem() {
		String count = count();
		String detail;
		String colour;
		// With the defect analysis off, the item switches to the consistency hint count and its
		// colour. Its data-visual-alerts attribute still carries NOT_CHECKED.
		if (!defects) {
			detail = consistencyError != null && !consistencyError.isEmpty()
					? ReportLabels.get("visual.consistency.failed", consistencyError)
					: ReportLabels.get("visual.consistency.hints", hints.size(), screens);
			colour = NOTE;
		} else if (NOT_CHECKED.equals(count)) {
			detail = ReportLabels.get("visual.check.failed", error);
			colour = "#8A8A8A";
		} else if (alerts.isEmpty()) {
			detail = ReportLabels.get("visual.check.clean", screens);
			colour = "#2E7D32";
		} else {
			detail = ReportLabels.get("visual.check.alerts", alerts.size(), screens);
			colour = ACCENT;
		}
		String title = (defects ? ReportLabels.get("visual.check.title") : ReportLabels.get("visual.consistency.title"))
				+ " : " + detail
				+ (defects && consistency ? " \u00b7 " + ReportLabels.get("visual.consistency.hints", hints.size(), screens) : "")
				+ (model.isEmpty() ? "" : " (" + model + ")");
		// count is either digits or "-", so it goes into the attribute unescaped. Every other text
		// here passes through escape().
		return START + "<div class='details-header-action-details-item' data-visual-alerts='" + count + "'"
				+ " title='" + escape(title) + "'>"
				+ "<div class='details-header-action-details-item-name'>"
				+ escape(ReportLabels.get(defects ? "visual.check.short" : "visual.consistency.short")) + "</div>"
				+ "<div class='details-header-action-details-item-value' style='font-weight:600;color:" + colour + ";'>"
				+ "&#128065; " + (defects ? count : String.valueOf(hints.size())) + "</div>"
				+ "</div>" + END;
	}

	/** One line per action with alerts, linking to its screen. */
	private String suspects() {
		if (alerts.isEmpty()) {
			return "";
		}
		// Sorted by timeLine so the suspect lines follow the order of the test. Each links to the
		// anchor that defectsBlock gives its action.
		TreeMap<Long, List<Alert>> ordered = new TreeMap<>(byTimeLine);
		StringBuilder html = new StringBuilder(
				"<div style='margin:2px 0 0;padding:4px 12px 6px 16px;border:1px solid #F0D9B5;border-top:none;")
				.append("border-radius:0 0 4px 4px;background:#FFFCF6;font-size:12px;'>");
		for (Map.Entry<Long, List<Alert>> entry : ordered.entrySet()) {
			Alert first = entry.getValue().get(0);
			List<String> categories = new ArrayList<>();
			boolean confirmed = false;
			boolean unconfirmed = false;
			for (Alert alert : entry.getValue()) {
				String category = label("visual.category.", alert.category());
				if (!categories.contains(category)) {
					categories.add(category);
				}
				// When alerts at one action disagree, confirmed wins over unconfirmed in the label
				// shown below.
				if (Boolean.TRUE.equals(alert.confirmed())) {
					confirmed = true;
				}
				if (Boolean.FALSE.equals(alert.confirmed())) {
					unconfirmed = true;
				}
			}
			html.append("<div style='display:flex;gap:8px;align-items:baseline;margin-top:3px;'>")
					.append("<a href='#").append(anchor(entry.getKey())).append("'")
					.append(" onclick='return atsGotoVisualAlert(this,\"").append(anchor(entry.getKey())).append("\")'")
					.append(" style='flex:0 0 auto;color:").append(ACCENT).append(";font-weight:600;text-decoration:none;'>")
					.append("&#8594; ").append(escape(ReportLabels.get("visual.check.at", first.line(), first.script()))).append("</a>")
					.append("<span style='color:#5F4B2A;'>").append(escape(String.join(", ", categories))).append("</span>")
					.append("<span style='color:#3A3A3A;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;'>")
					.append(escape(first.message())).append("</span>");
			if (confirmed || unconfirmed) {
				html.append("<span style='flex:0 0 auto;margin-left:auto;font-size:10px;color:#8A7A60;'>")
						.append(escape(ReportLabels.get(confirmed ? "visual.check.confirmed" : "visual.check.unconfirmed")))
						.append("</span>");
			}
			html.append("</div>");
		}
		return html.append("</div>").toString();
	}

	/** The confirmation badge of one alert or hint, empty when it carries no confirmation. */
	private static String confirmation(Alert alert) {
		if (alert.confirmed() == null) {
			return "";
		}
		// Safe to unbox, since the null case returned above.
		boolean sure = alert.confirmed();
		return "<span style='flex:0 0 auto;margin-left:auto;font-size:10px;padding:1px 6px;border-radius:8px;"
				+ (sure ? "color:#fff;background:#5F4B2A;'>" : "color:#8A7A60;border:1px dashed #C9B48F;'>")
				+ escape(ReportLabels.get(sure ? "visual.check.confirmed" : "visual.check.unconfirmed"))
				+ (alert.by().isEmpty() ? "" : " \u00b7 " + escape(String.join(", ", alert.by())))
				+ "</span>";
	}

	/** A localized label, or the raw value when the bundle does not know the key. */
	private static String label(String prefix, String value) {
		String key = prefix + (value == null ? "" : value.trim().toLowerCase());
		String label = ReportLabels.get(key);
		// Treats a lookup that echoes the key back, or returns null or empty, as unknown, and
		// falls back to the raw value. That value may itself be null, which escape() turns into
		// "".
		return label == null || label.isEmpty() || label.equals(key) ? value : label;
	}

	static String severityColor(String severity) {
		// Severities other than high and low, including null and blank, get the accent colour.
		return switch (severity == null ? "" : severity.trim().toLowerCase()) {
			case "high" -> "#C0392B";
			case "low" -> "#8A8A8A";
			default -> "#B26A00";
		};
	}

	/**
	 * Covers both quote kinds, because every attribute built here uses single quotes and the
	 * onclick handlers contain double quotes.
	 */
	static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
