package com.ats.element.test;

import java.util.List;

import org.openqa.selenium.WebElement;

/**
 * The elements found for a <code>@RECORD</code> search: a media capture.
 */
public class TestElementRecord extends TestElement {

	public TestElementRecord(List<WebElement> found, int index) {
		super(found, index);
	}

	public void requestExtracts() {
		throw new UnsupportedOperationException("not written yet");
	}

	public byte[] getAudioWav() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<byte[]> getKeyframes() {
		throw new UnsupportedOperationException("not written yet");
	}
}
