package com.ats.script;

import com.ats.driver.ai.tools.RecentActionsBuffer;
import java.nio.charset.Charset;

public class Script {

	public static Charset DEFAULT_CHARSET;

	public RecentActionsBuffer getRecentActions() {
		throw new UnsupportedOperationException("not written yet");
	}
}
