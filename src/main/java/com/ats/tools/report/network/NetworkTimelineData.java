package com.ats.tools.report.network;

import com.ats.tools.ResourceContent;
import com.ats.tools.report.actions.ActionType;
import com.ats.tools.report.network.models.NetworkEntry;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The timeline of one test: every request recorded during the test, placed on
 * an axis shared with the actions.
 */
public final class NetworkTimelineData {

	/**
	 * One request of the test, on the axis shared with the actions.
	 *
	 * @param start               milliseconds on the shared axis
	 * @param actionLabel         {@code "Click (line 42)"}
	 * @param pendingAtNextAction still in flight when the next action started
	 */
	public record Row(String actionId, String method, String url, String host, String status, long start,
			long duration, String actionLabel, boolean pendingAtNextAction) {

		public long end() {
			return start + duration;
		}
	}

	/**
	 * The span of a called script, drawn on the band of the action that
	 * precedes it.
	 *
	 * @param start    milliseconds on the shared axis
	 * @param duration milliseconds
	 */
	public record Wait(String label, long start, long duration) {

		public long end() {
			return start + duration;
		}
	}

	/**
	 * One action with its requests and the waits of the scripts it called.
	 *
	 * @param shot the screenshot miniature as a data URI, {@code null} when there is none
	 */
	public record Act(String id, String label, long start, long duration, boolean passed, String shot,
			List<Row> rows, List<Wait> waits) {

		public long end() {
			return start + duration;
		}
	}

	private final String suiteName;
	private final String testName;
	private final List<Act> acts;
	private final List<Row> rows;
	private final List<Wait> waits;
	private final long window;
	// Banner of the page, set by withHeader.
	private String logo = "";
	private String project = "";

	/** Lane of a called-script wait; the placeholders are filled by the caller. */
	public static final String WAIT_LANE =
		"<div class=\"lane wait\">\n" +
		"  <div class=\"label\" title=\"${label} — waiting for the called script\">&#8987; ${label}</div>\n" +
		"  <div class=\"track\"><div class=\"bar wait\" style=\"left:${left}%;width:${width}%\"${data} title=\"${label} — ${duration} ms of waiting, no request of its own\"></div></div>\n" +
		"  <div class=\"ms\">${duration} ms</div>\n" +
		"</div>";

	/** Styles of the wait lanes. */
	public static final String WAIT_CSS =
		".lane.wait .label{color:#7A6A52;font-style:italic}\n" +
		".lane.wait .ms{color:#7A6A52}\n" +
		".bar.wait{background:repeating-linear-gradient(45deg,#D4D4D4 0 4px,#F2F2F2 4px 8px);border:1px solid #DCDCDC;box-sizing:border-box}";

	private NetworkTimelineData(String suiteName, String testName, List<Act> acts, List<Row> rows, List<Wait> waits,
			long window) {
		this.suiteName = suiteName;
		this.testName = testName;
		this.acts = acts;
		this.rows = rows;
		this.waits = waits;
		this.window = window;
	}

	/**
	 * @param collector the per-test recorder
	 * @return the timeline, empty of requests but with its actions when the test recorded none
	 */
	public static NetworkTimelineData of(NetworkTimelineCollector collector) {
		List<NetworkTimelineCollector.ActionTraffic> actions = collector.getActions();

		// One origin for the whole test, so that requests and actions share
		// the same clock.
		long origin = Long.MAX_VALUE;
		for (NetworkTimelineCollector.ActionTraffic action : actions) {
			for (NetworkEntry entry : action.entries()) {
				// Subtracting the action's time line moves each request onto the test's axis; the
				// smallest result becomes zero, so the earliest request starts at 0 ms. With no
				// request at all, origin stays Long.MAX_VALUE, which no row ever reads.
				origin = Math.min(origin, entry.getStartDateTime() - action.timeLine());
			}
		}

		List<Act> acts = new ArrayList<>();
		List<Row> rows = new ArrayList<>();
		List<Wait> waits = new ArrayList<>();
		long last = 0;
		// Called scripts must follow the action they attach to: the previous band is taken from
		// acts, so a called script that comes first opens a band of its own.
		for (int i = 0; i < actions.size(); i++) {
			NetworkTimelineCollector.ActionTraffic action = actions.get(i);

			// A called script, once a first action exists, gets no band of its
			// own: it becomes a wait on the band of the previous action.
			boolean inCalledScript = ActionType.of(action.type()) == ActionType.CALL_SCRIPT
					&& !acts.isEmpty();

			// An action with no request and no duration would only add an
			// empty band to the axis.
			if (!inCalledScript && action.entries().isEmpty() && action.duration() <= 0) {
				continue;
			}

			// Start of the next action that is not a called script; a request
			// ending after it is still pending when that action starts.
			long nextStart = Long.MAX_VALUE;
			// The lookahead uses the same skip rule as the main loop, so nextStart is the start of
			// the next band actually drawn. Long.MAX_VALUE, when no band follows, means no request
			// is ever marked pending.
			for (int j = i + 1; j < actions.size(); j++) {
				NetworkTimelineCollector.ActionTraffic next = actions.get(j);
				if (ActionType.of(next.type()) == ActionType.CALL_SCRIPT) {
					continue;
				}
				if (!next.entries().isEmpty() || next.duration() > 0) {
					nextStart = next.timeLine();
					break;
				}
			}

			String label = action.type().replace("Action", "") + " (line " + action.line() + ")";

			// The rows of a called script join the band of the previous action.
			List<Row> actionRows = inCalledScript ? acts.get(acts.size() - 1).rows() : new ArrayList<>();
			for (NetworkEntry entry : action.entries()) {
				// Clamped at zero, so a request that started before the origin, or a negative
				// entry time, never falls left of the axis.
				long start = Math.max(0, entry.getStartDateTime() - origin);
				long duration = Math.max(0, entry.getTime());
				Row row = new Row(action.id(), entry.getRequest().getMethod(), entry.getRequest().getUrl(),
						host(entry.getRequest().getUrl()), entry.getResponse().getStatus(), start,
						duration, label, start + duration > nextStart);
				actionRows.add(row);
				rows.add(row);
				last = Math.max(last, row.end());
			}

			// A band may have received rows from several actions: keep it in
			// start order.
			actionRows.sort(Comparator.comparingLong(Row::start));

			// The axis has to cover action spans as well as requests, since an action may outlast
			// its traffic.
			last = Math.max(last, action.timeLine() + Math.max(0, action.duration()));

			if (inCalledScript) {
				// The wait keeps its own time line and duration; only the band it is drawn on is
				// borrowed.
				Wait wait = new Wait(label, action.timeLine(), Math.max(0, action.duration()));
				acts.get(acts.size() - 1).waits().add(wait);
				waits.add(wait);
				continue;
			}

			acts.add(new Act(action.id(), label, action.timeLine(), Math.max(0, action.duration()), action.passed(),
					NetworkTimelineShot.miniature(action.image()), actionRows, new ArrayList<>()));
		}
		// The global list is sorted once, after all actions, since rows reach it in action order.
		rows.sort(Comparator.comparingLong(Row::start));

		return new NetworkTimelineData(collector.getSuiteName(), collector.getTestName(), acts, rows, waits,
				Math.max(1, last));
	}

	/**
	 * Gives the page its banner, as the report does for its own.
	 */
	public NetworkTimelineData withHeader(String logo, String project) {
		// Null becomes empty, so head can test isEmpty and replace without failing.
		this.logo = logo == null ? "" : logo;
		this.project = project == null ? "" : project;
		return this;
	}

	public String suiteName() {
		return suiteName;
	}

	public String testName() {
		return testName;
	}

	public List<Act> acts() {
		return acts;
	}

	public List<Row> rows() {
		return rows;
	}

	public List<Wait> waits() {
		return waits;
	}

	/** End of the axis, in milliseconds (at least 1). */
	public long window() {
		return window;
	}

	/** How many requests outlive the action that follows them. */
	public long pending() {
		// This is recounted on each call; head and the caller's Page both call it.
		return rows.stream().filter(Row::pendingAtNextAction).count();
	}

	/**
	 * The page, banner and legend included, up to the actions.
	 *
	 * @param extraCss the styles of the caller's layer
	 */
	public String head(String title, String extraCss) {
		// The report's stylesheet is rendered into the page rather than loaded.
		return HEAD
				.replace("${title}", escape(title))
				.replace("${reportCss}", ResourceContent.getHtmlReportCss())
				.replace("${logo}", logo.isEmpty() ? "" : "<div><img class=\"agilitest-icon\" src=\"" + logo + "\" alt=\"\"></div>")
				.replace("${project}", escape(project))
				.replace("${extraCss}", extraCss)
				.replace("${test}", escape(testName))
				.replace("${suite}", escape(suiteName))
				.replace("${requests}", Integer.toString(rows.size()))
				.replace("${window}", Long.toString(window))
				.replace("${pending}", Long.toString(pending()));
	}

	/**
	 * The rest of the page: the requests per domain and the slowest ones.
	 */
	public String tail() {
		Map<String, long[]> byHost = new LinkedHashMap<>();
		for (Row row : rows) {
			// Slot 0 counts the requests and slot 1 adds up their durations in ms; the
			// LinkedHashMap keeps first-seen order among equal totals.
			long[] stats = byHost.computeIfAbsent(row.host(), h -> new long[] { 0, 0 });
			stats[0]++;
			stats[1] += row.duration();
		}
		StringBuilder hosts = new StringBuilder();
		// Domains are listed by cumulated time, largest first.
		byHost.entrySet().stream()
				.sorted((a, b) -> Long.compare(b.getValue()[1], a.getValue()[1]))
				.forEach(e -> hosts.append("<tr><td>").append(escape(e.getKey())).append("</td><td>")
						.append(e.getValue()[0]).append("</td><td>").append(e.getValue()[1]).append(" ms</td></tr>"));
		StringBuilder slowest = new StringBuilder();
		// Only the ten longest requests are listed, longest first.
		rows.stream().sorted(Comparator.comparingLong(Row::duration).reversed()).limit(10)
				.forEach(r -> slowest.append("<tr><td>").append(r.duration()).append(" ms</td><td>").append(escape(r.status()))
						.append("</td><td class=\"url\" title=\"").append(escape(r.url())).append("\">")
						.append(escape(r.url())).append("</td></tr>"));
		return TAIL
				.replace("${hosts}", hosts.toString())
				.replace("${slowest}", slowest.toString());
	}

	private static final String TAIL =
		"<h2>Per domain</h2>\n" +
		"<table><tr><th>domain</th><th>requests</th><th>cumulated</th></tr>${hosts}</table>\n" +
		"<h2>Slowest requests</h2>\n" +
		"<table><tr><th>duration</th><th>status</th><th>url</th></tr>${slowest}</table>\n" +
		"</div></body></html>";

	/**
	 * Opens the page: the report's {@code fixed-header} banner, made static,
	 * with the test's figures, then the legend.
	 */
	private static final String HEAD =
		"<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\">\n" +
		"<title>${title} — ${test}</title>\n" +
		"<style>\n${reportCss}\n</style>\n" +
		"<style>\n" +
		" body{font-family:system-ui,Segoe UI,Arial,sans-serif;margin:0;color:#222;background:#fff}\n" +
		" .page{margin:16px 24px 24px}\n" +
		" h1{font-size:20px;margin:0 0 4px} h2{font-size:15px;margin:24px 0 8px}\n" +
		" /* L'entete du rapport est fixe chez lui, ou il occupe le haut de\n" +
		"    l'ecran ; ici la page n'a qu'une chronologie, et c'est la barre\n" +
		"    d'outils qui doit rester sous les yeux. */\n" +
		" .fixed-header{position:static}\n" +
		" .nt-chiffres{display:flex;align-items:center;gap:22px;padding-right:8px}\n" +
		" .sub{color:#666;font-size:13px;margin-bottom:6px}\n" +
		" .nav{font-size:12px;margin-bottom:18px} .nav a{color:#2E7D9A;margin-right:14px}\n" +
		" .legend{font-size:12px;color:#666;margin:6px 0 14px}\n" +
		" .chip{display:inline-block;width:10px;height:10px;border-radius:2px;margin:0 4px 0 12px;vertical-align:middle}\n" +
		" table{border-collapse:collapse;font-size:12px} td,th{border-bottom:1px solid #eee;padding:3px 10px 3px 0;text-align:left}\n" +
		" .url{max-width:640px;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}\n" +
		" .method{color:#666;font-weight:600;font-size:11px}\n" +
		" .ms{flex:0 0 70px;text-align:right;font-size:11px;color:#666;font-variant-numeric:tabular-nums}\n" +
		"${extraCss}\n" +
		"</style></head><body>\n" +
		"<div class=\"fixed-header\">\n" +
		"  <div class=\"project-info-body\">\n" +
		"    <div class=\"project-info-body-first-column\">\n" +
		"      ${logo}\n" +
		"      <div class=\"project-info-body-main-info\">\n" +
		"        <div class=\"project-info-body-main-header\">Network timeline</div>\n" +
		"        <div class=\"project-info-body-container\">\n" +
		"          <div class=\"project-info-body-item\" style=\"width:100%\">\n" +
		"            <div class=\"project-info-body-value\">${project}</div>\n" +
		"          </div>\n" +
		"        </div>\n" +
		"      </div>\n" +
		"    </div>\n" +
		"    <div class=\"project-info-body-second-column nt-chiffres\">\n" +
		"      <div class=\"details-header-action-details-item\">\n" +
		"        <div class=\"details-header-action-details-item-name\">Suite</div>\n" +
		"        <div class=\"details-header-action-details-item-value\">${suite}</div>\n" +
		"      </div>\n" +
		"      <div class=\"details-header-action-details-item\">\n" +
		"        <div class=\"details-header-action-details-item-name\">Test</div>\n" +
		"        <div class=\"details-header-action-details-item-value\">${test}</div>\n" +
		"      </div>\n" +
		"      <div class=\"details-header-action-details-item\">\n" +
		"        <div class=\"details-header-action-details-item-name\">Requests</div>\n" +
		"        <div class=\"details-header-action-details-item-value\">${requests}</div>\n" +
		"      </div>\n" +
		"      <div class=\"details-header-action-details-item\">\n" +
		"        <div class=\"details-header-action-details-item-name\">Duration</div>\n" +
		"        <div class=\"details-header-action-details-item-value\">${window} ms</div>\n" +
		"      </div>\n" +
		"      <div class=\"details-header-action-details-item\">\n" +
		"        <div class=\"details-header-action-details-item-name\">Still in flight</div>\n" +
		"        <div class=\"details-header-action-details-item-value\">${pending}</div>\n" +
		"      </div>\n" +
		"    </div>\n" +
		"  </div>\n" +
		"</div>\n" +
		"<div class=\"page\">\n" +
		"<div class=\"legend\">\n" +
		"  <span class=\"chip\" style=\"background:#1E8E3E\"></span>action\n" +
		"  <span class=\"chip\" style=\"background:#AD1457\"></span>failed action\n" +
		"  <span class=\"chip\" style=\"background:#2E7D9A\"></span>success\n" +
		"  <span class=\"chip\" style=\"background:#7E57C2\"></span>redirect\n" +
		"  <span class=\"chip\" style=\"background:#EF6C00\"></span>client error\n" +
		"  <span class=\"chip\" style=\"background:#C62828\"></span>server error\n" +
		"  <span class=\"chip\" style=\"background:#9E9E9E\"></span>canceled\n" +
		"  <span class=\"chip\" style=\"background:repeating-linear-gradient(45deg,#D0D0D0 0 3px,#F0F0F0 3px 6px)\"></span>callscript wait\n" +
		"  <span class=\"chip\" style=\"background:#FFF6E5;border:1px solid #E5C77A\"></span>still running when the next action started\n" +
		"</div>";

	/** Colour of an HTTP status; grey when absent, zero or unreadable. */
	public static String color(String status) {
		// A status of "0" or null counts as no response and is drawn grey, like a canceled
		// request.
		if (status == null || "0".equals(status)) {
			return "#9E9E9E";
		}
		try {
			int code = Integer.parseInt(status.trim());
			// 5xx and above is red, 4xx orange, below 300 teal, and 300–399 purple; a negative or
			// 1xx code falls under "below 300".
			if (code >= 500) {
				return "#C62828";
			}
			if (code >= 400) {
				return "#EF6C00";
			}
			return code < 300 ? "#2E7D9A" : "#7E57C2";
		} catch (NumberFormatException e) {
			return "#9E9E9E";
		}
	}

	/** Colour of an action band: green when passed, magenta when failed. */
	public static String actionColor(boolean passed) {
		return passed ? "#1E8E3E" : "#AD1457";
	}

	/** Decimal separator pinned, so the format does not depend on the host locale. */
	public static String percent(double value) {
		return String.format(Locale.US, "%.3f", value);
	}

	public static String escape(String value) {
		if (value == null) {
			return "";
		}
		// The ampersand is replaced first, so the entities added afterwards are not escaped a
		// second time. Single quotes are left as they are, so the result suits only double-quoted
		// attributes.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Tooltip of a request; {@code &#10;} is a line break inside an attribute. */
	public static String tip(Row row) {
		return escape(row.url()) + "&#10;" + escape(row.actionLabel()) + " — start " + row.start() + " ms, "
				+ row.duration() + " ms, status " + escape(row.status());
	}

	static String host(String url) {
		try {
			// A URL without a host, such as a relative or data URL, and one that URI rejects both
			// group under "?".
			String host = URI.create(url).getHost();
			return host == null ? "?" : host;
		} catch (IllegalArgumentException e) {
			return "?";
		}
	}
}
