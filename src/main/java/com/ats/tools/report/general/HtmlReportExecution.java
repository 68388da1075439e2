/*
 * Builds the HTML execution report of a test run. A header template has its placeholders filled
 * from the project, the summary, the settings and the runtime. It is then written as the main
 * report, as optional per-lens copies and as a reduced validation report. The streams opened by
 * processMainExecutionsFile stay open, and closeWriter must run afterwards to append the closing
 * markup to each one and close it. The header also holds a delimited block of AI badges with
 * token-usage popups and inline script. refreshAiBadges can patch that block in a report already
 * written, in place when its reserved padding is large enough, otherwise by copying the file.
 */
package com.ats.tools.report.general;

import com.ats.AtsSingleton;
import com.ats.driver.ai.AiProvider;
import com.ats.driver.ai.AiProviderManager;
import com.ats.driver.ai.AiPurpose;
import com.ats.driver.ai.AiUsage;
import com.ats.driver.ai.AiUsageTracker;
import com.ats.executor.visualcheck.VisualCheck;
import com.ats.generator.ATS;
import com.ats.tools.ResourceContent;
import com.ats.tools.Utils;
import com.ats.tools.report.Constants;
import com.ats.tools.report.LensRouter;
import com.ats.tools.report.ReportLens;
import com.ats.tools.report.builders.GroupTagBuilder;
import com.ats.tools.report.builders.RgaaAuditReportBuilder;
import com.ats.tools.report.models.HtmlReportProject;
import com.ats.tools.report.models.ReportContextExecution;
import com.ats.tools.report.models.ReportItem;
import com.ats.tools.report.models.ReportSettings;
import com.ats.tools.report.models.ReportSummary;
import com.ats.tools.report.models.Suite;
import com.ats.tools.report.utils.ReportLabels;
import com.ats.tools.report.utils.TimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds one execution context and the streams it opens. The writer fields are reassigned on each
 * writeFile call, so closeWriter only reaches the streams from the last call.
 */
public class HtmlReportExecution {

    // Main report placeholders
    private static final String REPORT_TYPE = "${reportType}";

    /**
     * These placeholders are plain literals, and String.replace substitutes every occurrence in
     * the template, not just the first.
     */
    private static final String PROJECT_NAME = "${projectNameFormatted}";
    private static final String SUITS_LAUNCHED = "${suitsLaunched}";
    private static final String CREATED_AT = "${createdAt}";
    private static final String JAVA_VERSION = "${javaVersion}";
    private static final String JAVA_VM = "${javaVm}";
    private static final String LOGO = "${logoImage}";
    private static final String EXECUTION_REPORT_TITLE = "${executionReportTitle}";
    private static final String WATERMARK = "${watermarkImage}";
    private static final String WATERMARK_DISPLAY = "${watermarkDisplay}";
    private static final String PDF_REPORT_LINK = "${pdfReportLink}";
    private static final String DASHBOARD_REPORT_LINK = "${dashboardReportLink}";
    private static final String DASHBOARD_DISPLAY = "${dashboardDisplay}";
    private static final String ATS_TEST_SCRIPT_VERSION = "${atsTestScriptVersion}";

    // Summary placeholders
    private static final String TOTAL_DURATION = "${totalDuration}";

    /**
     * Summary durations and counts come from the project's ReportSummary; both times are formatted
     * by TimeUtil.formatExecutionTime.
     */
    private static final String TOTAL_EXECUTION_TINE = "${totalExecutionTime}";
    private static final String ALL_SUITES_COUNT = "${executedSuitsCount}";
    private static final String PASSED_SUITES_COUNT = "${passedSuitsCount}";
    private static final String FAILED_SUITES_COUNT = "${failedSuitsCount}";
    private static final String ALL_TESTS_COUNT = "${executedTestsCount}";
    private static final String PASSED_TESTS_COUNT = "${passedTestCount}";
    private static final String FAILED_TESTS_COUNT = "${failedTestCount}";

    // Template HTML per il link cliccabile del progetto
    public static final String PROJECT_NAME_HTML_TEMPLATE = "<a class='project-info-body-value hover-underline' style='color: rgba(56, 63, 79, 1);' href='ats://${projectUri}' target='_self'><div class='external-link-icon'></div>${projectNameUri}</a>";

    /**
     * Used as plain text in processMainExecutionsFile: for command-line runs, every occurrence of
     * this string anywhere in the report becomes DISPLAY_NONE_CSS, not only those inside class
     * attributes.
     */
    public static final String PDF_SUMMARY_CSS = "pdf-summary";
    public static final String DISPLAY_NONE_CSS = "display-none";

    /**
     * Fallback output name for a command-line run, used only when no suite name contains "command
     * line suite".
     */
    public static final String COMMAND_LINE_EXECUTION_FILE_NAME = "command-line-execution.html";
    /**
     * closeWriter appends this markup to the main and validation streams just before closing them,
     * and passes it to each lens file through the router.
     */
    private static final String CLOSE_REPORT_HTML = "</div></div></body></html>";

    /**
     * Per-instance reference to the static template. Static fields are initialized before any
     * constructor runs, so it is set by the time an instance reads it.
     */
    private final String mainTemplate = mainExecutionTemplate;


    /**
     * Supplies the project, settings, file names, suite item, content filter and execution storage
     * that every write path reads from.
     */
    private final ReportContextExecution contextExecution;
    private final String projectLogo;
    private final String watermarkLogo;

    /**
     * Stream that writeFile writes the report through: either the main stream itself or the
     * LensRouter that copies to the lens files.
     */
    private OutputStream fileWriter;
    /**
     * Validation report stream. It is a null stream when the validation report is not asked for,
     * so writing and closing work the same way in both cases.
     */
    private OutputStream validationFileWriter;
    // Stream of the main report file; a null stream when the report is split into
    // pass / fail reports.
    private OutputStream mainFileWriter;
    // Set when report lenses were asked: routes copies of the main report to their
    // per-lens files, in the same pass that writes it.
    private LensRouter lensRouter;

    /**
     * Full path strings recorded by processMainExecutionsFile; both stay null until that method
     * runs.
     */
    private String reportFilePath;
    private String validationReportFileName;

    /**
     * Loaded once when the class initializes and shared by every instance.
     */
    private static final String mainExecutionTemplate = ResourceContent.getHtmlReportExecutionTemplate();
    private static final String styles = ResourceContent.getHtmlReportCss();

    // Load JS parts
    private static final String scripts = loadScript("/javascript/htmlreport/html-report.js");

    // Placeholder in the template
    private static final String STYLES_PLACEHOLDER = "${styles}";
    /**
     * Replaced by the group data script followed by the translated html-report.js text.
     */
    private static final String SCRIPTS_PLACEHOLDER = "${scripts}";

    /**
     * Runs during class initialization. A missing resource makes getResourceAsStream return null,
     * so the read fails and is rethrown as a RuntimeException, which stops the class from loading
     * at all.
     */
    private static String loadScript(String resourcePath) {
        try (InputStream is = HtmlReportExecution.class.getResourceAsStream(resourcePath)) {
            // Labels translated once here, for every copy of the report built from this script.
            return ReportLabels.translate(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException("Failed to load script: " + resourcePath, e);
        }
    }

    /**
     * Logo and watermark are read once here and kept in fields; processMainExecutionsFile uses
     * these copies, not the project's current values.
     */
    public HtmlReportExecution(ReportContextExecution contextExecution) {
        this.contextExecution = contextExecution;
        this.projectLogo = contextExecution.project().getLogo();
        this.watermarkLogo = contextExecution.project().getWatermark();
    }



    /**
     * Fills every placeholder, chooses the output file, then writes the main report and then the
     * validation report from the same filled text. Strings are immutable, so the filter and
     * translation done inside writeFile change only writeFile's copy. writeValidationFile
     * therefore gets the unfiltered text and applies its own filter and translation. Both streams
     * stay open until closeWriter.
     */
    public void processMainExecutionsFile() throws IOException {
        HtmlReportProject project = contextExecution.project();
        ReportSummary reportSummary = project.getReportSummary();
        ReportSettings reportSettings = contextExecution.reportSettings();

        String[] javaVersion = Utils.getJavaVersion();
        String result = mainTemplate;

        // The detail level label comes from the devReport setting, mapped through
        // Constants.ReportDetailLevel.
        result = result.replace(REPORT_TYPE, Constants.ReportDetailLevel.fromLevelValue(reportSettings.devReport()).getDescription());
        result = result.replace(STYLES_PLACEHOLDER, styles);

        // The group data script is placed ahead of the shared script text inside the same
        // placeholder.
        String groupsData = GroupTagBuilder.buildGroupsData(project.getProperties().executionGroups(), project.getProjectId());
        result = result.replace(SCRIPTS_PLACEHOLDER, groupsData + "\n" + scripts);

        // Logos and watermark
        result = result.replace(WATERMARK, StringUtils.isBlank(watermarkLogo) ? "" : watermarkLogo);
        // A null or blank watermark empties the image source and sets its display to none; any
        // other value is shown inline.
        result = result.replace(WATERMARK_DISPLAY, StringUtils.isBlank(watermarkLogo) ? "none" : "inline");
        result = result.replace(LOGO, projectLogo);

        // The title depends on the split type name of the execution storage: pass and fail pick
        // their own labels, and anything else picks the general one.
        result = result.replace(EXECUTION_REPORT_TITLE, buildExecutionReportTitle(contextExecution.executionStorage().getReportSplitTypeName()));

        // Project info
        result = result.replace(PROJECT_NAME, buildProjectName(project));
        // AI badges (provider · model + healing state), delimited so that
        // refreshAiBadges can rewrite them later.
        result = result.replace("${aiBadges}", buildAiBadges());
        // Suites launched counts every suite of the project, while the counts below come from
        // ReportSummary.
        result = result.replace(SUITS_LAUNCHED, String.valueOf(project.getSuites().size()));
        result = result.replace(PDF_REPORT_LINK, contextExecution.reportFileNames().summaryHtmlReport());

        // Project dashboard
        boolean dashboardEnabled = "true".equalsIgnoreCase(System.getProperty("ats-dashboard"));
        // The dashboard link shows only when the system property ats-dashboard equals "true" in
        // any letter case; otherwise its element gets an inline display:none.
        result = result.replace(DASHBOARD_DISPLAY, dashboardEnabled ? "" : "style='display:none'");
        result = result.replace(DASHBOARD_REPORT_LINK, "ats-project-dashboard.html");
        result = result.replace(CREATED_AT, String.valueOf(project.getStartedFormatted()));
        // The Java version parts are joined with single spaces.
        result = result.replace(JAVA_VERSION, String.join(" ", javaVersion));
        result = result.replace(JAVA_VM, System.getProperty("java.vm.name"));
        result = result.replace(ATS_TEST_SCRIPT_VERSION, ATS.getAtsVersion());

        // Global Execution summary
        result = result.replace(TOTAL_DURATION, TimeUtil.formatExecutionTime(reportSummary.totalDuration()));
        result = result.replace(TOTAL_EXECUTION_TINE, TimeUtil.formatExecutionTime(reportSummary.executionTime()));
        result = result.replace(ALL_SUITES_COUNT, String.valueOf(reportSummary.executedSuitesCount()));
        result = result.replace(PASSED_SUITES_COUNT, String.valueOf(reportSummary.passedSuitesCount()));
        result = result.replace(FAILED_SUITES_COUNT, String.valueOf(reportSummary.failedSuitesCount()));
        result = result.replace(ALL_TESTS_COUNT, String.valueOf(reportSummary.executedTestsCount()));
        result = result.replace(PASSED_TESTS_COUNT, String.valueOf(reportSummary.passedTestsCount()));
        result = result.replace(FAILED_TESTS_COUNT, String.valueOf(reportSummary.failedTestsCount()));

        // A run counts as command-line when any suite's lower-cased name contains "command line
        // suite". The first such suite is kept, to name the output file.
        boolean commandLineExecution = false;
        // Is the command line used to execute some tests
        Optional<Suite> commandLineSuite = project.getSuites().stream().filter(suite -> suite.getName().toLowerCase().contains("command line suite")).findFirst();
        if (commandLineSuite.isPresent()) {
            commandLineExecution = true;
        }

        ReportItem suitesReportItem = contextExecution.suiteItem();
        // The flag is stored on the context's suite item, and the branch below reads it back from
        // there.
        suitesReportItem.setIsNoSuiteLaunch(commandLineExecution);

        // File path logic
        Path executionFilePath;
        // Command-line runs hide the PDF summary and write to a file named after the first test
        // entry of the command-line suite: an entry printing as login gives login.html in the
        // output folder. Other runs use the main report name from the report file names.
        if (suitesReportItem.isNoSuiteLaunch()) {
            result = result.replace(PDF_SUMMARY_CSS, DISPLAY_NONE_CSS);
            String outputFileName = COMMAND_LINE_EXECUTION_FILE_NAME;
            if (commandLineSuite.isPresent()) {
                outputFileName = commandLineSuite.get().getTests().getFirst() + ".html";
            }
            executionFilePath = reportSettings.outputFolder().resolve(outputFileName);
        } else {
            // Execution file
            executionFilePath = reportSettings.outputFolder().resolve(contextExecution.reportFileNames().mainHtmlReport());
        }
        // Recorded before writing, so the path is set even if the write throws.
        reportFilePath = executionFilePath.toString();
        writeFile(result, executionFilePath);

        // Reduced report
        Path validationReportPath = reportSettings.outputFolder().resolve(contextExecution.reportFileNames().validationHtmlReport());
        // The validation path is computed even when the validation report is turned off; only the
        // stream chosen in writeValidationFile differs.
        validationReportFileName = validationReportPath.toString();
        writeValidationFile(result, validationReportPath);
    }

    // Controls removed from the validation report: the suite / healed / visual search filters
    // and the header links.
    private static final Pattern VALIDATION_HIDDEN_FILTERS = Pattern.compile("\\s*<button class=\"search-filter-toggle-btn\" data-filter=\"(suite|healed|visual)\"[^>]*>[^<]*</button>");
    /**
     * The hidden-filter pattern removes the suite, healed and visual filter buttons together with
     * their leading whitespace. The header-links pattern is reluctant and uses DOTALL, so each
     * removal spans line breaks and ends at the first "</div>" after the opening tag.
     */
    private static final Pattern VALIDATION_HEADER_LINKS = Pattern.compile("<div class=\"header-links\">.*?</div>", Pattern.DOTALL);

    // Délimiteurs du bloc des badges IA (cf. buildAiBadges), réécrit sur place par refreshAiBadges.
    public static final String AI_BADGES_START = "<!--ats-ai-badges-->";
    /**
     * Both markers are ASCII, so their byte lengths equal their character counts: 20 and 21 bytes.
     * The byte scan and the offset arithmetic in refreshAiBadges depend on this.
     */
    public static final String AI_BADGES_END = "<!--/ats-ai-badges-->";
    // Espaces réservés à la fin du bloc, pour qu'une réécriture ultérieure tienne sur place.
    static final int AI_BADGES_RESERVE = 8192;
    // Limite de la recherche des badges : refreshAiBadges ne cherche pas au-delà.
    static final String HEADER_END = "<div class=\"playlists-container\">";

    /**
     * Works on the unfiltered filled template. It strips the three filter buttons and the header
     * links, then inserts a style block before the first "</head>". quoteReplacement stops
     * replaceFirst from reading "$" or "\" in the style text as group references.
     */
    private void writeValidationFile(String result, Path validationPath) throws IOException {
        result = VALIDATION_HIDDEN_FILTERS.matcher(result).replaceAll("");
        result = VALIDATION_HEADER_LINKS.matcher(result).replaceAll("");
        // Let the last column of the test details table take the remaining width.
        result = result.replaceFirst("</head>",
                Matcher.quoteReplacement("<style>.test-details-table-with-header > .test-details-table-with-header-item:last-child{flex-grow:1;border-right:none;}</style></head>"));
        // Same content filter as the main report.
        result = contextExecution.contentFilter().filter(result);
        // Translate the report labels.
        result = ReportLabels.translate(result);

        // When validationReport is off, the text still goes to a null output stream, so
        // closeWriter can handle this field the same way in both cases.
        validationFileWriter = contextExecution.reportSettings().validationReport()
                ? Files.newOutputStream(validationPath)
                : OutputStream.nullOutputStream();
        validationFileWriter.write(result.getBytes());
    }

    /**
     * " Fail " trims and lower-cases to "fail" and selects the fail title; null or any other value
     * gives the general title.
     */
    private static String buildExecutionReportTitle(String splitTypeName) {
        String split = splitTypeName == null ? "" : splitTypeName.trim().toLowerCase(Locale.ROOT);
        if ("pass".equals(split)) {
            return ReportLabels.get("title.playlists.execution.pass");
        }
        if ("fail".equals(split)) {
            return ReportLabels.get("title.playlists.execution.fail");
        }
        return ReportLabels.get("title.playlists.execution");
    }

    private CharSequence buildProjectName(HtmlReportProject project) {
        // Build the project name HTML link
        return PROJECT_NAME_HTML_TEMPLATE
                .replace("${projectUri}", project.getProjectUuid())
                .replace("${projectNameUri}", project.getProjectName() + " " + project.getProjectVersion());
    }

    /**
     * Badges IA (provider · model + état self-healing), suivis d'une réserve d'espaces pour
     * qu'un rafraîchissement ultérieur puisse réécrire le bloc sur place.
     */
    private String buildAiBadges() {
        // Any exception while reaching the manager leaves mgr null. aiBadges then shows the "not
        // defined" and "disabled" states instead of failing the report.
        AiProviderManager mgr = null;
        try {
            mgr = AtsSingleton.getInstance().getAts().getAiProviderManager();
        } catch (Exception ignored) {
            // Pas d'ATS démarré ou pas de manager : le badge indique simplement "Not defined".
        }
        // Block layout is start marker, badges, 8192 spaces, end marker. The spaces let
        // refreshAiBadges later write longer badge text into the same byte range without shifting
        // the rest of the file.
        return AI_BADGES_START + aiBadges(mgr) + " ".repeat(AI_BADGES_RESERVE) + AI_BADGES_END;
    }

    /**
     * Réécrit, dans un rapport déjà écrit, les blocs des badges IA avec l'état IA courant
     * ({@link #aiBadges}). Seuls les blocs situés avant {@link #HEADER_END} sont traités.
     * <ul>
     *   <li><em>en place</em> : tous les blocs ont assez d'espace - chaque bloc est reconstruit
     *       à sa longueur actuelle et écrit seulement là où il diffère ;</li>
     *   <li><em>recopie</em> : sinon, le rapport est recopié dans un fichier temporaire avec les
     *       nouveaux blocs, qui remplace ensuite le rapport.</li>
     * </ul>
     */
    public static void refreshAiBadges(Path report) throws IOException {
        // A null argument, a missing path or a directory is silently ignored.
        if (report == null || !Files.isRegularFile(report)) {
            return;
        }
        // The markers are compared byte by byte with the raw file bytes, hence the ASCII encoding
        // here.
        byte[] start = AI_BADGES_START.getBytes(StandardCharsets.US_ASCII);
        byte[] end = AI_BADGES_END.getBytes(StandardCharsets.US_ASCII);
        byte[] headerEnd = HEADER_END.getBytes(StandardCharsets.US_ASCII);
        // Each entry holds the offset of the start marker's first byte and the offset just past
        // the end marker. Its length therefore covers both markers and all padding.
        List<long[]> blocks = new ArrayList<>();
        // Scan for the badge blocks (offsets), up to the header end
        try (InputStream in = Files.newInputStream(report)) {
            // wanted alternates between the start and end markers. An end marker is looked for
            // only after a start, and a start still unclosed when the scan stops yields no block.
            byte[] wanted = start;
            int matched = 0;
            int headerMatched = 0;
            long blockStart = -1;
            long pos = 0;
            // Reads in 64 KiB chunks. The match counters and pos carry across chunk borders, so a
            // marker split between two reads is still found.
            byte[] chunk = new byte[65536];
            int read;
            scan:
            while ((read = in.read(chunk)) != -1) {
                for (int i = 0; i < read; i++) {
                    byte b = chunk[i];
                    // On a mismatch the count restarts at 1 if the byte is '<' and at 0 otherwise.
                    // This is enough because in each marker and in HEADER_END the only '<' is the
                    // first byte, so a partial match can never restart anywhere else.
                    matched = (b == wanted[matched]) ? matched + 1 : (b == '<' ? 1 : 0);
                    headerMatched = (b == headerEnd[headerMatched]) ? headerMatched + 1 : (b == '<' ? 1 : 0);
                    // pos counts the bytes consumed so far. When a start marker ends at byte 520,
                    // blockStart becomes 520 − 20 = 500.
                    pos++;
                    if (matched == wanted.length) {
                        if (wanted == start) {
                            blockStart = pos - start.length;
                            wanted = end;
                        } else {
                            blocks.add(new long[]{blockStart, pos});
                            wanted = start;
                        }
                        matched = 0;
                    }
                    // The scan stops after the byte that completes the header end. Blocks found
                    // before it are kept; nothing later in the report body is touched.
                    if (headerMatched == headerEnd.length) {
                        break scan; // no AI badge searched past the header
                    }
                }
            }
        }
        if (blocks.isEmpty()) {
            return; // no badge block: nothing to do
        }
        AiProviderManager mgr = null;
        try {
            mgr = AtsSingleton.getInstance().getAts().getAiProviderManager();
        } catch (Exception ignored) {
            // pas d'ATS démarré : les badges affichent « Not defined »
        }
        String badges = aiBadges(mgr);
        // fresh is the block with no padding, and its UTF-8 length is the least room a block
        // needs.
        byte[] fresh = (AI_BADGES_START + badges + AI_BADGES_END).getBytes(StandardCharsets.UTF_8);
        boolean fits = true;
        for (long[] block : blocks) {
            // A single block shorter than fresh sends every block down the copy path.
            fits &= block[1] - block[0] >= fresh.length;
        }
        // Worked example: a block first written with 900 bytes of badges spans 20 + 900 + 8192 +
        // 21 = 9133 bytes. New badges of 1500 bytes give fresh = 1541, so padded adds 9133 − 1541
        // = 7592 spaces. The rewritten block is again exactly 9133 bytes, and every later offset
        // stays unchanged.
        if (fits) {
            // In-place patch: rebuild each block exactly as long as the one present
            // and write it only where it differs.
            try (FileChannel channel = FileChannel.open(report, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
                for (long[] block : blocks) {
                    byte[] padded = padded(badges, (int) (block[1] - block[0]) - fresh.length);
                    // Comparing first skips the write when the file already holds the same bytes,
                    // so an unchanged AI state leaves the file unmodified.
                    if (!Arrays.equals(read(channel, block[0], padded.length), padded)) {
                        ByteBuffer buffer = ByteBuffer.wrap(padded);
                        while (buffer.hasRemaining()) {
                            // Positional writes leave the channel position alone but advance the
                            // buffer. block[0] plus buffer.position() therefore resumes exactly
                            // where a partial write stopped.
                            channel.write(buffer, block[0] + buffer.position());
                        }
                    }
                }
            }
            return;
        }
        // Les blocs ne tiennent pas : recopie dans un fichier temporaire, qui remplace ensuite
        // le rapport une fois la source fermée.
        Path tmp = Files.createTempFile(report.toAbsolutePath().getParent(), "ats-report", ".tmp");
        try {
            boolean rewritten;
            // The source channel is closed before the move, so the report is replaced only once
            // its reader is released.
            try (FileChannel src = FileChannel.open(report, StandardOpenOption.READ)) {
                rewritten = rewriteBlocks(src, blocks, fresh, tmp);
            }
            if (rewritten) {
                Files.move(tmp, report, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move, tmp no longer exists; this deletion only matters when the
            // copy or the move failed.
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * spaces must not be negative; refreshAiBadges calls this only after checking that every block
     * fits. Each space is one UTF-8 byte, so the result is exactly fresh's length plus spaces.
     */
    private static byte[] padded(String badges, int spaces) {
        return (AI_BADGES_START + badges + " ".repeat(spaces) + AI_BADGES_END).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns exactly length bytes. If the file ends early, the tail stays zero, the comparison
     * with the padded block fails and the write happens.
     */
    private static byte[] read(FileChannel channel, long position, int length) throws IOException {
        ByteBuffer current = ByteBuffer.allocate(length);
        while (current.hasRemaining() && channel.read(current, position + current.position()) > 0) {
            // read until the buffer is full or the end of the file
        }
        return current.array();
    }

    // Copies the report into tmp, replacing each located block with fresh.
    private static boolean rewriteBlocks(FileChannel src, List<long[]> blocks, byte[] fresh, Path tmp)
            throws IOException {
        // createTempFile has already made tmp empty, so it is opened with WRITE only and filled
        // from offset 0.
        try (FileChannel dst = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
            long from = 0;
            for (long[] block : blocks) {
                // The blocks are in file order, so each transfer copies the bytes between the
                // previous block's end and the next block's start.
                transfer(src, from, block[0], dst);
                ByteBuffer buffer = ByteBuffer.wrap(fresh);
                while (buffer.hasRemaining()) {
                    dst.write(buffer);
                }
                // Copied blocks get fresh with no reserve, so afterwards each block is exactly as
                // long as fresh. A later, longer badge text therefore takes the copy path again.
                from = block[1];
            }
            // Copies the tail after the last block, up to the source's current size.
            transfer(src, from, src.size(), dst);
        }
        return true;
    }

    /**
     * transferTo may send fewer bytes than asked, so the loop advances from. A transfer of zero
     * bytes, for example when the source is shorter than the range, throws instead of looping
     * forever.
     */
    private static void transfer(FileChannel src, long from, long to, FileChannel dst) throws IOException {
        while (from < to) {
            long sent = src.transferTo(from, to - from, dst);
            if (sent <= 0) {
                throw new IOException("short copy of the report at byte " + from);
            }
            from += sent;
        }
    }

    /**
     * configured needs a non-null manager whose project is configured, and the healing and visual
     * rows depend on it too. The provider part lists one line per tracked provider and model key.
     * With no keys yet, it shows the default provider, with "?" for a null name or model. With no
     * default provider, it shows "not defined".
     */
    static String aiBadges(AiProviderManager mgr) {
        boolean configured = mgr != null && mgr.isProjectConfigured();
        AiProvider provider = configured ? mgr.getDefaultProvider() : null;
        boolean healing = configured && mgr.isHealingEnabled();
        // The icons are static inline SVG and a text glyph, so the badges render without any
        // external asset.
        String robotSvg = "<svg width='13' height='13' viewBox='0 0 24 24' fill='none' stroke='#3498db' stroke-width='2' stroke-linecap='round' stroke-linejoin='round' style='vertical-align:-2px;'>"
                + "<rect x='5' y='5' width='14' height='14' rx='2'/>"
                + "<rect x='9' y='9' width='6' height='6'/>"
                + "<path d='M9 1v4M15 1v4M9 19v4M15 19v4M1 9h4M1 15h4M19 9h4M19 15h4'/>"
                + "</svg>";
        String crossSpan = "<span style='display:inline-block;width:13px;text-align:center;color:#3498db;font-weight:900;"
                + "font-size:13px;line-height:1;vertical-align:-1px;'>&#10010;</span>";
        // Active values use bold indigo; missing or disabled states use grey italics.
        String activeStyle = "color:rgba(67,56,202,0.95);font-weight:600;";
        String inactiveStyle = "color:rgba(150,150,160,0.85);font-weight:500;font-style:italic;";

        StringBuilder sb = new StringBuilder();
        sb.append("<div style='font-family:Arial, serif;font-size:11px;color:rgba(80,80,90,0.9);line-height:1.55;margin-top:4px;'>");

        sb.append("<div>").append(robotSvg).append(" <span style='color:rgba(120,120,130,0.85);'>")
                .append(ReportLabels.get("exec.ai.provider")).append("</span> ");
        if (configured && provider != null) {
            // Une ligne par fournisseur · modèle suivi (ou le fournisseur par défaut si aucun),
            // chacune avec son bouton tokens ; le script n'est ajouté qu'à la première.
            AiUsageTracker tracker = mgr.getUsageTracker();
            List<AiUsageTracker.Key> keys = tracker.keys();
            if (keys.isEmpty()) {
                appendProviderLine(sb, activeStyle,
                        (provider.getName() == null ? "?" : provider.getName()) + " \u00b7 "
                                + (provider.getReportedModel() == null ? "?" : provider.getReportedModel()),
                        tracker, null, true);
            } else {
                boolean first = true;
                for (AiUsageTracker.Key key : keys) {
                    appendProviderLine(sb, activeStyle,
                            key.providerName() + " \u00b7 " + key.model(),
                            tracker, key, first);
                    first = false;
                }
            }
        } else {
            sb.append("<span style='").append(inactiveStyle).append("'>")
                    .append(ReportLabels.get("state.notdefined")).append("</span>");
        }
        sb.append("</div>");

        sb.append("<div>").append(crossSpan).append(" <span style='color:rgba(120,120,130,0.85);'>")
                .append(ReportLabels.get("exec.healing")).append("</span> ");
        // When healing is on, the budget label is filled with the number 1.
        if (healing) {
            sb.append("<span style='color:rgba(107,33,168,0.95);font-weight:600;'>")
                    .append(ReportLabels.get("state.enabled")).append("</span>")
                    .append("<span style='color:rgba(150,150,160,0.7);font-size:10px;'> &middot; ")
                    .append(ReportLabels.get("exec.healing.budget", 1))
                    .append("</span>");
        } else {
            sb.append("<span style='").append(inactiveStyle).append("'>")
                    .append(ReportLabels.get("state.disabled")).append("</span>");
        }
        sb.append("</div>");

        // Ligne Visual Check : affichée seulement si elle est activée.
        if (configured && VisualCheck.isEnabled()) {
            sb.append("<div><span style='display:inline-block;width:13px;text-align:center;color:#3498db;'>&#128065;</span>")
                    .append(" <span style='color:rgba(120,120,130,0.85);'>")
                    .append(ReportLabels.get("visual.check.title")).append(":</span> ")
                    .append("<span style='color:rgba(178,106,0,0.95);font-weight:600;'>")
                    .append(ReportLabels.get("state.enabled")).append("</span>")
                    .append("</div>");
        }
        // Ligne cohérence visuelle : affichée seulement si elle est activée, indépendamment
        // du visual check.
        if (configured && VisualCheck.isConsistencyEnabled()) {
            sb.append("<div><span style='display:inline-block;width:13px;text-align:center;color:#55708A;'>&#9878;</span>")
                    .append(" <span style='color:rgba(120,120,130,0.85);'>")
                    .append(ReportLabels.get("visual.consistency.title")).append(":</span> ")
                    .append("<span style='color:#55708A;font-weight:600;'>")
                    .append(ReportLabels.get("state.enabled")).append("</span>")
                    .append("</div>");
        }
        // Closes the outer wrapper opened at the start. The whole string is what buildAiBadges and
        // refreshAiBadges place between the markers.
        sb.append("</div>");

        return sb.toString();
    }

    // Imprime une ligne "provider · model" + son bouton tokens cliquable.
    // - `withScript=true` à la toute première ligne : enregistre UNE SEULE
    //   fois le toggle JS + le fermeture-au-clic global. Les lignes suivantes
    //   appellent avec false.
    // - `key == null` = aucune entrée dans le tracker pour ce provider : le bouton s'affiche quand même (grisé).
    private static void appendProviderLine(StringBuilder sb, String style, String name,
                                           AiUsageTracker tracker, AiUsageTracker.Key key,
                                           boolean withScript) {
        // The display name is escaped, so characters such as < or & in a provider or model name
        // appear as text.
        sb.append("<div style='padding-left:17px;'><span style='").append(style).append("'>")
                .append(escapeHtml(name)).append("</span>");
        appendTokensButton(sb, tracker, key, withScript);
        sb.append("</div>");
    }

    // Bouton tokens + popup HTML inline. Tout est inline (sans classes
    // externes) → un fichier HTML autonome reste fonctionnel sans la moindre
    // dépendance aux styles globaux du report.
    // - `only == null` ou sans usage : bouton affiché en disabled (opacité
    //   réduite) pour qu'il reste visible.
    // - `withScript=true` : injecte le `<script>` qui déclare les fonctions
    //   globales `__atsAiTokensToggle` / `__atsAiRecalc`. Les invocations
    //   suivantes réutilisent ces fonctions via `window`.
    private static void appendTokensButton(StringBuilder sb, AiUsageTracker tracker, AiUsageTracker.Key only,
                                            boolean withScript) {
        // none is true when there is no key, or the key has no usage per purpose. The button is
        // then dimmed and greyed, and the popup shows the "none" message.
        boolean none = only == null || tracker.byPurpose(only).isEmpty();
        String tokensLabel = ReportLabels.get("exec.ai.tokens.click");
        // Pièce tracée en svg inline, pour ne pas dépendre d'une font icon.
        String coinSvg = "<svg width='10' height='10' viewBox='0 0 24 24' style='display:block;'>"
                + "<circle cx='12' cy='12' r='10' fill='none' stroke='rgba(67,56,202,0.9)' stroke-width='2'/>"
                + "<circle cx='12' cy='12' r='4' fill='rgba(67,56,202,0.9)'/>"
                + "</svg>";
        String tokensShort = ReportLabels.get("exec.ai.tokens.short");

        // Wrapper position:relative → la popup (en absolute) s'aligne juste
        // sous le bouton.
        sb.append("<span style='position:relative;display:inline-block;margin-left:8px;vertical-align:middle;'>");
        sb.append("<button type='button' onclick='__atsAiTokensToggle(event,this)' ")
                .append("title='").append(escapeHtml(tokensLabel)).append("' ")
                .append("style='display:inline-flex;align-items:center;gap:3px;")
                .append("background:rgba(67,56,202,0.08);border:1px solid rgba(67,56,202,0.35);")
                .append("border-radius:9px;cursor:pointer;padding:0 6px;color:rgba(67,56,202,0.95);")
                .append(none ? "opacity:0.45;filter:grayscale(1);" : "")
                .append("font:inherit;font-size:10px;font-weight:600;line-height:1.4;vertical-align:middle;'>")
                .append(coinSvg)
                .append("<span>").append(escapeHtml(tokensShort)).append("</span>")
                .append("</button>");

        // Popup : positionnée juste sous le bouton. Caché par défaut.
        sb.append("<div class='ats-ai-tokens-popup' style='display:none;position:absolute;top:100%;")
                .append("left:0;margin-top:4px;z-index:9999;background:#fff;")
                .append("border:1px solid rgba(150,150,160,0.4);border-radius:6px;")
                .append("box-shadow:0 4px 14px rgba(0,0,0,0.12);padding:8px 12px;")
                .append("font-family:Arial, serif;font-size:11px;color:rgba(80,80,90,0.95);")
                .append("line-height:1.55;white-space:nowrap;'>");

        sb.append("<div style='color:rgba(120,120,130,0.85);margin-bottom:3px;font-weight:600;'>")
                .append(escapeHtml(ReportLabels.get("exec.ai.tokens"))).append("</div>");

        if (none) {
            sb.append("<div style='color:rgba(150,150,160,0.95);font-style:italic;'>")
                    .append(escapeHtml(ReportLabels.get("exec.ai.tokens.none"))).append("</div>");
        }

        // The loop runs over zero or one key: none when only is null, otherwise just that key. A
        // key with no usage is skipped.
        for (AiUsageTracker.Key key : (only == null ? List.<AiUsageTracker.Key>of() : List.of(only))) {
            Map<AiPurpose, AiUsage> byPurpose = tracker.byPurpose(key);
            if (byPurpose.isEmpty()) continue;
            // The store key "provider|model" is the localStorage suffix, and its hashCode in hex
            // makes the element id. Provider "x" with model "y" gives store key "x|y" and id
            // "ats-ai-tok-" followed by that string's hash in hex. The input handlers pass this id
            // to __atsAiRecalc.
            String storeKey = key.providerName() + "|" + key.model();
            String blockId = "ats-ai-tok-" + Integer.toHexString(storeKey.hashCode());
            sb.append("<div class='ats-ai-tokens-block' id='").append(blockId).append("' ")
                    .append("data-store-key='").append(escapeHtml(storeKey)).append("'")
                    .append(" style='margin:2px 0 4px 0;'>");
            sb.append("<div style='color:rgba(67,56,202,0.9);font-weight:600;'>")
                    .append(escapeHtml(key.providerName()))
                    .append(" &middot; ").append(escapeHtml(key.model()))
                    .append("</div>");

            // Champs de prix : hauteur fixée explicitement pour aligner les inputs et le select.
            String fieldStyle = "height:18px;box-sizing:border-box;padding:0 4px;font:inherit;font-size:10px;"
                    + "border:1px solid rgba(150,150,160,0.4);border-radius:3px;background:#fff;"
                    + "color:rgba(80,80,90,0.95);vertical-align:middle;";
            String labelStyle = "color:rgba(120,120,130,0.85);font-size:10px;";

            // Prices are per million tokens. A change to either rate or to the currency reruns the
            // calculation for this block only.
            sb.append("<div style='margin:4px 0 4px 10px;display:flex;align-items:center;")
                    .append("justify-content:space-between;gap:8px;'>")
                    .append("<span style='").append(labelStyle).append("'>")
                    .append(ReportLabels.get("exec.ai.price.perM")).append("</span>")
                    .append("<span style='display:inline-flex;align-items:center;gap:4px;'>")
                    .append("<span style='").append(labelStyle).append("'>in</span>")
                    .append("<input type='number' step='0.01' min='0' class='ats-price-in' ")
                    .append("style='")
                    .append(fieldStyle)
                    .append("width:52px;text-align:right;' ")
                    .append("oninput='__atsAiRecalc(\"").append(blockId).append("\")'/>")
                    .append("<span style='").append(labelStyle).append("'>out</span>")
                    .append("<input type='number' step='0.01' min='0' class='ats-price-out' ")
                    .append("style='")
                    .append(fieldStyle)
                    .append("width:52px;text-align:right;' ")
                    .append("oninput='__atsAiRecalc(\"").append(blockId).append("\")'/>")
                    .append("<select class='ats-price-cur' style='")
                    .append(fieldStyle)
                    .append("padding-right:16px;' ")
                    .append("onchange='__atsAiRecalc(\"").append(blockId).append("\")'>")
                    .append("<option value='USD'>USD</option>")
                    .append("<option value='EUR'>EUR</option>")
                    .append("<option value='GBP'>GBP</option>")
                    .append("<option value='CHF'>CHF</option>")
                    .append("<option value='CAD'>CAD</option>")
                    .append("<option value='AUD'>AUD</option>")
                    .append("<option value='JPY'>JPY</option>")
                    .append("<option value='CNY'>CNY</option>")
                    .append("<option value='INR'>INR</option>")
                    .append("<option value='BRL'>BRL</option>")
                    .append("</select>")
                    .append("</span>")
                    .append("</div>");

            sb.append("<table style='border-collapse:collapse;margin:2px 0 0 10px;font-size:11px;'>");
            // Rows follow AiPurpose declaration order and skip purposes with no usage. Each row
            // stores raw counts in data-in, data-cached and data-out for the script to read.
            for (AiPurpose purpose : AiPurpose.values()) {
                AiUsage u = byPurpose.get(purpose);
                if (u == null || u.isEmpty()) continue;
                sb.append("<tr data-in='").append(u.inputTokens())
                        .append("' data-cached='").append(u.cachedTokens())
                        .append("' data-out='").append(u.outputTokens()).append("'>")
                        .append("<td style='padding:0 12px 0 0;color:rgba(120,120,130,0.85);'>")
                        .append(ReportLabels.get("exec.ai.purpose." + purpose.label())).append("</td>")
                        .append("<td style='padding:0 12px 0 0;text-align:right;'>")
                        .append(formatCount(u.inputTokens())).append(" in")
                        .append(renderCachedSuffix(u))
                        .append("</td>")
                        .append("<td style='padding:0 12px 0 0;text-align:right;'>")
                        .append(formatCount(u.outputTokens())).append(" out</td>")
                        .append("<td style='padding:0 8px 0 0;text-align:right;color:rgba(107,33,168,0.85);' class='ats-cost'></td>")
                        .append("<td style='color:rgba(150,150,160,0.85);'>")
                        .append(ReportLabels.get("exec.ai.calls", u.callCount())).append("</td>")
                        .append("</tr>");
            }
            // Ligne total en gras + cellule coût grasse mauve.
            AiUsage total = tracker.total(key);
            // The total row also carries data-in, so the calculation prices it along with the
            // per-purpose rows. Its cost cell has the extra ats-total-cost class.
            sb.append("<tr class='ats-total-row' data-in='").append(total.inputTokens())
                    .append("' data-cached='").append(total.cachedTokens())
                    .append("' data-out='").append(total.outputTokens()).append("' ")
                    .append("style='border-top:1px solid rgba(150,150,160,0.3);'>")
                    .append("<td style='padding:2px 12px 0 0;font-weight:600;'>")
                    .append(ReportLabels.get("exec.ai.total")).append("</td>")
                    .append("<td style='padding:2px 12px 0 0;text-align:right;font-weight:600;'>")
                    .append(formatCount(total.inputTokens())).append(" in")
                    .append(renderCachedSuffix(total))
                    .append("</td>")
                    .append("<td style='padding:2px 12px 0 0;text-align:right;font-weight:600;'>")
                    .append(formatCount(total.outputTokens())).append(" out</td>")
                    .append("<td style='padding:2px 8px 0 0;text-align:right;font-weight:700;color:rgba(107,33,168,0.95);' class='ats-cost ats-total-cost'></td>")
                    .append("<td style='color:rgba(150,150,160,0.85);'>")
                    .append(ReportLabels.get("exec.ai.calls", total.callCount())).append("</td>")
                    .append("</tr>");
            sb.append("</table>");
            sb.append("</div>");
        }
        sb.append("</div>");
        sb.append("</span>");

        // Later lines stop here; their buttons call functions defined by the first line's script.
        if (!withScript) return;

        // The window flag makes the body run once per page, even when several blocks each carry
        // this script. Worked cost: 250000 input and 10000 output tokens at rates 3 and 15 give
        // (750000 + 150000) / 1e6 = 0.9. In USD this shows as "$0.9000", because values under 1
        // get four decimals. The formula reads only data-in and data-out.
        sb.append("<script>if(!window.__atsAiTokensInit){window.__atsAiTokensInit=true;")
                // Recalcul live : applique les prix aux lignes du bloc et écrit le coût
                // dans la cellule `.ats-cost` de chaque ligne ; vide tant qu'aucun prix
                // n'est saisi. Currency = symbole affiché devant le coût.
                .append("var CUR={USD:'$',EUR:'\u20ac',GBP:'\u00a3',CHF:'CHF ',CAD:'C$',")
                .append("AUD:'A$',JPY:'\u00a5',CNY:'\u00a5',INR:'\u20b9',BRL:'R$'};")
                .append("window.__atsAiRecalc=function(id){var b=document.getElementById(id);if(!b)return;")
                .append("var inRate=parseFloat(b.querySelector('.ats-price-in').value)||0;")
                .append("var outRate=parseFloat(b.querySelector('.ats-price-out').value)||0;")
                .append("var curSel=b.querySelector('.ats-price-cur');")
                .append("var curCode=curSel?curSel.value:'USD';")
                .append("var sym=CUR[curCode]||(curCode+' ');")
                .append("var fmt=function(v){return v>=1?v.toFixed(2):v.toFixed(4);};")
                .append("b.querySelectorAll('tr[data-in]').forEach(function(r){")
                .append("var i=parseFloat(r.dataset.in)||0,o=parseFloat(r.dataset.out)||0;")
                .append("var cost=(i*inRate+o*outRate)/1e6;")
                .append("var cell=r.querySelector('.ats-cost');if(cell)cell.textContent=(inRate||outRate)?(sym+fmt(cost)):'';});")
                // Persiste le pricing en localStorage sous la clé 'atsAiPrice.<storeKey>'.
                .append("try{var key=b.getAttribute('data-store-key');if(key){")
                .append("localStorage.setItem('atsAiPrice.'+key,JSON.stringify({inRate:inRate,outRate:outRate,currency:curCode}));}}catch(e){}};")
                // Charge le pricing persisté à l'ouverture de la popup.
                .append("var restore=function(pop){pop.querySelectorAll('.ats-ai-tokens-block').forEach(function(b){")
                .append("try{var key=b.getAttribute('data-store-key');if(!key)return;")
                .append("var saved=localStorage.getItem('atsAiPrice.'+key);if(!saved)return;")
                .append("var v=JSON.parse(saved);")
                .append("var i=b.querySelector('.ats-price-in'),o=b.querySelector('.ats-price-out'),c=b.querySelector('.ats-price-cur');")
                .append("if(v.inRate!=null)i.value=v.inRate;if(v.outRate!=null)o.value=v.outRate;")
                .append("if(v.currency&&c)c.value=v.currency;")
                .append("window.__atsAiRecalc(b.id);}catch(e){}});};")
                // Toggle : show/hide la popup attachée au bouton.
                .append("window.__atsAiTokensToggle=function(ev,btn){ev.stopPropagation();")
                .append("var pop=btn.parentNode.querySelector('.ats-ai-tokens-popup');")
                .append("var open=pop.style.display!=='none';")
                .append("document.querySelectorAll('.ats-ai-tokens-popup').forEach(function(p){p.style.display='none';});")
                .append("if(!open){pop.style.display='block';restore(pop);}};")
                // Fermeture au clic ou à la molette hors popup et hors bouton tokens
                // (écouteurs en phase de capture).
                .append("var closeAll=function(ev){")
                .append("var inside=ev.target.closest&&ev.target.closest('.ats-ai-tokens-popup');")
                .append("var onBtn=ev.target.closest&&ev.target.closest('button')&&ev.target.closest('button').getAttribute('onclick')")
                .append("&&ev.target.closest('button').getAttribute('onclick').indexOf('__atsAiTokensToggle')>=0;")
                .append("if(inside||onBtn)return;")
                .append("document.querySelectorAll('.ats-ai-tokens-popup').forEach(function(p){p.style.display='none';});};")
                .append("document.addEventListener('click',closeAll,true);")
                .append("document.addEventListener('wheel',closeAll,true);}</script>");
    }

    /**
     * Groups digits by threes using French locale rules, then turns any comma into a non-breaking
     * space, so 1234567 shows as 1 234 567 without wrapping.
     */
    private static String formatCount(long n) {
        return String.format(java.util.Locale.FRANCE, "%,d", n).replace(',', '\u00a0');
    }

    /**
     * Suffixe " (N cached)" ajouté après "N in" si l'usage a des cached
     * tokens > 0, rendu en mauve discret.
     */
    static String renderCachedSuffix(AiUsage u) {
        // Returns nothing for a null usage or for zero or negative cached tokens.
        if (u == null || u.cachedTokens() <= 0) return "";
        return " <span style='color:rgba(107,33,168,0.75);font-weight:400;'>(" + formatCount(u.cachedTokens()) + " " + ReportLabels.get("exec.ai.cached") + ")</span>";
    }

    private static String escapeHtml(String s) {
        // Null gives an empty string. The ampersand is replaced first, so the entities added
        // afterwards are not escaped twice.
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Filters and translates its argument, then opens the main stream. Under PASS_FAIL_REPORTS it
     * uses a null stream instead, and lens files also get null streams and no path. The whole text
     * is written in one call, and every stream stays open for closeWriter.
     */
    public void writeFile(String executionReport, Path suiteFile) throws IOException {
        // Content filter, then label translation.
        executionReport = contextExecution.contentFilter().filter(executionReport);
        executionReport = ReportLabels.translate(executionReport);

        boolean written = contextExecution.reportSettings().splitReport() != ReportSettings.SplitReport.PASS_FAIL_REPORTS;
        mainFileWriter = written ? Files.newOutputStream(suiteFile) : OutputStream.nullOutputStream();

        // Report lenses asked: the router writes the main report and a copy per lens file,
        // each lens file sitting next to the main report.
        List<ReportLens> asked = ReportLens.asked();
        // Without lenses the router is skipped and fileWriter is the main stream itself.
        if (asked.isEmpty()) {
            fileWriter = mainFileWriter;
        } else {
            lensRouter = new LensRouter(mainFileWriter);
            for (ReportLens lens : asked) {
                // Each lens file name is derived from the main file's name and placed in the same
                // folder.
                Path lensFile = suiteFile.resolveSibling(lens.fileNameFrom(suiteFile.getFileName().toString()));
                lensRouter.add(lens,
                        written ? Files.newOutputStream(lensFile) : OutputStream.nullOutputStream(),
                        written ? lensFile : null);
            }
            fileWriter = lensRouter;
        }
        fileWriter.write(executionReport.getBytes());
    }

    /**
     * Attempts every close even when an earlier one fails. Failures are gathered as suppressed
     * exceptions on one IOException, which is thrown at the end only if at least one occurred.
     */
    public void closeWriter() throws IOException {
        IOException closeWritersException = new IOException("exception closing the report writers");
        // Main stream first; the lens files are closed through the router below.
        try {
            // With lenses, fileWriter is the router, so the main stream is taken directly. The
            // closing markup then goes only to the main file, and each lens gets its own through
            // closeLens.
            closeWriter(mainFileWriter == null ? fileWriter : mainFileWriter);
        } catch (IOException e) {
            closeWritersException.addSuppressed(e);
        }
        try {
            closeWriter(validationFileWriter);
        } catch (IOException e) {
            closeWritersException.addSuppressed(e);
        }
        if (lensRouter != null) {
            for (ReportLens lens : lensRouter.lenses()) {
                // The WCAG lens file ends with the accessibility audit.
                try {
                    // The WCAG lens gets the audit built by RgaaAuditReportBuilder ahead of the
                    // closing markup; every other lens gets only the markup.
                    String before = lens == ReportLens.WCAG ? RgaaAuditReportBuilder.build() : "";
                    lensRouter.closeLens(lens, (before + CLOSE_REPORT_HTML).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    closeWritersException.addSuppressed(e);
                }
            }
        }
        if (ArrayUtils.isNotEmpty(closeWritersException.getSuppressed())) {
            throw closeWritersException;
        }
    }

    private void closeWriter(OutputStream stream) throws IOException {
        // try-with-resources closes the stream even when the write or the flush throws.
        try (stream) {
            stream.write(CLOSE_REPORT_HTML.getBytes());
            stream.flush();
        }
    }

    /**
     * Null before writeFile runs, or when no lens was asked for.
     */
    public LensRouter getLensRouter() {
        return lensRouter;
    }

    /**
     * Either the main stream or the lens router, as chosen by the last writeFile call; null before
     * that.
     */
    public OutputStream getFileWriter() {
        return fileWriter;
    }

    /**
     * Set by writeValidationFile; it is a null output stream when the validation report is off.
     */
    public OutputStream getValidationFileWriter() {
        return validationFileWriter;
    }

    public String getReportFilePath() {
        return reportFilePath;
    }

    /**
     * Full path of the reduced report, recorded even when that report is not written.
     */
    public String getValidationReportFilePath() {
        return validationReportFileName;
    }

}
