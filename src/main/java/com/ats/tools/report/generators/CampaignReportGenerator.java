/*
 * Turns a run's reader into HTML reports. The constructor keeps the reader and caches its
 * execution context. generateSuitsHtmlReports first recurses over the pass and fail splits when
 * the settings ask for them, then resets per-execution audit and journey state. It streams one
 * playlist per suite through writers owned by a shared HtmlReportExecution, with writePlaylist
 * emitting each test's header from testOpen and then its action blocks. For a run that is not a
 * split, once the writers close it also builds the summary and overview reports, appends the
 * overview to the execution report, and refreshes AI badges in both reports even when the overview
 * step throws.
 */
package com.ats.tools.report.generators;

import com.ats.executor.healing.HealProposalRegistry;
import com.ats.tools.logger.levels.AtsLogger;
import com.ats.tools.report.Constants;
import com.ats.tools.report.actions.HtmlReportAction;
import com.ats.tools.report.audit.AuditScores;
import com.ats.tools.report.audit.RgaaJourney;
import com.ats.tools.report.builders.GroupTagBuilder;
import com.ats.tools.report.builders.NetworkDeclarationsBuilder;
import com.ats.tools.report.builders.NetworkRulesBuilder;
import com.ats.tools.report.builders.SystemSecurityReportBuilder;
import com.ats.tools.report.context.reader.ReportContextExecutionReader;
import com.ats.tools.report.context.reader.ReportContextExecutionReader.ReportAction;
import com.ats.tools.report.context.reader.ReportContextExecutionReader.ReportTest;
import com.ats.tools.report.general.HtmlReportExecution;
import com.ats.tools.report.general.HtmlReportPlaylist;
import com.ats.tools.report.models.Action;
import com.ats.tools.report.models.ReportContextExecution;
import com.ats.tools.report.models.ReportSettings;
import com.ats.tools.report.models.Suite;
import com.ats.tools.report.models.TestSummary;
import com.ats.tools.report.network.NetworkTimelineReport;
import com.ats.tools.report.utils.HtmlActionUtils;
import com.ats.tools.report.utils.RichText;
import com.ats.tools.report.utils.TimeUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Writes the reports of a run from what its reader read: the execution report with its validation
 * copy and lens copies, one playlist per suite with its tests and their actions, then the summary
 * report and the overview.
 */
public class CampaignReportGenerator {

	/**
	 * The placeholders, in order, are: status class, test name and suite name for data-testid,
	 * status icon class, link target, displayed name, group tags, duration, action count, and an
	 * extra block after the header. The duration sits between ats-duration markers so the content
	 * filter can strip it. The string ends with five divs still open, so whatever is written after
	 * it must close them.
	 */
	private static final String TEST_OPEN = "<div class='test-case %s' data-testid='%s-%s'><div class='test-case-header'>"
			+ "<div class='%s'></div><!--ats-links--><a class='test-link' href='ats://%s'>&#8599;</a><!--/ats-links-->"
			+ "<span class='test-name'>%s</span>%s<!--ats-duration--><span class='test-duration'>%s</span><!--/ats-duration-->"
			+ "<span class='test-actions-count'>%d actions</span></div>%s"
			+ "<div class='general-report-layout-single'><div class='test-details'><div class='test-actions'><div class='actions-list'>";

	private final ReportContextExecutionReader reader;
	private final ReportContextExecution context;

	public CampaignReportGenerator(ReportContextExecutionReader reader) {
		this.reader = reader;
		// Cached once; each generator built on a split reader reads that reader's own context.
		this.context = reader.getReportContextExecution();
	}

	public void generateSuitsHtmlReports() throws IOException {
		// With PASS_FAIL_REPORTS, a generator runs over the pass split and then the fail split,
		// before this reader's full report is written.
		if (context.reportSettings().splitReport() == ReportSettings.SplitReport.PASS_FAIL_REPORTS) {
			for (String split : List.of("pass", "fail")) {
				new CampaignReportGenerator(reader.split(split)).generateSuitsHtmlReports();
			}
		}
		// Audit scores and the journey are per-execution state, so each call clears them before
		// adding its own tests' actions.
		AuditScores.execution().reset();
		RgaaJourney.execution().reset();

		final HtmlReportExecution execution = new HtmlReportExecution(context);
		execution.processMainExecutionsFile();
		// A one-element array gives every playlist of this run a single shared int counter.
		final int[] actionIndex = { 0 };
		for (Suite suite : context.project().getSuites()) {
			writePlaylist(suite, new HtmlReportPlaylist(suite, execution.getFileWriter(), execution.getValidationFileWriter(), context, actionIndex));
		}
		// Closed before the report file is reread and appended to below, so everything written is
		// on disk first.
		execution.closeWriter();
		NetworkTimelineReport.resolveLinks(Path.of(execution.getReportFilePath()));
		if (context.reportSettings().splitReport() != ReportSettings.SplitReport.PASS_FAIL_REPORTS) {
			AtsLogger.printLog("HTML execution report generated", execution.getReportFilePath());
		}
		if (context.reportSettings().validationReport()) {
			AtsLogger.printLog("HTML validation report generated", execution.getValidationReportFilePath());
		}
		// A non-null split type name marks this run as a split. It stops after its execution
		// report, so the summary and overview are built only by the full run.
		if (context.executionStorage().getReportSplitTypeName() != null) {
			// a split report is the execution report of its tests alone
			return;
		}

		new HtmlSummaryReportGenerator(context).generateReport();
		try {
			new HtmlOverviewReportGenerator(context).generateReport();
			// the "See full list" link of a channel's CVEs opens the overview embedded in the report
			final Path report = Path.of(execution.getReportFilePath());
			// Appends the embed snippet built from ats-overview.html, read from the report's
			// directory. If the report file is missing, nothing is appended.
			if (Files.isRegularFile(report)) {
				Files.writeString(report, SystemSecurityReportBuilder.buildOverviewEmbedSnippet(Files.readString(report.resolveSibling("ats-overview.html"))), StandardOpenOption.APPEND);
			}
		} finally {
			// the AI state may have changed while the overview was analysed
			HtmlReportExecution.refreshAiBadges(Path.of(execution.getReportFilePath()));
			HtmlReportExecution.refreshAiBadges(Path.of(execution.getValidationReportFilePath()));
		}
	}

	/**
	 * The order is fixed. Playlist data comes first. For each test come the journey start, the
	 * must-fail flag, the header, its actions and then the test footer. After all tests come the
	 * audit, the must-fail section and the playlist footer.
	 */
	private void writePlaylist(Suite suite, HtmlReportPlaylist playlist) throws IOException {
		// At a devReport level above 1, true is passed to HtmlReportAction.build; at 3 or more,
		// each action's media source is attached, and below that null is passed.
		final int level = context.reportSettings().devReport();
		playlist.processPlaylistData();
		for (ReportTest test : reader.getTests(suite)) {
			final String testName = test.info().getTestName();
			RgaaJourney.execution().start(suite.getName(), testName);
			playlist.mustFail(test.info());
			playlist.processPlaylistTestInfo(context.contentFilter().filter(testOpen(suite, test)));
			for (ReportAction reportAction : test.actions()) {
				final var action = reportAction.action();
				// Only RGAA and security actions feed the playlist audit, each with its value.
				if (AuditScores.RGAA_ACTION.equals(action.getType()) || AuditScores.SECURITY_ACTION.equals(action.getType())) {
					playlist.audit(action.getType(), action.getValue());
				}
				// Only the action HTML is filtered. The journey anchor placeholder is then
				// replaced with the next anchor for this suite and test. The network declarations
				// and the visual timeline block are appended after filtering, so they are never
				// stripped.
				final String html = context.contentFilter().filter(HtmlReportAction.build(action, reportAction.atsLine(), reportAction.duration(), reportAction.message(),
						HtmlActionUtils.getActionUrl(test.info(), action.getScript(), String.valueOf(reportAction.atsLine())), level > 1))
						.replace(RgaaJourney.ANCHOR, RgaaJourney.execution().nextAnchor(suite.getName(), testName)) + declarations(test, action)
						+ (test.visual() == null ? "" : test.visual().actionBlock(reportAction.timeLine()));
				RgaaJourney.execution().add(suite.getName(), testName, action);
				// The fourth argument is true when a heal proposal is registered for this action's
				// script and line.
				playlist.processPlaylistTestAction(html, level >= 3 ? reportAction.mediaSrc() : null, action.getType(),
						HealProposalRegistry.findByLocation(action.getScript(), action.getLine()) != null, true);
			}
			playlist.processTestCaseFooter();
		}
		playlist.processPlaylistAudit();
		playlist.processPlaylistMustFail();
		playlist.processPlaylistFooter();
	}

	/** The network checks and variables of the channel a channel-start action started, when it recorded its traffic. */
	private static String declarations(ReportTest test, Action action) {
		// Only an ActionChannelStart with a channel looks up declarations, keyed by channel name.
		// Any other action, or a channel missing from the test's network map, yields an empty
		// string.
		final ReportContextExecutionReader.NetworkDeclarations network = "ActionChannelStart".equals(action.getType()) && action.getChannel() != null
				? test.network().get(action.getChannel().getName()) : null;
		return network == null ? "" : NetworkDeclarationsBuilder.build(action.getChannel().getName(), network.checks(), network.variables());
	}

	/**
	 * The opening of a test block: its status, name, groups, duration, what its AI visual check
	 * returned, when it failed its error and where, and its declared network rules.
	 */
	private String testOpen(Suite suite, ReportTest test) {
		final TestSummary summary = test.summary();
		// A test counts as failed only when its status equals the FAIL value; any other status
		// renders as test-pass.
		final boolean failed = Constants.Status.FAIL.getValue().equals(summary.getStatus());
		// Each group becomes a linked tag and the tags are joined with no separator, so a test
		// with no groups adds an empty string.
		final String groups = summary.getGroups().stream()
				.map(g -> GroupTagBuilder.buildExecutionGroupTagWithLink(context.project().getProperties().executionGroups(), g, context.project().getProjectUuid()))
				.collect(Collectors.joining());
		// The error block appears only for a failed test with a non-null error. Its location reads
		// script name, ".ats:" and line, for example login.ats:12.
		final String error = failed && summary.getError() != null ? "<div class='test-error'><span class='test-error-where'>" + RichText.toText(summary.getErrorScriptName())
				+ ".ats:" + summary.getErrorLine() + "</span> " + RichText.toText(summary.getError()) + "</div>" : "";
		// Long.parseLong throws NumberFormatException if executionTime is not an integer string.
		// The last argument joins the visual banner, the error, the rules of only the first
		// network entry in map order, and a timeline marker keyed by suite, "/", test name and
		// SUFFIXE.
		return String.format(TEST_OPEN, failed ? "test-fail" : "test-pass", RichText.toText(test.info().getTestName()), RichText.toText(suite.getName()),
				Constants.SummaryStatus.fromNumericValue(summary.getStatus()).getSummaryReportIcon(),
				HtmlActionUtils.getActionUrl(test.info(), test.info().getTestName(), "0"), RichText.toText(test.info().getTestName()), groups,
				TimeUtil.formatExecutionTime(Long.parseLong(summary.getExecutionTime())), summary.getCalculatedActionsCount(),
				(test.visual() == null ? "" : test.visual().banner()) + error + test.network().values().stream().findFirst().map(n -> NetworkRulesBuilder.build(n.rules())).orElse("") + NetworkTimelineReport.marker(suite.getName() + "/" + test.info().getTestName() + NetworkTimelineReport.SUFFIXE));
	}
}
