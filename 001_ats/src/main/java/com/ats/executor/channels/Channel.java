package com.ats.executor.channels;

import com.ats.executor.ActionStatus;
import com.ats.executor.drivers.engines.IDriverEngine;
import com.ats.tools.performance.proxy.recorder.NetworkTrafficRecorder;

public class Channel {

	public String getSource() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getUrl() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Object executeScript(ActionStatus status, String script) {
		throw new UnsupportedOperationException("not written yet");
	}

	public ActionStatus newActionStatus() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Channel.AtsProxy getAtsProxy() {
		throw new UnsupportedOperationException("not written yet");
	}

	public IDriverEngine getDriverEngine() {
		throw new UnsupportedOperationException("not written yet");
	}

	public byte[] getPageScreenShot() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void updateVisualAction(int code, long duration) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static class AtsProxy {

		public NetworkTrafficRecorder getNetworkTrafficRecorder() {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
