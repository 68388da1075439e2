/*
 * Produces the styling and small HTML fragments for the test execution dashboard by appending text
 * to a StringBuilder that the caller owns and later turns into the page. appendStyles writes one
 * style element whose colour rules read CSS custom properties defined in :root; body.light
 * redefines those properties to switch the whole page to a light theme. The other helpers emit
 * markup that depends on class names defined here: appendShowMore pairs with the collapsible rules
 * that hide items past the tenth, appendAvatar and appendHealthBar produce avatar and coverage-bar
 * elements, esc escapes text for HTML, and formatDuration formats seconds. The class keeps no
 * state, so the helpers can be called in any order.
 */
package com.ats.tools.report.dashboard;

/**
 * CSS stylesheet and style-related helper methods for the test execution
 * dashboard report.
 */
public class DashboardStyle {

	/**
	 * Writes the complete stylesheet in one pass, wrapped in an opening and closing style tag.
	 * Most colours go through var(--name) lookups instead of literal values, so a rule that
	 * follows that pattern changes with the theme automatically, while literal hex colours stay
	 * the same in both themes unless body.light overrides them. Rules appended later win over
	 * earlier ones with equal specificity, so adding a rule at the end can silently change an
	 * earlier one.
	 */
	public static void appendStyles(StringBuilder html) {

		html.append("<style>\n");
		// Dark-theme defaults for every custom property. The body.light block near the end
		// redefines the same names. A new variable therefore needs a value in both places, or
		// light mode keeps the dark value.
		html.append("\t:root {\n");
		html.append("\t\t--bg: #0f1117;\n");
		html.append("\t\t--surface: #1a1d27;\n");
		html.append("\t\t--surface2: #22262f;\n");
		html.append("\t\t--border: #2a2e3a;\n");
		html.append("\t\t--text: #e4e6eb;\n");
		html.append("\t\t--text2: #8b8fa3;\n");
		html.append("\t\t--accent: #6c8cff;\n");
		html.append("\t\t--accent2: #4ecdc4;\n");
		html.append("\t\t--accent3: #ff6b9d;\n");
		html.append("\t\t--success: #4ecdc4;\n");
		html.append("\t\t--card-shadow: 0 2px 8px rgba(0,0,0,0.3);\n");
		html.append("\t}\n");
		// Resets browser default spacing and makes padding and borders count inside declared
		// widths, so fixed widths such as the 215px sidebar or the 90px health labels are the real
		// outer sizes.
		html.append("\t* { margin: 0; padding: 0; box-sizing: border-box; }\n");
		html.append("\tbody {\n");
		html.append("\t\tfont-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Oxygen, sans-serif;\n");
		html.append("\t\tfont-size: 13px;\n");
		html.append("\t\tbackground: var(--bg);\n");
		html.append("\t\tcolor: var(--text);\n");
		html.append("\t\tline-height: 1.45;\n");
		html.append("\t\tpadding: 0 16px 28px;\n");
		html.append("\t\tmax-width: 1100px;\n");
		// The 225px left margin leaves room for the fixed 215px nav.toc sidebar plus a 10px gap.
		// The print media block resets this margin to 0 because the sidebar is hidden on paper.
		html.append("\t\tmargin: 0 0 0 225px;\n");
		html.append("\t}\n");
		html.append("\t.header {\n");
		html.append("\t\tpadding: 24px 0 18px;\n");
		html.append("\t\tborder-bottom: 1px solid var(--border);\n");
		html.append("\t\tmargin-bottom: 20px;\n");
		html.append("\t}\n");
		// Uses flex with space-between to push the title block to the left and the tracker status
		// block to the right edge of the header.
		html.append("\t.header-row {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tjustify-content: space-between;\n");
		html.append("\t\talign-items: flex-start;\n");
		html.append("\t}\n");
		html.append("\t.header h1 {\n");
		html.append("\t\tfont-size: 1.5em;\n");
		html.append("\t\tfont-weight: 700;\n");
		html.append("\t\tdisplay: inline-block;\n");
		html.append("\t\tmargin-right: 8px;\n");
		html.append("\t}\n");
		html.append("\t.description {\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\tmargin-top: 4px;\n");
		html.append("\t\tfont-size: 0.95em;\n");
		html.append("\t}\n");
		html.append("\t.meta {\n");
		html.append("\t\tmargin-top: 8px;\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tgap: 14px;\n");
		html.append("\t\tflex-wrap: wrap;\n");
		html.append("\t\tfont-size: 0.85em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t}\n");
		// Tracker status badge in report header
		html.append("\t.tracker-status {\n");
		// The tracker status block keeps its text on one line and never shrinks (flex-shrink 0),
		// so a long title in the header row wraps instead of squeezing the status.
		html.append("\t\ttext-align: right;\n");
		html.append("\t\tfont-size: 0.82em;\n");
		html.append("\t\twhite-space: nowrap;\n");
		html.append("\t\tflex-shrink: 0;\n");
		html.append("\t}\n");
		// The same selector is declared again further down with different padding and radius.
		// Because that later rule comes after this one, its values win wherever the two disagree.
		html.append("\t.tracker-badge {\n");
		html.append("\t\tpadding: 2px 8px;\n");
		html.append("\t\tborder-radius: 10px;\n");
		html.append("\t\tfont-weight: 600;\n");
		html.append("\t\tfont-size: 0.85em;\n");
		html.append("\t}\n");
		html.append("\t.tracker-ok { background: #4caf50; color: #fff; }\n");
		html.append("\t.tracker-fail { background: #f44336; color: #fff; }\n");
		html.append("\t.tracker-url { color: var(--text2); font-size: 0.9em; }\n");
		// Code snippets in the meta line get a slightly raised background using --surface2 so they
		// stand out from the surrounding muted text.
		html.append("\t.meta code {\n");
		html.append("\t\tbackground: var(--surface2);\n");
		html.append("\t\tpadding: 1px 5px;\n");
		html.append("\t\tborder-radius: 3px;\n");
		html.append("\t\tfont-size: 0.85em;\n");
		html.append("\t}\n");
		html.append("\t.badge {\n");
		html.append("\t\tdisplay: inline-block;\n");
		html.append("\t\tpadding: 2px 8px;\n");
		html.append("\t\tborder-radius: 10px;\n");
		html.append("\t\tfont-size: 0.8em;\n");
		html.append("\t\tfont-weight: 500;\n");
		html.append("\t}\n");
		// Version badges combine the shared .badge pill shape with accent colouring. The compound
		// selector needs both classes on the element.
		html.append("\t.badge.version {\n");
		html.append("\t\tbackground: var(--accent);\n");
		html.append("\t\tcolor: #fff;\n");
		html.append("\t\tvertical-align: middle;\n");
		html.append("\t}\n");
		html.append("\t.badge.group {\n");
		html.append("\t\tbackground: var(--surface2);\n");
		html.append("\t\tborder: 1px solid var(--border);\n");
		html.append("\t\tmargin: 3px;\n");
		html.append("\t\tcolor: var(--text);\n");
		html.append("\t}\n");
		html.append("\t.badge.group strong {\n");
		html.append("\t\tcolor: var(--accent);\n");
		html.append("\t\tmargin-left: 3px;\n");
		html.append("\t}\n");
		// Summary container
		html.append("\t.summary-row {\n");
		// Flex row with wrapping: the summary table and the indicator column sit side by side and
		// the indicators drop below once the viewport is too narrow to fit the table's 400px
		// minimum plus the indicators.
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: flex-start;\n");
		html.append("\t\tgap: 20px;\n");
		html.append("\t\tflex-wrap: wrap;\n");
		html.append("\t}\n");
		// The table takes all the width left over in the summary row (flex 1) but never shrinks
		// below 400px, which is what triggers the wrap of the row above.
		html.append("\t.summary-table {\n");
		html.append("\t\tflex: 1;\n");
		html.append("\t\tmin-width: 400px;\n");
		html.append("\t}\n");
		// Centre summary table cells
		html.append("\t.summary-table td, .summary-table th {\n");
		html.append("\t\ttext-align: center;\n");
		html.append("\t}\n");
		// This selector is more specific than the centring rule above, so label cells stay
		// left-aligned and bold while every number cell is centred.
		html.append("\t.summary-table .row-label {\n");
		html.append("\t\ttext-align: left;\n");
		html.append("\t\tfont-weight: 600;\n");
		html.append("\t}\n");
		// Isolated row styling
		html.append("\t.isolated-row td {\n");
		html.append("\t\tcolor: #f0a030;\n");
		html.append("\t}\n");
		// The !important makes this 2px accent top border win over any other border rule that
		// targets the same cells.
		html.append("\t.total-row td {\n");
		html.append("\t\tborder-top: 2px solid var(--accent) !important;\n");
		html.append("\t}\n");
		// Big indicators beside the summary table
		html.append("\t.summary-indicators {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tflex-direction: column;\n");
		html.append("\t\tgap: 0;\n");
		html.append("\t\talign-self: stretch;\n");
		html.append("\t}\n");
		html.append("\t.indicator {\n");
		html.append("\t\tflex: 1;\n");
		html.append("\t\tbackground: var(--surface);\n");
		html.append("\t\tborder: 1px solid var(--border);\n");
		html.append("\t\tpadding: 0 28px;\n");
		html.append("\t\ttext-align: center;\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tflex-direction: column;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tjustify-content: center;\n");
		html.append("\t}\n");
		// Stacked cards share one rounded outline: the first rounds only its top corners and drops
		// its bottom border so it doesn't double up with the top border of the next card, and the
		// last rounds only its bottom corners.
		html.append("\t.indicator:first-child {\n");
		html.append("\t\tborder-radius: 10px 10px 0 0;\n");
		html.append("\t\tborder-bottom: none;\n");
		html.append("\t}\n");
		html.append("\t.indicator:last-child {\n");
		html.append("\t\tborder-radius: 0 0 10px 10px;\n");
		html.append("\t}\n");
		html.append("\t.indicator-value {\n");
		html.append("\t\tfont-size: 1.8em;\n");
		html.append("\t\tfont-weight: 700;\n");
		html.append("\t\tcolor: var(--text);\n");
		html.append("\t\tline-height: 1.2;\n");
		html.append("\t}\n");
		html.append("\t.indicator-label {\n");
		html.append("\t\tfont-size: 0.8em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t}\n");
		// Alternate colour for a timeline bar
		html.append("\t.timeline-bar-mod {\n");
		html.append("\t\tbackground: linear-gradient(180deg, #f0a030, #d08020) !important;\n");
		html.append("\t}\n");
		// Health bars grid
		html.append("\t.health-grid {\n");
		html.append("\t\tdisplay: grid;\n");
		html.append("\t\tgrid-template-columns: 1fr 1fr;\n");
		html.append("\t\tgap: 8px;\n");
		html.append("\t}\n");
		html.append("\t.health-item {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tgap: 8px;\n");
		html.append("\t}\n");
		html.append("\t.health-label {\n");
		html.append("\t\twidth: 90px;\n");
		html.append("\t\tfont-size: 0.82em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\tflex-shrink: 0;\n");
		html.append("\t}\n");
		html.append("\t.health-pct {\n");
		html.append("\t\twidth: 36px;\n");
		html.append("\t\tfont-size: 0.82em;\n");
		html.append("\t\tfont-weight: 600;\n");
		html.append("\t\tflex-shrink: 0;\n");
		html.append("\t}\n");
		// Left fixed TOC sidebar
		html.append("\tnav.toc {\n");
		html.append("\t\tposition: fixed;\n");
		html.append("\t\tleft: 0;\n");
		html.append("\t\ttop: 0;\n");
		html.append("\t\tbottom: 0;\n");
		html.append("\t\twidth: 215px;\n");
		html.append("\t\toverflow-y: auto;\n");
		html.append("\t\tbackground: var(--surface);\n");
		html.append("\t\tborder-right: 1px solid var(--border);\n");
		html.append("\t\tpadding: 10px 0 28px;\n");
		html.append("\t\tdisplay: block;\n");
		html.append("\t\tz-index: 100;\n");
		html.append("\t}\n");
		// TOC header with title and subtitle
		html.append("\t.toc-header {\n");
		html.append("\t\tpadding: 14px 12px 10px;\n");
		html.append("\t\tborder-bottom: 1px solid var(--border);\n");
		html.append("\t\tmargin-bottom: 6px;\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tgap: 6px;\n");
		html.append("\t}\n");
		// min-width 0 lets this flex child become narrower than its text. Without it the nowrap
		// titles below could not be cut off with an ellipsis and would push the toggle out of the
		// sidebar.
		html.append("\t.toc-titles {\n");
		html.append("\t\tflex: 1;\n");
		html.append("\t\tmin-width: 0;\n");
		html.append("\t}\n");
		html.append("\t.toc-title {\n");
		html.append("\t\tfont-size: 1.05em;\n");
		html.append("\t\tfont-weight: 700;\n");
		html.append("\t\tletter-spacing: 0.4px;\n");
		html.append("\t\twhite-space: nowrap;\n");
		html.append("\t\toverflow: hidden;\n");
		html.append("\t\ttext-overflow: ellipsis;\n");
		html.append("\t}\n");
		html.append("\t.toc-ats {\n");
		html.append("\t\tcolor: #fff;\n");
		html.append("\t\tfont-weight: 800;\n");
		html.append("\t}\n");
		html.append("\t.toc-dash {\n");
		html.append("\t\tcolor: var(--accent);\n");
		html.append("\t\tfont-weight: 700;\n");
		html.append("\t}\n");
		html.append("\t.toc-sub {\n");
		html.append("\t\tfont-size: 0.65em;\n");
		html.append("\t\tcolor: var(--accent);\n");
		html.append("\t\tletter-spacing: 0.5px;\n");
		html.append("\t\tmargin-top: 2px;\n");
		html.append("\t\topacity: 0.7;\n");
		html.append("\t\twhite-space: nowrap;\n");
		html.append("\t\toverflow: hidden;\n");
		html.append("\t\ttext-overflow: ellipsis;\n");
		html.append("\t}\n");
		// Links keep a transparent 2px left border so the hover state can colour it without
		// shifting the text sideways. Long titles are cut to one line with an ellipsis.
		html.append("\tnav.toc a {\n");
		html.append("\t\tdisplay: block;\n");
		html.append("\t\tpadding: 4px 10px;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\ttext-decoration: none;\n");
		html.append("\t\tfont-size: 0.72em;\n");
		html.append("\t\tborder-left: 2px solid transparent;\n");
		html.append("\t\twhite-space: nowrap;\n");
		html.append("\t\toverflow: hidden;\n");
		html.append("\t\ttext-overflow: ellipsis;\n");
		html.append("\t}\n");
		html.append("\tnav.toc a:hover {\n");
		html.append("\t\tbackground: var(--surface2);\n");
		html.append("\t\tcolor: var(--accent);\n");
		html.append("\t\tborder-left-color: var(--accent);\n");
		html.append("\t}\n");
		// TOC group styling
		html.append("\t.toc-group {\n");
		html.append("\t\tpadding: 11px 10px 3px;\n");
		html.append("\t\tfont-size: 0.6em;\n");
		html.append("\t\tfont-weight: 700;\n");
		html.append("\t\tletter-spacing: 0.6px;\n");
		html.append("\t\ttext-transform: uppercase;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\topacity: 0.55;\n");
		html.append("\t}\n");
		// :first-of-type matches by element tag, not by class, so this reduced top padding applies
		// only when the group heading is the first element of its tag type among its siblings.
		html.append("\t.toc-group:first-of-type {\n");
		html.append("\t\tpadding-top: 4px;\n");
		html.append("\t}\n");
		// Items inside a group are indented 20px, 10px more than plain links, and use a slightly
		// smaller font to show that they are nested.
		html.append("\tnav.toc a.toc-item {\n");
		html.append("\t\tpadding-left: 20px;\n");
		html.append("\t\tfont-size: 0.7em;\n");
		html.append("\t}\n");
		// Group badge styles — pie chart + two text lines
		html.append("\t.group-badge {\n");
		html.append("\t\tdisplay: inline-flex;\n");
		html.append("\t\tflex-direction: row;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tgap: 10px;\n");
		html.append("\t\tpadding: 6px 12px;\n");
		html.append("\t\tbackground: var(--surface);\n");
		html.append("\t\tborder: 1px solid var(--border);\n");
		html.append("\t\tborder-radius: 8px;\n");
		html.append("\t\tmargin: 3px;\n");
		// Minimum width for group badges
		html.append("\t\tmin-width: 120px;\n");
		html.append("\t}\n");
		html.append("\t.group-info {\n");
		html.append("\t\tflex: 1;\n");
		html.append("\t}\n");
		// Pie chart per group
		html.append("\t.group-pie {\n");
		html.append("\t\twidth: 32px;\n");
		html.append("\t\theight: 32px;\n");
		html.append("\t\tborder-radius: 50%;\n");
		html.append("\t\tflex-shrink: 0;\n");
		html.append("\t}\n");
		html.append("\t.group-pie-empty {\n");
		html.append("\t\tbackground: var(--surface2);\n");
		html.append("\t}\n");
		html.append("\t.group-line1 {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tgap: 5px;\n");
		html.append("\t}\n");
		html.append("\t.group-line2 {\n");
		html.append("\t\tfont-size: 0.75em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\tmargin-top: 2px;\n");
		html.append("\t\tpadding-left: 15px;\n"); // indent past the group dot
		html.append("\t}\n");
		html.append("\t.group-dot {\n");
		html.append("\t\tdisplay: inline-block;\n");
		html.append("\t\twidth: 8px;\n");
		html.append("\t\theight: 8px;\n");
		html.append("\t\tborder-radius: 50%;\n");
		html.append("\t\tflex-shrink: 0;\n");
		html.append("\t}\n");
		html.append("\t.group-tag {\n");
		html.append("\t\tfont-weight: 700;\n");
		html.append("\t\tfont-size: 0.8em;\n");
		html.append("\t\tcolor: var(--accent);\n");
		html.append("\t}\n");
		html.append("\t.group-name {\n");
		html.append("\t\tfont-size: 0.85em;\n");
		html.append("\t}\n");
		html.append("\t.group-desc {\n");
		html.append("\t\tfont-size: 0.72em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t}\n");
		// Timeline bar graph
		html.append("\t.timeline-bar {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: flex-end;\n");
		html.append("\t\tgap: 3px;\n");
		html.append("\t\theight: 100px;\n");
		html.append("\t\tpadding: 0;\n");
		html.append("\t}\n");
		// Bars share the width equally but never get thinner than 16px. The label spans below use
		// the same flex 1, 16px minimum and 3px gap, which keeps each label aligned under its bar.
		html.append("\t.timeline-bar-item {\n");
		html.append("\t\tflex: 1;\n");
		html.append("\t\tmin-width: 16px;\n");
		html.append("\t\tbackground: linear-gradient(180deg, var(--accent), var(--accent2));\n");
		html.append("\t\tborder-radius: 3px 3px 0 0;\n");
		html.append("\t\tposition: relative;\n");
		html.append("\t}\n");
		html.append("\t.timeline-bar-label {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tgap: 3px;\n");
		html.append("\t\tmargin-top: 4px;\n");
		html.append("\t}\n");
		// Labels run vertically (writing-mode vertical-rl) inside a fixed 48px height, so longer
		// names fit under narrow bars but are cut by that height.
		html.append("\t.timeline-bar-label span {\n");
		html.append("\t\tflex: 1;\n");
		html.append("\t\tmin-width: 16px;\n");
		html.append("\t\ttext-align: center;\n");
		html.append("\t\tfont-size: 0.6em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\twriting-mode: vertical-rl;\n");
		html.append("\t\theight: 48px;\n");
		html.append("\t}\n");
		html.append("\t.section {\n");
		html.append("\t\tmargin-bottom: 24px;\n");
		html.append("\t}\n");
		// Section headings draw their own bottom rule. The .section-header-row variant later moves
		// that rule to a wrapper so controls can share the line.
		html.append("\t.section h2 {\n");
		html.append("\t\tfont-size: 1.1em;\n");
		html.append("\t\tfont-weight: 600;\n");
		html.append("\t\tmargin-bottom: 10px;\n");
		html.append("\t\tpadding-bottom: 6px;\n");
		html.append("\t\tborder-bottom: 1px solid var(--border);\n");
		html.append("\t}\n");
		// overflow hidden clips the cell backgrounds to the table's 8px rounded corners.
		// border-collapse collapse merges adjacent cell borders into single lines.
		html.append("\ttable {\n");
		html.append("\t\twidth: 100%;\n");
		html.append("\t\tborder-collapse: collapse;\n");
		html.append("\t\tbackground: var(--surface);\n");
		html.append("\t\tborder-radius: 8px;\n");
		html.append("\t\toverflow: hidden;\n");
		html.append("\t}\n");
		html.append("\tth, td {\n");
		html.append("\t\tpadding: 6px 12px;\n");
		html.append("\t\ttext-align: left;\n");
		html.append("\t}\n");
		html.append("\tth {\n");
		html.append("\t\tbackground: var(--surface2);\n");
		html.append("\t\tfont-weight: 600;\n");
		html.append("\t\tfont-size: 0.8em;\n");
		html.append("\t\ttext-transform: uppercase;\n");
		html.append("\t\tletter-spacing: 0.4px;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t}\n");
		// Every row except the last gets a bottom separator, so tables end without a line under
		// the final row.
		html.append("\ttr:not(:last-child) td {\n");
		html.append("\t\tborder-bottom: 1px solid var(--border);\n");
		html.append("\t}\n");
		html.append("\ttr:hover td {\n");
		html.append("\t\tbackground: var(--surface2);\n");
		html.append("\t}\n");
		// The bar is a flex row with two segments whose share of the width comes from the markup.
		// Each segment keeps at least 40px so its centred label stays readable even when its share
		// is tiny.
		html.append("\t.ft-bar {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\theight: 28px;\n");
		html.append("\t\tborder-radius: 8px;\n");
		html.append("\t\toverflow: hidden;\n");
		html.append("\t\tfont-size: 0.78em;\n");
		html.append("\t\tfont-weight: 600;\n");
		html.append("\t}\n");
		html.append("\t.ft-func {\n");
		html.append("\t\tbackground: var(--accent2);\n");
		html.append("\t\tcolor: #000;\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tjustify-content: center;\n");
		html.append("\t\tmin-width: 40px;\n");
		html.append("\t}\n");
		html.append("\t.ft-tech {\n");
		html.append("\t\tbackground: var(--surface2);\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tjustify-content: center;\n");
		html.append("\t\tmin-width: 40px;\n");
		html.append("\t}\n");
		html.append("\t.ft-detail {\n");
		html.append("\t\tfont-size: 0.78em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\tmargin-top: 6px;\n");
		html.append("\t}\n");
		// Section descriptive hint
		html.append("\t.section-hint {\n");
		html.append("\t\tfont-size: 0.78em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\tmargin: -6px 0 8px;\n");
		html.append("\t}\n");
		html.append("\t.badges {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tflex-wrap: wrap;\n");
		html.append("\t\tgap: 4px;\n");
		html.append("\t}\n");
		// auto-fill with minmax(190px, 1fr) creates as many columns as fit at 190px each and
		// spreads leftover space evenly. For example, 800px of width gives four columns of about
		// 194px with the 8px gaps.
		html.append("\t.contributors {\n");
		html.append("\t\tdisplay: grid;\n");
		html.append("\t\tgrid-template-columns: repeat(auto-fill, minmax(190px, 1fr));\n");
		html.append("\t\tgap: 8px;\n");
		html.append("\t}\n");
		html.append("\t.contributor {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tgap: 8px;\n");
		html.append("\t\tbackground: var(--surface);\n");
		html.append("\t\tborder: 1px solid var(--border);\n");
		html.append("\t\tborder-radius: 8px;\n");
		html.append("\t\tpadding: 8px 10px;\n");
		html.append("\t}\n");
		html.append("\t.contributor-info {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tflex-direction: column;\n");
		html.append("\t}\n");
		html.append("\t.contributor-info span {\n");
		html.append("\t\tfont-size: 0.8em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t}\n");
		// Base avatar used by both outputs of appendAvatar: the image version and the initials
		// div. object-fit cover crops photos to fill the circle without stretching.
		html.append("\t.avatar {\n");
		html.append("\t\twidth: 32px;\n");
		html.append("\t\theight: 32px;\n");
		html.append("\t\tborder-radius: 50%;\n");
		html.append("\t\tobject-fit: cover;\n");
		html.append("\t\tflex-shrink: 0;\n");
		html.append("\t}\n");
		// Applied together with .avatar on the initials div from appendAvatar, so it inherits the
		// 32px circle and adds centred text on an accent background.
		html.append("\t.avatar-initials {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tjustify-content: center;\n");
		html.append("\t\tbackground: var(--accent);\n");
		html.append("\t\tcolor: #fff;\n");
		html.append("\t\tfont-weight: 600;\n");
		html.append("\t\tfont-size: 0.75em;\n");
		html.append("\t}\n");
		html.append("\t.contrib {\n");
		html.append("\t\tdisplay: inline-flex;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tgap: 6px;\n");
		html.append("\t\tmin-width: 0;\n");
		html.append("\t}\n");
		// Inside the compact .contrib chip, avatars shrink to 20px. The initials font shrinks as
		// well so two letters still fit the smaller circle.
		html.append("\t.contrib .avatar {\n");
		html.append("\t\twidth: 20px;\n");
		html.append("\t\theight: 20px;\n");
		html.append("\t}\n");
		html.append("\t.contrib .avatar-initials {\n");
		html.append("\t\tfont-size: 0.58em;\n");
		html.append("\t}\n");
		html.append("\t.timeline {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tflex-direction: column;\n");
		html.append("\t\tgap: 4px;\n");
		html.append("\t}\n");
		html.append("\t.timeline-item {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tgap: 8px;\n");
		html.append("\t\tbackground: var(--surface);\n");
		html.append("\t\tborder: 1px solid var(--border);\n");
		html.append("\t\tborder-radius: 8px;\n");
		html.append("\t\tpadding: 7px 10px;\n");
		html.append("\t}\n");
		html.append("\t.timeline-info {\n");
		html.append("\t\tflex: 1;\n");
		html.append("\t}\n");
		html.append("\t.timeline-info .pkg {\n");
		html.append("\t\tfont-size: 0.78em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\tmargin-left: 4px;\n");
		html.append("\t}\n");
		html.append("\t.timeline-meta {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tgap: 10px;\n");
		html.append("\t\tfont-size: 0.78em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\tmargin-top: 1px;\n");
		html.append("\t}\n");
		// Heatmap
		html.append("\t.heatmap-wrap {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tflex-direction: column;\n");
		html.append("\t\tgap: 2px;\n");
		html.append("\t\toverflow-x: auto;\n");
		html.append("\t}\n");
		html.append("\t.hm-row {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tgap: 2px;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t}\n");
		html.append("\t.hm-label {\n");
		html.append("\t\twidth: 72px;\n");
		html.append("\t\tflex-shrink: 0;\n");
		html.append("\t\tfont-size: 0.78em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\ttext-align: right;\n");
		html.append("\t\tpadding-right: 6px;\n");
		html.append("\t}\n");
		// Header labels and cells share flex 1 and a 28px minimum width, and the label column is a
		// fixed 72px, so each header stays aligned over its column of cells.
		html.append("\t.hm-hdr {\n");
		html.append("\t\tflex: 1;\n");
		html.append("\t\tmin-width: 28px;\n");
		html.append("\t\ttext-align: center;\n");
		html.append("\t\tfont-size: 0.7em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t}\n");
		html.append("\t.hm-cell {\n");
		html.append("\t\tflex: 1;\n");
		html.append("\t\tmin-width: 28px;\n");
		html.append("\t\theight: 18px;\n");
		html.append("\t\tborder-radius: 3px;\n");
		html.append("\t}\n");
		// Five intensity steps from lv-0 to lv-4. lv-0 uses --surface2 and so follows the theme by
		// itself, while lv-1 to lv-4 are fixed colours that body.light overrides with its own
		// values.
		html.append("\t.hm-cell.lv-0 { background: var(--surface2); }\n");
		html.append("\t.hm-cell.lv-1 { background: #1c3a5c; }\n");
		html.append("\t.hm-cell.lv-2 { background: #2a5a9a; }\n");
		html.append("\t.hm-cell.lv-3 { background: #4888e0; }\n");
		html.append("\t.hm-cell.lv-4 { background: #6cb0ff; }\n");
		// Bar cells
		html.append("\t.bar-cell {\n");
		html.append("\t\twidth: 30%;\n");
		html.append("\t\tpadding: 6px 8px;\n");
		html.append("\t}\n");
		// min-width 2px keeps a sliver visible even when the inline width works out to zero.
		html.append("\t.bar {\n");
		html.append("\t\theight: 10px;\n");
		html.append("\t\tborder-radius: 5px;\n");
		html.append("\t\tbackground: linear-gradient(90deg, var(--accent), var(--accent2));\n");
		html.append("\t\tmin-width: 2px;\n");
		html.append("\t}\n");
		// Distribution bars
		html.append("\t.dist {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tflex-direction: column;\n");
		html.append("\t\tgap: 6px;\n");
		html.append("\t}\n");
		html.append("\t.dist-row {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tgap: 8px;\n");
		html.append("\t}\n");
		html.append("\t.dist-label {\n");
		html.append("\t\twidth: 48px;\n");
		html.append("\t\ttext-align: right;\n");
		html.append("\t\tfont-size: 0.82em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\tflex-shrink: 0;\n");
		html.append("\t}\n");
		// The grey track fills the row between the fixed label and value columns. overflow hidden
		// clips the coloured inner bar to the track's rounded shape.
		html.append("\t.dist-bar-bg {\n");
		html.append("\t\tflex: 1;\n");
		html.append("\t\theight: 14px;\n");
		html.append("\t\tbackground: var(--surface2);\n");
		html.append("\t\tborder-radius: 7px;\n");
		html.append("\t\toverflow: hidden;\n");
		html.append("\t}\n");
		html.append("\t.dist-bar {\n");
		html.append("\t\theight: 100%;\n");
		html.append("\t\tbackground: linear-gradient(90deg, var(--accent), var(--accent2));\n");
		html.append("\t\tborder-radius: 7px;\n");
		html.append("\t\tmin-width: 2px;\n");
		html.append("\t}\n");
		html.append("\t.dist-val {\n");
		html.append("\t\twidth: 36px;\n");
		html.append("\t\tfont-size: 0.82em;\n");
		html.append("\t\tfont-weight: 600;\n");
		html.append("\t}\n");
		// Coverage
		html.append("\t.coverage {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tflex-direction: column;\n");
		html.append("\t\tgap: 6px;\n");
		html.append("\t}\n");
		html.append("\t.coverage span {\n");
		html.append("\t\tfont-size: 0.85em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t}\n");
		html.append("\t.coverage-bar-bg {\n");
		html.append("\t\theight: 18px;\n");
		html.append("\t\tbackground: var(--surface2);\n");
		html.append("\t\tborder-radius: 9px;\n");
		html.append("\t\toverflow: hidden;\n");
		html.append("\t}\n");
		// Inner fill of the coverage track. Its width is set inline by the markup, and
		// appendHealthBar also overrides its background inline with a colour chosen from the
		// percentage.
		html.append("\t.coverage-bar {\n");
		html.append("\t\theight: 100%;\n");
		html.append("\t\tbackground: linear-gradient(90deg, var(--success), #2eb8af);\n");
		html.append("\t\tborder-radius: 9px;\n");
		html.append("\t}\n");
		// Documentation breakdown
		html.append("\t.doc-breakdown {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tgap: 24px;\n");
		html.append("\t\tmargin-top: 12px;\n");
		html.append("\t\tflex-wrap: wrap;\n");
		html.append("\t}\n");
		html.append("\t.doc-breakdown-col {\n");
		html.append("\t\tflex: 1;\n");
		html.append("\t\tmin-width: 240px;\n");
		html.append("\t}\n");
		html.append("\t.doc-breakdown-title {\n");
		html.append("\t\tfont-weight: 600;\n");
		html.append("\t\tfont-size: 0.85em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\tmargin-bottom: 6px;\n");
		html.append("\t\ttext-transform: uppercase;\n");
		html.append("\t\tletter-spacing: 0.5px;\n");
		html.append("\t}\n");
		html.append("\t.doc-breakdown table {\n");
		html.append("\t\twidth: 100%;\n");
		html.append("\t}\n");
		// In breakdown tables, the second column holds narrow centred accent values and the third
		// holds muted text. These positional selectors depend on the markup keeping that column
		// order.
		html.append("\t.doc-breakdown td:nth-child(2) {\n");
		html.append("\t\tcolor: var(--accent);\n");
		html.append("\t\ttext-align: center;\n");
		html.append("\t\twidth: 50px;\n");
		html.append("\t}\n");
		html.append("\t.doc-breakdown td:nth-child(3) {\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\tfont-size: 0.9em;\n");
		html.append("\t}\n");
		html.append("\t.doc-breakdown code {\n");
		html.append("\t\tbackground: var(--surface2);\n");
		html.append("\t\tpadding: 1px 5px;\n");
		html.append("\t\tborder-radius: 3px;\n");
		html.append("\t\tfont-size: 0.85em;\n");
		html.append("\t}\n");
		// Per-error and per-variation occurrence count badges and error message styling
		html.append("\t.err-count, .var-count {\n");
		html.append("\t\tfont-size: 0.75em;\n");
		html.append("\t\tfont-weight: 400;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\tmargin-left: 6px;\n");
		html.append("\t}\n");
		html.append("\t.err-msg {\n");
		html.append("\t\tcolor: var(--accent3);\n");
		html.append("\t\tfont-size: 0.85em;\n");
		html.append("\t}\n");
		// Footer
		html.append("\tfooter {\n");
		html.append("\t\tmargin-top: 28px;\n");
		html.append("\t\ttext-align: center;\n");
		html.append("\t\tfont-size: 0.78em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\tpadding: 14px 0;\n");
		html.append("\t\tborder-top: 1px solid var(--border);\n");
		html.append("\t}\n");
		// Collapsible display limits and "show all" control
		html.append("\ttable.collapsible.collapsed tbody tr:nth-child(n+11) { display: none; }\n");
		html.append("\t.collapsible.collapsed > :nth-child(n+11) { display: none; }\n");
		// Centred by auto horizontal margins because it is a block element. The onclick code
		// written by appendShowMore toggles the collapsed class on the element just before it.
		html.append("\t.show-more-btn {\n");
		html.append("\t\tdisplay: block;\n");
		html.append("\t\tmargin: 8px auto 0;\n");
		html.append("\t\tpadding: 4px 16px;\n");
		html.append("\t\tbackground: var(--surface2);\n");
		html.append("\t\tborder: 1px solid var(--border);\n");
		html.append("\t\tborder-radius: 6px;\n");
		html.append("\t\tcolor: var(--accent);\n");
		html.append("\t\tfont-size: 0.82em;\n");
		html.append("\t\tcursor: pointer;\n");
		html.append("\t}\n");
		html.append("\t.show-more-btn:hover { background: var(--border); }\n");
		// Section header row with inline controls
		html.append("\t.section-header-row {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tjustify-content: space-between;\n");
		html.append("\t\tmargin-bottom: 10px;\n");
		html.append("\t\tpadding-bottom: 6px;\n");
		html.append("\t\tborder-bottom: 1px solid var(--border);\n");
		html.append("\t}\n");
		html.append("\t.section-header-row h2 { margin: 0; padding: 0; border: none; }\n");
		html.append("\t.slider-row {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tgap: 10px;\n");
		html.append("\t}\n");
		html.append("\t.slider-row label {\n");
		html.append("\t\tfont-size: 0.85em;\n");
		html.append("\t\twhite-space: nowrap;\n");
		html.append("\t}\n");
		html.append("\t.slider-row input[type=range] {\n");
		html.append("\t\twidth: 120px;\n");
		html.append("\t\theight: 4px;\n");
		html.append("\t\taccent-color: var(--accent);\n");
		html.append("\t}\n");
		// Gauge bars
		html.append("\t.gauge {\n");
		html.append("\t\tdisplay: inline-block;\n");
		html.append("\t\tposition: relative;\n");
		html.append("\t\twidth: 100px;\n");
		html.append("\t\theight: 18px;\n");
		html.append("\t\tbackground: var(--surface2);\n");
		html.append("\t\tborder-radius: 9px;\n");
		html.append("\t\toverflow: hidden;\n");
		html.append("\t\tvertical-align: middle;\n");
		html.append("\t}\n");
		html.append("\t.gauge-bar {\n");
		html.append("\t\theight: 100%;\n");
		html.append("\t\tborder-radius: 9px;\n");
		html.append("\t\ttransition: width 0.3s;\n");
		html.append("\t}\n");
		// The label covers the full gauge and centres its text over both the filled and empty
		// parts. The text shadow keeps white text readable on either background.
		html.append("\t.gauge-lbl {\n");
		html.append("\t\tposition: absolute;\n");
		html.append("\t\ttop: 0;\n");
		html.append("\t\tleft: 0;\n");
		html.append("\t\tright: 0;\n");
		html.append("\t\theight: 100%;\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tjustify-content: center;\n");
		html.append("\t\tfont-size: 0.75em;\n");
		html.append("\t\tfont-weight: 700;\n");
		html.append("\t\tcolor: #fff;\n");
		html.append("\t\ttext-shadow: 0 0 3px rgba(0,0,0,0.5);\n");
		html.append("\t}\n");
		html.append("\t.gauge-green { background: #4caf50; }\n");
		html.append("\t.gauge-yellow { background: #ff9800; }\n");
		html.append("\t.gauge-red { background: #f44336; }\n");
		html.append("\t.gauge-na {\n");
		html.append("\t\tcolor: var(--text-dim);\n");
		html.append("\t\tfont-size: 0.85em;\n");
		html.append("\t}\n");
		// Hidden utility class
		html.append("\t.hidden { display: none !important; }\n");
		// Accordion for expand/collapse sections
		html.append("\t.accordion { display: flex; flex-direction: column; gap: 0; }\n");
		html.append("\t.accordion-item { border-bottom: 1px solid var(--border); }\n");
		html.append("\t.accordion-item:last-child { border-bottom: none; }\n");
		html.append("\t.accordion-header {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tgap: 8px;\n");
		html.append("\t\tpadding: 8px 12px;\n");
		html.append("\t\tcursor: pointer;\n");
		html.append("\t\tbackground: var(--surface);\n");
		html.append("\t\tfont-size: 0.9em;\n");
		html.append("\t}\n");
		// The Java string "\\25B6" writes one backslash, so CSS reads a hexadecimal character
		// escape for the arrow glyph. Adding accordion-open to the header rotates the arrow 90
		// degrees, with a 0.2s transition.
		html.append("\t.accordion-header::before {\n");
		html.append("\t\tcontent: '\\25B6';\n");
		html.append("\t\tfont-size: 0.65em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\ttransition: transform 0.2s;\n");
		html.append("\t}\n");
		html.append("\t.accordion-header.accordion-open::before {\n");
		html.append("\t\ttransform: rotate(90deg);\n");
		html.append("\t}\n");
		html.append("\t.accordion-header:hover { background: var(--surface2); }\n");
		html.append("\t.accordion-count {\n");
		html.append("\t\tmargin-left: auto;\n");
		html.append("\t\tfont-size: 0.8em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t}\n");
		// The 28px left padding indents expanded content past the arrow in the header. The --bg
		// background sets it apart from the --surface headers.
		html.append("\t.accordion-content {\n");
		html.append("\t\tpadding: 4px 12px 8px 28px;\n");
		html.append("\t\tbackground: var(--bg);\n");
		html.append("\t}\n");
		// Compact environment variables detail inside accordion
		html.append("\t.envvar-detail {\n");
		html.append("\t\tmargin: 0;\n");
		html.append("\t\tfont-size: 0.88em;\n");
		html.append("\t\tborder-collapse: collapse;\n");
		html.append("\t\twidth: 100%;\n");
		html.append("\t}\n");
		html.append("\t.envvar-detail td, .envvar-detail th {\n");
		html.append("\t\tpadding: 3px 10px;\n");
		html.append("\t\tborder-bottom: 1px solid var(--border);\n");
		html.append("\t\ttext-align: left;\n");
		html.append("\t}\n");
		// Stacked pass/fail gauge
		html.append("\t.stacked-gauge {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\twidth: 140px;\n");
		html.append("\t\theight: 14px;\n");
		html.append("\t\tborder-radius: 7px;\n");
		html.append("\t\toverflow: hidden;\n");
		html.append("\t\tbackground: var(--surface2);\n");
		html.append("\t\tdisplay: inline-flex;\n");
		html.append("\t\tvertical-align: middle;\n");
		html.append("\t}\n");
		html.append("\t.stacked-bar { height: 100%; }\n");
		html.append("\t.stacked-pass { background: #4caf50; }\n");
		html.append("\t.stacked-fail { background: #f44336; }\n");
		html.append("\t.stacked-legend {\n");
		html.append("\t\tfont-size: 0.78em;\n");
		html.append("\t\twhite-space: nowrap;\n");
		html.append("\t\tvertical-align: middle;\n");
		html.append("\t}\n");
		html.append("\t.stacked-dot {\n");
		html.append("\t\tdisplay: inline-block;\n");
		html.append("\t\twidth: 8px;\n");
		html.append("\t\theight: 8px;\n");
		html.append("\t\tborder-radius: 50%;\n");
		html.append("\t\tvertical-align: middle;\n");
		html.append("\t}\n");
		// Velocity row
		html.append("\t.velocity-row {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tgap: 16px;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tmargin-top: 6px;\n");
		html.append("\t}\n");
		html.append("\t.velocity-item {\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\tflex-direction: column;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t}\n");
		html.append("\t.velocity-val {\n");
		html.append("\t\tfont-size: 1.1em;\n");
		html.append("\t\tfont-weight: 700;\n");
		html.append("\t}\n");
		html.append("\t.velocity-label {\n");
		html.append("\t\tfont-size: 0.68em;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t}\n");
		// TOC search box
		html.append("\t.toc-search {\n");
		html.append("\t\tdisplay: block;\n");
		html.append("\t\twidth: calc(100% - 16px);\n");
		html.append("\t\tmargin: 4px 8px 6px;\n");
		html.append("\t\tpadding: 4px 8px;\n");
		html.append("\t\tbackground: var(--surface2);\n");
		html.append("\t\tborder: 1px solid var(--border);\n");
		html.append("\t\tborder-radius: 5px;\n");
		html.append("\t\tcolor: var(--text);\n");
		html.append("\t\tfont-size: 0.75em;\n");
		html.append("\t\toutline: none;\n");
		html.append("\t}\n");
		html.append("\t.toc-search:focus { border-color: var(--accent); }\n");
		// SVG cumulative chart
		html.append("\t.cumul-svg {\n");
		html.append("\t\twidth: 100%;\n");
		html.append("\t\theight: 120px;\n");
		html.append("\t\tdisplay: block;\n");
		html.append("\t}\n");
		// Light mode theme
		html.append("\tbody.light {\n");
		html.append("\t\t--bg: #f5f6fa;\n");
		html.append("\t\t--surface: #ffffff;\n");
		html.append("\t\t--surface2: #ebedf2;\n");
		html.append("\t\t--border: #d0d3dc;\n");
		html.append("\t\t--text: #1a1d27;\n");
		html.append("\t\t--text2: #5a5e70;\n");
		html.append("\t\t--accent: #4a6cf7;\n");
		html.append("\t\t--accent2: #2aaa9e;\n");
		html.append("\t\t--accent3: #e84577;\n");
		html.append("\t\t--success: #2aaa9e;\n");
		html.append("\t\t--card-shadow: 0 2px 8px rgba(0,0,0,0.08);\n");
		html.append("\t}\n");
		// Colours written as literals elsewhere need explicit light-mode overrides like these.
		// Without them the white title text and the dark heatmap steps would clash with the light
		// backgrounds.
		html.append("\tbody.light .toc-ats { color: #1a1d27; }\n");
		html.append("\tbody.light .hm-cell.lv-1 { background: #c8d8f0; }\n");
		html.append("\tbody.light .hm-cell.lv-2 { background: #90b0e0; }\n");
		html.append("\tbody.light .hm-cell.lv-3 { background: #5888d0; }\n");
		html.append("\tbody.light .hm-cell.lv-4 { background: #3068c0; }\n");
		// Theme toggle button
		html.append("\t.theme-toggle {\n");
		html.append("\t\tflex: 0 0 auto;\n");
		html.append("\t\tbackground: none;\n");
		html.append("\t\tborder: 1px solid var(--border);\n");
		html.append("\t\tborder-radius: 50%;\n");
		html.append("\t\twidth: 24px;\n");
		html.append("\t\theight: 24px;\n");
		html.append("\t\tcursor: pointer;\n");
		html.append("\t\tcolor: var(--text2);\n");
		html.append("\t\tfont-size: 14px;\n");
		html.append("\t\tline-height: 1;\n");
		html.append("\t\tdisplay: flex;\n");
		html.append("\t\talign-items: center;\n");
		html.append("\t\tjustify-content: center;\n");
		html.append("\t}\n");
		html.append("\t.theme-toggle:hover { color: var(--accent); border-color: var(--accent); }\n");
		// TOC header as positioning context
		html.append("\t.toc-header { position: relative; }\n");
		// Dependency SVG chart
		html.append("\t.dep-graph {\n");
		html.append("\t\twidth: 100%;\n");
		html.append("\t\tmax-width: 500px;\n");
		html.append("\t\theight: auto;\n");
		html.append("\t\tdisplay: block;\n");
		html.append("\t\tmargin: 0 auto;\n");
		html.append("\t}\n");
		// Tracker status dots
		html.append("\t.tracker-dots { display: inline-flex; gap: 3px; margin-left: 6px; vertical-align: middle; }\n");
		html.append("\t.td { display: inline-block; width: 8px; height: 8px; border-radius: 50%; }\n");
		html.append("\t.td-pass { background: var(--success); }\n");
		html.append("\t.td-fail { background: var(--accent3); }\n");
		html.append("\t.td-other { background: #f0a030; }\n");
		// Last execution freshness badges
		html.append("\t.fresh-badge {\n");
		html.append("\t\tdisplay: inline-block;\n");
		html.append("\t\tpadding: 2px 8px;\n");
		html.append("\t\tborder-radius: 8px;\n");
		html.append("\t\tfont-size: 0.8em;\n");
		html.append("\t\tfont-weight: 600;\n");
		html.append("\t}\n");
		html.append("\t.fresh-now { background: rgba(78,205,196,0.18); color: var(--success); }\n");
		html.append("\t.fresh-recent { background: rgba(108,140,255,0.15); color: var(--accent); }\n");
		html.append("\t.fresh-moderate { background: rgba(240,160,48,0.15); color: #f0a030; }\n");
		html.append("\t.fresh-stale { background: rgba(255,107,157,0.15); color: var(--accent3); }\n");
		html.append("\t.fresh-never { background: var(--surface2); color: var(--text2); }\n");
		// Muted text
		html.append("\t.text-muted { color: var(--text2); }\n");
		// Tracker section header accent
		html.append("\t.tracker-header h2 { color: var(--accent2); }\n");
		// Tracker summary badges
		html.append("\t.tracker-badge {\n");
		// These values come after the earlier tracker badge rule and override its padding, radius,
		// font size and adds inline-block display. The compound variants below also win over the
		// earlier tracker-fail background through higher specificity.
		html.append("\t\tdisplay: inline-block;\n");
		html.append("\t\tpadding: 1px 8px;\n");
		html.append("\t\tborder-radius: 8px;\n");
		html.append("\t\tfont-size: 0.8em;\n");
		html.append("\t\tfont-weight: 600;\n");
		html.append("\t}\n");
		html.append("\t.tracker-badge.tracker-pass { background: rgba(78,205,196,0.15); color: var(--success); }\n");
		html.append("\t.tracker-badge.tracker-fail { background: rgba(255,107,157,0.15); color: var(--accent3); }\n");
		html.append("\t.tracker-badge.tracker-cancel { background: rgba(240,160,48,0.15); color: #f0a030; }\n");
		// Inline SVG sparkline
		html.append("\t.sparkline {\n");
		html.append("\t\twidth: 120px;\n");
		html.append("\t\theight: 24px;\n");
		html.append("\t\tdisplay: inline-block;\n");
		html.append("\t\tvertical-align: middle;\n");
		html.append("\t}\n");
		// Pass/fail cell count colors
		html.append("\t.pass-cell { color: var(--success); }\n");
		html.append("\t.fail-cell { color: var(--accent3); }\n");
		// Print stylesheet: no sidebar or controls, collapsed lists expanded
		html.append("\t@media print {\n");
		html.append("\t\tnav.toc { display: none !important; }\n");
		html.append("\t\tbody { margin-left: 0 !important; max-width: 100% !important; font-size: 11px; }\n");
		html.append("\t\t.section { page-break-inside: avoid; }\n");
		html.append("\t\t.show-more-btn { display: none !important; }\n");
		// Undoes the ten-item limit for print, with !important so it wins over the screen rule.
		// Table rows need table-row display and other children need block to come back correctly.
		html.append("\t\ttable.collapsible.collapsed tbody tr:nth-child(n+11) { display: table-row !important; }\n");
		html.append("\t\t.collapsible.collapsed > :nth-child(n+11) { display: block !important; }\n");
		html.append("\t}\n");
		html.append("</style>\n");
	}

	// ----- HTML-generation utilities -----

	public static void appendShowMore(StringBuilder html, int totalCount) {
		// Writes the toggle button only when more than ten items exist, mirroring the stylesheet's
		// ten-item limit. For totalCount 10 nothing is written, and for 25 the button reads "Show
		// all (25)". The button must directly follow the collapsible element, and the caller must
		// give that element the collapsed class so the first label matches what is shown.
		if (totalCount > 10) {
			// The inline script toggles collapsed on the previous sibling, then sets the label
			// from the new state: "Show all (n)" when collapsed again and "Show less" when
			// expanded. The count is baked into both labels when the page is generated.
			html.append("<button class=\"show-more-btn\" onclick=\"var t=this.previousElementSibling;").append("t.classList.toggle('collapsed');").append("this.textContent=t.classList.contains('collapsed')?")
					.append("'Show all (").append(totalCount).append(")':'Show less';\">").append("Show all (").append(totalCount).append(")</button>\n");
		}
	}

	/**
	 * Picks the two most useful units. For example, 45 returns "45s", 125 returns "2m 5s", and
	 * 3725 returns "1h 2m", with leftover seconds dropped once an hour is reached. Negative input
	 * is below 60 and comes back as, for example, "-5s".
	 */
	public static String formatDuration(int seconds) {
		if (seconds < 60) return seconds + "s";
		// Integer division gives whole minutes and the remainder gives seconds. For example, 125 /
		// 60 = 2 and 125 % 60 = 5.
		if (seconds < 3600) return (seconds / 60) + "m " + (seconds % 60) + "s";
		// The seconds left over after whole hours are divided by 60 to get minutes. For example,
		// 3725 % 3600 = 125, and 125 / 60 = 2.
		return (seconds / 3600) + "h " + ((seconds % 3600) / 60) + "m";
	}

	/**
	 * Emits either an image or an initials placeholder, both using the .avatar class so they size
	 * the same. The image branch builds a JPEG data URI from the given base64 text, and the name
	 * is escaped only for the alt attribute.
	 */
	public static void appendAvatar(StringBuilder html, String picBase64, String name) {
		if (picBase64 != null && !picBase64.isBlank()) {
			html.append("<img class=\"avatar\" src=\"data:image/jpeg;base64,").append(picBase64).append("\" ").append("alt=\"").append(esc(name)).append("\">\n");
		} else {
			// Generate initials from name
			String initials = "";
			// A null or blank name leaves initials empty, so the placeholder div is still written
			// but has no text.
			if (name != null && !name.isBlank()) {
				// Splits the trimmed name on runs of whitespace, so repeated spaces do not create
				// empty parts.
				String[] parts = name.trim().split("\\s+");
				// With two or more words, takes the first letter of the first word and of the last
				// word. For example, "anna maria smith" gives "AS". With one word, takes up to its
				// first two characters, so "bob" gives "BO" and "x" gives "X".
				if (parts.length >= 2) initials = ("" + parts[0].charAt(0) + parts[parts.length - 1].charAt(0)).toUpperCase();
				else initials = name.substring(0, Math.min(2, name.length())).toUpperCase();
			}
			html.append("<div class=\"avatar avatar-initials\">").append(esc(initials)).append("</div>\n");
		}
	}

	/**
	 * Makes text safe for HTML element content and double-quoted attributes. null becomes an empty
	 * string, and for example a<b"c becomes a&lt;b&quot;c.
	 */
	public static String esc(String s) {
		if (s == null) return "";
		// The ampersand must be replaced first. Otherwise the & inside entities produced by the
		// later replacements would itself be escaped again, turning &lt; into &amp;lt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Builds one entry of the two-column .health-grid: a label, a coverage-style track filled to
	 * pct percent, and the percentage as text. pct is written as given into both the width and the
	 * text.
	 */
	public static void appendHealthBar(StringBuilder html, String label, int pct) {
		String color;
		// Colour thresholds run from the highest down. For example, 80 gives --success, 60 gives
		// fixed orange, and 30 gives --accent3, while exactly 75 and exactly 50 fall into the
		// higher band.
		if (pct >= 75) color = "var(--success)";
		else if (pct >= 50) color = "#f0a030";
		else color = "var(--accent3)";

		html.append("<div class=\"health-item\">\n");
		html.append("<span class=\"health-label\">").append(label).append("</span>\n");
		// Reuses the coverage track and bar classes. The inline background replaces the
		// stylesheet's gradient with the threshold colour, and the inline width sets the fill. For
		// example, pct 60 gives width:60%.
		html.append("<div class=\"coverage-bar-bg\"><div class=\"coverage-bar\" style=\"width:").append(pct).append("%;background:").append(color).append("\"></div></div>\n");
		html.append("<span class=\"health-pct\">").append(pct).append("%</span>\n");
		html.append("</div>\n");
	}
}
