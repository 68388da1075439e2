package com.ats.executor;

import com.ats.AtsSingleton;
import com.ats.driver.ai.tools.RecentActionsBuffer;
import com.ats.executor.channels.Channel;
import com.ats.executor.visualcheck.VisualCheck;
import com.ats.generator.variables.CalculatedValue;
import com.ats.generator.variables.Variable;
import com.ats.generator.variables.parameter.Parameter;
import com.ats.generator.variables.parameter.ParameterList;
import com.ats.recorder.VisualRecorder;
import com.ats.script.Project;
import com.ats.script.Script;
import com.ats.script.actions.Action;
import com.ats.script.actions.ActionExecute;
import com.ats.script.actions.ActionRecallScript;
import com.ats.script.actions.IActionCondition;
import com.ats.tools.logger.ExecutionLogger;
import com.ats.tools.logger.levels.AtsFailError;
import com.ats.tools.logger.levels.AtsLogger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.testng.ITestContext;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;

/**
 * A script being run: the base of the classes generated from the scripts. It runs the actions one by
 * one with {@link #exec(int, Action)}, holds the channels (those of the top script, shared with the
 * scripts it calls), the variables, the parameters and the returned values.
 */
public class ActionTestScript extends Script {

	private ExecutionLogger logger;
	/**
	 * A script is its own top until setTopScript. A called script then hands its channels, suite
	 * parameters and results to the top one.
	 */
	private ActionTestScript topScript = this;
	private String testName = getClass().getName();

	private final Map<String, Channel> channels = new LinkedHashMap<>();
	private Channel currentChannel;
	private String channelStartBrowserProvider;

	private static final String BROWSER_PROVIDER_OPTION = "browser-provider";

	private ParameterList parameterList = new ParameterList(0);
	private String[] returnValues = new String[0];
	private final Map<String, String> testParameters = new HashMap<>();
	private final Recorder recorder = new Recorder();
	private final TestStatus status = new TestStatus();
	private final NetworkRecording networkRecording = new NetworkRecording();
	private Project project;
	private int recallDepth;
	private int recallLine = -1;
	private VisualRecorder visualRecorder;

	public ActionTestScript() {
		this(AtsSingleton.getInstance().getLogger());
	}

	public ActionTestScript(ExecutionLogger logger) {
		this.logger = logger;
	}

	/**
	 * Runs the script a project names to start or end its executions; its first parameter is the moment.
	 *
	 * @param script the qualified name of the script, nothing is run when it is null or blank
	 * @param moment "start" or "end"
	 */
	public static void runProjectExecutionScript(String script, String moment) {
		if (script == null || script.isBlank()) {
			return;
		}
		try {
			// The class needs a public no-argument constructor. Any failure, AtsFailError
			// included, is only written as a warning, so these scripts never stop the run.
			final ActionTestScript ts = (ActionTestScript) Class.forName(script.trim()).getDeclaredConstructor().newInstance();
			final ParameterList parameters = new ParameterList(0);
			parameters.addParameter(new Parameter(0, moment));
			ts.setParameterList(parameters);
			try {
				ts.runTestMain();
			} finally {
				// The channels the script opened are closed even when it throws.
				ts.closeChannels();
			}
		} catch (ReflectiveOperationException | RuntimeException | AtsFailError e) {
			AtsLogger.printWarning("project execution " + moment, script + " -> " + e.getMessage());
		}
	}

	/** Takes the parameters of the suite when TestNG starts the test. */
	@BeforeClass(alwaysRun = true)
	public void beforeAtsTest(ITestContext context) {
		testParameters.putAll(context.getCurrentXmlTest().getAllParameters());
		status.setSuiteName(context.getSuite().getName());
		networkRecording.start = System.currentTimeMillis();
		visualRecorder = VisualRecorder.start(testName, status.getSuiteName(), testParameters);
	}

	/** Closes the channels the test left open. */
	@AfterClass(alwaysRun = true)
	public void afterAtsTest() {
		closeChannels();
		if (visualRecorder != null) {
			visualRecorder.finish(!status.failed);
			// the screenshots of the recording, once written, are sent to the visual check when it is asked
			VisualCheck.afterRecording(this, visualRecorder.getFolder(), testName, logger);
		}
	}

	/**
	 * Runs the actions of the script, the <code>testMain</code> its generated class defines.
	 *
	 * @throws AtsFailError when an action stops the test
	 */
	public void runTestMain() {
		try {
			getClass().getMethod("testMain").invoke(this);
		} catch (InvocationTargetException e) {
			// The cause is thrown again so callers see the AtsFailError of an action rather than
			// the reflection wrapper; a checked cause is wrapped.
			if (e.getCause() instanceof RuntimeException re) {
				throw re;
			}
			if (e.getCause() instanceof Error er) {
				throw er;
			}
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(getClass().getName() + " has no testMain", e);
		}
	}

	/** Declares a variable of a generated script with its value. */
	public Variable createVariable(String name, CalculatedValue value) {
		final Variable variable = getVariable(name, true);
		variable.setData(value.getCalculated());
		return variable;
	}

	/**
	 * Ends the actions of a generated script: a test whose failed actions let it go on
	 * (<code>testfail</code>) fails now.
	 */
	public void endTest() {
		// Only the top script closes the network recordings and fails the test; exec marks the
		// failures of a called script in the status of the top one.
		if (topScript == this) {
			channels.values().forEach(c -> networkRecording.finish(this, c));
			checkNetwork();
		}
		if (topScript == this && status.failed) {
			throw new AtsFailError(testName + ": some actions failed");
		}
	}

	public ExecutionLogger getLogger() {
		return logger;
	}

	//-------------------------------------------------------------------------------------------------
	// channels
	//-------------------------------------------------------------------------------------------------

	public Channel getCurrentChannel() {
		return topScript == this ? currentChannel : topScript.getCurrentChannel();
	}

	/** Starts a channel that becomes the current one; a failure is written in the status. */
	public void startChannel(ActionStatus status, String name, String browser, List<String> options) {
		if (topScript != this) {
			topScript.startChannel(status, name, browser, options);
			return;
		}
		// A name already open is only made current; the browser and options are not read again.
		if (channels.containsKey(name)) {
			switchChannel(name);
			status.setNoError(name);
			return;
		}
		// the options are read trimmed, as a line typed in the REPL gives them with their spaces
		options = options.stream().map(String::trim).toList();
		// The value of the first "browser-provider = grid" option, "grid", is kept on the top
		// script for the channel being built to read. It stays until the next start.
		channelStartBrowserProvider = options.stream().filter(o -> o.startsWith(BROWSER_PROVIDER_OPTION) && o.contains("="))
				.map(o -> o.substring(o.indexOf('=') + 1).trim()).findFirst().orElse(null);
		try {
			final Channel channel = new Channel(this, name, browser, options);
			// Put before switching, as switchChannel looks the channel up by its name.
			channels.put(name, channel);
			networkRecording.watch(channel);
			switchChannel(name);
			status.setNoError(name);
		} catch (IllegalStateException e) {
			// Only an IllegalStateException of the start becomes a status; any other exception
			// goes to the caller.
			status.setError(ActionStatus.CHANNEL_START_ERROR, e.getMessage());
		}
	}

	/** Makes the channel of this name the current one. */
	public void switchChannel(String name) {
		currentChannel = channels.get(name);
		AtsSingleton.getInstance().setCurrentChannel(currentChannel);
	}

	/** Closes a channel, the current one when the name is empty; the last one started becomes current. */
	public void closeChannel(ActionStatus status, String name) {
		if (topScript != this) {
			topScript.closeChannel(status, name);
			return;
		}
		final Channel channel = name == null || name.isEmpty() ? currentChannel : channels.get(name);
		if (channel == null) {
			status.setError(ActionStatus.CHANNEL_NOT_FOUND, "no channel " + (name == null ? "" : name));
			return;
		}
		// Removed by value, which also covers the current channel found without a name.
		channels.values().remove(channel);
		networkRecording.finish(this, channel);
		channel.close();
		status.setNoError(channel.getName());
		currentChannel = null;
		// Switching to each remaining name in turn leaves the last one started current, as the map
		// keeps the order of insertion. With none left, the shared channel is cleared too.
		channels.keySet().forEach(this::switchChannel);
		if (currentChannel == null) {
			AtsSingleton.getInstance().setCurrentChannel(null);
		}
	}

	/** Closes every channel still open. */
	public void closeChannels() {
		// A copy of the names, since each close removes its channel from the map.
		new ArrayList<>(channels.keySet()).forEach(n -> closeChannel(new ActionStatus(), n));
	}

	//-------------------------------------------------------------------------------------------------
	// execution
	//-------------------------------------------------------------------------------------------------

	/**
	 * Runs an action, unless its condition is false, and reports it to the top script. A failed
	 * action that stops the test throws an {@link AtsFailError}.
	 *
	 * @param line the rank of the action in its script
	 */
	public void exec(int line, Action action) {
		// A skipped action is neither recorded nor counted as a failure.
		if (action instanceof IActionCondition conditional && conditional.getCondition() != null && !conditional.getCondition().evaluate()) {
			logger.sendInfo(action.getClass().getSimpleName(), "line " + line + ": skipped, condition false: " + conditional.getCondition().getText());
			return;
		}
		final Channel channel = getCurrentChannel();
		if (channel != null) {
			// until the action is recorded, a change of its result (a heal) is in its own status
			channel.setVisualAction(null);
		}
		final String networkPage = getTopScript().networkRecording.actionStarted(channel, line, action);
		// Counted before the action runs, so its record keeps the rank it started at even when the
		// action records more.
		final int recorded = getTopScript().visualRecorder == null ? 0 : getTopScript().visualRecorder.recorded();
		action.execute(this, testName, line, 0);

		final ActionStatus actionStatus = action.getStatus();
		getTopScript().networkRecording.actionEnded(channel, networkPage, actionStatus);
		getTopScript().actionFinished(testName, line, action, actionStatus.getCode(), recorded);

		if (!actionStatus.isPassed()) {
			// An action that has no stop policy stops at its first failure. TEST_CONTINUE_PASS
			// lets a failure go uncounted, other policies fail the test, and only TEST_STOP_FAIL
			// stops it here.
			final int stopPolicy = action instanceof ActionExecute execute ? execute.getStopPolicy() : ActionExecute.TEST_STOP_FAIL;
			if (stopPolicy != ActionExecute.TEST_CONTINUE_PASS) {
				getTopScript().status.failed = true;
			}
			if (stopPolicy == ActionExecute.TEST_STOP_FAIL) {
				throw new AtsFailError(testName + " line " + line + ": " + actionStatus.getFailMessage());
			}
		}
		// The traffic is checked after every action that did not stop the test, always on the top
		// script.
		getTopScript().checkNetwork();
	}

	/**
	 * Reads a line of the <code>[ats-network]</code> section of the script, at its line; a line
	 * that is no declaration is only told.
	 */
	public void network(int line, String declaration) {
		if (!getTopScript().networkRecording.declare(this, line, declaration)) {
			logger.sendWarning("network", getClass().getName() + " line " + line + ": not a network declaration: " + declaration);
		}
	}

	/**
	 * Applies the stop policy of the network declarations the traffic broke: the test fails, and
	 * stops at once unless the declaration says <code>testfail</code>.
	 */
	private void checkNetwork() {
		for (NetworkRecording.Violation v = networkRecording.takeViolation(); v != null; v = networkRecording.takeViolation()) {
			logger.sendError("network-check", v.message());
			status.failed = true;
			// A stop policy of 0 throws at the first such violation; the ones after it stay to be
			// taken by the next check.
			if (v.stopPolicy() == 0) {
				throw new AtsFailError(v.message());
			}
		}
	}

	public ActionTestScript getTopScript() {
		return topScript;
	}

	public void setTopScript(ActionTestScript script) {
		this.topScript = script;
		// The called script writes to the logger of the top script.
		this.logger = script.getLogger();
	}

	/** Writes the result of an action, recorded after the others, and keeps it among the recent actions. */
	public void actionFinished(String testName, int line, Action action, int code) {
		// Integer.MAX_VALUE as rank puts the record after all the others.
		actionFinished(testName, line, action, code, Integer.MAX_VALUE);
	}

	/** Writes the result of an action, recorded at the rank it started at, and keeps it among the recent actions. */
	public void actionFinished(String testName, int line, Action action, int code, int recorded) {
		final ActionStatus actionStatus = action.getStatus();
		final String type = action.getClass().getSimpleName();
		logger.sendAction(type, line, actionStatus);
		getRecentActions().push(new RecentActionsBuffer.RecentAction(type, line, code >= ActionStatus.ACTION_OK,
				actionStatus.getDuration(), actionStatus.getMessage()));
		if (visualRecorder != null) {
			visualRecorder.record(testName, line, action, recorded);
		}
	}

	//-------------------------------------------------------------------------------------------------
	// parameters, values
	//-------------------------------------------------------------------------------------------------

	public void setParameterList(ParameterList list) {
		this.parameterList = list;
	}

	public ParameterList getParameterList() {
		return parameterList;
	}

	@Override
	public String getParameterValue(String name, String defaultValue) {
		final String value = parameterList.getValue(name);
		return value != null ? value : defaultValue;
	}

	public String[] getReturnValues() {
		return returnValues;
	}

	public void setReturnValues(String... values) {
		this.returnValues = values;
	}

	public String getTestName() {
		return testName;
	}

	public void setTestName(String testName) {
		this.testName = testName;
	}

	/** The parameters of the suite running the test. */
	public Map<String, String> getTestParameters() {
		return topScript == this ? testParameters : topScript.getTestParameters();
	}

	/** The value of <code>$var(name)</code>, once the answers under way that a <code>set-var</code> of this name takes have come. */
	@Override
	public String getVariableValue(String name) {
		// Waits for the answers that set the variable before reading it, so its value is not read
		// too early.
		getTopScript().networkRecording.awaitVariable(getCurrentChannel(), name);
		return super.getVariableValue(name);
	}

	/** The value of <code>$env(name)</code>: a parameter of the suite first. */
	@Override
	public String getEnvironmentValue(String name, String defaultValue) {
		final String value = getTestParameters().get(name);
		// A suite parameter wins over the value the base class finds.
		return value != null ? value : super.getEnvironmentValue(name, defaultValue);
	}

	/** The project of the working folder, where a test is run. */
	public Project getProjectData() {
		if (project == null) {
			// Read once, from the working folder, on first use.
			project = Project.getProjectData(new File(System.getProperty("user.dir")), null, null);
		}
		return project;
	}

	@Override
	public String getProjectVariableValue(String name) {
		final Project p = getProjectData();
		return p != null && p.isValidated() && p.getVariables() != null ? p.getVariables().get(name) : null;
	}

	public ActionTestScript.Recorder getRecorder() {
		return recorder;
	}

	public ActionTestScript.TestStatus getStatus() {
		return status;
	}

	/** The recording of the actions of the test for the reports, null when the run writes none. */
	public VisualRecorder getVisualRecorder() {
		return visualRecorder;
	}

	//-------------------------------------------------------------------------------------------------
	// recall
	//-------------------------------------------------------------------------------------------------

	/** How many recalls are running the script again, 0 when none. */
	public int getRecallDepth() {
		return recallDepth;
	}

	/** The line of the recall running the script again. */
	public int getRecallLine() {
		return recallLine;
	}

	public void updateRecallLine(int line) {
		this.recallLine = line;
	}

	/**
	 * Runs the script again from its start, until it has run <code>loop</code> times, with the
	 * parameters the recall gives. A run started by this recall that reaches it again goes on past it.
	 */
	public void restart(int loop, ActionRecallScript action, Channel channel, int line, String testName) {
		// The run a recall started reaches the same recall again and goes on past it, instead of
		// starting runs inside runs.
		if (recallDepth > 0 && recallLine == line) {
			return;
		}
		recallDepth++;
		recallLine = line;
		try {
			// The run under way is the first, so a loop of 3 gives runs 2 and 3, and a loop of 1
			// or less runs nothing more.
			for (int run = 2; run <= loop; run++) {
				if (action.getUpdaters() != null) {
					final ParameterList parameters = new ParameterList(run - 1);
					for (int i = 0; i < action.getUpdaters().size(); i++) {
						// The updaters are calculated again at each run.
						parameters.addParameter(new Parameter(i, action.getUpdaters().get(i).getValue().getCalculated()));
					}
					parameterList = parameters;
				}
				action.updateRecallDataCache(action.getRecallData(run, loop));
				if (channel != null) {
					switchChannel(channel.getName());
				}
				logger.sendInfo("recall", testName + " run " + run + "/" + loop);
				runTestMain();
			}
		} finally {
			// The depth comes back down even when a run throws; recallLine keeps the last line.
			recallDepth--;
		}
	}

	/** The browser provider the channel being started names with its option <code>browser-provider = name</code>; null when none. */
	public String getChannelStartBrowserProvider() {
		return topScript == this ? channelStartBrowserProvider : topScript.getChannelStartBrowserProvider();
	}

	/** The last result an action recorded for the visual report. */
	public static class Recorder {

		private int code;
		private long duration;
		private String value;
		private String data;

		public void update(int code, long duration, String value) {
			update(code, duration, value, null);
		}

		public void update(int code, long duration, String value, String data) {
			this.code = code;
			this.duration = duration;
			this.value = value;
			this.data = data;
		}

		public int getCode() {
			return code;
		}

		public long getDuration() {
			return duration;
		}

		public String getValue() {
			return value;
		}

		public String getData() {
			return data;
		}
	}

	/** The state of the test: its suite and whether an action made it fail. */
	public static class TestStatus {

		private String suiteName;
		private boolean failed;

		public String getSuiteName() {
			return suiteName;
		}

		public void setSuiteName(String suiteName) {
			this.suiteName = suiteName;
		}

		public boolean isFailed() {
			return failed;
		}
	}
}
