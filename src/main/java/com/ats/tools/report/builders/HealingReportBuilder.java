/*
 * Produces the HTML block listing selector-healing proposals, taken from the static
 * HealProposalRegistry and grouped by test script. buildSection returns "" when the registry has
 * no scripts; otherwise it writes an inline style sheet, a heading with the registry's total
 * count, a fixed review hint and one card per script. renderScriptCard writes a header with the
 * script name and the size of its proposal set, then one entry per proposal with the action name,
 * an optional line number, provider and model, and a two-row diff of the original and proposed
 * selectors. Every value taken from a proposal passes through escape before it goes into the
 * markup. The builder keeps no state between calls.
 */
package com.ats.tools.report.builders;

import com.ats.executor.healing.HealProposal;
import com.ats.executor.healing.HealProposalRegistry;

import java.util.Map;
import java.util.Set;

/**
 * Builds the "Proposed fixes" section of the HTML report. Reads from
 * {@link HealProposalRegistry} and renders one card per test script, with
 * each action's healed candidate shown as a proposed patch (diff-style)
 * against the current selector.
 *
 * <p><b>Purely advisory.</b> Nothing on this page mutates the {@code .ats}
 * source.
 */
public final class HealingReportBuilder {

    /**
     * Inline CSS for every ats-heal-* class used below, emitted once per section so the block
     * renders wherever it is inserted.
     */
    private static final String STYLE =
        "<style>\n" +
        "  .ats-heal-section { background: #fefce8; border: 1px solid #fde68a; border-radius: 8px; padding: 12px 14px; margin-bottom: 12px; font-size: 12px; }\n" +
        "  .ats-heal-title { font-weight: 700; color: #713f12; font-size: 13px; margin-bottom: 6px; display: flex; align-items: center; gap: 8px; }\n" +
        "  .ats-heal-icon, .ats-heal-card-icon { display: inline-flex; align-items: center; }\n" +
        "  .ats-heal-card-icon { margin-right: 6px; }\n" +
        "  .ats-heal-icon svg, .ats-heal-card-icon svg { display: block; }\n" +
        "  .ats-heal-count { background: #f59e0b; color: #fff; padding: 2px 9px; border-radius: 10px; font-size: 10px; font-weight: 600; }\n" +
        "  .ats-heal-hint { color: #78716c; font-size: 11px; margin-bottom: 10px; line-height: 1.4; }\n" +
        "  .ats-heal-hint code { background: #f5f5f4; padding: 1px 5px; border-radius: 3px; font-size: 10px; }\n" +
        "\n" +
        "  .ats-heal-card { background: #fff; border: 1px solid #fde68a; border-radius: 6px; margin-bottom: 8px; overflow: hidden; }\n" +
        "  .ats-heal-card:last-child { margin-bottom: 0; }\n" +
        "  .ats-heal-card-header { display: flex; align-items: center; justify-content: space-between; padding: 6px 12px; background: linear-gradient(180deg, #fffbeb, #fef3c7); border-bottom: 1px solid #fde68a; }\n" +
        "  .ats-heal-card-script { font-family: monospace; font-weight: 600; color: #78350f; font-size: 12px; }\n" +
        "  .ats-heal-card-count { color: #a16207; font-size: 10px; font-weight: 600; }\n" +
        "  .ats-heal-card-body { padding: 8px 12px; }\n" +
        "\n" +
        "  .ats-heal-proposal { padding: 6px 0; border-top: 1px dashed #fde68a; }\n" +
        "  .ats-heal-proposal:first-child { border-top: 0; padding-top: 0; }\n" +
        "  .ats-heal-meta { color: #78716c; font-size: 10px; margin-bottom: 4px; }\n" +
        "  .ats-heal-action { font-family: monospace; color: #451a03; font-weight: 600; }\n" +
        "  .ats-heal-line { color: #a16207; }\n" +
        "  .ats-heal-provider { float: right; color: #9a3412; }\n" +
        "\n" +
        "  .ats-heal-diff { font-family: monospace; font-size: 11px; background: #fafaf9; border-radius: 4px; overflow: hidden; }\n" +
        "  .ats-heal-diff-row { display: flex; align-items: flex-start; gap: 8px; padding: 3px 8px; }\n" +
        "  .ats-heal-diff-minus { background: #fef2f2; color: #7f1d1d; }\n" +
        "  .ats-heal-diff-plus { background: #f0fdf4; color: #14532d; }\n" +
        "  .ats-heal-diff-marker { font-weight: 700; min-width: 12px; }\n" +
        "  .ats-heal-diff code { background: transparent; color: inherit; word-break: break-all; }\n" +
        "</style>\n";

    /**
     * Small SVG drawn in the section heading and again in each card header.
     */
    private static final String HEAL_ICON_SVG =
        "<svg viewBox=\"0 0 16 16\" width=\"16\" height=\"16\" xmlns=\"http://www.w3.org/2000/svg\">\n" +
        "  <circle cx=\"8\" cy=\"8\" r=\"7\" fill=\"#ffffff\"/>\n" +
        "  <path d=\"M6.5 3.5 H9.5 V6.5 H12.5 V9.5 H9.5 V12.5 H6.5 V9.5 H3.5 V6.5 H6.5 Z\" fill=\"#d32f2f\"/>\n" +
        "</svg>\n";

    /**
     * Only static rendering helpers, so instances are not allowed.
     */
    private HealingReportBuilder() {}

    /**
     * Render the full section (style block + heading + per-script cards).
     * Returns an empty string when no proposals are registered.
     */
    public static String buildSection() {
        // Keys are script names and values are that script's proposals; cards are written in the
        // map's own iteration order.
        Map<String, Set<HealProposal>> byScript = HealProposalRegistry.byScript();
        if (byScript.isEmpty()) {
            return "";
        }

        // The heading count comes from the registry's count() and not from summing card sizes, so
        // the two figures are read separately.
        int totalProposals = HealProposalRegistry.count();
        StringBuilder sb = new StringBuilder();
        sb.append(STYLE);
        sb.append("<div class=\"ats-heal-section\" id=\"ai-healing-proposals\">");
        sb.append("<div class=\"ats-heal-title\">")
          .append("<span class=\"ats-heal-icon\">")
          .append(HEAL_ICON_SVG)
          .append("</span>")
          .append("Proposed fixes <span class=\"ats-heal-count\">")
          .append(totalProposals)
          .append(totalProposals == 1 ? " action healed" : " actions healed")
          .append("</span></div>");
        // The hint is fixed text with no inserted values, so it is not escaped.
        sb.append("<div class=\"ats-heal-hint\">Each entry below is a candidate patch to apply to the corresponding <code>.ats</code> source. ")
          .append("Review before committing — the AI proposal is validated against the current DOM but may not match the long-term intent.</div>");

        for (Map.Entry<String, Set<HealProposal>> entry : byScript.entrySet()) {
            sb.append(renderScriptCard(entry.getKey(), entry.getValue()));
        }

        // Closes the section div opened before the heading, after all cards have been added.
        sb.append("</div>");
        return sb.toString();
    }

    /** Render one card grouping the proposals for a single test script. */
    static String renderScriptCard(String scriptName, Set<HealProposal> proposals) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"ats-heal-card\">");
        // Card header: icon, script name and change count.
        sb.append("<div class=\"ats-heal-card-header\">");
        sb.append("<span class=\"ats-heal-card-icon\">").append(HEAL_ICON_SVG).append("</span>");
        // A null script name is shown as "(unknown script)", and any other name is HTML-escaped.
        sb.append("<span class=\"ats-heal-card-script\">").append(escape(scriptName == null ? "(unknown script)" : scriptName)).append("</span>");
        sb.append("<span class=\"ats-heal-card-count\">").append(proposals.size())
          .append(proposals.size() == 1 ? " change" : " changes").append("</span>");
        sb.append("</div>");

        sb.append("<div class=\"ats-heal-card-body\">");
        for (HealProposal p : proposals) {
            sb.append("<div class=\"ats-heal-proposal\">");
            sb.append("<div class=\"ats-heal-meta\">")
              .append("<span class=\"ats-heal-action\">").append(escape(p.actionName())).append("</span>")
              .append(p.line() > 0 ? " <span class=\"ats-heal-line\">line " + p.line() + "</span>" : "")
              .append(" <span class=\"ats-heal-provider\">").append(escape(p.provider())).append(" · ").append(escape(p.model())).append("</span>")
              .append("</div>");
            // Diff: original selector (minus row) then proposed selector (plus row)
            sb.append("<div class=\"ats-heal-diff\">");
            // The minus row holds the current selector and the plus row the proposed one, so the
            // pair reads like a unified diff.
            sb.append("<div class=\"ats-heal-diff-row ats-heal-diff-minus\"><span class=\"ats-heal-diff-marker\">-</span><code>")
              .append(escape(p.originalSelector()))
              .append("</code></div>");
            sb.append("<div class=\"ats-heal-diff-row ats-heal-diff-plus\"><span class=\"ats-heal-diff-marker\">+</span><code>")
              .append(escape(p.proposedSelector()))
              .append("</code></div>");
            sb.append("</div>");
            sb.append("</div>");
        }
        // These two closing tags must match the body and card divs opened above, or later cards
        // would nest inside this one.
        sb.append("</div>"); // card-body
        sb.append("</div>"); // card
        return sb.toString();
    }

    /**
     * Escapes text for HTML content and attributes, turning null into ""; the ampersand goes first
     * so the entities added after it stay intact.
     */
    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
