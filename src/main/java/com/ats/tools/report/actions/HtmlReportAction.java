package com.ats.tools.report.actions;

import com.ats.tools.report.audit.AuditScores;
import com.ats.tools.report.builders.ErrorTagBuilder;
import com.ats.tools.report.models.Action;
import com.ats.tools.report.utils.HtmlActionUtils;
import com.ats.tools.report.utils.RichText;
import com.ats.tools.report.utils.TimeUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The block of one action in the execution report: its .ats line, its type, its values, the element
 * it searched, its error and, at the screenshot level, its picture.
 */
public class HtmlReportAction {

	/** Where the picture of the action goes; {@link #write} puts it in. */
	public static final String MEDIA = "${actionMedia}";

	private static final String HEAL_START = "<!--ats-heal-->";
	private static final String HEAL_END = "<!--/ats-heal-->";
	/**
	 * Lazy and DOTALL, so each healing block is removed on its own, across line breaks, and the
	 * content between two blocks stays.
	 */
	private static final Pattern HEAL = Pattern.compile(Pattern.quote(HEAL_START) + ".*?" + Pattern.quote(HEAL_END), Pattern.DOTALL);
	private static final Pattern LINKS = Pattern.compile("<!--ats-links-->.*?<!--/ats-links-->", Pattern.DOTALL);

	/**
	 * Arguments in order: status class, type, .ats address, script, line, short type, error tag,
	 * duration, body. MEDIA holds no % sign, so format leaves it for write.
	 */
	private static final String BLOCK = "<div class='action %s' data-type='%s'><div class='action-header'>"
			+ "<!--ats-links--><a class='action-link' href='ats://%s'>&#8599;</a><!--/ats-links--><span class='action-line'>%s.ats:%d</span>"
			+ "<span class='action-type'>%s</span>%s<!--ats-duration--><span class='action-duration'>%s</span><!--/ats-duration--></div>"
			+ "<div class='action-body'>%s</div>" + MEDIA + "</div>";

	private static final String CELLS = "<div class='data-header-main'><div class='data-header-multiple-cell-cell'>${header1}</div>"
			+ "<div class='data-header-multiple-cell-cell'>${header2}</div><div class='data-header-multiple-cell-cell'>${header3}</div></div>"
			+ "<div class='data-body-main'><div class='data-body-multiple-cell-cell'>${value1}</div>"
			+ "<div class='data-body-multiple-cell-cell'>${value2}</div><div class='data-body-multiple-cell-cell'>${value3}</div></div>";

	private static final String SECURITY = "<div class='action-security'><div class='security-header'>Security check</div>${typeBadges}${securityResults}</div>";

	/** A healing block after the given content, which the validation report leaves out. */
	public static String healBlock(String html, String kind) {
		// The kind stays before the start mark, so the validation report keeps it.
		return kind + HEAL_START + html + HEAL_END;
	}

	/**
	 * The block of an action.
	 *
	 * @param atsLine   line of the action in its .ats file
	 * @param duration  duration of the action, in milliseconds
	 * @param message   error message of a failed action, null when none
	 * @param actionUrl the ats:// address of the action
	 * @param detailed  the values and the element of the action are shown, not only its line and error
	 */
	public static String build(Action action, int atsLine, long duration, String message, String actionUrl, boolean detailed) {
		final String type = action.getType();
		final StringBuilder body = new StringBuilder();
		if (detailed) {
			details(body, action);
		}
		if (message != null && !message.isBlank()) {
			body.append("<div class='action-error'>").append(RichText.toText(message)).append("</div>");
		}
		// "ActionClick" shows as "Click".
		return String.format(BLOCK, action.isPassed() ? "action-pass" : "action-fail", type, actionUrl, RichText.toText(action.getScript()), atsLine,
				type.replaceFirst("^Action", ""), ErrorTagBuilder.buildPropertyErrorTag(action.getError()), TimeUtil.formatExecutionTime(duration), body);
	}

	/** The values of an action, or the cells of a channel action, or the result of an audit. */
	private static void details(StringBuilder body, Action action) {
		final String type = action.getType();
		if ("ActionChannelStart".equals(type) || "ActionChannelClose".equals(type) || "ActionChannelSwitch".equals(type)) {
			final HtmlReportActionChannel.ActionChannelOperation operation = "ActionChannelStart".equals(type) ? HtmlReportActionChannel.ActionChannelOperation.CHANNEL_START
					: "ActionChannelClose".equals(type) ? HtmlReportActionChannel.ActionChannelOperation.CHANNEL_CLOSE : HtmlReportActionChannel.ActionChannelOperation.CHANNEL_CHANGE;
			// Cells the channel block does not fill lose their ${headerN} and ${valueN} marks.
			body.append(new HtmlReportActionChannel(CELLS, action, operation, Map.of()).getResult().replaceAll("\\$\\{(header|value)\\d}", ""));
		} else if (AuditScores.SECURITY_ACTION.equals(type)) {
			body.append(new HtmlReportActionAssertSecurity(SECURITY, action).getResult());
		} else if (AuditScores.RGAA_ACTION.equals(type)) {
			body.append(rgaa(action.getValue()));
		} else {
			value(body, "value", action.getValue());
			value(body, "data", action.getData());
		}
		// The searched element follows the details of any kind of action.
		if (action.getActionElement() != null) {
			body.append("<div class='action-element'><div class='element-header'>").append(HtmlActionUtils.buildSearchedElementHeader(action)).append("</div>")
					.append(HtmlActionUtils.buildSearchedElementData(action)).append("</div>");
		}
	}

	private static void value(StringBuilder body, String name, String value) {
		// A null or empty value adds nothing.
		if (value != null && !value.isEmpty()) {
			body.append("<div class='action-").append(name).append("'>").append(RichText.toText(value)).append("</div>");
		}
	}

	/** The test tiles of an RGAA assertion, nothing when its value holds no tests. */
	private static String rgaa(String value) {
		try {
			// A value that is not a JSON object, or fails to parse, gives no tiles instead of
			// failing the report.
			final JsonObject json = JsonParser.parseString(value).getAsJsonObject();
			return json.has("rgaa") ? RgaaTestTiles.summary(json.getAsJsonObject("rgaa")) + RgaaTestTiles.tests(json.getAsJsonObject("rgaa")) : "";
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** Writes an action block with its picture, a "data:" address, put in place of {@link #MEDIA}. */
	public static void write(OutputStream out, String action, String mediaSrc) throws IOException {
		// Without the mark, the action is written as it is and the picture is not used.
		final int media = action.indexOf(MEDIA);
		if (media < 0) {
			out.write(action.getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Written in pieces, so the picture is never joined into one string with the action.
		out.write(action.substring(0, media).getBytes(StandardCharsets.UTF_8));
		// An empty picture address still removes the mark.
		if (mediaSrc != null && !mediaSrc.isEmpty()) {
			out.write("<div class='action-media'><img loading='lazy' alt='screenshot' src='".getBytes(StandardCharsets.UTF_8));
			// A "data:" address is plain ASCII; any other character would be written as '?'.
			out.write(mediaSrc.getBytes(StandardCharsets.US_ASCII));
			out.write("'></div>".getBytes(StandardCharsets.UTF_8));
		}
		out.write(action.substring(media + MEDIA.length()).getBytes(StandardCharsets.UTF_8));
	}

	/** The action as the validation report shows it: without its healing blocks and links. */
	public static String forValidation(String action) {
		// Both patterns remove every block, across line breaks.
		return LINKS.matcher(HEAL.matcher(action).replaceAll("")).replaceAll("");
	}
}
