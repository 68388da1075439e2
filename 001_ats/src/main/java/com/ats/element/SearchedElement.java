package com.ats.element;

import com.ats.generator.variables.CalculatedProperty;
import com.ats.generator.variables.CalculatedValue;
import com.ats.script.Script;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchedElement {

	public SearchedElement(Script script, ArrayList<String> elements) {
		throw new UnsupportedOperationException("not written yet");
	}

	public SearchedElement(SearchedElement parent, CalculatedValue index, boolean shadowRoot, String tag, CalculatedProperty[] criterias) {
		throw new UnsupportedOperationException("not written yet");
	}

	public SearchedElement getParent() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getTag() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<CalculatedProperty> getCriterias() {
		throw new UnsupportedOperationException("not written yet");
	}

	public CalculatedValue getIndex() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isShadowRoot() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isRecordSearch() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getSelector() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int[] updateRecordSelector() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getAtsLearning() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getAtsLearningCode() {
		throw new UnsupportedOperationException("not written yet");
	}

	public StringBuilder getJavaCode() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Collection<String> getKeywords() {
		throw new UnsupportedOperationException("not written yet");
	}
}
