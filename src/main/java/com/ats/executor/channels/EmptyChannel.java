package com.ats.executor.channels;

import com.ats.executor.ActionTestScript;

/**
 * The channel of an action that needs none, such as a web service called outside any browser.
 */
public class EmptyChannel extends Channel {

	public EmptyChannel(ActionTestScript script) {
		// The channel is given an empty name, as no application stands behind it.
		super("", script);
	}
}
