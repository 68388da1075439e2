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

	public record ActionTraffic(String id, String type, int line, long timeLine, long duration, boolean passed, Image image, List<NetworkEntry> entries) {
	}
}
