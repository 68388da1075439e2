package com.ats.recorder;

import com.ats.executor.ActionStatus;
import com.ats.generator.variables.CalculatedProperty;
import com.ats.script.actions.Action;
import com.ats.script.actions.ActionExecuteElement;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One action of a test as the visual recording (.atsv file) keeps it: where it is, how it ended, the
 * element it searched and the screenshots taken after it.
 */
public class VisualAction {

	private String type;
	private String script;
	private int line;
	private Long timeLine;
	private long duration;
	private int error;
	private String value;
	private String data;
	private String channelName;
	private String imageType = "png";
	private List<byte[]> images = new ArrayList<>();
	private VisualElement element;

	/** An empty action, filled by the reader of a recording. */
	public VisualAction() {
	}

	/**
	 * @param timeLine start of the action, in epoch milliseconds
	 */
	public VisualAction(Action action, long timeLine) {
		// Only the simple class name is kept, and it is empty for an anonymous subclass.
		this.type = action.getClass().getSimpleName();
		// This field is boxed, so it stays null only for an action built by the empty constructor.
		this.timeLine = timeLine;
		final ActionStatus status = action.getStatus();
		// Without a status, script stays null and line, duration and error stay 0.
		if (status != null) {
			this.script = status.getTestName();
			this.line = status.getTestLine();
			this.duration = status.getDuration();
			this.error = status.getCode();
			this.value = status.getValue();
			// Any data object is kept as its string form.
			this.data = status.getData() == null ? null : String.valueOf(status.getData());
		}
		if (action.getCurrentChannel() != null) {
			this.channelName = action.getCurrentChannel().getName();
		}
		// element stays null unless the action searches an element. The count is 0 when the action
		// holds no test element.
		if (action instanceof ActionExecuteElement executeElement && executeElement.getSearchElement() != null) {
			this.element = new VisualElement(executeElement.getSearchElement().getTag(),
					executeElement.getSearchElement().getCriterias().stream().map(CalculatedProperty::toString).collect(Collectors.joining(", ")),
					executeElement.getTestElement() == null ? 0 : executeElement.getTestElement().getCount());
		}
	}

	public List<byte[]> getImages() {
		return images;
	}

	/** Adds a screenshot taken after the action. */
	public void addImage(byte[] image) {
		// The array is stored as given, not copied.
		images.add(image);
	}

	public Long getTimeLine() {
		return timeLine;
	}

	public int getLine() {
		return line;
	}

	public String getScript() {
		return script;
	}

	public String getImageType() {
		return imageType;
	}

	public String getChannelName() {
		return channelName;
	}

	public VisualElement getElement() {
		return element;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setError(int error) {
		this.error = error;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
