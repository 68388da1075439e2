/*
 * Builds the HTML summary page for a whole run and writes it to the report output folder. Three
 * templates are loaded and label-translated once per class load. generateReport calls
 * generateHtml, which fills ${...} tokens in the project template with counts and durations taken
 * from the execution context. It then inserts suite fragments; each suite fragment in turn holds a
 * timeline, a slowest-tests list and one row per test. All filling is plain String.replace, so
 * each token is replaced wherever it occurs, and a token that is never replaced stays in the
 * output as literal text.
 */
package com.ats.tools.report.generators;

import com.ats.generator.ATS;
import com.ats.tools.Utils;
import com.ats.tools.logger.levels.AtsLogger;
import com.ats.tools.report.Constants;
import com.ats.tools.report.builders.TestScriptIFrameBuilder;
import com.ats.tools.report.models.HtmlReportProject;
import com.ats.tools.report.models.ReportContextExecution;
import com.ats.tools.report.models.ReportDurationData;
import com.ats.tools.report.models.ReportSummary;
import com.ats.tools.report.models.Suite;
import com.ats.tools.report.models.SuiteInfo;
import com.ats.tools.report.models.SuiteSummary;
import com.ats.tools.report.models.TestSummary;
import com.ats.tools.report.utils.ReportLabels;
import com.ats.tools.report.utils.TimeUtil;
import com.google.gson.Gson;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import static com.ats.tools.report.utils.TimeUtil.formatExecutionTime;

public class HtmlSummaryReportGenerator implements ReportGenerator {

    /**
     * Static, so a template that cannot be loaded makes class initialization fail with
     * ExceptionInInitializerError, wrapping the RuntimeException thrown by loadTemplate.
     */
    private static final String htmlSummaryTemplate = loadTemplate("/html/htmlreport/summary.html");
    private static final String summarySuiteTemplate = loadTemplate("/html/htmlreport/summarySuite.html");
    private static final String summaryTestTemplate = loadTemplate("/html/htmlreport/summaryTestCase.html");

    /**
     * The single source of the project data, report settings, content filter and output file names
     * that every builder method reads.
     */
    private final ReportContextExecution contextExecution;

    /**
     * Reads a classpath resource as UTF-8 and translates its labels. A missing resource gives a
     * null stream, so readAllBytes throws; that exception is caught and rethrown as a
     * RuntimeException naming the path.
     */
    private static String loadTemplate(String resourcePath) {
        try (InputStream is = HtmlSummaryReportGenerator.class.getResourceAsStream(resourcePath)) {
            return ReportLabels.translate(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException("Failed to load template: " + resourcePath, e);
        }
    }

    public HtmlSummaryReportGenerator(final ReportContextExecution contextExecution) {
        this.contextExecution = contextExecution;
    }

    @Override
    public void generateReport() throws IOException {
        // Start time, used only for the elapsed time in the success log line.
        final long start = System.currentTimeMillis();
        String htmlReportString = generateHtml();
        // The filter runs on the finished page, so it also sees text inserted by the suite and
        // test fragments.
        htmlReportString = contextExecution.contentFilter().filter(htmlReportString);
        // The folder and file name are joined with a forward slash.
        final String fileName = String.format("%s/%s", contextExecution.reportSettings().outputFolder().toString(), contextExecution.reportFileNames().summaryHtmlReport());
        try (FileWriter writer = new FileWriter(fileName)) {
            writer.write(htmlReportString);
            AtsLogger.printLog("HTML summary report generated (" + TimeUtil.formatCompactMs(System.currentTimeMillis() - start) + ")", fileName);
        } catch (IOException e) {
            AtsLogger.printLog("an error occurred during HTML summary report processing");
        }

    }

    /**
     * ${suites} is replaced last, so project-level tokens are already gone when suite and test
     * text is inserted. A suite or test name that contains such a token is therefore not
     * substituted again.
     */
    private String generateHtml() {

        final HtmlReportProject project = contextExecution.project();
        final ReportSummary reportSummary = project.getReportSummary();
        final ReportDurationData stepsCalculatedDuration = reportSummary.stepsCalculatedDuration();
        final String[] javaVersion = Utils.getJavaVersion();

        String result = htmlSummaryTemplate.replace("${atsTestScriptVersion}", ATS.getAtsVersion());
        result = result.replace("${projectLogo}", project.getLogo());
        result = result.replace("${projectNameFormatted}", buildProjectName(project));
        result = result.replace("${suitsLaunched}", String.valueOf(project.getSuites().size()));
        result = result.replace("${createdAt}", String.valueOf(project.getStartedFormatted()));
        result = result.replace("${javaVersion}", String.join(" ", javaVersion));
        result = result.replace("${javaVm}", System.getProperty("java.vm.name"));
        result = result.replace("${reportType}", Constants.ReportDetailLevel.fromLevelValue(contextExecution.reportSettings().devReport()).getDescription());

        result = result.replace("${executedSuitsCount}", String.valueOf(reportSummary.executedSuitesCount()));
        result = result.replace("${passedSuitsCount}", String.valueOf(reportSummary.passedSuitesCount()));
        result = result.replace("${failedSuitsCount}", String.valueOf(reportSummary.failedSuitesCount()));
        result = result.replace("${totalDuration}", formatExecutionTime(reportSummary.totalDuration()));
        result = result.replace("${reportTechnicalDuration}", stepsCalculatedDuration.totalTechnicalDuration());
        result = result.replace("${totalExecutionTime}", formatExecutionTime(reportSummary.executionTime()));
        result = result.replace("${reportFunctionalDuration}", stepsCalculatedDuration.totalFunctionalDuration());
        result = result.replace("${userActionsDuration}", stepsCalculatedDuration.userActionDuration());
        result = result.replace("${assertionsDuration}", stepsCalculatedDuration.assertionDuration());
        result = result.replace("${technicalDuration}", stepsCalculatedDuration.technicalDuration());
        result = result.replace("${othersDuration}", stepsCalculatedDuration.othersDuration());
        result = result.replace("${navigationDuration}", stepsCalculatedDuration.navigationDuration());
        result = result.replace("${callScriptDuration}", stepsCalculatedDuration.callScriptDuration());
        result = result.replace("${miscellaneousDuration}", stepsCalculatedDuration.miscellaneousDuration());

        result = result.replace("${executedTestsCount}", String.valueOf(reportSummary.executedTestsCount()));
        result = result.replace("${passedTestCount}", String.valueOf(reportSummary.passedTestsCount()));
        result = result.replace("${failedTestCount}", String.valueOf(reportSummary.failedTestsCount()));
        result = result.replace("${executedActionsCount}", String.valueOf(reportSummary.calculatedActionsCount()));

        // Plural suffixes: "s" only when the count is above 1, so 0 and 1 both read as singular.
        // For example, 3 suites give "s" and 1 suite gives "". ${tem} is based on
        // calculatedActionsCount, while ${peem} is based on executedActionsCount.
        result = result.replace("${plm}", project.getSuites().size() > 1 ? "s" : "");
        result = result.replace("${tem}", (reportSummary.calculatedActionsCount() > 1) ? "s" : "");
        result = result.replace("${peem}", (reportSummary.executedActionsCount() > 1) ? "s" : "");
        result = result.replace("${suiteChartsData}", getJsonChartsData());
        result = result.replace("${suites}", buildSuites());

        return result;
    }

    private String buildProjectName(final HtmlReportProject project) {
        return "<a class='project-info-body-value hover-underline' style='color: rgba(56, 63, 79, 1);' href='ats://${projectUri}' target='_self'><div class='external-link-icon'></div>${projectNameUri}</a>"
                .replace("${projectUri}", project.getProjectUuid()).replace("${projectNameUri}", project.getProjectName() + " " + project.getProjectVersion());
    }

    /**
     * Gson turns the Map<String,int[]> into a JSON object of three-number arrays that the page's
     * charts read.
     */
    private String getJsonChartsData() {
        // Maps each suite name to [passed, failed, filtered]. Suites that share a name have
        // their counts added together.
        return new Gson().toJson(
                contextExecution.project().getSuites().stream().collect(
                        Collectors.toMap(
                                Suite::getName, suite -> {
                                    // Example: suites "A"(2,1,0) and "A"(1,0,0) merge into
                                    // "A":[3,1,0].
                                    SuiteSummary suitesStatistic = suite.getSuiteSummary();
                                    return new int[]{suitesStatistic.passedTestsCount(), suitesStatistic.failedTestsCount(), suitesStatistic.filteredTestsCount()};
                                },
                                (a, b) -> new int[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]}
                        )
                )
        );
    }

    /**
     * Suites appear in ascending order of their start timestamp, and their fragments are
     * concatenated with no separator.
     */
    private String buildSuites() {
        return contextExecution.project().getSuites()
                .stream()
                .sorted(Comparator.comparingLong(s -> s.getSuiteInfo().getStarted()))
                .map(this::buildSuite)
                .collect(Collectors.joining());
    }

    /**
     * The suite name fills both the visible title and ${idSuiteName}. The execution time is
     * rounded up to a whole second before formatting.
     */
    private String buildSuite(final Suite suite) {
        SuiteSummary suiteSummary = suite.getSuiteSummary();

        String result = summarySuiteTemplate.replace("${playlistName}", suite.getName());
        result = result.replace("${suiteTestCount}", String.valueOf(suiteSummary.totalTestsCount()));
        result = result.replace("${suiteTestsPassed}", String.valueOf(suiteSummary.passedTestsCount()));
        result = result.replace("${suiteTestsFailed}", String.valueOf(suiteSummary.failedTestsCount()));
        result = result.replace("${suiteTestsSkipped}", String.valueOf(suiteSummary.filteredTestsCount()));
        result = result.replace("${suiteActionsCount}", String.valueOf(suiteSummary.calculatedActionsCount()));
        result = result.replace("${suiteExecutionTime}", formatExecutionTime(TimeUtil.roundUpToSecond(suiteSummary.executionTime())));
        result = result.replace("${resultClass}", suiteSummary.status().getSummaryReportIcon());
        result = result.replace("${idSuiteName}", suite.getName());
        result = result.replace("${suiteTimeline}", buildTimeline(suite.getSuiteInfo()));
        result = result.replace("${slowestTests}", buildSlowestTests(suite.getSuiteInfo()));
        result = result.replace("${tests}", buildTests(suite.getSuiteInfo()));

        // The plural suffix depends on executedActionsCount, while the number shown comes from
        // calculatedActionsCount.
        result = result.replace("${eem}", (suiteSummary.executedActionsCount() > 1) ? "s" : "");

        return result;
    }

    /**
     * Each segment's width is its test's share of the summed execution times. For example, times
     * 300 and 100 give widths of 75.00% and 25.00%. Execution times are strings parsed with
     * Long.parseLong, so a non-numeric value throws NumberFormatException.
     */
    private String buildTimeline(final SuiteInfo suite) {
        List<TestSummary> summaries = suite.getSummaries();
        if (summaries == null || summaries.isEmpty()) {
            return "";
        }

        long totalTime = 0;
        for (TestSummary test : summaries) {
            totalTime += Long.parseLong(test.getExecutionTime());
        }

        // A zero total would divide by zero in the percentage, so no timeline is produced.
        if (totalTime <= 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (TestSummary test : summaries) {
            long time = Long.parseLong(test.getExecutionTime());
            double pct = (time * 100.0) / totalTime;
            // Status "0" is a failure and "2" is a pass-continue; any other value is drawn as a
            // pass.
            String colorClass = switch (test.getStatus()) {
                case "0" -> "timeline-fail";
                case "2" -> "timeline-pass-continue";
                default -> "timeline-pass";
            };
            String testName = test.getTestName();
            // Every character outside letters, digits, '.', '_' and '-' becomes '_'; for example,
            // "my suite/t1" becomes "my_suite_t1". buildSlowestTests and buildTest use the same
            // expression, so selectTest('test-…') and data-testid refer to the same row.
            String testId = testName.replaceAll("[^a-zA-Z0-9._-]", "_");
            // The split is at the last dot: "pkg.sub.Login" gives package "pkg.sub" and name
            // "Login". With no dot, the package is empty.
            int lastDot = testName.lastIndexOf('.');
            String packageName = lastDot != -1 ? testName.substring(0, lastDot) : "";
            String shortName = lastDot != -1 ? testName.substring(lastDot + 1) : testName;
            String formattedTime = formatExecutionTime(time);

            // Locale.US keeps a '.' decimal separator in the CSS width whatever the default locale
            // is; %% writes a literal percent sign.
            sb.append(String.format(Locale.US, "<div class='timeline-segment %s' style='width:%.2f%%' data-testid='test-%s' data-package='%s' data-name='%s' data-time='%s' onclick=\"selectTest('test-%s')\"></div>",
                    colorClass, pct, testId, packageName, shortName, formattedTime, testId));
        }

        return sb.toString();
    }

    /**
     * Lists at most five tests by descending execution time, with bar widths relative to the
     * slowest. For example, times 400 and 200 give 100.0% and 50.0%.
     */
    private String buildSlowestTests(final SuiteInfo suite) {
        List<TestSummary> summaries = suite.getSummaries();
        if (summaries == null || summaries.isEmpty()) {
            return "";
        }

        List<TestSummary> sorted = summaries.stream()
                .sorted((a, b) -> Long.compare(Long.parseLong(b.getExecutionTime()), Long.parseLong(a.getExecutionTime())))
                .limit(5)
                .collect(Collectors.toList());

        // The list is sorted in descending order, so the first entry holds the maximum. If it is
        // zero, every time is zero and the percentages would divide by zero, so the list is
        // omitted.
        long maxTime = Long.parseLong(sorted.getFirst().getExecutionTime());
        if (maxTime <= 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // Rank is incremented before use, so the displayed ranks start at 1.
        int rank = 0;
        for (TestSummary test : sorted) {
            rank++;
            long time = Long.parseLong(test.getExecutionTime());
            double pct = (time * 100.0) / maxTime;
            String testName = test.getTestName();
            String testId = testName.replaceAll("[^a-zA-Z0-9._-]", "_");
            int lastDot = testName.lastIndexOf('.');
            String shortName = lastDot != -1 ? testName.substring(lastDot + 1) : testName;
            String formattedTime = formatExecutionTime(time);
            String barClass = "0".equals(test.getStatus()) ? "slowest-test-bar-fail" : "slowest-test-bar-pass";

            sb.append(String.format(Locale.US,
                    "<div class='slowest-test-row' onclick=\"selectTest('test-%s')\"><span class='slowest-test-rank'>%d</span><span class='slowest-test-name' title='%s'>%s</span><div class='slowest-test-bar-container'><div class='slowest-test-bar %s' style='width:%.1f%%'></div></div><span class='slowest-test-time'>%s</span></div>",
                    testId, rank, testName, shortName, barClass, pct, formattedTime));
        }

        return sb.toString();
    }

    /**
     * Row numbers count from 1. Even rows get the dark background, and the first and last rows are
     * flagged for the border styling in buildTest.
     */
    private String buildTests(final SuiteInfo suite) {
        StringBuilder result = new StringBuilder();
        int counter = 0;
        int totalPlaylistScripts = suite.getSummaries().size();
        for (TestSummary testSummary : suite.getSummaries()) {
            counter++;
            boolean darkBackground = counter % 2 == 0;
            boolean isLast = counter == totalPlaylistScripts;
            boolean isFirst = counter == 1;
            result.append(buildTest(testSummary, isFirst, isLast, darkBackground));
        }
        return result.toString();
    }

    /**
     * Fills the test row template. The layout tokens are then resolved by the position flags, and
     * any tokens left unresolved are cleared.
     */
    private String buildTest(TestSummary testSummary, boolean isFirst, boolean isLast, boolean darkBackground) {

        String testName = testSummary.getTestName();
        final String testPath;
        final String finalTestName;
        final int lastDotIndex = testName.lastIndexOf('.');
        // When the name has no dot, "..." is shown as the path and the whole name as the test
        // name.
        if (lastDotIndex != -1) {
            testPath = testName.substring(0, lastDotIndex);
            finalTestName = testName.substring(lastDotIndex + 1);
        } else {
            testPath = "...";
            finalTestName = testName;
        }

        String testId = testName.replaceAll("[^a-zA-Z0-9._-]", "_");

        // The numeric status string is mapped through SummaryStatus.fromNumericValue to an icon.
        // testId is derived exactly as in the timeline, so a click on the timeline selects this
        // row.
        String testInfo = summaryTestTemplate
                .replace("${actionsCount}", Integer.toString(testSummary.getCalculatedActionsCount()))
                .replace("${testExecutionTime}", formatExecutionTime(Long.parseLong(testSummary.getExecutionTime())))
                .replace("${resultIcon}", Constants.SummaryStatus.fromNumericValue(testSummary.getStatus()).getSummaryReportIcon())
                .replace("${teem}", (testSummary.getCalculatedActionsCount() > 1) ? "s" : "")
                .replace("${reportSummary}", TestScriptIFrameBuilder.buildReportSummary(testSummary.getData()))
                .replace("${testId}", testId)
                .replace("${testPath}", testPath)
                .replace("${testName}", finalTestName);

        // The order matters because each replace consumes every ${border-radius}. A single-row
        // suite gets full-border-radius here, and the later replacements then find nothing. For
        // three rows, row 1 gets the top radius, row 2 gets none but a dark background, and row 3
        // gets the bottom radius.
        if (isFirst && isLast) {
            testInfo = testInfo.replace("${border-radius}", "full-border-radius");
        }
        if (isLast) {
            // Only the last row has the "no-bottom-border" class text removed, so the list ends
            // with a bottom border.
            testInfo = testInfo.replace("no-bottom-border", "");
            testInfo = testInfo.replace("${border-radius}", "bottom-border-radius");
        }
        if (isFirst) {
            testInfo = testInfo.replace("${tcp-border-radius}", "test-name-prefix-br");
            testInfo = testInfo.replace("${border-radius}", "top-border-radius");
        }
        if (darkBackground) {
            testInfo = testInfo.replace("${background-color}", "test-background-color");
        }
        // Clears tokens that no flag filled, so no literal ${...} text reaches the page.
        testInfo = testInfo.replace("${background-color}", "");
        testInfo = testInfo.replace("${border-radius}", "");
        testInfo = testInfo.replace("${tcp-border-radius}", "");

        return testInfo;
    }
}
