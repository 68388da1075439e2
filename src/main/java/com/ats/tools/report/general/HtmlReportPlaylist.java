/*
 * Renders one playlist (suite) section of an HTML execution report into two streams at once: a
 * detailed report and a lighter validation report. processPlaylistData fills the playlist
 * template's placeholders (counts, durations, description, parameters, groups, settings banner,
 * timeline) and writes the same text to both streams. Test blocks, actions and footers are then
 * appended in call order, and the validation stream gets them without links, visual-check regions,
 * chart data or banners. Audit values and must-fail tests are gathered through audit and mustFail,
 * then processPlaylistAudit and processPlaylistMustFail emit inline scripts that fill elements
 * whose ids end in this instance's auditIndex. Action numbering uses a one-element array shared
 * with other instances.
 */
package com.ats.tools.report.general;

import com.ats.tools.ResourceContent;
import com.ats.tools.report.Constants;
import com.ats.tools.report.LensRouter;
import com.ats.tools.report.actions.HtmlReportAction;
import com.ats.tools.report.audit.AuditScores;
import com.ats.tools.report.audit.RgaaSample;
import com.ats.tools.report.builders.GroupTagBuilder;
import com.ats.tools.report.builders.MustFailBuilder;
import com.ats.tools.report.builders.RgaaTestChart;
import com.ats.tools.report.filters.ContentFilter;
import com.ats.tools.report.models.ExecutionGroup;
import com.ats.tools.report.models.HtmlReportProject;
import com.ats.tools.report.models.ReportContextExecution;
import com.ats.tools.report.models.Suite;
import com.ats.tools.report.models.SuiteSummary;
import com.ats.tools.report.models.TestInfo;
import com.ats.tools.report.models.TestSummary;
import com.ats.tools.report.utils.ReportLabels;
import com.ats.tools.report.utils.RichText;
import com.ats.tools.report.utils.TimeUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-suite accumulators (RGAA totals, must-fail rows) that are only rendered when the
 * matching process* method is called, so records must be added before that call.
 */
public class HtmlReportPlaylist {

    /**
     * CSS class names in the playlist template that processPlaylistData rewrites to hide or widen
     * sections in a single-test command-line run.
     */
    private static final String PLAYLIST_INFO_ONLY_CSS = "playlist-info-only";
    private static final String PLAYLIST_INFO_DATA_FRAME_WITH_HEADER_CSS = "playlist-info-data-frame-with-header";
    private static final String PLAYLIST_INFO_DATA_FRAME_WITH_HEADER_WIDTH_100_CSS = "playlist-info-data-frame-with-header width-100";
    private static final String GROUP_FILTERS_CSS = "group-filters";

    /**
     * Tokens in the playlist template, each replaced with String.replace, so every occurrence of a
     * token gets the same value.
     */
    private final String PLAYLIST_NAME = "${playlistName}";
    private final String PLAYLIST_NAME_URI = "${playlistNameUri}";
    private final String PLAYLIST_TESTS_PASSED = "${playlistTestsPassed}";
    private final String PLAYLIST_TESTS_FAILED = "${playlistTestsFailed}";
    private final String PLAYLIST_TESTS_FILTERED = "${playlistTestsFiltered}";
    private final String PLAYLIST_EXECUTION_TIME_SEC = "${playlistExecutionTimeSec}";
    private final String PLAYLIST_EXECUTION_TIME_MIN = "${playlistExecutionTimeMin}";
    private final String PLAYLIST_EXECUTION_TIME_HRS = "${playlistExecutionTimeHrs}";
    private final String PLAYLIST_DESCRIPTION = "${playlistDescription}";
    private final String PLAYLIST_PARAMETERS = "${playlistParameters}";
    private final String PLAYLIST_GROUPS_INCLUDED = "${playlistGroupsIncluded}";
    private final String PLAYLIST_GROUPS_EXCLUDED = "${playlistGroupsExcluded}";
    /**
     * Unlike the ${...} tokens, this is a CSS class name in the template; it is swapped for
     * "display-none" to hide the execution details block.
     */
    private final String PLAYLIST_EXECUTION_DETAILS = "suite-execution-details";
    private final String PLAYLIST_INFO_BANNER = "${playlistInfoBanner}";
    private final String GROUP_DISPLAY_PLACEHOLDER_NOT_EXECUTE = "${donotexecutedisplayplaceholder}";
    private final String GROUP_DISPLAY_PLACEHOLDER_EXECUTE = "${executedisplayplaceholder}";

    /**
     * Resolved once at class load through ReportLabels.translate; buildPlaylistName later fills
     * ${playlistNameUri} and ${playListName}, and the capital L in the latter keeps it distinct
     * from the ${playlistName} token.
     */
    private static final String PLAYLIST_NAME_HTML_TEMPLATE = ReportLabels.translate("<a style='color: white;display: flex;align-items: center;' class='hover-underline' href='ats://${playlistNameUri}' target='_self'><div class='external-link-icon external-link-icon-large'></div><div style='font-weight: 100; color: rgba(194, 200, 209)'>${lbl.playlist}:&nbsp;</div><div class='playlist-info-name-text'>${playListName}</div></a>");
    /**
     * Loaded once when the class is initialised and shared by every instance; each call to
     * processPlaylistData works on its own copy of the replaced text.
     */
    private static final String playlistTemplate = ResourceContent.getHtmlReportPlaylistTemplate();
    /**
     * Fragment for one suite parameter; processParameters fills ${title}, ${valueClass} and
     * ${value} per entry.
     */
    private final String PLAYLIST_PARAMETER_HTML_TEMPLATE = "<div class=\"playlist-parameter\">\n" +
            "    <div class=\"pp-title\">${title}</div>\n" +
            "    <div class=\"${valueClass}\">${value}</div>\n" +
            "</div>";
    private final Suite suite;
    private final OutputStream fileWriter;
    private final OutputStream validationFileWriter;
    private final HtmlReportProject project;
    /**
     * Combined with isCommandLineExecution to detect a single-test command-line run, which hides
     * several sections and swaps the suite's parameters for the project's.
     */
    private final boolean isNoSuiteLunch;
    private final boolean isCommandLineExecution;
    private final ContentFilter durationFilter;
    private final Map<String, ExecutionGroup> executionGroups;
    /**
     * One-element array used as a mutable counter shared across playlists, so every action
     * placeholder and template id in the whole detailed report gets a distinct number.
     */
    private final int[] sharedVirtualIndex;

    /**
     * Per-playlist DOM index used to key the audit widget placeholders of this playlist.
     * Static so that every playlist instance gets a distinct index.
     */
    private static final AtomicInteger AUDIT_INDEX = new AtomicInteger();
    /**
     * incrementAndGet makes the first instance use 1, and no two instances in the same JVM share a
     * value.
     */
    private final int auditIndex = AUDIT_INDEX.incrementAndGet();

    /** RGAA totals accumulated as audit values come in, rendered once by processPlaylistAudit. */
    private final RgaaTestChart.Totals rgaaTotals = new RgaaTestChart.Totals();

    /** Recap rows of the must-fail tests (built by MustFailBuilder). */
    private final List<String[]> mustFailRows = new ArrayList<>();

    /**
     * Marker-comment pair delimiting a test's links region; {@link #withoutLinks} strips the delimited
     * regions from the validation view.
     */
    private static final String LINKS_START = "<!--ats-links-->";
    private static final String LINKS_END = "<!--/ats-links-->";

    /**
     * @param fileWriter            the detailed report (complete content)
     * @param validationFileWriter  the validation report ('light' content)
     */
    public HtmlReportPlaylist(final Suite suite, final OutputStream fileWriter, final OutputStream validationFileWriter,
                              final ReportContextExecution contextExecution, final int[] sharedVirtualIndex) {
        // contextExecution must give a non-null project and suite item, and the suite must have a
        // non-null name.
        this.suite = suite;
        this.fileWriter = fileWriter;
        this.validationFileWriter = validationFileWriter;
        this.project = contextExecution.project();
        this.isNoSuiteLunch = contextExecution.suiteItem().isNoSuiteLaunch();
        // Command line executions are recognized by their suite name
        this.isCommandLineExecution = suite.getName().toLowerCase().contains("command line suite");
        this.durationFilter = contextExecution.contentFilter();
        // May be empty or null; processPlaylistData only renders group tags when
        // MapUtils.isNotEmpty finds entries.
        this.executionGroups = contextExecution.project().getProperties().executionGroups();
        this.sharedVirtualIndex = sharedVirtualIndex;
    }

    /**
     * Records an audit value of this suite in the execution-wide scores and in the RGAA chart totals.
     */
    public void audit(final String actionType, final String value) {
        // Each value feeds two aggregates: the execution-wide scores, keyed by suite name, and
        // this instance's RGAA totals, which only processPlaylistAudit reads.
        AuditScores.execution().add(suite.getName(), actionType, value);
        rgaaTotals.add(actionType, value);
        // Applies the suite's RGAA threshold parameters to the execution-wide scores
        AuditScores.execution().rgaaThreshold(suite.getName(), suite.getParameters());
    }

    /** Fills the playlist-banner audit widgets once the audited tests are done. See {@link #audit(String, String)}. */
    public void processPlaylistAudit() {
        // The fragments are empty when the suite had no security result and no RGAA result; then
        // nothing is written and the placeholders stay empty.
        final String sec = securityScoreCell(
                AuditScores.execution().securityBySite(suite.getName()));
        // The RGAA cell is judged against the suite's parameters, so for single-test command-line
        // runs it sees the project parameters that processPlaylistData copied onto the suite.
        final String rgaa = rgaaScoreCell(AuditScores.execution().rgaa(suite.getName()), suite.getParameters());
        final String rgaaBars = RgaaTestChart.html(rgaaTotals);
        // Only returns early when all three fragments are empty; a suite with RGAA bars but no
        // security grade still writes a script that fills just the RGAA block.
        if (sec.isEmpty() && rgaa.isEmpty() && rgaaBars.isEmpty()) {
            return;
        }
        // The fragments are embedded as JSON string literals; missing placeholders are skipped by the null checks.
        final String js = new Gson().toJson(sec);
        final String blockJs = new Gson().toJson(rgaaBars);
        // put() only touches an element that exists and receives a non-empty string, which is
        // falsy in JavaScript; the RGAA block is written into the first child of ats-suite-rgaa-N
        // and then shown by clearing its inline display.
        final String script = "<script>(function(){function put(id,html){var e=document.getElementById(id);" +
                "if(e&&html)e.innerHTML=html;}" +
                "put('ats-audit-sec-" + auditIndex + "'," + js + ");" +
                "put('ats-audit-rgaa-" + auditIndex + "'," + new Gson().toJson(rgaa) + ");" +
                "var r=document.getElementById('ats-suite-rgaa-" + auditIndex + "');" +
                "var h=" + blockJs + ";" +
                "if(r&&h){r.firstElementChild.innerHTML=h;r.style.display='';}})();</script>";
        try {
            // The same script goes to both reports, because both received the banner placeholders
            // from processPlaylistData.
            fileWriter.write(script.getBytes());
            validationFileWriter.write(script.getBytes());
        } catch (IOException e) {
            // Write failures are rethrown unchecked, so callers of the playlist-level methods need
            // not declare IOException, unlike the test-level methods below.
            throw new RuntimeException(e);
        }
    }

    /** Records a must-fail test for the recap card. */
    public void mustFail(final TestInfo testInfo) {
        // A null test or a test without must-fail data is ignored, so callers can pass every test.
        if (testInfo != null && testInfo.getMustFail() != null) {
            mustFailRows.add(MustFailBuilder.recapRow(testInfo.getTestName(), testInfo.getMustFail()));
        }
    }

    /** Fills the must-fail recap card. See {@link #mustFail(TestInfo)}. */
    public void processPlaylistMustFail() {
        // Builds the recap from every row gathered by mustFail since construction; an empty result
        // means there was nothing to show.
        final String rows = MustFailBuilder.recap(mustFailRows);
        if (rows.isEmpty()) {
            return; // nothing to recap — the card stays hidden
        }
        // Same JSON embedding and null checks as processPlaylistAudit.
        final String js = new Gson().toJson(rows);
        // Fills the card with the recap rows and un-hides it by clearing its inline display style;
        // if the element is absent nothing happens.
        final String script = "<script>(function(){var e=document.getElementById('ats-mustfail-" + auditIndex + "');" +
                "if(e){e.innerHTML=" + js + ";e.style.display='';}})();</script>";
        try {
            fileWriter.write(script.getBytes());
            validationFileWriter.write(script.getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Banner cell showing the worst security grade among the audited sites, with a per-site tooltip.
     * Empty when there is no security result.
     */
    static String securityScoreCell(final Map<String, AuditScores.SecurityResult> bySite) {
        // AuditScores.worst picks one result from the per-site map and gives null when there is
        // none, which is the only case this method returns an empty string.
        final AuditScores.SecurityResult worst = AuditScores.worst(bySite);
        if (worst == null) {
            return "";
        }

        // Tooltip: one line per site with its grade, score and severity breakdown.
        final StringBuilder tip = new StringBuilder(ReportLabels.get("audit.security.tip"));
        // Lists every audited site, not only the worst one; a blank host is shown as "?". One line
        // reads like "host : B (72/100, 2 <severity label>)".
        for (final AuditScores.SecurityResult site : bySite.values()) {
            tip.append("\n").append(site.host().isEmpty() ? "?" : site.host())
               .append(" : ").append(site.grade())
               .append(" (").append(site.score()).append("/100");
            for (final Map.Entry<AuditScores.Severity, Integer> e : site.bySeverity().entrySet()) {
                tip.append(", ").append(e.getValue()).append(' ')
                   .append(ReportLabels.get("audit.severity." + e.getKey().name().toLowerCase(Locale.ROOT)));
            }
            tip.append(')');
        }
        // Worst score, plus a site count only when several sites were audited. For example, a
        // worst score of 55 across 3 sites gives "55/100 · " followed by the label for 3 sites.
        final String note = worst.score() + "/100"
                + (bySite.size() > 1 ? " \u00b7 " + ReportLabels.get("audit.sites", bySite.size()) : "");
        final String icon = "<svg width='14' height='14' viewBox='0 0 24 24' fill='none' stroke='#3498db' stroke-width='2' stroke-linecap='round' stroke-linejoin='round' style='vertical-align:-3px;'><path d='M12 2 L20 5 V11 C20 16 16 20 12 22 C8 20 4 16 4 11 V5 Z'/><polyline points='8.5 12 11 14.5 15.5 9.5'/></svg>";
        final String grade = "<span style=\"color:" + gradeColor(worst.grade()) + ";\">" + worst.grade() + "</span>";
        // titled inserts the tooltip into the outer div that scoreCell produces.
        return titled(scoreCell(icon, ReportLabels.get("audit.security.grade"), grade, note), tip.toString());
    }

    /**
     * Banner cell showing the RGAA compliance rate against the playlist threshold, with a detailed tooltip.
     * Empty when there is no RGAA result.
     */
    static String rgaaScoreCell(final RgaaSample.RgaaResult result,
                                final Map<String, String> parameters) {
        // No RGAA result means no cell at all; the setting cells of buildInfoBanner still show the
        // configured level and threshold.
        if (result == null) {
            return "";
        }
        // Breakdown of the concluded criteria by confidence
        final Map<RgaaSample.Confidence, Integer> by = result.concludedBy();
        final int review = by.getOrDefault(RgaaSample.Confidence.REVIEW, 0);
        // Confidence counts default to 0 when a level is absent from the map, and null rates or
        // bounds are shown as "-" rather than a number.
        String tip = ReportLabels.get("audit.rgaa.tip",
                result.concludedRate() == null ? "-" : result.concludedRate(),
                result.open(),
                result.minimum() == null ? "-" : result.minimum(),
                result.maximum() == null ? "-" : result.maximum(),
                result.concluded(),
                result.applicable(),
                result.pages())
                + "\n" + ReportLabels.get("audit.rgaa.provenance",
                by.getOrDefault(RgaaSample.Confidence.ESTABLISHED, 0),
                by.getOrDefault(RgaaSample.Confidence.HIGH, 0),
                by.getOrDefault(RgaaSample.Confidence.MEDIUM, 0),
                review);
        // Optional tooltip lines: the non-conform criteria, comma-joined, and the average rate,
        // each added only when present.
        if (!result.nonConformCriteria().isEmpty()) {
            tip += "\n" + ReportLabels.get("audit.rgaa.nc", String.join(", ", result.nonConformCriteria()));
        }
        if (result.averageRate() != null) {
            tip += "\n" + ReportLabels.get("audit.rgaa.average", result.averageRate());
        }
        final String icon = "<svg width='14' height='14' viewBox='0 0 24 24' fill='none' stroke='#3498db' stroke-width='2' stroke-linecap='round' stroke-linejoin='round' style='vertical-align:-3px;'><circle cx='12' cy='12' r='10'/><circle cx='12' cy='7' r='1.3'/><path d='M7 10l5 1 5-1M12 11v4M12 15l-2.5 4M12 15l2.5 4'/></svg>";
        String rate;
        String note;
        // With no concluded rate, the value becomes an italic grey "none" label and the note
        // reports 0 concluded out of the applicable count.
        if (result.concludedRate() == null) {
            // Nothing conclusive: show "none" rather than a rate that would read as a failure
            rate = "<span style=\"color:rgba(150,150,160,0.85);font-style:italic;\">"
                    + ReportLabels.get("audit.rgaa.none") + "</span>";
            note = ReportLabels.get("audit.rgaa.concluded", 0, result.applicable());
        } else {
            // Judged against the playlist's ats.rgaa.threshold, 80% when absent or invalid
            final Integer set = thresholdOf(parameters == null ? null : parameters.get("ats.rgaa.threshold"));
            final int threshold = set == null ? AuditScores.RGAA_DEFAULT_THRESHOLD : set;
            // rgaaPassed is three-valued: null means no verdict could be reached and yields the
            // "uncovered" label in grey; true and false give the passed or failed label with the
            // threshold.
            final Boolean pass = AuditScores.rgaaPassed(result, threshold);
            final String verdict = pass == null ? ReportLabels.get("audit.rgaa.uncovered")
                    : ReportLabels.get(pass ? "audit.rgaa.passed" : "audit.rgaa.failed", threshold);
            final String colour = pass == null ? "#64748b" : pass ? "#16a34a" : "#dc2626";
            // For example, a rate of 85 against the default threshold that rgaaPassed judges as
            // passed renders "85% " plus the passed label, in green.
            rate = "<span style=\"color:" + colour + ";\">" + result.concludedRate() + "% " + verdict + "</span>";
            note = ReportLabels.get("audit.rgaa.note", result.minimum(), result.maximum(), result.concluded(), result.applicable());
        }
        return titled(scoreCell(icon, ReportLabels.get("audit.rgaa.compliance"), rate, note), tip);
    }

    /** Adds an escaped hover tooltip to a banner cell. */
    static String titled(final String cell, final String tip) {
        // Escape entities and turn line breaks into &#10; so the tooltip keeps its lines.
        final String esc = tip.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace("\n", "&#10;");
        // Only the first match changes, which is the outer cell div; the inner
        // "ats-banner-cell-text" div does not match the exact quoted class. quoteReplacement stops
        // '$' or '\' in the tooltip from being read as group references.
        return cell.replaceFirst("<div class=\"ats-banner-cell\">",
                Matcher.quoteReplacement(
                        "<div class=\"ats-banner-cell\" title=\"" + esc + "\" style=\"cursor:help;\">"));
    }

    /** One score cell of the ats-playlist-info-banner (SVG icon + translated label + value/note). */
    static String scoreCell(final String icon, final String label, final String value, final String note) {
        // Same markup as an active securityCell with a note, except that the note span is always
        // present here.
        return "<div class=\"ats-banner-cell\">" + icon +
                "<div class=\"ats-banner-cell-text\">" +
                "<span class=\"ats-banner-label\">" + label + "</span>" +
                "<span><span class=\"ats-banner-value\">" + value + "</span>" +
                "<span class=\"ats-banner-note\"> &middot; " + note + "</span></span>" +
                "</div></div>";
    }

    /**
     * Grades A to D map to a colour scale from green to orange; any other value, including lower
     * case, falls back to red.
     */
    static String gradeColor(final String grade) {
        return switch (grade) {
            case "A" -> "#16a34a";
            case "B" -> "#65a30d";
            case "C" -> "#ca8a04";
            case "D" -> "#ea580c";
            default -> "#dc2626";
        };
    }

    /** Closes the playlist container divs. */
    public void processPlaylistFooter() {
        // Both reports get the same closing tags, so their nesting stays in step.
        try {
            final byte[] footerBytes = "</div></div></div>".getBytes();
            fileWriter.write(footerBytes);
            validationFileWriter.write(footerBytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Must run before the test, action and footer writes, because it emits the playlist's opening
     * markup to both streams.
     */
    public void processPlaylistData() {
        final SuiteSummary suiteSummary = suite.getSuiteSummary();

        // StringUtils.replace returns the template unchanged when the suite name is null, whereas
        // the later String.replace calls need non-null values.
        String result = StringUtils.replace(playlistTemplate, PLAYLIST_NAME, suite.getName());
        // In a single-test command-line run this becomes plain text; otherwise it becomes the full
        // link markup built from PLAYLIST_NAME_HTML_TEMPLATE.
        result = result.replace(PLAYLIST_NAME_URI, buildPlaylistName(suite));
        result = result.replace(PLAYLIST_TESTS_PASSED, String.valueOf(suiteSummary.passedTestsCount()));
        result = result.replace(PLAYLIST_TESTS_FAILED, String.valueOf(suiteSummary.failedTestsCount()));
        result = result.replace(PLAYLIST_TESTS_FILTERED, String.valueOf(suiteSummary.filteredTestsCount()));

        // The scripts' own status: FAIL as soon as one script did not pass, otherwise PASS, which
        // includes an empty script list.
        final String scriptsStatus = suite.getSuiteInfo().getScripts().stream().anyMatch(script -> !script.isPassed())
                ? Constants.Status.FAIL.getValue() : Constants.Status.PASS.getValue();
        // Outside command-line runs, a suite status that disagrees with its scripts, or a count
        // mismatch, prepends a warning to the suite's description; this changes the suite object,
        // which the next steps read.
        if (!isCommandLineExecution && (!suite.getSuiteInfo().getStatus().equals(scriptsStatus) || suiteSummary.testCountMismatch())) {
            suite.setDescription("<div class='inconsistency-warning'><div class='warning-icon'></div><div>Inconsistency in execution results has been found! Please contact support.</div></div>" + suite.getDescription());
        }

        // For a single-test command-line run: hide the execution details, hide the info-only block
        // unless the warning is present so that it stays visible, hide group filters and widen the
        // data frame.
        if (isNoSuiteLunch && isCommandLineExecution) {
            result = result.replace(PLAYLIST_EXECUTION_DETAILS, "display-none");
            if (!suite.getDescription().contains("<div class='inconsistency-warning'><div class='warning-icon'></div><div>Inconsistency in execution results has been found! Please contact support.</div></div>")) {
                result = result.replace(PLAYLIST_INFO_ONLY_CSS, "display-none");
            }
            result = result.replace(GROUP_FILTERS_CSS, "display-none");
            // The replacement contains the searched class, so String.replace, which scans once,
            // does not grow it again.
            result = result.replace(PLAYLIST_INFO_DATA_FRAME_WITH_HEADER_CSS, PLAYLIST_INFO_DATA_FRAME_WITH_HEADER_WIDTH_100_CSS);

            // Must come before the parameters and banner are rendered below, which read
            // suite.getParameters().
            suite.setParameters(project.getProperties().parameters());
        }

        // The parts wrap while toHours does not. For example, 3,725,000 ms shows 1 hr, 2 min, 5
        // sec, and 90,000,000 ms shows 25 hr, 0 min, 0 sec.
        Duration suiteExecutionTime = Duration.ofMillis(suite.getSuiteSummary().executionTime());
        result = result.replace(PLAYLIST_EXECUTION_TIME_SEC, suiteExecutionTime.toSecondsPart() + " sec");
        result = result.replace(PLAYLIST_EXECUTION_TIME_MIN, suiteExecutionTime.toMinutesPart() + " min");
        result = result.replace(PLAYLIST_EXECUTION_TIME_HRS, suiteExecutionTime.toHours() + " hr");
        // Rendered after the possible warning prepend, so the warning appears in the description.
        result = result.replace(PLAYLIST_DESCRIPTION, RichText.suiteDescription(suite.getDescription()));
        result = result.replace(PLAYLIST_PARAMETERS, processParameters(suite.getParameters()));
        CharSequence includedGroupsString = "";
        CharSequence excludedGroupsString = "";
        // Group tags are only built when the project defines execution groups; otherwise both
        // tokens become empty.
        if (MapUtils.isNotEmpty(executionGroups)) {
            includedGroupsString = processGroups(suite.getIncludedGroups());
            excludedGroupsString = processGroups(suite.getExcludedGroups());
        }
        result = result.replace(PLAYLIST_GROUPS_INCLUDED, includedGroupsString);
        result = result.replace(PLAYLIST_GROUPS_EXCLUDED, excludedGroupsString);
        result = result.replace("${groupProjectUuid}", project.getProjectUuid());
        result = result.replace(PLAYLIST_INFO_BANNER, buildInfoBanner(suiteSummary, suite.getParameters()));
        // processPlaylistAudit and processPlaylistMustFail look up elements whose ids end in this
        // index.
        result = result.replace("${playlistAuditIndex}", String.valueOf(auditIndex));

        // The playlist execution timeline — one colored segment per test, width proportional to its duration.
        result = result.replace("${suiteTimeline}", buildTimeline());

        // A missing suite info or any status other than PASS swaps every transparent pass icon in
        // the rendered text for the fail icon.
        if (suite.getSuiteInfo() == null || !Constants.Status.PASS.getValue().equals(suite.getSuiteInfo().getStatus())) {
            result = result.replace(Constants.StatusIcons.PASS_TRANSPARENT_ICON, Constants.StatusIcons.FAIL_TRANSPARENT_ICON);
        }

        // The content filter runs last, on the fully substituted text.
        result = durationFilter.filter(result);

        try {
            // Both reports receive identical playlist headers; only later test content differs.
            fileWriter.write(result.getBytes());
            validationFileWriter.write(result.getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private CharSequence buildDisplayGroupsBlockProperty(CharSequence groups) {
        // Gives an inline style that hides a block when the groups text is null or empty, and an
        // empty string otherwise.
        return StringUtils.isEmpty(groups) ? "style='display: none;'" : "";
    }

    private CharSequence buildPlaylistName(final Suite suite) {
        return isNoSuiteLunch && isCommandLineExecution
                ? "Single test execution"
                : PLAYLIST_NAME_HTML_TEMPLATE.replace(PLAYLIST_NAME_URI, project.getProjectUuid() + "/exec/" + suite.getName())
                .replace("${playListName}", suite.getName());
    }

    /** Builds the top-of-playlist banner: security and RGAA settings | global status. */
    private String buildInfoBanner(final SuiteSummary summary, final Map<String, String> parameters) {
        // A null map becomes empty, so every lookup below yields null and each setting falls back
        // to its "off" or "not set" state.
        final Map<String, String> params = parameters == null ? Collections.emptyMap() : parameters;

        // CVE checking counts as on only for "true" in any case; any other value, or no value,
        // means disabled.
        final boolean cveOn = "true".equalsIgnoreCase(params.get("ats.cve.check"));
        // Strict unless explicitly set to 'false'
        final boolean cveStrict = !"false".equalsIgnoreCase(params.get("ats.cve.check.strict"));
        // levelOf and thresholdOf return null for missing or invalid values, and null drives the
        // greyed "not set" display below.
        final String level = levelOf(params.get("ats.security.level"));
        final Integer threshold = thresholdOf(params.get("ats.security.threshold"));
        final String rgaaLevel = levelOf(params.get("ats.rgaa.level"));
        final Integer rgaaThreshold = thresholdOf(params.get("ats.rgaa.threshold"));

        // Inline SVG icons, all in the same blue accent
        final String bug = "<svg width='14' height='14' viewBox='0 0 24 24' fill='none' stroke='#3498db' stroke-width='2' stroke-linecap='round' stroke-linejoin='round' style='vertical-align:-3px;'>"
                + "<rect x='8' y='8' width='8' height='12' rx='4'/>"
                + "<path d='M12 8v12M8 14H4M16 14h4M8 18l-3 2M16 18l3 2M8 10L5 8M16 10l3-2M9 4l3 2 3-2'/>"
                + "</svg>";
        final String shield = "<svg width='14' height='14' viewBox='0 0 24 24' fill='none' stroke='#3498db' stroke-width='2' stroke-linecap='round' stroke-linejoin='round' style='vertical-align:-3px;'>"
                + "<path d='M12 2 L20 5 V11 C20 16 16 20 12 22 C8 20 4 16 4 11 V5 Z'/></svg>";
        final String bars = "<svg width='14' height='14' viewBox='0 0 24 24' fill='#3498db' stroke='none' style='vertical-align:-3px;'>"
                + "<rect x='3' y='13' width='4' height='8' rx='1'/>"
                + "<rect x='10' y='9' width='4' height='12' rx='1'/>"
                + "<rect x='17' y='5' width='4' height='16' rx='1'/></svg>";
        final String check = "<svg width='14' height='14' viewBox='0 0 24 24' fill='none' stroke='#3498db' stroke-width='2.5' stroke-linecap='round' stroke-linejoin='round' style='vertical-align:-3px;'>"
                + "<polyline points='4 12 10 18 20 6'/></svg>";
        final String xmark = "<svg width='14' height='14' viewBox='0 0 24 24' fill='none' stroke='#3498db' stroke-width='2.5' stroke-linecap='round' stroke-linejoin='round' style='vertical-align:-3px;'>"
                + "<line x1='6' y1='6' x2='18' y2='18'/><line x1='18' y1='6' x2='6' y2='18'/></svg>";
        final String funnel = "<svg width='14' height='14' viewBox='0 0 24 24' fill='none' stroke='#3498db' stroke-width='2.5' stroke-linecap='round' stroke-linejoin='round' style='vertical-align:-3px;'>"
                + "<polygon points='3 4 21 4 14 13 14 20 10 18 10 13'/></svg>";
        final String person = "<svg width='14' height='14' viewBox='0 0 24 24' fill='none' stroke='#3498db' stroke-width='2' stroke-linecap='round' stroke-linejoin='round' style='vertical-align:-3px;'>"
                + "<circle cx='12' cy='4.5' r='2'/>"
                + "<path d='M4 8.5l8 1.5 8-1.5M12 10v5M12 15l-3.5 6M12 15l3.5 6'/></svg>";

        final StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"ats-playlist-info-banner\">");

        // Left: security and RGAA rule settings
        sb.append("<div class=\"ats-banner-group ats-banner-group-left ats-banner-compact\">");
        // The strict/lenient note appears only when CVE checking is on; otherwise the cell is
        // greyed with no note.
        sb.append(securityCell(bug, ReportLabels.get("security.cve.check"),
                ReportLabels.get(cveOn ? "state.enabled" : "state.disabled"),
                cveOn ? ReportLabels.get(cveStrict ? "security.cve.strict" : "security.cve.lenient") : null, cveOn));
        sb.append(securityCell(shield, ReportLabels.get("security.audit"),
                level == null ? ReportLabels.get("state.notset") : level, null, level != null));
        sb.append(securityCell(bars, ReportLabels.get("security.threshold"),
                threshold == null ? ReportLabels.get("state.notset") : threshold + "%", null, threshold != null));
        // Placeholder filled by processPlaylistAudit with the security score cell
        sb.append("<div id=\"ats-audit-sec-").append(auditIndex).append("\" style=\"display:contents;\"></div>");
        sb.append(securityCell(person, ReportLabels.get("rgaa.audit"),
                rgaaLevel == null ? ReportLabels.get("state.notset") : rgaaLevel, null, rgaaLevel != null));
        // Unlike the security threshold, this cell is always active: with no valid setting it
        // shows the default-threshold label, matching the value rgaaScoreCell judges against.
        sb.append(securityCell(bars, ReportLabels.get("rgaa.threshold"),
                rgaaThreshold == null
                        ? ReportLabels.get("audit.rgaa.threshold.default", AuditScores.RGAA_DEFAULT_THRESHOLD)
                        : rgaaThreshold + "%", null, true));
        // Placeholder filled by processPlaylistAudit with the RGAA score cell
        sb.append("<div id=\"ats-audit-rgaa-").append(auditIndex).append("\" style=\"display:contents;\"></div>");
        sb.append("</div>");

        // Right: global status
        sb.append("<div class=\"ats-banner-group ats-banner-group-right\">");
        // The same three counts that fill the template's passed, failed and filtered tokens.
        sb.append(statusCell(check, ReportLabels.get("passed"), summary.passedTestsCount()));
        sb.append(statusCell(xmark, ReportLabels.get("failed"), summary.failedTestsCount()));
        sb.append(statusCell(funnel, ReportLabels.get("filtered"), summary.filteredTestsCount()));
        sb.append("</div>");

        sb.append("</div>");
        return sb.toString();
    }

    /** Returns the uppercase level (A / AA / AAA) or null when unset/invalid. */
    static String levelOf(final String raw) {
        if (raw == null) {
            return null;
        }
        // Trimmed and upper-cased before checking, so " aa " gives "AA", while "AAAA" or "B" give
        // null.
        final String level = raw.trim().toUpperCase(Locale.ROOT);
        return ("A".equals(level) || "AA".equals(level) || "AAA".equals(level)) ? level : null;
    }

    private static Integer thresholdOf(final String raw) {
        // Delegates to the shared parser so that every reader gets the same value
        return AuditScores.thresholdOf(raw);
    }

    /** A setting cell: inline SVG icon + label + value/note. */
    private String securityCell(final String icon, final String label, final String value, final String note, final boolean active) {
        // Inactive settings keep their text but are drawn grey and italic; a null note omits the
        // note span entirely.
        final StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"ats-banner-cell\">").append(icon);
        sb.append("<div class=\"ats-banner-cell-text\">");
        sb.append("<span class=\"ats-banner-label\">").append(label).append("</span>");
        sb.append("<span>");
        if (active) {
            sb.append("<span class=\"ats-banner-value\">").append(value).append("</span>");
        } else {
            sb.append("<span class=\"ats-banner-value\" style=\"color:rgba(150,150,160,0.85);font-weight:500;font-style:italic;\">")
              .append(value).append("</span>");
        }
        if (note != null) {
            sb.append("<span class=\"ats-banner-note\"> &middot; ").append(note).append("</span>");
        }
        sb.append("</span></div></div>");
        return sb.toString();
    }

    /** A status cell: pictogram + label above a single value line. */
    private String statusCell(final String pictogram, final String label, final long value) {
        // The value is a count, so no note or inactive styling applies here.
        final StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"ats-banner-cell ats-banner-cell-status\">").append(pictogram);
        sb.append("<div class=\"ats-banner-cell-text\">");
        sb.append("<span class=\"ats-banner-label\">").append(label).append("</span>");
        sb.append("<span><span class=\"ats-banner-value\">").append(value).append("</span></span>");
        sb.append("</div></div>");
        return sb.toString();
    }

    /**
     * Emits a test-case block to the detailed report, and to the validation report without its links and
     * visual-check regions.
     */
    public void processPlaylistTestInfo(final String testInfo) throws IOException {
        // Only the exact single-quoted attribute form is rewritten, so a test block written for a
        // single-test layout uses the playlist layout instead.
        final String finalTestInfo = testInfo.replace("class='general-report-layout-single'", "class='general-report-layout'");
        fileWriter.write(finalTestInfo.getBytes());
        // The detailed report gets the full block; the validation report gets it with links
        // regions removed first, then visual-check regions.
        validationFileWriter.write(withoutVisualCheck(withoutLinks(finalTestInfo)).getBytes());
    }

    /**
     * Returns {@code testInfo} with every {@code <!--ats-visual-check-->...<!--/ats-visual-check-->} region dropped;
     * the validation view does not carry a test's visual-check table.
     */
    static String withoutVisualCheck(final String testInfo) {
        final String start = "<!--ats-visual-check-->";
        final String end = "<!--/ats-visual-check-->";
        final StringBuilder out = new StringBuilder(testInfo.length());
        int pos = 0;
        int s;
        // Regions are matched left to right and never nested: each start pairs with the first end
        // after it. For example "a<!--ats-visual-check-->x<!--/ats-visual-check-->b" gives "ab",
        // and a start with no end keeps everything from that start onward.
        while ((s = testInfo.indexOf(start, pos)) >= 0) {
            final int e = testInfo.indexOf(end, s);
            if (e < 0) {
                break; // unterminated marker — leave the remainder untouched rather than drop it
            }
            out.append(testInfo, pos, s);
            pos = e + end.length();
        }
        return out.append(testInfo, pos, testInfo.length()).toString();
    }

    /**
     * Strips every {@link #LINKS_START}…{@link #LINKS_END} region — the validation view does not carry a test's
     * links. Same extraction as {@link #withoutVisualCheck}.
     */
    static String withoutLinks(final String testInfo) {
        final StringBuilder out = new StringBuilder(testInfo.length());
        int pos = 0;
        int s;
        // Same scan as withoutVisualCheck with the LINKS_START and LINKS_END markers; text between
        // regions is copied unchanged.
        while ((s = testInfo.indexOf(LINKS_START, pos)) >= 0) {
            final int e = testInfo.indexOf(LINKS_END, s);
            if (e < 0) {
                break; // unterminated marker — keep the remainder
            }
            out.append(testInfo, pos, s);
            pos = e + LINKS_END.length();
        }
        return out.append(testInfo, pos, testInfo.length()).toString();
    }

    /**
     * Writes an action to the detailed report as a placeholder followed by a lazily rendered template,
     * and, when {@code writeAction} is set, its validation form to the validation report.
     */
    public void processPlaylistTestAction(final String testAction, final String mediaSrc,
                                          final String actionType, final boolean healed, final boolean writeAction)
            throws IOException {
        // Reads the shared counter, then advances it. For example, [7] gives idx 7 and leaves [8]
        // for the next action, even one from another playlist.
        final int idx = sharedVirtualIndex[0]++;
        // The placeholder reserves 75px of height and carries the index, the action type and an
        // optional healed flag for the page's lazy rendering.
        final String placeholder = "<div class='action-ph' data-aidx='" + idx + "' data-action-type='"
                + actionType + "'" + (healed ? " data-healed='true'" : "") + " style='min-height:75px;'></div>";
        // A text/html script block is not run by the browser, so the action markup sits inert
        // inside it until it is rendered into the placeholder with the same index.
        final String tplOpen = "<script type='text/html' id='action-tpl-" + idx + "'>";
        // Tell the router which action type is being written, reset once the action is done
        final LensRouter router = fileWriter instanceof LensRouter r ? r : null;
        if (router != null) {
            router.action(actionType);
        }
        try {
            fileWriter.write(placeholder.getBytes());
            fileWriter.write(tplOpen.getBytes());
            HtmlReportAction.write(fileWriter, testAction, mediaSrc);
            fileWriter.write("</script>".getBytes());
        } finally {
            if (router != null) {
                router.action(null);
            }
        }
        // The validation report gets the action's validation form with visual-check regions
        // stripped and written directly, without a placeholder or template wrapper.
        if (writeAction) {
            HtmlReportAction.write(validationFileWriter, withoutVisualCheck(HtmlReportAction.forValidation(testAction)), mediaSrc);
        }
    }

    private CharSequence processGroups(final List<String> groups) {
        // A null list gives an empty string; each group becomes a linked tag, and tags are
        // concatenated with no separator.
        return CollectionUtils.emptyIfNull(groups).stream()
                .map(group -> GroupTagBuilder.buildExecutionGroupTagWithLink(executionGroups, group, project.getProjectUuid()))
                .collect(Collectors.joining());
    }

    /**
     * Builds the playlist execution-timeline segments HTML from the suite's test summaries. Each segment gets
     * {@code width:<pct>%} proportional to the test's share of the total execution time, its status colour class
     * ({@code timeline-fail/-pass/-pass-continue}) and data-* attributes for its tooltip. Returns {@code ""} when
     * there is no test summary or no measured time.
     */
    private String buildTimeline() {
        // Requires non-null suite info; a null or empty summary list produces no timeline.
        final List<TestSummary> summaries = suite.getSuiteInfo().getSummaries();
        if (summaries == null || summaries.isEmpty()) {
            return "";
        }
        // Each test's execution time must parse as a long; a zero total returns early, which also
        // keeps the percentage division below from dividing by zero.
        final long totalTime = summaries.stream().mapToLong(t -> Long.parseLong(t.getExecutionTime())).sum();
        if (totalTime <= 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (TestSummary test : summaries) {
            final long time = Long.parseLong(test.getExecutionTime());
            // For example, two tests of 300 ms and 700 ms get widths of 30.00% and 70.00%.
            final double pct = time * 100.0 / totalTime;
            // Status "0" gets the fail class, "2" gets the pass-continue class, and every other
            // value gets the plain pass class.
            final String colorClass = switch (test.getStatus()) {
                case "0" -> "timeline-fail";
                case "2" -> "timeline-pass-continue";
                default -> "timeline-pass";
            };
            final String testName = test.getTestName();
            // The id joins test and suite names, for example "a.b.Login-Nightly", so the same test
            // in different playlists gets different ids.
            final String testId = testName + "-" + suite.getName();
            // Split at the last dot: "a.b.Login" gives package "a.b" and name "Login"; a name with
            // no dot gives an empty package and the full name.
            final int lastDot = testName.lastIndexOf('.');
            final String packageName = lastDot != -1 ? testName.substring(0, lastDot) : "";
            final String shortName = lastDot != -1 ? testName.substring(lastDot + 1) : testName;
            final String formattedTime = TimeUtil.formatExecutionTime(time);
            // Locale.US: fixed '.' decimal separator in the style width.
            sb.append(String.format(Locale.US,
                    "<div class='timeline-segment %s' style='width:%.2f%%' data-testid='%s' data-package='%s' data-name='%s' data-time='%s'></div>",
                    colorClass, pct, testId, packageName, shortName, formattedTime));
        }
        return sb.toString();
    }

    private CharSequence processParameters(final Map<String, String> parameters) {
        // The map must be non-null; fragments follow the map's iteration order and are
        // concatenated with no separator.
        return parameters.entrySet()
                .stream()
                .map(entry -> {
                    String parametersHtml = PLAYLIST_PARAMETER_HTML_TEMPLATE.replace("${title}", RichText.toText(entry.getKey()));

                    final String value = entry.getValue();
                    // A null, empty or whitespace-only value is shown as "[Empty]" with the
                    // empty-value class instead of being passed to RichText.
                    if (StringUtils.isBlank(value)) {
                        parametersHtml = parametersHtml.replace("${valueClass}", "pp-value-empty");
                        parametersHtml = parametersHtml.replace("${value}", "[Empty]");
                    } else {
                        parametersHtml = parametersHtml.replace("${valueClass}", "pp-value");
                        parametersHtml = parametersHtml.replace("${value}", RichText.toText(value));
                    }

                    return parametersHtml;
                })
                .collect(Collectors.joining());
    }

    /** Writes the per-test-case chart payload to the detailed report. */
    public void processTestCaseChartData(final String chartDataJson) throws IOException {
        // Only the detailed report carries chart data; the validation report never receives it.
        fileWriter.write(chartDataJson.getBytes());
    }

    /** Writes the per-test-case audit banner to the detailed report. */
    public void processTestCaseBanner(final String html) throws IOException {
        // As with chart data, the per-test banner is written to the detailed report only.
        fileWriter.write(html.getBytes());
    }

    /** Closes the test case's container divs. */
    public void processTestCaseFooter() throws IOException {
        // Both streams get the same five closing tags, because both received the test block these
        // tags close.
        fileWriter.write("</div></div></div></div></div>".getBytes());
        validationFileWriter.write("</div></div></div></div></div>".getBytes());
    }
}
