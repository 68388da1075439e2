package com.ats.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class ResourceContent {

	private static String healingMatchJavaScript;

	/**
	 * The functions the healer runs in a page (<code>atsHealMatch</code>, <code>atsHealFind</code>,
	 * <code>atsHealDescribe</code>, <code>atsHealValue</code>, <code>atsHealAccorde</code>,
	 * <code>atsHealSousParent</code>), read once from the resource <code>healing/heal-match.js</code>.
	 */
	public static synchronized String getHealingMatchJavaScript() {
		// Read once and kept for the life of the class; the other resources are read again on
		// every call. The lock keeps two threads from both reading it.
		if (healingMatchJavaScript == null) {
			healingMatchJavaScript = read("/healing/heal-match.js");
		}
		return healingMatchJavaScript;
	}

	public static String getHtmlReportCss() {
		return read("/css/htmlreport/report.css");
	}

	public static String getHtmlReportExecutionTemplate() {
		return read("/html/htmlreport/execution.html");
	}

	public static String getHtmlReportPlaylistTemplate() {
		return read("/html/htmlreport/playlist.html");
	}

	/** A text resource of the toolkit, read as UTF-8. */
	private static String read(String path) {
		// The leading slash makes the path start at the root of the classpath. A resource that is
		// not there gives null rather than an exception.
		try (InputStream in = ResourceContent.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new IllegalStateException("missing resource " + path);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
