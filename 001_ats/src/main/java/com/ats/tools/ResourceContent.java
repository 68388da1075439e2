package com.ats.tools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ResourceContent {

	private static String healingMatchJavaScript;

	/**
	 * The functions the healer runs in a page (<code>atsHealMatch</code>, <code>atsHealFind</code>,
	 * <code>atsHealDescribe</code>, <code>atsHealValue</code>, <code>atsHealAccorde</code>,
	 * <code>atsHealSousParent</code>), read once from the resource <code>healing/heal-match.js</code>.
	 */
	public static synchronized String getHealingMatchJavaScript() {
		if (healingMatchJavaScript == null) {
			try (InputStream in = ResourceContent.class.getClassLoader().getResourceAsStream("healing/heal-match.js")) {
				healingMatchJavaScript = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException | NullPointerException e) {
				throw new IllegalStateException("missing resource healing/heal-match.js", e);
			}
		}
		return healingMatchJavaScript;
	}

	public static String getHtmlReportCss() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String getHtmlReportExecutionTemplate() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String getHtmlReportPlaylistTemplate() {
		throw new UnsupportedOperationException("not written yet");
	}
}
