package com.ats.script;

import com.ats.generator.parsers.Lexer;
import com.ats.script.actions.Action;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AtsScript extends Script {

	public AtsScript(Lexer lexer, Path file) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getPackageName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getQualifiedName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ScriptHeader getHeader() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<Action> getActions() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getJavaCode(Project project) {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<String> getCalledScriptNames() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<Boolean> getCalledScriptDisabled() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<Boolean> getCalledScriptConditional() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<Integer> getCalledScriptLineNumbers() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<String> getCalledScriptConditionText() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<AtsScript.CallDetail> getCalledScriptDetails() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<String> getCalledWebServiceNames() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<Boolean> getCalledWebServiceDisabled() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<Boolean> getCalledWebServiceConditional() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<Integer> getCalledWebServiceLineNumbers() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<String> getCalledWebServiceConditionText() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getActionsCount() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getCallscripts() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getError() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getDescription() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int[] getActionTypeCounts() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getCommentStepCount() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getCommentSummaryCount() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<String> getGroups() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getAuthor() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Date getModifiedAt() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getModifiedBy() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Date getCreatedAt() {
		throw new UnsupportedOperationException("not written yet");
	}

	public long getSize() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int[] getLocatorCounts() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getApiActionsCount() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Map<String, Integer> getBrowsers() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getFragileLocatorCount() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getElementCount() {
		throw new UnsupportedOperationException("not written yet");
	}

	public record CallDetail(List<String> params, String dataFile, AtsScript.Split table, int loop, String range, boolean random, String element) {
	}

	public record Split(String value, String rowSeparator, String columnSeparator) {
	}
}
