package com.ats.tools.report.network;

import com.ats.tools.report.models.Image;
import com.ats.tools.report.network.models.NetworkEntry;
import java.util.List;

public class NetworkTimelineCollector {

	public List<NetworkTimelineCollector.ActionTraffic> getActions() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getSuiteName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getTestName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean hasTraffic() {
		throw new UnsupportedOperationException("not written yet");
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
