/*
 * Holds a project dashboard's figures as plain mutable properties. Each private field has one
 * getter that returns it and one setter that overwrites it. Nothing is checked, derived or
 * defaulted beyond Java's own defaults of 0, false and null. No setter touches any field but its
 * own, so keeping related figures consistent is up to whoever fills the object.
 */
package com.ats.tools.report.dashboard;

import java.util.List;
import java.util.Map;

/**
 * The figures of a project dashboard without its HTML page, as gathered by
 * {@code ProjectDashboard.gatherData}: project identity, script statistics, git and editor history.
 */
public class DashboardData {

	/**
	 * The identity strings stay null until set; nothing here turns a null into an empty string.
	 */
	private String projectName;
	private String projectVersion;
	private String projectDescription;
	/**
	 * The script and action counts are independent ints. Setting one does not update
	 * averageActions or the isolated and referenced counts, and nothing requires those two counts
	 * to add up to totalScripts.
	 */
	private int totalScripts;
	private int totalActions;
	private int totalCallscripts;
	private int healthScore;
	private int isolatedScriptsCount;
	private int referencedScriptsCount;
	/**
	 * Stored as given rather than computed from totalActions and totalScripts, so it can disagree
	 * with them if only one side is set.
	 */
	private double averageActions;
	/**
	 * This array and the list and map fields below are held by reference. Their getters hand out
	 * the same object, so a caller that mutates what it gets back changes this instance's data.
	 */
	private int[] actionDistribution;
	private List<String[]> topScriptsByActions;
	private Map<String, Integer> authors;
	/**
	 * The flag does not gate the git fields that follow. They keep whatever was set, or 0 and
	 * null, whatever the flag says.
	 */
	private boolean gitAvailable;
	private int gitTotalCommits;
	private Map<String, Integer> commitsByAuthor;
	private Map<String, Integer> commitTimeline;
	/**
	 * Like gitAvailable, this flag is stored apart from the editor figures it describes.
	 */
	private boolean editorAvailable;
	private int editorAdds;
	private int editorUpdates;
	private int editorDeletes;
	/**
	 * Not derived from adds, updates and deletes; the class never checks that it equals their sum.
	 */
	private int editorTotalEvents;
	private Map<String, Integer> editorAddTimeline;
	/**
	 * Each heatmap is kept as three separate values: a days list, a list of int arrays and a max.
	 * Nothing here ties the two list lengths together or checks the max against the data.
	 */
	private List<String> heatmapDays;
	private List<int[]> heatmapData;
	private int heatmapMax;
	/**
	 * The git heatmap repeats the same three-part shape and is set independently of the editor
	 * heatmap above.
	 */
	private List<String> gitHeatmapDays;
	private List<int[]> gitHeatmapData;
	private int gitHeatmapMax;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(final String value) {
		this.projectName = value;
	}

	public String getProjectVersion() {
		return projectVersion;
	}

	public void setProjectVersion(final String value) {
		this.projectVersion = value;
	}

	public String getProjectDescription() {
		return projectDescription;
	}

	public void setProjectDescription(final String value) {
		this.projectDescription = value;
	}

	public int getTotalScripts() {
		return totalScripts;
	}

	public void setTotalScripts(final int value) {
		this.totalScripts = value;
	}

	public int getTotalActions() {
		return totalActions;
	}

	public void setTotalActions(final int value) {
		this.totalActions = value;
	}

	public int getTotalCallscripts() {
		return totalCallscripts;
	}

	public void setTotalCallscripts(final int value) {
		this.totalCallscripts = value;
	}

	public int getHealthScore() {
		return healthScore;
	}

	public void setHealthScore(final int value) {
		this.healthScore = value;
	}

	public int getIsolatedScriptsCount() {
		return isolatedScriptsCount;
	}

	public void setIsolatedScriptsCount(final int value) {
		this.isolatedScriptsCount = value;
	}

	public int getReferencedScriptsCount() {
		return referencedScriptsCount;
	}

	public void setReferencedScriptsCount(final int value) {
		this.referencedScriptsCount = value;
	}

	public double getAverageActions() {
		return averageActions;
	}

	public void setAverageActions(final double value) {
		this.averageActions = value;
	}

	/**
	 * Returns the stored array itself, so writes into it reach this object.
	 */
	public int[] getActionDistribution() {
		return actionDistribution;
	}

	public void setActionDistribution(final int[] value) {
		this.actionDistribution = value;
	}

	public List<String[]> getTopScriptsByActions() {
		return topScriptsByActions;
	}

	public void setTopScriptsByActions(final List<String[]> value) {
		this.topScriptsByActions = value;
	}

	public Map<String, Integer> getAuthors() {
		return authors;
	}

	public void setAuthors(final Map<String, Integer> value) {
		this.authors = value;
	}

	public boolean isGitAvailable() {
		return gitAvailable;
	}

	public void setGitAvailable(final boolean value) {
		this.gitAvailable = value;
	}

	public int getGitTotalCommits() {
		return gitTotalCommits;
	}

	public void setGitTotalCommits(final int value) {
		this.gitTotalCommits = value;
	}

	public Map<String, Integer> getCommitsByAuthor() {
		return commitsByAuthor;
	}

	public void setCommitsByAuthor(final Map<String, Integer> value) {
		this.commitsByAuthor = value;
	}

	public Map<String, Integer> getCommitTimeline() {
		return commitTimeline;
	}

	public void setCommitTimeline(final Map<String, Integer> value) {
		this.commitTimeline = value;
	}

	public boolean isEditorAvailable() {
		return editorAvailable;
	}

	public void setEditorAvailable(final boolean value) {
		this.editorAvailable = value;
	}

	public int getEditorAdds() {
		return editorAdds;
	}

	public void setEditorAdds(final int value) {
		this.editorAdds = value;
	}

	public int getEditorUpdates() {
		return editorUpdates;
	}

	public void setEditorUpdates(final int value) {
		this.editorUpdates = value;
	}

	public int getEditorDeletes() {
		return editorDeletes;
	}

	public void setEditorDeletes(final int value) {
		this.editorDeletes = value;
	}

	public int getEditorTotalEvents() {
		return editorTotalEvents;
	}

	public void setEditorTotalEvents(final int value) {
		this.editorTotalEvents = value;
	}

	public Map<String, Integer> getEditorAddTimeline() {
		return editorAddTimeline;
	}

	public void setEditorAddTimeline(final Map<String, Integer> value) {
		this.editorAddTimeline = value;
	}

	public List<String> getHeatmapDays() {
		return heatmapDays;
	}

	public void setHeatmapDays(final List<String> value) {
		this.heatmapDays = value;
	}

	public List<int[]> getHeatmapData() {
		return heatmapData;
	}

	public void setHeatmapData(final List<int[]> value) {
		this.heatmapData = value;
	}

	public int getHeatmapMax() {
		return heatmapMax;
	}

	public void setHeatmapMax(final int value) {
		this.heatmapMax = value;
	}

	public List<String> getGitHeatmapDays() {
		return gitHeatmapDays;
	}

	public void setGitHeatmapDays(final List<String> value) {
		this.gitHeatmapDays = value;
	}

	public List<int[]> getGitHeatmapData() {
		return gitHeatmapData;
	}

	public void setGitHeatmapData(final List<int[]> value) {
		this.gitHeatmapData = value;
	}

	public int getGitHeatmapMax() {
		return gitHeatmapMax;
	}

	public void setGitHeatmapMax(final int value) {
		this.gitHeatmapMax = value;
	}
}
