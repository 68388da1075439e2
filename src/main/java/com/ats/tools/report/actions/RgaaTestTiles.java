package com.ats.tools.report.actions;

import com.ats.tools.report.ReportLens;
import com.ats.tools.report.utils.ReportLabels;
import com.ats.tools.rgaa.RgaaCategory;
import com.ats.tools.rgaa.RgaaEngine;
import com.ats.tools.rgaa.RgaaReference;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds the embedded RGAA test-tile HTML (summary spans + expandable tile groups). */
final class RgaaTestTiles {

    /**
     * Static helpers only; this class is not instantiated.
     */
    private RgaaTestTiles() {
    }

    /** RGAA stable anchor base — the tile links to {@code base + <test number>}. */
    private static final String RGAA_URL = "https://accessibilite.numerique.gouv.fr/methode/criteres-et-tests/#";
    /** WCAG 2.1 Understanding-document base — `slug(badge)` gives the doc page. */
    private static final String WCAG_URL = "https://www.w3.org/WAI/WCAG21/Understanding/";
    /** Parse a WCAG reference `"… / 1.1.1 Title (A)"`: number → group 1, title → group 2, level → group 3. */
    private static final Pattern WCAG_REF = Pattern.compile("/\\s*([0-9]+\\.[0-9]+\\.[0-9]+)\\s+(.+?)\\s*\\((A{1,3})\\)\\s*$");

    /** onclick handler for the WCAG link: jumps to the anchor named by {@code data-rgaa-anchor} when it
     *  exists on the current page, otherwise opens the companion WCAG report at that anchor. */
    private static final String OPEN_WCAG = "event.stopPropagation();var a=this.getAttribute('data-rgaa-anchor'),e=document.getElementById(a);"
            + "if(e){if(location.hash==='#'+a)window.dispatchEvent(new HashChangeEvent('hashchange'));else location.hash=a;return false;}"
            + "var n=location.pathname.split('/').pop();"
            + "location.href=(n==='ats-test-report.html'?'../../ats-report-wcag.html':n.replace(/\\.html$/,'')+'-wcag.html')+'#'+a;return false;";

    /** Compact result-colour breakdown for the summary header badge. */
    static String summary(JsonObject rgaa) {
        // This classification must stay identical to the one in tests(), so the header counts
        // match the tiles. Automatic tests split into non-compliant (ESTABLISHED) and compliant;
        // manual ones split into not-applicable, mandatory and requested.
        int nc = 0, c = 0, na = 0, requested = 0, mandatory = 0;
        for (JsonElement e : rgaa.getAsJsonArray("tests")) {
            RgaaCategory.Classification k = RgaaCategory.of(RgaaEngine.TestResult.fromJson(e.getAsJsonObject()));
            if (k.automatic()) {
                if (k.category() == RgaaCategory.Category.ESTABLISHED) {
                    nc++;
                } else {
                    c++;
                }
            } else if (k.category() == RgaaCategory.Category.NOT_APPLICABLE) {
                na++;
            } else if (k.category() == RgaaCategory.Category.MANDATORY) {
                mandatory++;
            } else {
                requested++;
            }
        }
        StringBuilder sb = new StringBuilder();
        if (nc > 0) {
            // The text is inserted as-is, so callers may pass entities such as the warning sign.
            sb.append(span("#dc2626", 12, true, "&#9888; " + nc + " " + ReportLabels.get("rgaa.tile.nc")));
        }
        // The compliant chip is always emitted, even with a zero count. It is bold only when there
        // is no non-compliant chip to draw attention.
        sb.append(span("#16a34a", 11, nc == 0, c + " " + ReportLabels.get("rgaa.tile.c")));
        // Requested and mandatory tests are shown as one human-review count. The not-applicable
        // count is gathered but not shown in the header.
        if (requested + mandatory > 0) sb.append(span("#64748b", 11, false, (requested + mandatory) + " " + ReportLabels.get("rgaa.tile.human")));
        return sb.toString();
    }

    /** Coloured count chip for {@link #summary}. */
    static String span(String color, int size, boolean bold, String text) {
        // Text is not escaped here. Callers build it from counts and labels, and may include
        // markup.
        return "<span style='margin-left:8px;font-size:" + size + "px;" + (bold ? "font-weight:600;" : "")
                + "color:" + color + ";'>" + text + "</span>";
    }

    /** Non-compliant tiles (always visible), a collapsible compliant group, then a pointer line for
     *  manual and not-applicable tests. */
    static String tests(JsonObject rgaa) {
        List<RgaaEngine.TestResult> nc = new ArrayList<>(), c = new ArrayList<>(), na = new ArrayList<>();
        List<RgaaEngine.TestResult> requested = new ArrayList<>(), mandatory = new ArrayList<>();
        for (JsonElement e : rgaa.getAsJsonArray("tests")) {
            RgaaEngine.TestResult t = RgaaEngine.TestResult.fromJson(e.getAsJsonObject());
            RgaaCategory.Classification k = RgaaCategory.of(t);
            if (k.automatic()) {
                if (k.category() == RgaaCategory.Category.ESTABLISHED) nc.add(t);
                else c.add(t);
            } else if (k.category() == RgaaCategory.Category.NOT_APPLICABLE) {
                na.add(t);
            } else if (k.category() == RgaaCategory.Category.MANDATORY) {
                mandatory.add(t);
            } else {
                requested.add(t);
            }
        }
        StringBuilder sb = new StringBuilder("<div style='display:block;padding:8px 12px;'>");
        // Non-compliant tiles go straight into the block so they are always visible. Compliant
        // tiles are wrapped in a collapsible group.
        for (RgaaEngine.TestResult t : nc) sb.append(tile(t));
        sb.append(group(ReportLabels.get("rgaa.tile.group.c"), c, "#16a34a"));
        // The pointer line is emitted only when manual tests exist. When it is absent, the
        // not-applicable count is not shown anywhere in this block.
        if (requested.size() + mandatory.size() > 0) {
            sb.append("<div style='margin-top:6px;font-size:11px;color:#64748b;'>");
            // Manual RGAA criteria → link to the WCAG report anchor (shown only if WCAG asked).
            if (ReportLens.WCAG.isAsked()) {
                // `${rgaaWcagAnchor}` is a placeholder replaced later with the target anchor id.
                sb.append("<a href='#' class='rg-wcag-link' data-rgaa-anchor='").append("${rgaaWcagAnchor}")
                        .append("' onclick=\"").append(OPEN_WCAG)
                        .append("\" style='color:#4338ca;font-weight:600;text-decoration:underline;cursor:pointer;'>")
                        .append(escape(ReportLabels.get("rgaa.tile.human.link", requested.size() + mandatory.size())))
                        .append("</a> &middot; ").append(escape(ReportLabels.get("rgaa.tile.na.pointer", na.size())));
            } else {
                // This label receives two arguments, the manual count then the not-applicable
                // count. The linked branch uses two single-argument labels instead.
                sb.append(escape(ReportLabels.get("rgaa.tile.human.pointer", requested.size() + mandatory.size(), na.size())));
            }
            sb.append("</div>");
        }
        // The attribution line is fixed text, escaped like any other content.
        sb.append("<div style='margin-top:6px;font-size:10px;color:#94a3b8;'>").append(escape("RGAA 4.1 — DINUM, github.com/DISIC/RGAA, Licence Ouverte 2.0")).append("</div>");
        return sb.append("</div>").toString();
    }

    /** One collapsible tile group; {@code ""} when empty. */
    static String group(String title, List<RgaaEngine.TestResult> tests, String color) {
        // An empty list yields an empty string, so no empty details element is rendered.
        if (tests.isEmpty()) return "";
        StringBuilder sb = new StringBuilder("<details style='margin-top:4px;'>")
                .append("<summary style='cursor:pointer;user-select:none;font-size:12px;font-weight:600;color:").append(color).append(";'>")
                .append(escape(title)).append(" (").append(tests.size()).append(")</summary><div style='margin-top:4px;'>");
        // Tiles inside a group use the same markup as the always-visible ones.
        for (RgaaEngine.TestResult t : tests) sb.append(tile(t));
        return sb.append("</div></details>").toString();
    }

    /** One test tile: bandeau couleur-de-résultat, ID RGAA/WCAG, criterion badge, message,
     *  tags, selector list. */
    static String tile(RgaaEngine.TestResult t) {
        RgaaReference ref = RgaaReference.get();
        RgaaReference.Test test = ref.test(t.test());
        // An unknown test id leaves both lookups null. The tile then has no tooltip text, no level
        // or WCAG badges, no criterion line and no mode chip.
        RgaaReference.Criterion criterion = test == null ? null : ref.criterion(test.criterion());
        // Banner by result: red not compliant, green compliant, grey N/A, blue otherwise (?).
        String bg, border, iconBg, icon, titleColor;
        // Any result other than NC, C or NA, such as OPEN, falls through to the blue "?" banner.
        switch (t.result()) {
            case NC -> { bg = "#fff5f5"; border = "#fecaca"; iconBg = "#dc2626"; icon = "!"; titleColor = "#991b1b"; }
            case C -> { bg = "#f0fdf4"; border = "#bbf7d0"; iconBg = "#16a34a"; icon = "&#10003;"; titleColor = "#166534"; }
            case NA -> { bg = "#f8fafc"; border = "#e2e8f0"; iconBg = "#94a3b8"; icon = "&ndash;"; titleColor = "#64748b"; }
            default -> { bg = "#eff6ff"; border = "#bfdbfe"; iconBg = "#2563eb"; icon = "?"; titleColor = "#1e40af"; }
        }
        StringBuilder sb = new StringBuilder();
        // width:100% so that each tile fills the available width; flex-wrap for narrow widths.
        sb.append("<div style='display:flex;width:100%;box-sizing:border-box;align-items:center;gap:6px;padding:5px 12px;margin-bottom:3px;")
          .append("background:").append(bg).append(";border:1px solid ").append(border)
          .append(";border-radius:6px;flex-wrap:wrap;'>");
        sb.append("<span style='display:inline-block;min-width:16px;height:16px;line-height:16px;text-align:center;border-radius:50%;")
          .append("background:").append(iconBg).append(";color:#fff;font-size:10px;font-weight:700;flex-shrink:0;'>")
          .append(icon).append("</span>");
        // RGAA ID — direct link to the exact test + tooltip (`title`) with the text of the test.
        sb.append("<a href='").append(RGAA_URL).append(t.test())
          .append("' target='_blank' rel='noopener noreferrer' onclick='event.stopPropagation();' title='")
          .append(escape(test == null ? "" : test.text()))
          .append("' style='font-size:12px;font-weight:700;color:").append(titleColor)
          .append(";text-decoration:none;flex-shrink:0;font-family:monospace;'>RGAA ").append(escape(t.test())).append("</a>");
        if (criterion != null) {
            // Criterion level (A/AA/AAA) — shown for every manual/automatic test; /!\ ≠ result (C/NC/N/A).
            sb.append("<span style='display:inline-block;padding:1px 6px;border-radius:3px;font-size:10px;font-weight:700;")
              .append("background:").append("A".equals(criterion.level()) ? "#dc2626" : "#ea580c")
              .append(";color:#fff;flex-shrink:0;' title='WCAG level of the criterion'>").append(criterion.level()).append("</span>");
            // WCAG 2.1 badges — one per associated criterion, clickable (Understanding doc).
            for (String w : criterion.wcag()) sb.append(wcagBadge(w));
        }
        sb.append("<span style='font-size:12px;color:#555;flex:1;min-width:160px;word-wrap:break-word;'>")
          .append(escape(t.message())).append("</span>");
        // Tags: confirmation needed, AI confidence, arbitration, manual/AI mode, profile.
        if (t.heuristic()) sb.append(chip("#b45309", ReportLabels.get("rgaa.tile.confirm")));
        // Source tags take priority. The manual/AI mode chip appears only for OPEN results that
        // have no AI or arbitration source.
        if ("AI_DOUBLE".equals(t.source())) sb.append(chip("#7c3aed", ReportLabels.get("rgaa.audit.conf.high")));
        else if ("AI_SINGLE".equals(t.source())) sb.append(chip("#a78bfa", ReportLabels.get("rgaa.audit.conf.medium")));
        else if ("ARBITRATE".equals(t.source())) sb.append(chip("#b45309", ReportLabels.get("audit.src.arbitrate")));
        else if (t.result() == RgaaEngine.Result.OPEN && test != null)
            sb.append(chip(test.mode() == RgaaReference.Mode.HUMAN ? "#7c3aed" : "#2563eb",
                    ReportLabels.get(test.mode() == RgaaReference.Mode.HUMAN ? "rgaa.tile.human" : "rgaa.tile.ai")));
        // The profile chip is always added. Unrecognised profiles get the grey fallback colour
        // from profileColor.
        sb.append(chip(profileColor(RgaaEngine.profileOf(RgaaReference.themeOf(t.test()))),
                RgaaEngine.profileOf(RgaaReference.themeOf(t.test()))));
        sb.append("</div>");

        // Detected selectors (only if neither compliant nor N/A)
        if (!t.selectors().isEmpty() && t.result() != RgaaEngine.Result.C && t.result() != RgaaEngine.Result.NA) {
            sb.append("<details style='margin:0 0 4px 32px;'><summary style='font-size:11px;color:#6b7280;cursor:pointer;user-select:none;'>")
              .append(escape(ReportLabels.get("rgaa.tile.elements", t.count())))
              .append("</summary><ul style='margin:2px 0;padding-left:18px;'>");
            for (String s : t.selectors()) {
                sb.append("<li style='font-family:monospace;font-size:11px;color:#374151;word-break:break-all;'>")
                  .append(escape(s)).append("</li>");
            }
            sb.append("</ul></details>");
        }

        // Criterion id and title (only for non-compliant tests)
        if (criterion != null && t.result() == RgaaEngine.Result.NC) {
            sb.append("<div style='margin:0 0 6px 32px;font-size:11px;color:#6b7280;'>")
              .append(escape(criterion.id() + " — " + criterion.title()))
              .append("</div>");
        }

        return sb.toString();
    }

    /** WCAG 2.1 doc badge for a test's associated criterion: clickable link to the Understanding page
     *  (new tab, no bubbling that toggles the tile) with the full criterion as a tooltip; not parsable → ''. */
    static String wcagBadge(String ref) {
        Matcher m = WCAG_REF.matcher(ref);
        // find() allows any prefix before the slash, but the trailing $ requires the level in
        // parentheses to end the string. References that do not match produce no badge rather than
        // a broken link.
        if (!m.find()) return "";
        // Builds the Understanding page slug from the title: lower-case it, turn each run of
        // non-alphanumerics into one hyphen, then trim edge hyphens. For example "1.1.1 Non-text
        // Content (A)" gives "non-text-content".
        String slug = m.group(2).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        return "<a href='" + WCAG_URL + slug + "' target='_blank' rel='noopener noreferrer' onclick='event.stopPropagation();' "
                + "title='WCAG 2.1 " + escape(m.group(1) + " " + m.group(2) + " (" + m.group(3) + ")") + "' "
                + "style='display:inline-block;padding:2px 6px;border-radius:3px;font-size:10px;font-weight:600;"
                + "background:#eff6ff;color:#1d4ed8;flex-shrink:0;font-family:monospace;text-decoration:none;'>"
                + "WCAG " + m.group(1) + "</a>";
    }

    /** Small pill tag on the tile. */
    static String chip(String color, String text) {
        return "<span style='display:inline-block;padding:2px 8px;border-radius:10px;font-size:10px;font-weight:600;"
                + "background:" + color + ";color:#fff;flex-shrink:0;'>" + escape(text) + "</span>";
    }

    /** Profile tag colour. */
    static String profileColor(String profile) {
        // Keys are matched exactly and are case-sensitive.
        return switch (profile) {
            case "visual" -> "#7c3aed";
            case "interactive" -> "#2563eb";
            case "semantic" -> "#0891b2";
            case "media" -> "#d97706";
            default -> "#6b7280";
        };
    }

    /** HTML-escapes text and attribute values; {@code null} gives {@code ""}. */
    static String escape(String s) {
        // The ampersand must be replaced first. Otherwise the entities produced by the later
        // replacements would be escaped a second time. Single and double quotes are both escaped
        // because the output goes into attributes using either quote style.
        return s == null ? "" : s
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

}
