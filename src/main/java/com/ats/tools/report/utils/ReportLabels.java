package com.ats.tools.report.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The labels of the reports, in the language the <code>ats-report-lang</code> setting names
 * (English when it names none or a language without labels). A label holds
 * {@link String#format} places for its arguments.
 */
public class ReportLabels {

	private static final Pattern TOKEN = Pattern.compile("\\$\\{lbl\\.([A-Za-z0-9_.-]+)}");
	/**
	 * Loaded once, when the class is first used; a later change to ats-report-lang is not seen.
	 */
	private static final Properties LABELS = load();

	private static Properties load() {
		final Properties english = read("en", null);
		// English is the defaults table, so a key missing in the chosen language shows in English.
		return "en".equals(lang()) ? english : read(lang(), english);
	}

	private static Properties read(String lang, Properties defaults) {
		final Properties labels = new Properties(defaults);
		// A missing resource gives null, not an error; the table stays empty and English shows
		// through.
		try (InputStream in = ReportLabels.class.getResourceAsStream("/report/labels_" + lang + ".properties")) {
			if (in != null) {
				labels.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// a language without readable labels falls back to English
		}
		return labels;
	}

	/** The label of a key, its arguments put in; the key itself when it has no label. */
	public static String get(String key, Object... args) {
		final String label = LABELS.getProperty(key, key);
		// Without arguments the label is returned as is; with arguments a literal percent sign
		// must be written %%.
		return args.length == 0 ? label : String.format(Locale.US, label, args);
	}

	/** The text with each <code>${lbl.key}</code> replaced by its label; other places are left as they are. */
	public static String translate(String text) {
		// quoteReplacement stops a $ or backslash in a label being read as a group reference.
		return TOKEN.matcher(text).replaceAll(m -> Matcher.quoteReplacement(get(m.group(1))));
	}

	/** The language of the labels: the first two letters of <code>ats-report-lang</code>, "en" by default. */
	public static String lang() {
		final String lang = System.getProperty("ats-report-lang", "").trim().toLowerCase(Locale.ROOT);
		// E.g. "fr_FR" gives "fr"; a value shorter than two letters gives "en".
		return lang.length() < 2 ? "en" : lang.substring(0, 2);
	}
}
