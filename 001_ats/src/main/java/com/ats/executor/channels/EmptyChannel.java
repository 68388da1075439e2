package com.ats.executor.channels;

import com.ats.executor.ActionTestScript;

public class EmptyChannel extends Channel {

	public EmptyChannel(ActionTestScript script) {
		throw new UnsupportedOperationException("not written yet");
	}
}
