package com.ats.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class ResourceContent {

	public static String getHealingMatchJavaScript() {
		throw new UnsupportedOperationException("not written yet");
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
