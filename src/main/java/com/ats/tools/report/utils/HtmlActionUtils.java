/*
 * Builds the HTML fragments that the report shows for one action: the searched-element header and
 * body, returned-value badges, links, and the blocks that explain self-healing results.
 * buildSearchedElementData is the main path: it starts from the raw search criteria, then looks up
 * the action's script and line in several registries (heal proposals, heal attempts, covered
 * resolutions, AI image searches) and adds one block per hit. The methods share private style and
 * icon constants and two escaping helpers. The escaping helpers are applied to every label,
 * selector and attribute value placed in the markup. The methods keep no state between calls;
 * everything they read comes from the action or from those registries.
 */
package com.ats.tools.report.utils;

import com.ats.executor.healing.CoveredResolution;
import com.ats.executor.healing.CoveredResolutionRegistry;
import com.ats.executor.healing.ElementSkills;
import com.ats.executor.healing.HealAttempt;
import com.ats.executor.healing.HealAttemptRegistry;
import com.ats.executor.healing.HealFailureReason;
import com.ats.executor.healing.HealProposal;
import com.ats.executor.healing.HealProposalRegistry;
import com.ats.graphic.AiImageSearch;
import com.ats.tools.report.Constants;
import com.ats.tools.report.actions.HtmlReportAction;
import com.ats.tools.report.builders.ErrorTagBuilder;
import com.ats.tools.report.builders.SearchElementCriteriaBuilder;
import com.ats.tools.report.models.Action;
import com.ats.tools.report.models.ActionElement;
import com.ats.tools.report.models.TestInfo;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlActionUtils {

	private static final Pattern DIALOG_BOX_CRITERIA_PATTERN = Pattern.compile("ALERT \\[(.*?)]");

	private static final String SEARCHED_ELEMENT_TEMPLATE = """
			<div style="flex: 1 1 auto; min-width: 0; margin-right: 5px;">
			    ${criterias}
			    ${searchSummary}
			</div>
			""";

	/**
	 * Translated once, when the class loads; only the ${foundElements} placeholder is left to
	 * fill, and buildSearchElementSummary fills it on each call.
	 */
	private static final String SEARCHED_ELEMENT_SUMMARY_TEMPLATE = ReportLabels.translate("""
			<div style="font-size: 12px; color: rgba(104, 112, 125, 0.88); margin-top: 6px; font-weight: 400;">
			    <div>${lbl.elements.found} ${foundElements}</div>
			</div>
			""");

	/**
	 * The header and the error tag are joined with a non-breaking space so they stay on one line.
	 */
	public static String buildHtmlHeader(String header, String error) {
		return String.join("&nbsp;", header, ErrorTagBuilder.buildPropertyErrorTag(error));
	}

	private static final String RETURNED_VARIABLE_BADGE =
		    "<span style='display:inline-block;padding:2px 8px;border-radius:4px;font-size:11px;"
		    + "font-weight:600;background:#FEF3C7;border:1px solid #FCD34D;color:#92400E;white-space:nowrap;'>"
		    + "%s</span>";

	private static final String RETURNED_VALUE_ROW =
		    "<span style='display:inline-flex;align-items:baseline;gap:8px;flex-wrap:wrap;'>"
		    + "%s<span style='word-break:break-word;'>%s</span></span>";

	/**
	 * A null, blank or Constants.EMPTY_SIGNS value is shown as an "[Empty]" marker instead of the
	 * text. A null or empty variable name leaves out the badge entirely, so the row holds only the
	 * value. Both the name and the value are escaped before they go into the markup.
	 */
	public static String buildReturnedValueBadge(String variableName, String value) {
	    String shown = (value == null || value.isBlank() || Constants.EMPTY_SIGNS.contains(value))
	        ? "<span style='color: #E3B32D;'>[Empty]</span>"
	        : escapeHtml(value);
	    String badge = (variableName == null || variableName.isEmpty())
	        ? ""
	        : String.format(RETURNED_VARIABLE_BADGE, escapeHtml(variableName));
	    return String.format(RETURNED_VALUE_ROW, badge, shown);
	}

	/**
	 * Public variant that also escapes double quotes. "&" is replaced first, because doing it
	 * later would turn "&lt;" into "&amp;lt;".
	 */
	public static String escapeHtml(String value) {
	    if (value == null) return "";
	    return value.replace("&", "&amp;")
	                .replace("<", "&lt;")
	                .replace(">", "&gt;")
	                .replace("\"", "&quot;");
	}

	/**
	 * The header is a dialog header only when the element's tag is exactly "dialog"; a missing
	 * element or tag falls back to the normal element label and error tag.
	 */
	public static String buildSearchedElementHeader(Action action) {

		final boolean dialogTag = Optional.ofNullable(action.getActionElement())
				.map(ActionElement::getTag)
				.filter(tag -> "dialog".equals(tag))
				.isPresent();

		final String element;
		final String errorTag;

		if (dialogTag) {
			element = ReportLabels.get("searched.dialog");
			errorTag = ErrorTagBuilder.buildDialogElementErrorTag(action.getError());
		} else {
			element = ReportLabels.get("searched.element");
			errorTag = ErrorTagBuilder.buildSearchElementErrorTag(action.getError());
		}

		// Without an element there is no search duration to show, so only the label and the error
		// tag are returned, without the flex wrapper.
		if (Objects.isNull(action.getActionElement())) {
			return String.join("&nbsp;", element, errorTag);
		}

		// The badge is pushed to the right edge by margin-left:auto inside the flex span, and it
		// reads the duration straight from the element, in milliseconds.
		final String duration =
			"<span style=\"margin-left:auto;margin-right:14px;display:inline-flex;align-items:center;gap:5px;"
			+ "padding:1px 8px;border-radius:8px;background:rgba(56,178,172,0.10);"
			+ "font-size:9px;font-weight:500;color:rgba(38,116,108,0.95);\">"
			+ "<span style=\"letter-spacing:0.3px;font-size:8px;color:rgba(56,178,172,0.85);\">"
			+ ReportLabels.get("duration.lower")
			+ "</span>"
			+ "<span style=\"font-variant-numeric:tabular-nums;font-weight:600;\">"
			+ action.getActionElement().getSearchDuration() + " ms"
			+ "</span>"
			+ "</span>";

		return "<span style=\"display:flex;align-items:center;width:100%;\">"
			+ element
			+ "&nbsp;"
			+ errorTag
			+ duration
			+ "</span>";
	}

	/**
	 * Requires a non-null action element, since its tag and criteria are read without a check. The
	 * registries are all keyed by the action's script name and line.
	 */
	public static String buildSearchedElementData(Action action) {
		ActionElement actionElement = action.getActionElement();
		final String rawCriterias = SearchElementCriteriaBuilder
				.buildSearchCriteria(actionElement.getTag(), actionElement.getCriterias());

		// A heal proposal takes priority. The attempt registry is only consulted here when there
		// is no proposal, so optionAttempt stays null whenever healed is set.
		final HealProposal healed =
				HealProposalRegistry.findByLocation(
						action.getScript(), action.getLine());
		final HealAttempt optionAttempt =
				healed != null ? null
						: HealAttemptRegistry.findByLocation(
								action.getScript(), action.getLine());
		String criterias = rawCriterias;
		// Branches are tried in order: a healed option, then an option that was not found, then a
		// healed selector, then any other failed attempt. At most one heal block is added.
		if (healed != null && healed.isOption()) {
			criterias += HtmlReportAction.healBlock(buildOptionBlock(
					healed.scriptName(), healed.line(), healed.originalSelector(),
					healed.proposedSelector(), true,
					healed.provider() + "/" + healed.model()), "");
		} else if (optionAttempt != null
				&& optionAttempt.reason() == HealFailureReason.OPTION_NOT_FOUND) {
			criterias += HtmlReportAction.healBlock(buildOptionBlock(
					optionAttempt.scriptName(), optionAttempt.line(),
					optionAttempt.originalSelector(), optionAttempt.proposedSelector(), false, null), "");
		} else if (healed != null) {
			// The apply button carries the script, the line and the proposed selector in data
			// attributes; atsApplyHeal reads them in the page.
			String apply = "<button type=\"button\" class=\"heal-apply\""
				+ " data-script=\"" + escapeAttr(healed.scriptName()) + "\""
				+ " data-line=\"" + healed.line() + "\""
				+ " data-selector=\"" + escapeAttr(healed.proposedSelector()) + "\""
				+ " onclick=\"atsApplyHeal(this)\""
				+ " title=\"" + escapeAttr(ReportLabels.get("heal.apply.title")) + "\">"
				+ HEAL_APPLY_ICON_SVG
				+ "<span>" + escapeText(ReportLabels.get("heal.apply")) + "</span></button>";

			// The second, keep-as-skill button appears only when the proposal names an element.
			// Its look and title switch to the done state when ElementSkills reports that element
			// as already kept for this script and line.
			if (healed.element() != null && !healed.element().isBlank()) {
				boolean kept = ElementSkills
						.isKept(healed.scriptName(), healed.line(), healed.element());
				apply = "<div class=\"heal-actions\">" + apply
					+ "<button type=\"button\" class=\"heal-apply heal-skill"
					+ (kept ? " heal-skill-done" : "") + "\""
					+ " data-script=\"" + escapeAttr(healed.scriptName()) + "\""
					+ " data-line=\"" + healed.line() + "\""
					+ " data-selector=\"" + escapeAttr(healed.originalSelector()) + "\""
					+ " data-element=\"" + escapeAttr(healed.element()) + "\""
					+ " data-done=\"" + escapeAttr(ReportLabels.get("heal.skill.done")) + "\""
					+ " data-done-title=\""
					+ escapeAttr(ReportLabels.get("heal.skill.done.title", healed.element())) + "\""
					+ " onclick=\"atsAddHealSkill(this)\""
					+ " title=\"" + escapeAttr(kept
							? ReportLabels.get("heal.skill.done.title", healed.element())
							: ReportLabels.get("heal.skill.title", healed.element())) + "\">"
					+ HEAL_SKILL_ICON_SVG
					+ "<span>" + escapeText(ReportLabels.get(kept
							? "heal.skill.done" : "heal.skill")) + "</span></button></div>";
			}

			// Shows the original selector faded, an arrow naming provider/model, and then the
			// proposed selector. HEAL_SEARCH_STYLE is appended so the block's classes are styled
			// wherever the fragment lands.
			final String enriched =
				  "<div class=\"heal-search-wrap\">"
				+ apply
				+ "<div class=\"heal-search-block heal-original\">"
				+ "<div class=\"heal-search-label\">" + escapeText(ReportLabels.get("healing.original")) + "</div>"
				+ "<div class=\"heal-search-criterias heal-faded\">" + escapeText(healed.originalSelector()) + "</div>"
				+ "</div>"
				+ "<div class=\"heal-search-arrow\">"
				+ "<svg viewBox=\"0 0 16 16\" width=\"16\" height=\"16\" xmlns=\"http://www.w3.org/2000/svg\">\n"
				+ "  <circle cx=\"8\" cy=\"8\" r=\"7\" fill=\"#ffffff\"/>\n"
				+ "  <path d=\"M6.5 3.5 H9.5 V6.5 H12.5 V9.5 H9.5 V12.5 H6.5 V9.5 H3.5 V6.5 H6.5 Z\" fill=\"#d32f2f\"/>\n"
				+ "</svg>\n"
				+ "<span>" + escapeText(ReportLabels.get("healing.by",
						healed.provider() + "/" + healed.model())) + "</span>"
				+ "</div>"
				+ "<div class=\"heal-search-block heal-proposed\">"
				+ "<div class=\"heal-search-criterias\">" + escapeText(healed.proposedSelector()) + "</div>"
				+ "</div>"
				+ "</div>"
				+ HEAL_SEARCH_STYLE;
			// Unlike the other branches, the raw criteria are passed to healBlock as its second
			// argument instead of being appended after the block.
			criterias = HtmlReportAction.healBlock(enriched, criterias);
		} else {
			// Reached only when there is no proposal and the attempt, if any, is not an
			// option-not-found one; such an attempt gets the generic failure block.
			HealAttempt failed =
					HealAttemptRegistry.findByLocation(
							action.getScript(), action.getLine());
			if (failed != null) {
				criterias = criterias + HtmlReportAction.healBlock(
						buildHealFailedBlock(failed), "");
			}
		}

		// The covered, partial-covered and AI-image blocks can be added in addition to any heal
		// block, always in this order.
		String cover = coveringElement(action);
		if (cover != null) criterias = criterias + buildCoveredBlock(cover);

		CoveredResolution partial =
				CoveredResolutionRegistry
						.findByLocation(action.getScript(), action.getLine());
		// A blocked resolution adds no block here; only a non-blocked one offers the click-offset
		// action.
		if (partial != null && !partial.blocked()) {
			criterias = criterias + buildPartialCoveredBlock(action, partial);
		}

		AiImageSearch ai =
				AiImageSearch.findByLocation(action.getScript(), action.getLine());
		if (ai != null) criterias = criterias + buildAiImageBlock(ai);

		// The criteria go into the template first and the found-elements summary second.
		return SEARCHED_ELEMENT_TEMPLATE
				.replace("${criterias}", criterias)
				.replace("${searchSummary}", buildSearchElementSummary(action.getActionElement()));
	}

	/**
	 * The label key comes from the search kind's enum name in lower case under "aiimage.". A null
	 * model is passed as an empty string so the label never shows "null". A fallback search gets
	 * the fallback label and a dash in front of the text. The accent colour depends on whether the
	 * choice was made by the AI.
	 */
	static String buildAiImageBlock(AiImageSearch search) {
		String key = "aiimage." + search.kind().name().toLowerCase(Locale.ROOT);
		String text = ReportLabels.get(key,
				search.chosen(), search.candidates(), search.model() == null ? "" : search.model(),
				search.seconds());
		if (search.fallback()) text = ReportLabels.get("aiimage.fallback") + " — " + text;
		String color = search.byAi() ? "#6d28d9" : "#9a6700";
		return "<div class=\"ai-image-search\" style=\"margin-top:6px;padding:4px 8px;"
				+ "border-left:3px solid " + color + ";background:rgba(109,40,217,0.06);"
				+ "font-size:12px;color:" + color + ";\">\u2726 " + escapeText(text) + "</div>";
	}

	/**
	 * The cover selector is put in the button's data-selector attribute and also shown as text,
	 * each escaped for its place. The button is tagged data-event="search" for atsAddProjectWait.
	 */
	static String buildCoveredBlock(String cover) {
		return "<div class=\"heal-search-wrap ats-covered-block\" style=\"margin-top: 6px;\">"
			+ "<button type=\"button\" class=\"heal-apply\" data-event=\"search\""
			+ " data-selector=\"" + escapeAttr(cover) + "\""
			+ " onclick=\"atsAddProjectWait(this)\""
			+ " title=\"" + escapeAttr(ReportLabels.get("covered.wait.title", cover)) + "\">"
			+ HOURGLASS_ICON_SVG
			+ "<span>" + escapeText(ReportLabels.get("covered.wait")) + "</span></button>"
			+ "<div class=\"heal-search-block heal-original\">"
			+ "<div class=\"heal-search-label\">" + escapeText(ReportLabels.get("covered.label")) + "</div>"
			+ "<div class=\"heal-search-criterias\">" + escapeText(cover) + "</div>"
			+ "<div class=\"covered-hint\">" + escapeText(ReportLabels.get("covered.hint")) + "</div>"
			+ "</div></div>"
			+ HEAL_SEARCH_STYLE
			+ "<style>.covered-hint { margin-top: 3px; font-size: 11px;"
			+ " font-style: italic; color: #64748b; }</style>";
	}

	/**
	 * The arbiter hint is added only when the resolution gives a non-blank reason.
	 */
	static String buildPartialCoveredBlock(Action action,
			CoveredResolution partial) {
		String reason = partial.arbiterReason();
		String arbiter = (reason == null || reason.isBlank()) ? ""
				: "<div class=\"covered-hint\">"
						+ escapeText(ReportLabels.get("covered.partial.arbiter", reason)) + "</div>";
		// data-dx and data-dy pass the resolution's click offsets to atsPinClickPosition, together
		// with the action's script and line.
		return "<div class=\"heal-search-wrap ats-covered-block ats-covered-partial\""
			+ " style=\"margin-top: 6px;\">"
			+ "<button type=\"button\" class=\"heal-apply\" data-event=\"mouse-offset\""
			+ " data-script=\"" + escapeAttr(action.getScript()) + "\""
			+ " data-line=\"" + action.getLine() + "\""
			+ " data-dx=\"" + partial.offsetX() + "\""
			+ " data-dy=\"" + partial.offsetY() + "\""
			+ " onclick=\"atsPinClickPosition(this)\""
			+ " title=\"" + escapeAttr(ReportLabels.get("covered.partial.apply.title")) + "\">"
			+ PIN_ICON_SVG
			+ "<span>" + escapeText(ReportLabels.get("covered.partial.apply")) + "</span></button>"
			+ "<div class=\"heal-search-block heal-original\">"
			+ "<div class=\"heal-search-label\">" + escapeText(ReportLabels.get("covered.partial.label")) + "</div>"
			+ "<div class=\"heal-search-criterias\">" + escapeText(partial.cover()) + "</div>"
			+ "<div class=\"covered-hint\">" + escapeText(ReportLabels.get("covered.partial.hint")) + "</div>"
			+ arbiter
			+ "</div></div>"
			+ HEAL_SEARCH_STYLE
			+ "<style>.covered-hint { margin-top: 3px; font-size: 11px;"
			+ " font-style: italic; color: #64748b; }"
			+ ".ats-covered-partial .heal-search-label { color: #b45309; }</style>";
	}

	/**
	 * Strips a trailing " after <number> ms" suffix, with flexible spacing, from the covered-by
	 * message.
	 */
	private static final Pattern AFTER_MS = Pattern.compile("\\s+after\\s+\\d+\\s*ms\\s*$");

	/**
	 * Returns the covering element's selector only for a failed action with error -3 whose data
	 * starts with "element covered by ". Everything else gives null. For example, "element covered
	 * by #overlay after 250 ms" yields "#overlay". A message that is empty once the suffix is
	 * removed also yields null.
	 */
	static String coveringElement(Action action) {
		// -3 is the error code reported when the element is covered by another one
		if (action.isPassed() || !String.valueOf(-3).equals(action.getError())) {
			return null;
		}
		String data = action.getData();
		if (data == null || !data.startsWith("element covered by ")) {
			return null;
		}
		String cover = AFTER_MS.matcher(data.substring("element covered by ".length()))
				.replaceFirst("").trim();
		return cover.isEmpty() ? null : cover;
	}

	private static final String PIN_ICON_SVG =
		  "<svg width=\"12\" height=\"12\" viewBox=\"0 0 24 24\" fill=\"none\""
		+ " stroke=\"currentColor\" stroke-width=\"2\""
		+ " stroke-linecap=\"round\" stroke-linejoin=\"round\" aria-hidden=\"true\">"
		+ "<path d=\"M12 17v5\"/>"
		+ "<path d=\"M5 10a7 7 0 0 1 14 0c0 3-2 5-4 6H9c-2-1-4-3-4-6z\"/>"
		+ "</svg>";

	private static final String HOURGLASS_ICON_SVG =
		  "<svg width=\"12\" height=\"12\" viewBox=\"0 0 24 24\" fill=\"none\""
		+ " stroke=\"currentColor\" stroke-width=\"2\""
		+ " stroke-linecap=\"round\" stroke-linejoin=\"round\" aria-hidden=\"true\">"
		+ "<path d=\"M5 22h14M5 2h14\"/>"
		+ "<path d=\"M17 22v-4.2a2 2 0 0 0-.6-1.4L12 12l-4.4 4.4a2 2 0 0 0-.6 1.4V22\"/>"
		+ "<path d=\"M7 2v4.2a2 2 0 0 0 .6 1.4L12 12l4.4-4.4a2 2 0 0 0 .6-1.4V2\"/>"
		+ "</svg>";

	/**
	 * The healed flag picks the labels and the middle row. Healed blocks show an arrow and "by"
	 * (provider/model); the other blocks say whether a closest option was found. The apply button
	 * and the proposed row appear only when proposed parses as an option expression.
	 */
	static String buildOptionBlock(String script, int line, String original,
			String proposed, boolean healed, String by) {
		StringBuilder sb = new StringBuilder("<div class=\"heal-search-wrap ats-option-block\">");

		String[] option = splitOption(proposed);
		if (option != null) {
			sb.append("<button type=\"button\" class=\"heal-apply\"")
					.append(" data-script=\"").append(escapeAttr(script)).append("\"")
					.append(" data-line=\"").append(line).append("\"")
					.append(" data-name=\"").append(escapeAttr(option[0])).append("\"")
					.append(" data-regexp=\"").append(option[1].equals("=~") ? "1" : "0").append("\"")
					.append(" data-value=\"").append(escapeAttr(option[2])).append("\"")
					.append(" onclick=\"atsApplyOption(this)\"")
					.append(" title=\"").append(escapeAttr(ReportLabels.get(
							healed ? "option.healed.title" : "option.edit.title"))).append("\">")
					.append(HEAL_APPLY_ICON_SVG)
					.append("<span>").append(escapeText(ReportLabels.get(
							healed ? "heal.apply" : "option.edit"))).append("</span>")
					.append("</button>");
		}

		sb.append("<div class=\"heal-search-block heal-original\">")
				.append("<div class=\"heal-search-label\">")
				.append(escapeText(healed ? ReportLabels.get("healing.original")
						: ReportLabels.get("option.missing")))
				.append("</div>")
				.append("<div class=\"heal-search-criterias heal-faded\">")
				.append(escapeText(original))
				.append("</div></div>");

		if (healed) {
			sb.append("<div class=\"heal-search-arrow\">")
					.append("<svg viewBox=\"0 0 16 16\" width=\"16\" height=\"16\" xmlns=\"http://www.w3.org/2000/svg\">\n"
							+ "  <circle cx=\"8\" cy=\"8\" r=\"7\" fill=\"#ffffff\"/>\n"
							+ "  <path d=\"M6.5 3.5 H9.5 V6.5 H12.5 V9.5 H9.5 V12.5 H6.5 V9.5 H3.5 V6.5 H6.5 Z\" fill=\"#d32f2f\"/>\n"
							+ "</svg>\n")
					.append("<span>").append(escapeText(ReportLabels.get("healing.by", by))).append("</span>")
					.append("</div>");
		} else {
			sb.append("<div class=\"heal-search-arrow\"><span>")
					.append(escapeText(ReportLabels.get(option != null ? "option.closest" : "option.none")))
					.append("</span></div>");
		}

		if (option != null) {
			sb.append("<div class=\"heal-search-block heal-proposed\">")
					.append("<div class=\"heal-search-criterias\">")
					.append(escapeText(proposed))
					.append("</div></div>");
		}

		sb.append("</div>").append(HEAL_SEARCH_STYLE);
		return sb.toString();
	}

	/**
	 * Splits an option expression into name, operator and value, or returns null when the code is
	 * null or does not match. For example, "text =~ Save.*" gives {"text", "=~", "Save.*"}. "=~"
	 * is tried before "=" so the tilde is not left in the value. Exactly one whitespace character
	 * must follow the operator. DOTALL lets the value span several lines.
	 */
	static String[] splitOption(String code) {
		if (code == null) {
			return null;
		}
		Matcher m = Pattern
				.compile("^(text|value)\\s*(=~|=)\\s(.*)$", Pattern.DOTALL)
				.matcher(code);
		return m.matches() ? new String[] { m.group(1), m.group(2), m.group(3) } : null;
	}

	/**
	 * Every text is localized in the provider's language, taken from the attempt.
	 */
	static String buildHealFailedBlock(HealAttempt attempt) {
		String lang = attempt.providerLang();
		String header = HealFailureReason.header(lang);
		// A null reason gives an empty string, which the blank check below then drops.
		String reason = attempt.reason() == null ? "" : attempt.reason().localize(lang);
		String originalLabel = HealFailureReason.originalLabel(lang);
		String proposedLabel = HealFailureReason.proposedLabel(lang);
		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"heal-failed-wrap\">");
		sb.append("<div class=\"heal-failed-header\">")
			.append(HEAL_FAILED_ICON_SVG)
			.append("<span>").append(escapeText(header)).append("</span>");
		// Provider and model are shown as "name/model" only when both are present.
		if (attempt.providerName() != null && attempt.providerModel() != null) {
			sb.append("<span class=\"heal-failed-provider\">")
				.append(escapeText(attempt.providerName())).append("/")
				.append(escapeText(attempt.providerModel()))
				.append("</span>");
		}
		sb.append("</div>");
		if (!reason.isBlank()) {
			sb.append("<div class=\"heal-failed-reason\">").append(escapeText(reason)).append("</div>");
		}
		// The original and proposed selector rows are each left out when that selector is null or
		// blank.
		if (attempt.originalSelector() != null && !attempt.originalSelector().isBlank()) {
			sb.append("<div class=\"heal-failed-line\">")
				.append("<span class=\"heal-failed-label\">").append(escapeText(originalLabel)).append("</span>")
				.append("<span class=\"heal-failed-selector\">").append(escapeText(attempt.originalSelector())).append("</span>")
				.append("</div>");
		}
		if (attempt.proposedSelector() != null && !attempt.proposedSelector().isBlank()) {
			sb.append("<div class=\"heal-failed-line\">")
				.append("<span class=\"heal-failed-label\">").append(escapeText(proposedLabel)).append("</span>")
				.append("<span class=\"heal-failed-selector heal-failed-proposed\">").append(escapeText(attempt.proposedSelector())).append("</span>")
				.append("</div>");
		}
		sb.append("</div>");
		sb.append(HEAL_FAILED_STYLE);
		return sb.toString();
	}

	private static final String HEAL_FAILED_STYLE =
		      "<style>\n"
		    + "  .heal-failed-wrap { margin-top: 8px; padding: 6px 10px; "
		    + "border-left: 3px solid rgba(168, 85, 247, 0.45); "
		    + "background: rgba(243, 232, 255, 0.35); border-radius: 3px; font-size: 11px; }\n"
		    + "  .heal-failed-header { display: flex; align-items: center; gap: 6px; "
		    + "color: rgba(91, 33, 182, 0.85); font-weight: 500; }\n"
		    + "  .heal-failed-header svg { display: block; flex-shrink: 0; }\n"
		    + "  .heal-failed-provider { margin-left: auto; font-size: 9px; font-weight: 400; "
		    + "color: rgba(91, 33, 182, 0.55); font-style: italic; }\n"
		    + "  .heal-failed-reason { margin-top: 3px; color: rgba(71, 85, 105, 0.95); }\n"
		    + "  .heal-failed-line { margin-top: 3px; display: flex; gap: 6px; align-items: baseline; }\n"
		    + "  .heal-failed-label { font-size: 9px; text-transform: uppercase; letter-spacing: 0.4px; "
		    + "color: rgba(124, 58, 237, 0.7); flex-shrink: 0; min-width: 110px; }\n"
		    + "  .heal-failed-selector { font-family: monospace; font-size: 11px; color: #475569; }\n"
		    + "  .heal-failed-selector.heal-failed-proposed { color: rgba(91, 33, 182, 0.85); }\n"
		    + "</style>\n";

	private static final String HEAL_FAILED_ICON_SVG =
		  "<svg viewBox=\"0 0 16 16\" width=\"14\" height=\"14\" xmlns=\"http://www.w3.org/2000/svg\">\n"
		+ "  <circle cx=\"8\" cy=\"8\" r=\"7\" fill=\"#f3e8ff\" stroke=\"rgba(168,85,247,0.45)\" stroke-width=\"0.8\"/>\n"
		+ "  <path d=\"M6.5 3.5 H9.5 V6.5 H12.5 V9.5 H9.5 V12.5 H6.5 V9.5 H3.5 V6.5 H6.5 Z\" fill=\"rgba(168,85,247,0.5)\"/>\n"
		+ "</svg>\n";

	/**
	 * Escapes only &, < and >, which is enough for element text. Attribute values go through
	 * escapeAttr, which also escapes double quotes.
	 */
	private static String escapeText(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Returns null unless the proposal belongs to an "ActionCallScript" action, so callers can
	 * skip the block. The proposed value is sent as data-name to atsApplyScriptName.
	 */
	public static String buildScriptNameHealBlock(HealProposal healed) {
		if (healed == null || !"ActionCallScript".equals(healed.actionName())) return null;
		final String apply = "<button type=\"button\" class=\"heal-apply\""
			+ " data-script=\"" + escapeAttr(healed.scriptName()) + "\""
			+ " data-line=\"" + healed.line() + "\""
			+ " data-name=\"" + escapeAttr(healed.proposedSelector()) + "\""
			+ " onclick=\"atsApplyScriptName(this)\""
			+ " title=\"" + escapeAttr(ReportLabels.get("heal.apply.title")) + "\">"
			+ HEAL_APPLY_ICON_SVG
			+ "<span>" + escapeText(ReportLabels.get("heal.apply")) + "</span></button>";
		return "<div class=\"heal-search-wrap\" style=\"margin-top: 6px;\">"
			+ apply
			+ "<div class=\"heal-search-block heal-original\">"
			+ "<div class=\"heal-search-label\">" + escapeText(ReportLabels.get("healing.original")) + "</div>"
			+ "<div class=\"heal-search-criterias heal-faded\">" + escapeText(healed.originalSelector()) + "</div>"
			+ "</div>"
			+ "<div class=\"heal-search-arrow\">"
			+ "<svg viewBox=\"0 0 16 16\" width=\"16\" height=\"16\" xmlns=\"http://www.w3.org/2000/svg\">\n"
			+ "  <circle cx=\"8\" cy=\"8\" r=\"7\" fill=\"#ffffff\"/>\n"
			+ "  <path d=\"M6.5 3.5 H9.5 V6.5 H12.5 V9.5 H9.5 V12.5 H6.5 V9.5 H3.5 V6.5 H6.5 Z\" fill=\"#d32f2f\"/>\n"
			+ "</svg>\n"
			+ "<span>" + escapeText(ReportLabels.get("healing.by",
					healed.provider() + "/" + healed.model())) + "</span>"
			+ "</div>"
			+ "<div class=\"heal-search-block heal-proposed\">"
			+ "<div class=\"heal-search-criterias\">" + escapeText(healed.proposedSelector()) + "</div>"
			+ "</div>"
			+ "</div>"
			+ HEAL_SEARCH_STYLE;
	}

	/**
	 * Builds on escapeText, so "&" is still replaced before the "&quot;" it adds.
	 */
	private static String escapeAttr(String s) {
		if (s == null) return "";
		return escapeText(s).replace("\"", "&quot;");
	}

	/**
	 * The apply button is absolutely placed at the top right of .heal-search-wrap. The right
	 * padding on .heal-original keeps the original label from running under it. .heal-actions
	 * takes over that position when two buttons are shown and puts the buttons back in normal
	 * flow.
	 */
	private static final String HEAL_SEARCH_STYLE =
		      "<style>\n"
		    + "  .heal-search-block { padding: 4px 0; }\n"
		    + "  .heal-search-label { font-size: 10px; text-transform: uppercase; letter-spacing: 0.4px; "
		    + "color: #b91c1c; margin-bottom: 2px; }\n"
		    + "  .heal-search-criterias { font-family: monospace; font-size: 12px; color: #1e293b; }\n"
		    + "  .heal-search-criterias.heal-faded { color: #94a3b8; }\n"
		    + "  .heal-search-arrow { display: flex; align-items: center; gap: 6px; padding: 4px 0; "
		    + "color: #78716c; font-size: 10px; font-style: italic; }\n"
		    + "  .heal-search-arrow svg { display: block; flex-shrink: 0; }\n"
		    + "  .heal-search-wrap { position: relative; }\n"
		    + "  /* Le bandeau du haut lui laisse la place : le libelle \u00ab origine \u00bb\n"
		    + "     est court, mais rien ne doit pouvoir passer dessous. */\n"
		    + "  .heal-search-wrap .heal-original { padding-right: 88px; }\n"
		    + "  .heal-apply { position: absolute; top: 0; right: 0;\n"
		    + "    display: inline-flex; align-items: center; gap: 5px;\n"
		    + "    padding: 3px 10px; border: 1px solid rgba(124, 58, 237, 0.35); border-radius: 4px;\n"
		    + "    background: rgba(243, 232, 255, 0.55); color: rgba(91, 33, 182, 0.95);\n"
		    + "    font-family: inherit; font-size: 10px; font-weight: 600; letter-spacing: 0.2px;\n"
		    + "    cursor: pointer; white-space: nowrap; transition: background 120ms, border-color 120ms; }\n"
		    + "  .heal-apply:hover { background: rgba(233, 213, 255, 0.85); border-color: rgba(124, 58, 237, 0.6); }\n"
		    + "  /* Le clic ne laisse pas de trace : l'action se rejoue autant de fois\n"
		    + "     qu'on veut, et un bouton qui change d'etat le ferait croire epuise. */\n"
		    + "  .heal-apply:active { background: rgba(216, 180, 254, 0.9); }\n"
		    + "  .heal-apply svg { display: block; flex-shrink: 0; }\n"
		    + "  .heal-actions { position: absolute; top: 0; right: 0; display: inline-flex; gap: 6px; }\n"
		    + "  .heal-actions .heal-apply { position: static; }\n"
		    + "  /* Kept in the project: green, its bookmark filled. A click sends it again. */\n"
		    + "  .heal-skill.heal-skill-done { background: rgba(220, 252, 231, 0.7); border-color: rgba(22, 163, 74, 0.4); color: #15803d; }\n"
		    + "  .heal-skill.heal-skill-done:hover { background: rgba(187, 247, 208, 0.85); border-color: rgba(22, 163, 74, 0.6); }\n"
		    + "  .heal-skill.heal-skill-done svg path { fill: currentColor; }\n"
		    + "</style>\n";

	private static final String HEAL_SKILL_ICON_SVG =
		"<svg width=\"10\" height=\"10\" viewBox=\"0 0 16 16\" fill=\"none\">"
		+ "<path d=\"M4 1.8h8v12.4l-4-3-4 3z\" stroke=\"currentColor\" stroke-width=\"1.4\""
		+ " stroke-linejoin=\"round\"/></svg>";

	private static final String HEAL_APPLY_ICON_SVG =
		"<svg width=\"10\" height=\"10\" viewBox=\"0 0 16 16\" fill=\"none\">"
		+ "<path d=\"M11.5 1.7l2.8 2.8-8.1 8.1-3.5.7.7-3.5 8.1-8.1z\" stroke=\"currentColor\""
		+ " stroke-width=\"1.4\" stroke-linejoin=\"round\"/></svg>";

	/**
	 * A null element gives an empty summary, not an exception.
	 */
	public static String buildSearchElementSummary(ActionElement actionElement) {
		return Objects.nonNull(actionElement) ? SEARCHED_ELEMENT_SUMMARY_TEMPLATE
				.replace("${foundElements}",
						Integer.toString(actionElement.getFoundElements())) : "";
	}

	public static String getActionUrl(Action action, TestInfo testInfo) {
		return testInfo.getProject().getProjectId() + "/script/" + action.getScript() + "/" + action.getLine();
	}

	public static String getActionUrl(TestInfo testInfo, String scriptName, String line) {
		return testInfo.getProject().getProjectId() + "/script/" + scriptName + "/" + line;
	}

	public static String buildLink(String link) {
		String linkUrl = link.startsWith("http") ? link : String.format("%s%s", "http://", link);
		return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeAttr(linkUrl), escapeText(link));
	}
}
