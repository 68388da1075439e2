package com.ats.recorder;

import com.ats.script.actions.Action;
import java.util.List;

public class VisualAction {

	public VisualAction(Action action, long timeLine) {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<byte[]> getImages() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Long getTimeLine() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getLine() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getScript() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getImageType() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getChannelName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public VisualElement getElement() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setValue(String value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setData(String data) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setError(int error) {
		throw new UnsupportedOperationException("not written yet");
	}
}
