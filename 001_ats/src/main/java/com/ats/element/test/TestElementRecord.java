package com.ats.element.test;

import java.util.List;

public class TestElementRecord extends TestElement {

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
