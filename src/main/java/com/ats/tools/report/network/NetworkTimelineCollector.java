package com.ats.tools.report.network;

import com.ats.tools.report.models.Image;
import com.ats.tools.report.network.models.NetworkEntry;
import java.util.ArrayList;
import java.util.List;

/**
 * The actions of one test on a channel that records its traffic, each with the requests sent while it
 * ran: what the network timeline of the test is drawn from.
 */
public class NetworkTimelineCollector {

	private final String suiteName;
	private final String testName;
	/**
	 * Kept in the order add was called, which is the order the timeline draws.
	 */
	private final List<NetworkTimelineCollector.ActionTraffic> actions = new ArrayList<>();

	public NetworkTimelineCollector(String suiteName, String testName) {
		this.suiteName = suiteName;
		this.testName = testName;
	}

	/** Adds an action, in the order the actions ran. */
	public void add(NetworkTimelineCollector.ActionTraffic action) {
		// Duplicates are kept; the same action added twice is drawn twice.
		actions.add(action);
	}

	/**
	 * The live list, not a copy; changes to it change the collector.
	 */
	public List<NetworkTimelineCollector.ActionTraffic> getActions() {
		return actions;
	}

	public String getSuiteName() {
		return suiteName;
	}

	public String getTestName() {
		return testName;
	}

	/** @return true when at least one action sent a request */
	public boolean hasTraffic() {
		// Every action's entries must be non-null, as isEmpty is called on each; no actions gives
		// false.
		return actions.stream().anyMatch(a -> !a.entries().isEmpty());
	}

	/**
	 * One action of the test with the requests sent while it ran.
	 *
	 * @param id       id of the action
	 * @param type     simple class name of the action, e.g. "ActionCallScript"
	 * @param line     line of the action in its script
	 * @param timeLine start of the action on the test's time line, in milliseconds
	 * @param duration duration of the action, in milliseconds
	 * @param passed   true when the action passed
	 * @param image    picture of the action, null when none
	 * @param entries  the requests sent while the action ran
	 */
	public record ActionTraffic(String id, String type, int line, long timeLine, long duration, boolean passed, Image image, List<NetworkEntry> entries) {
	}
}
