package com.ats.recorder;

import com.ats.AtsSingleton;
import com.ats.executor.channels.Channel;
import com.ats.executor.visualcheck.VisualCheck;
import com.ats.script.ScriptHeader;
import com.ats.script.actions.Action;
import com.ats.script.actions.ActionExecute;
import com.ats.tools.Utils;
import com.ats.tools.logger.levels.AtsLogger;
import com.ats.tools.report.AMF3Encoder;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What a test records for the reports, in the folder of its suite under the output folder of the
 * run: its actions as XML (<code>&lt;test&gt;_xml/actions.xml</code>) and, when the report level
 * asks for screenshots, its visual recording (<code>&lt;test&gt;.atsv</code>), the actions with a
 * screenshot taken after each of them, in AMF3.
 */
public class VisualRecorder {

	/** Name of the actions file in the XML folder of a test. */
	public static final String ACTIONS_FILE = "actions.xml";
	/** End of the name of the XML folder of a test. */
	public static final String XML_FOLDER = "_xml";
	/** End of the name of the visual recording of a test. */
	public static final String ATSV = ".atsv";

	/**
	 * A moving screen costs at most 4 waits of 250 ms, about 1 second, plus the time of the
	 * screenshots.
	 */
	private static final int SETTLE_TRIES = 4;
	private static final int SETTLE_DELAY = 250;

	private final Path folder;
	private final String testName;
	private final boolean screenshots;
	/**
	 * Set once, when the recorder is built; finish measures the duration from here and it is the
	 * "started" attribute, in epoch milliseconds.
	 */
	private final long started = System.currentTimeMillis();
	private final Document document;
	private final Element actions;
	/**
	 * Kept in the order the actions ended. This differs from the XML, where a caller is put before
	 * the actions it ran.
	 */
	private final List<VisualAction> visualActions = new ArrayList<>();

	private VisualRecorder(Path folder, String testName, String suiteName, Map<String, String> parameters, boolean screenshots) throws ParserConfigurationException {
		this.folder = folder;
		this.testName = testName;
		this.screenshots = screenshots;
		this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		final Element root = document.createElement("test");
		root.setAttribute("name", testName);
		root.setAttribute("suite", suiteName);
		root.setAttribute("started", String.valueOf(started));
		document.appendChild(root);
		parameters.forEach((name, value) -> {
			final Element parameter = document.createElement("parameter");
			parameter.setAttribute("name", name);
			parameter.setAttribute("value", value);
			root.appendChild(parameter);
		});
		actions = document.createElement("actions");
		root.appendChild(actions);
	}

	/**
	 * Starts the recording of a test; null when the run has no output folder.
	 *
	 * @param parameters the parameters of the suite, its <code>ats-report</code> level among them
	 */
	public static VisualRecorder start(String testName, String suiteName, Map<String, String> parameters) {
		final Path output = AtsSingleton.getInstance().getAtsOutputFolder();
		if (output == null) {
			return null;
		}
		try {
			// Screenshots are kept only when the higher of the run and suite levels reaches
			// VisualCheck.REPORT_LEVEL.
			return new VisualRecorder(output.resolve(suiteName), testName, suiteName, parameters,
					reportLevel(parameters.get("ats-report")) >= VisualCheck.REPORT_LEVEL);
		} catch (ParserConfigurationException e) {
			AtsLogger.printWarning("report recording", e.getMessage());
			return null;
		}
	}

	/** The report level of the run: <code>ats-report</code> (or ATS_REPORT, or the suite's parameter). */
	static int reportLevel(String suiteReportLevel) {
		// The system property wins over the environment variable when both are set. Example: a run
		// at 1 and a suite at 3 give 3.
		final int level = Utils.string2Int(System.getProperty("ats-report", System.getenv("ATS_REPORT")), 0);
		return Math.max(level, Utils.string2Int(suiteReportLevel, 0));
	}

	/** The number of actions recorded so far. */
	public int recorded() {
		// Only record adds children to actions, so this counts the actions recorded.
		return actions.getChildNodes().getLength();
	}

	/**
	 * Records an action that ended, before the actions it ran (those of a called script).
	 *
	 * @param scriptName the qualified name of the script of the action
	 * @param line       the rank of the action in its script
	 * @param recorded   the number of actions {@link #recorded()} when it started
	 */
	public void record(String scriptName, int line, Action action, int recorded) {
		final int dot = scriptName.lastIndexOf('.');
		// A name without a dot gives an empty package and the whole name; lastIndexOf gives -1, so
		// substring(0) keeps it all.
		final ScriptHeader header = new ScriptHeader(dot < 0 ? "" : scriptName.substring(0, dot), scriptName.substring(dot + 1));
		final Element element = action.getXmlElement(document, header, line);
		final Element logs = document.createElement("logs");
		logs.setTextContent(action.getActionLogs(scriptName, line, new JsonObject()).toString());
		element.appendChild(logs);
		// The actions of a called script were appended after the caller started. Inserting at the
		// caller's starting count puts the caller first. Example: 3 recorded at start, 2 added by
		// the call; the caller goes to index 3, before them. When nothing was added, item returns
		// null and insertBefore appends.
		actions.insertBefore(element, actions.getChildNodes().item(recorded));

		if (action instanceof ActionExecute execute) {
			final VisualAction visual = execute.getVisualAction();
			// Without a channel there is no screenshot, but the visual action is still listed.
			if (action.getCurrentChannel() != null) {
				if (screenshots) {
					// A failing screenshot leaves the visual action without an image rather than
					// failing the action.
					try {
						visual.addImage(VisualCheck.wantsSettledScreens() ? settled(action.getCurrentChannel(), visual)
								: action.getCurrentChannel().getPageScreenShot());
					} catch (RuntimeException e) {
						// a channel closed by the action has no screen left
					}
				}
				action.getCurrentChannel().setVisualAction(visual);
			}
			visualActions.add(visual);
		}
	}

	/**
	 * The screen once it stopped moving, for the visual check: a screenshot equal to the one before,
	 * taken at most {@value #SETTLE_TRIES} times; a screen still moving is marked as still loading.
	 */
	private static byte[] settled(Channel channel, VisualAction visual) {
		// One shot, then up to four more. It returns as soon as two shots in a row are equal, byte
		// for byte.
		byte[] shot = channel.getPageScreenShot();
		for (int i = 0; i < SETTLE_TRIES; i++) {
			try {
				Thread.sleep(SETTLE_DELAY);
			} catch (InterruptedException e) {
				// The interrupt flag is set again so the caller still sees it. The last shot is
				// returned without marking the screen as loading.
				Thread.currentThread().interrupt();
				return shot;
			}
			final byte[] next = channel.getPageScreenShot();
			if (Arrays.equals(shot, next)) {
				return next;
			}
			shot = next;
		}
		// Reached only when all four tries differed. A missing time line is given as 0.
		VisualCheck.markStillLoading(visual.getScript(), visual.getLine(), visual.getTimeLine() == null ? 0 : visual.getTimeLine());
		return shot;
	}

	/**
	 * Records the network declarations of the test and, for a channel that recorded its traffic, their
	 * verdicts and the values they took, which the report shows under the start of that channel.
	 *
	 * @param rules     the declarations, as {kind, text}
	 * @param verdicts  the verdicts, as {state, declaration, cause, detail}
	 * @param variables the values taken, as {name, source, value}
	 */
	public void network(String channel, List<String[]> rules, List<String[]> verdicts, List<String[]> variables) {
		final Element network = document.createElement("network");
		network.setAttribute("channel", channel);
		// Map.of rejects null values, so none of the three lists may be null. Its iteration order
		// is not specified, so the kinds can come in any order. Within a kind, rows keep their
		// list order.
		Map.of("rule", rules, "check", verdicts, "variable", variables).forEach((name, rows) -> rows.forEach(row -> {
			final Element element = document.createElement(name);
			for (int i = 0; i < row.length; i++) {
				// Values are positional attributes v0, v1… in the order the parameter docs give. A
				// null value is written as an empty attribute.
				element.setAttribute("v" + i, row[i] == null ? "" : row[i]);
			}
			network.appendChild(element);
		}));
		// Appended after the actions element; one network element per call, so one per channel.
		document.getDocumentElement().appendChild(network);
	}

	/** Where the recording is written: the folder of the suite in the output folder. */
	public Path getFolder() {
		return folder;
	}

	/** Ends the recording: writes the actions file and, with screenshots, the visual recording. */
	public void finish(boolean passed) {
		final Element root = document.getDocumentElement();
		// Measured from the construction of the recorder, not from the first action.
		root.setAttribute("duration", String.valueOf(System.currentTimeMillis() - started));
		root.setAttribute("passed", String.valueOf(passed));
		try {
			final Path xml = folder.resolve(testName + XML_FOLDER);
			// This also creates the suite folder, which the .atsv file written below needs.
			Files.createDirectories(xml);
			final var transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(xml.resolve(ACTIONS_FILE).toFile()));
			if (screenshots) {
				// Resources close in reverse order: the encoder first, then the buffered stream.
				try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(folder.resolve(testName + ATSV))); AMF3Encoder encoder = new AMF3Encoder(out)) {
					for (VisualAction visual : visualActions) {
						encoder.write(visual);
					}
				}
			}
		} catch (IOException | TransformerException e) {
			AtsLogger.printWarning("report recording", testName + " -> " + e.getMessage());
		}
	}
}
