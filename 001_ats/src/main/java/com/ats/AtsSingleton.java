package com.ats;

import com.ats.driver.AtsSystemProxy;
import com.ats.executor.channels.Channel;
import com.ats.generator.ATS;
import com.ats.script.ProjectToken;
import com.ats.tools.logger.ExecutionLogger;
import java.io.File;
import java.nio.file.Path;

/**
 * What a run of the toolkit shares: its logger, the channel in use, its output folders.
 */
public class AtsSingleton {

	private static final AtsSingleton INSTANCE = new AtsSingleton();

	private ExecutionLogger logger = new ExecutionLogger(System.out, "info", "");
	private Channel currentChannel;

	public static AtsSingleton getInstance() {
		return INSTANCE;
	}

	public static AtsSingleton.Tracker getTrackerInstance() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ATS getAts() {
		throw new UnsupportedOperationException("not written yet");
	}

	public AtsSystemProxy getProxy() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Channel getCurrentChannel() {
		return currentChannel;
	}

	/** The channel of the running test, set by the test script as channels start, switch and close. */
	public void setCurrentChannel(Channel channel) {
		this.currentChannel = channel;
	}

	public ExecutionLogger getLogger() {
		return logger;
	}

	public void updateLogger(ExecutionLogger logger) {
		this.logger = logger;
	}

	public void updateLogger(String logsType, Path outputFolder) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getMaxTryImageRecognition() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getWebServiceTimeOut() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getMaxTryWebservice() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ProjectToken getProjectToken(String name) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setJsonSuitesFilePath(String path) {
		throw new UnsupportedOperationException("not written yet");
	}

	public File getJsonSuitesFile() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setAtsOutputFolder(Path folder) {
		throw new UnsupportedOperationException("not written yet");
	}

	public Path getAtsOutputFolder() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setProjectPath(String path) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static class Tracker {

		public String startSuite(String suiteName) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void endSuite(String trackerId) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void startExecution(String projectId, String projectUuid, String suites) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void stopExecution() {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
