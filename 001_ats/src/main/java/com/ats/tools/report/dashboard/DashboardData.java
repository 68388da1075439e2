package com.ats.tools.report.dashboard;

import java.util.List;
import java.util.Map;

public class DashboardData {

	public DashboardData() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setProjectName(String value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setProjectVersion(String value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setProjectDescription(String value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setTotalScripts(int value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setTotalActions(int value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setTotalCallscripts(int value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setHealthScore(int value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setIsolatedScriptsCount(int value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setReferencedScriptsCount(int value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setAverageActions(double value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setActionDistribution(int[] value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setTopScriptsByActions(List<String[]> value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setAuthors(Map<String, Integer> value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setGitAvailable(boolean value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setGitTotalCommits(int value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setCommitsByAuthor(Map<String, Integer> value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setCommitTimeline(Map<String, Integer> value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setEditorAvailable(boolean value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setEditorAdds(int value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setEditorUpdates(int value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setEditorDeletes(int value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setEditorTotalEvents(int value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setEditorAddTimeline(Map<String, Integer> value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setHeatmapDays(List<String> value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setHeatmapData(List<int[]> value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setHeatmapMax(int value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setGitHeatmapDays(List<String> value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setGitHeatmapData(List<int[]> value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setGitHeatmapMax(int value) {
		throw new UnsupportedOperationException("not written yet");
	}
}
