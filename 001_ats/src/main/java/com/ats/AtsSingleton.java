package com.ats;

import com.ats.driver.AtsSystemProxy;
import com.ats.executor.channels.Channel;
import com.ats.generator.ATS;
import com.ats.script.ProjectToken;
import com.ats.tools.logger.ExecutionLogger;
import java.io.File;
import java.nio.file.Path;

public class AtsSingleton {

	public static AtsSingleton getInstance() {
		throw new UnsupportedOperationException("not written yet");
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
		throw new UnsupportedOperationException("not written yet");
	}

	public ExecutionLogger getLogger() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void updateLogger(ExecutionLogger logger) {
		throw new UnsupportedOperationException("not written yet");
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
