package com.ats.tools.report.builders;

import com.ats.tools.report.utils.ReportLabels;
import com.ats.tools.security.BrowserCveChecker;
import com.ats.tools.security.BrowserCveDatabase;
import com.ats.tools.security.BrowserCveRegistry;
import com.ats.tools.security.DriverRegistry;
import com.ats.tools.security.JdkCveChecker;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Emits the "Security checks" section injected into the HTML
 * report. Reads from {@link JdkCveChecker}, {@link BrowserCveRegistry}
 * and {@link DriverRegistry}.
 *
 * <p>Design goal: a compact, summary-first display where CVE details
 * are collapsed by default. Up-to-date entries and drivers are shown
 * as one-liner rows, while vulnerable entries get a header with badges
 * and {@code <details>} blocks listing individual CVEs.
 *
 * <p>The whole HTML/CSS is inlined so it renders when the single-page
 * report is opened via {@code file://} (no external assets).
 */
public final class SystemSecurityReportBuilder {

    private SystemSecurityReportBuilder() {
    }

    /**
     * Build the full {@code <div class="sys-sec-section">} fragment
     * with inline {@code <style>} — the section is self-contained so
     * it can be concatenated between any other parts of the report.
     * Returns a placeholder HTML comment if the CVE database is not
     * available (showing "clean" in that scenario would be dangerous).
     */
    public static String buildSection() {
        JdkCveChecker.Result jdk = JdkCveChecker.getResult();
        Set<DriverRegistry.Entry> drivers = DriverRegistry.entries();
        Collection<BrowserCveChecker.Result> browsers = BrowserCveRegistry.results();

        // This check runs after the three registries are read, so their getters are still called
        // when the section is skipped. Returning a comment rather than an empty card keeps an
        // unavailable database from looking like "up to date" everywhere.
        if (!BrowserCveDatabase.getInstance().isAvailable()) {
            return "<!-- CVE database unavailable, skipping system security section -->";
        }

        StringBuilder sb = new StringBuilder();

        sb.append(STYLE);

        sb.append("<div class=\"sys-sec-section\" id=\"system-security\">");
        sb.append("<div class=\"sys-sec-title\">${lbl.syssec.title}</div>");

        // ---- JDK card --------------------------------------------------
        String jdkLabel = jdk.runtime().isBlank() ? "JDK " + jdk.version() : jdk.runtime();
        sb.append("<div class=\"sys-sec-card sys-sec-card-jdk\" id=\"sys-sec-jdk\">");
        sb.append("<div class=\"sys-sec-card-header\">");
        sb.append("<div class=\"sys-sec-label\">").append(escape(jdkLabel));
        if (!jdk.vendor().isBlank()) {
            sb.append(" <span class=\"sys-sec-vendor\">(")
              .append(escape(jdk.vendor())).append(")</span>");
        }
        sb.append("</div>");
        // The empty flag comes from the findings list, not from the counts map. If findings exist
        // but every count is zero, no badge is shown.
        sb.append("<div class=\"sys-sec-badges\">").append(renderCountBadges(jdk.bySeverity(), jdk.findings().isEmpty())).append("</div>");
        sb.append("</div>");
        // The body and its <details> blocks are written only when there are findings. An
        // up-to-date card is a header-only single line.
        if (!jdk.findings().isEmpty()) {
            sb.append("<div class=\"sys-sec-card-body\">").append(renderFindingsDetails(jdk.findings())).append("</div>");
        }
        sb.append("</div>");

        // ---- Browsers --------------------------------------------------
        if (!browsers.isEmpty()) {
            sb.append("<div class=\"sys-sec-subtitle\">${lbl.syssec.browsers}</div>");
            for (BrowserCveChecker.Result b : browsers) {
                String product = b.product() == null ? "browser" : b.product();
                String version = b.version() == null ? "" : b.version();
                // The anchor id is the lowercased product, a dash and the raw version, e.g.
                // "Chrome" + "126.0" gives sys-sec-chrome-126.0. Report links point at this
                // through data-ats-sys-sec. The page script looks the hash up as an id, not as a
                // CSS selector, in which the dots of the version would not parse.
                String anchorId = "sys-sec-" + product.toLowerCase(Locale.ROOT) + "-" + version;
                sb.append("<div class=\"sys-sec-card sys-sec-card-browser\" id=\"").append(escape(anchorId)).append("\">");
                sb.append("<div class=\"sys-sec-card-header\">");
                sb.append("<div class=\"sys-sec-label\">")
                  .append(escape(product))
                  .append(" <span class=\"sys-sec-version\">")
                  .append(escape(version)).append("</span>")
                  .append("</div>");
                sb.append("<div class=\"sys-sec-badges\">")
                  .append(renderCountBadges(b.bySeverity(), b.findings().isEmpty())).append("</div>");
                sb.append("</div>");
                if (!b.findings().isEmpty()) {
                    sb.append("<div class=\"sys-sec-card-body\">").append(renderFindingsDetails(b.findings())).append("</div>");
                }
                sb.append("</div>");
            }
        }

        // ---- Drivers ---------------------------------------------------
        // Drivers are informational only. We render a flat compact row
        // per driver without the card wrapper, to avoid implying that
        // there IS something collapsible inside.
        if (!drivers.isEmpty()) {
            sb.append("<div class=\"sys-sec-subtitle\">${lbl.syssec.drivers}</div>");
            sb.append("<div class=\"sys-sec-drivers\">");
            for (DriverRegistry.Entry d : drivers) {
                sb.append("<div class=\"sys-sec-driver-row\">");
                sb.append("<div class=\"sys-sec-label\">")
                  .append(escape(d.browser())).append("driver ")
                  .append("<span class=\"sys-sec-version\">").append(escape(d.version())).append("</span>")
                  .append("</div>");
                // Driver rows always carry the informational note in place of count badges,
                // because no findings are computed for drivers here.
                sb.append("<div class=\"sys-sec-badges\"><span class=\"sys-sec-note\">${lbl.syssec.infoonly}</span></div>");
                sb.append("</div>");
            }
            sb.append("</div>");
        }

        // The snapshot date is the first 10 characters of the timestamp's toString(), so an ISO
        // form like 2024-05-01T10:00:00Z prints as 2024-05-01. A string shorter than 10 characters
        // throws here. The date comes from the JDK result, so the JDK and browser checks are
        // assumed to share one database.
        sb.append("<div class=\"sys-sec-db\">CVE DB snapshot: ")
          .append(jdk.dbGeneratedAt().toString().substring(0, 10))
          .append(" &middot; ").append(jdk.dbEntriesCount()).append(" entries")
          .append("</div>");

        sb.append("</div>");
        // The ${lbl...} placeholders written above stay literal until this final translate call.
        // Any placeholder added later must go in before this line or it will show as raw text.
        return ReportLabels.translate(sb.toString());
    }

    /**
     * Embed the full Security Overview HTML as a base64-encoded string
     * inside a {@code <script id="ats-overview-full" type="text/plain">}
     * blob paired with a click-handler that, on click, decodes the blob
     * into a Blob URL and opens it in a new browser tab.
     *
     * <p>Mechanism:
     * <ol>
     *   <li>The overview HTML is base64-encoded and stored as text
     *       inside a {@code <script>} tag with an unrecognized
     *       {@code type} — the browser does NOT parse it as HTML or
     *       execute it.</li>
     *   <li>A delegated click listener catches clicks on links with the
     *       {@code cve-pointer-link} or {@code ats-overview-trigger}
     *       class. It decodes the stored base64 back to UTF-8, wraps it
     *       in a Blob with {@code text/html} mime type, and opens the
     *       {@code URL.createObjectURL()} result in a new tab, appending
     *       the link's {@code data-ats-sys-sec} anchor if present.</li>
     *   <li>A {@code setTimeout} revokes the Blob URL after a minute so
     *       the document's lifetime doesn't pin memory indefinitely.</li>
     * </ol>
     */
    public static String buildOverviewEmbedSnippet(String overviewHtml) {
        // The page is encoded as UTF-8 bytes and then Base64, so the embedded text contains no "<"
        // or "</script>" that could end the holder tag early. The tab script reverses this with
        // atob and TextDecoder.
        String encoded = Base64.getEncoder().encodeToString(
                overviewHtml.getBytes(StandardCharsets.UTF_8));
        // The data holder must come before the helper script. The helper looks up
        // ats-overview-full by id only at click time and does nothing if it is absent.
        return "<script id=\"ats-overview-full\" type=\"text/plain\">" + encoded + "</script>"
                + OVERVIEW_TAB_SCRIPT;
    }

    /** JS helper appended after the overview-embed script blob. Opens
     *  the decoded overview in a new tab on click. */
    private static final String OVERVIEW_TAB_SCRIPT =
            "<script>\n"
            + "(function(){\n"
            + "  document.addEventListener('click', function(e){\n"
            + "    // Both the per-channel full-list link and the header \"Overview\"\n"
            + "    // button open the embedded overview in a new tab as a standalone HTML\n"
            + "    // page. The channel-start link carries an anchor to scroll to its\n"
            + "    // matching browser/version row; the header button opens at the top.\n"
            + "    var a = e.target.closest('a.cve-pointer-link, a.ats-overview-trigger');\n"
            + "    if(!a) return;\n"
            + "    var script = document.getElementById('ats-overview-full');\n"
            + "    if(!script) return;\n"
            + "    e.preventDefault();\n"
            + "    try {\n"
            + "      var b64 = script.textContent.trim();\n"
            + "      // atob decodes base64 but produces a binary string (latin-1).\n"
            + "      // For UTF-8 safety we decode bytes through TextDecoder.\n"
            + "      var binStr = atob(b64);\n"
            + "      var bytes = new Uint8Array(binStr.length);\n"
            + "      for (var i = 0; i < binStr.length; i++) bytes[i] = binStr.charCodeAt(i);\n"
            + "      var html = new TextDecoder('utf-8').decode(bytes);\n"
            + "      var blob = new Blob([html], { type: 'text/html' });\n"
            + "      var url = URL.createObjectURL(blob);\n"
            + "      var anchor = a.dataset.atsSysSec;\n"
            + "      if (anchor) url += '#' + anchor;\n"
            + "      window.open(url, '_blank');\n"
            + "      // Revoke after some time so the tab keeps working but memory is freed later.\n"
            + "      setTimeout(function(){ URL.revokeObjectURL(url); }, 60000);\n"
            + "    } catch(err) {\n"
            + "      console.error('ATS overview embed: failed to open', err);\n"
            + "    }\n"
            + "  });\n"
            + "})();\n"
            + "</script>\n";

    // -----------------------------------------------------------------
    //  HTML helpers (badge renderer is package-visible).
    // -----------------------------------------------------------------

    static String renderCountBadges(Map<BrowserCveChecker.Severity, Integer> counts, boolean empty) {
        if (empty) {
            return "<span class=\"sys-sec-badge sys-sec-ok\">${lbl.syssec.uptodate}</span>";
        }
        StringBuilder sb = new StringBuilder();
        // Badges follow the enum declaration order of Severity, and zero counts are skipped. For
        // example, {HIGH=2, LOW=1} renders "2 HIGH" then "1 LOW".
        for (BrowserCveChecker.Severity s : BrowserCveChecker.Severity.values()) {
            int n = counts.getOrDefault(s, 0);
            if (n == 0) continue;
            sb.append("<span class=\"sys-sec-badge sys-sec-")
              .append(s.name().toLowerCase(Locale.ROOT))
              .append("\">")
              .append(n).append(' ').append(s.name())
              .append("</span> ");
        }
        // Translation runs here as well, even though the caller translates the whole section
        // again. The caller's second pass only finds placeholders that are still left.
        return ReportLabels.translate(sb.toString());
    }

    /**
     * Pre-rendered {@code <details>} blocks listing every finding of an
     * entry, grouped by severity (CRITICAL -> LOW, UNKNOWN last), each
     * group displayed as its own {@code <details>} so the user can
     * collapse the irrelevant ones.
     */
    private static String renderFindingsDetails(List<BrowserCveDatabase.CveEntry> findings) {
        Map<String, List<BrowserCveDatabase.CveEntry>> groups = new LinkedHashMap<>();
        // Pre-seeding the groups fixes the display order at CRITICAL, HIGH, MEDIUM, LOW, UNKNOWN.
        // A severity outside this list is still kept through computeIfAbsent and is appended after
        // UNKNOWN.
        for (String s : new String[] { "CRITICAL", "HIGH", "MEDIUM", "LOW", "UNKNOWN" }) {
            groups.put(s, new ArrayList<>());
        }
        for (BrowserCveDatabase.CveEntry e : findings) {
            // Severity is uppercased so "high" and "HIGH" land in the same group. A null severity
            // goes to UNKNOWN.
            String sev = e.severity() == null ? "UNKNOWN" : e.severity().toUpperCase(Locale.ROOT);
            groups.computeIfAbsent(sev, k -> new ArrayList<>()).add(e);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<BrowserCveDatabase.CveEntry>> entry : groups.entrySet()) {
            List<BrowserCveDatabase.CveEntry> list = entry.getValue();
            if (list.isEmpty()) continue;
            // Each group is sorted by CVSS, highest first, and the sort happens in place on the
            // group's own list.
            list.sort((a, b) -> Double.compare(b.cvss(), a.cvss()));
            String sev = entry.getKey();
            // The class suffix is the lowercased group key, matching the sys-sec-det-* border
            // rules in STYLE. UNKNOWN and any extra severities get only the default grey border.
            sb.append("<details class=\"sys-sec-details sys-sec-det-")
              .append(sev.toLowerCase(Locale.ROOT)).append("\">");
            sb.append("<summary>").append(list.size()).append(' ').append(sev)
              .append(list.size() == 1 ? " vulnerability" : " vulnerabilities")
              .append("</summary>");
            sb.append("<ul class=\"sys-sec-list\">");
            for (BrowserCveDatabase.CveEntry e : list) {
                // noopener noreferrer keeps the opened CVE page from getting a handle to this
                // report window.
                sb.append("<li><a target=\"_blank\" rel=\"noopener noreferrer\" href=\"")
                  .append(escape(e.nvdUrl())).append("\">")
                  .append(escape(e.id())).append("</a>")
                  .append(" <span class=\"sys-sec-cvss\">")
                  .append(String.format(Locale.ROOT, "%.1f", e.cvss())).append("</span>")
                  .append(" <span class=\"sys-sec-pub\">")
                  .append(escape(e.published() == null ? "" : e.published())).append("</span>")
                  .append(" <span class=\"sys-sec-desc\">")
                  .append(escape(e.description().length() > 180
                                 ? e.description().substring(0, 180) + "..."
                                 : e.description()))
                  .append("</span></li>");
            }
            sb.append("</ul></details>");
        }
        return sb.toString();
    }

    /**
     * Null becomes an empty string. The ampersand must be replaced first, or the entities added by
     * the later replacements would be escaped a second time.
     */
    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // =================================================================
    //  CSS — summary-first design
    //
    //  Concept: collapsed by default, expand on demand, using native
    //  &lt;details&gt; blocks.
    //
    //  Scroll budget: card headers are single-line; findings live in
    //  collapsible &lt;details&gt; blocks grouped by severity so the
    //  user only pays for the CVEs they care about.
    // =================================================================
    private static final String STYLE = """
<style>
  .sys-sec-section { background: #f8fafc; border: 1px solid #e2e8f0; border-radius: 8px; padding: 14px 16px; margin-bottom: 12px; font-size: 11px; }
  .sys-sec-title { font-weight: 700; color: #334155; font-size: 13px; margin-bottom: 10px; border-bottom: 1px solid #e2e8f0; padding-bottom: 6px; }
  .sys-sec-subtitle { font-weight: 600; color: #475569; font-size: 10px; margin-top: 14px; margin-bottom: 6px; text-transform: uppercase; letter-spacing: 0.4px; }

  /* Cards — one per JDK / browser-version combo */
  .sys-sec-card { background: #fff; border: 1px solid #e2e8f0; border-radius: 6px; margin-bottom: 8px; overflow: hidden; position: relative; }
  .sys-sec-card:last-child { margin-bottom: 0; }
  .sys-sec-card-header { display: flex; align-items: center; justify-content: space-between; gap: 10px; padding: 8px 12px; background: linear-gradient(180deg, #fbfcfd, #f4f6fa); }
  .sys-sec-card-body { padding: 8px 12px; border-top: 1px solid #eef1f5; background: #fcfdfe; }
  .sys-sec-card-jdk { border-left: 3px solid #1a4d8a; }
  .sys-sec-card-browser { border-left: 3px solid #5b9bd5; }

  /* Selection state when an anchor points here — discreet and persistent,
     no flash. Accent left border widened, soft tinted background, and a
     small hint badge at the top-right of the header. */
  .sys-sec-card:target { border-left-width: 5px; border-left-color: #0645ad; background: #eef6ff; }
  .sys-sec-card:target .sys-sec-card-header { background: linear-gradient(180deg, #e6f0fc, #dbe8f8); }
  .sys-sec-card:target .sys-sec-card-header::after {
    content: 'opened from test report';
    margin-left: 8px; padding: 2px 8px; border-radius: 10px;
    background: #0645ad; color: #fff; font-size: 9px; font-weight: 600;
    letter-spacing: 0.3px; text-transform: uppercase;
    order: 99; /* push to the end of the flex row */
  }

  .sys-sec-label { color: #1e293b; font-weight: 600; font-size: 12px; }
  .sys-sec-vendor { color: #94a3b8; font-size: 10px; font-weight: normal; }
  .sys-sec-version { display: inline-block; margin-left: 6px; padding: 1px 7px; border-radius: 4px; background: #eef3fb; color: #1a4d8a; font-family: monospace; font-size: 11px; font-weight: 600; }
  .sys-sec-badges { display: flex; gap: 4px; flex-wrap: wrap; justify-content: flex-end; }
  .sys-sec-badge { display: inline-block; padding: 2px 8px; border-radius: 10px; font-size: 10px; font-weight: 600; color: #fff; letter-spacing: 0.2px; }
  .sys-sec-ok { background: #16a34a; }
  .sys-sec-critical { background: #b1001a; }
  .sys-sec-high { background: #d96c00; }
  .sys-sec-medium { background: #c2a200; }
  .sys-sec-low { background: #6c8e3f; }
  .sys-sec-unknown { background: #7a7a7a; }
  .sys-sec-note { color: #94a3b8; font-size: 10px; font-style: italic; }

  /* Drivers — flat compact list, no cards */
  .sys-sec-drivers { display: flex; flex-direction: column; gap: 2px; padding: 6px 10px; background: #fff; border: 1px solid #e2e8f0; border-radius: 6px; }
  .sys-sec-driver-row { display: flex; align-items: center; justify-content: space-between; padding: 3px 0; }

  .sys-sec-db { color: #94a3b8; font-size: 10px; margin-top: 10px; border-top: 1px solid #e2e8f0; padding-top: 6px; text-align: right; }

  /* Findings details — collapsible per severity, inside card body */
  .sys-sec-details { margin-top: 6px; border-left: 3px solid #ccc; padding-left: 10px; }
  .sys-sec-details:first-child { margin-top: 0; }
  .sys-sec-det-critical { border-left-color: #b1001a; }
  .sys-sec-det-high { border-left-color: #d96c00; }
  .sys-sec-det-medium { border-left-color: #c2a200; }
  .sys-sec-det-low { border-left-color: #6c8e3f; }
  .sys-sec-details summary { cursor: pointer; font-weight: 600; font-size: 11px; padding: 3px 0; user-select: none; color: #334155; }
  .sys-sec-details summary:hover { color: #0645ad; }
  .sys-sec-list { list-style: none; margin: 4px 0; padding: 0; max-height: 280px; overflow-y: auto; }
  .sys-sec-list li { padding: 4px 8px; margin: 2px 0; background: #fafafa; border-radius: 4px; font-size: 10px; line-height: 1.5; }
  .sys-sec-list a { font-family: monospace; font-weight: 600; color: #0645ad; text-decoration: none; }
  .sys-sec-list a:hover { text-decoration: underline; }
  .sys-sec-cvss { color: #555; font-weight: 600; font-variant-numeric: tabular-nums; margin-left: 6px; }
  .sys-sec-pub { color: #94a3b8; margin-left: 6px; }
  .sys-sec-desc { color: #334155; margin-left: 6px; }

</style>
<script>
(function(){
  // When the page opens with a #sys-sec-xxx anchor, auto-open the
  // collapsible <details> of the targeted card so the user lands
  // directly on the relevant CVE list. Handles both initial load
  // and later hash changes.
  function expandTarget(){
    var hash = location.hash;
    if (!hash || hash.length < 2) return;
    var target;
    try { target = document.getElementById(hash.slice(1)); } catch(_) { return; }
    if (!target || !target.classList.contains('sys-sec-card')) return;
    target.querySelectorAll('details').forEach(function(d){ d.open = true; });
  }
  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', expandTarget);
  } else {
    expandTarget();
  }
  window.addEventListener('hashchange', expandTarget);
})();
</script>
""";
}
