package com.ats.tools.report.builders;

import com.ats.tools.logger.levels.AtsLogger;
import com.ats.tools.report.Constants;
import com.ats.tools.report.models.ExecutionGroup;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class GroupTagBuilder {
    // Each tooltip content line: label (e.g. "Group", "Description") + value
    private static final String EXECUTION_GROUP_TOOLTIP_LINE = """
                <div class="execution-group-tooltip-text">
                    <div class="execution-group-tooltip-label">${label}: </div>
                    <span>${text}</span>
                </div>
            """;

    /**
     * Full group badge with placeholders groupUri, backgroundColor, color, executionGroupTag,
     * warningIcon and tooltipContent; the builder fills every one of them.
     */
    private static final String EXECUTION_GROUP_NAME_HTML_TEMPLATE = """
            <a class="test-case-header-name-execution-group-link" href="ats://${groupUri}" target="_self">
                <div class="execution-group-tooltip-trigger">
                    <div class="execution-group-tooltip-wrapper">
                        <div style="background-color: ${backgroundColor}; border: 2px solid ${color}; color: ${color};"
                         class="test-case-header-name-execution-group-link-text">
                            ${executionGroupTag}
                        </div>
                    </div>
                    ${warningIcon}
                    <div class="execution-group-tooltip">
                        ${tooltipContent}
                    </div>
                </div>
            </a>""";

    /**
     * Link that asks the host to remove one test from one group, filled with a
     * project/group-remove/test/group path.
     */
    private static final String EXECUTION_GROUP_DELETE_HTML_TEMPLATE = """
            <a class="execution-group-delete" href="ats://${removeUri}" target="_self" title="Remove this test from the group">
                <div class="execution-group-delete-icon"></div>
            </a>""";

    // Assign button; clicking it calls atsOpenGroupMenu to pick a group for the test.
    private static final String ASSIGN_GROUP_BUTTON_HTML_TEMPLATE = """
            <button type="button" class="execution-group-assign" data-test="${testName}"
                    onclick="atsOpenGroupMenu(this)" title="Assign this test to a group">
                <div class="execution-group-assign-icon"></div>
            </button>""";

    /**
     * Plain framed link showing a group's raw name, used where no tag, colour or tooltip is
     * wanted.
     */
    private static final String GROUP_NAME_HTML_TEMPLATE = """
            <a class="item-with-frame" style="text-decoration: none; color: rgba(56, 63, 79, 1); display: flex;" href="ats://${groupUri}" target="_self">
                <div class="external-link-icon"></div>${groupName}
            </a>""";

    /**
     * Only static helpers, so instances are not allowed.
     */
    private GroupTagBuilder() {}

    /**
     * Passing a null test name means the result is the bare badge, with no delete link and no
     * wrapping span.
     */
    public static String buildExecutionGroupTagWithLink(Map<String, ExecutionGroup> executionGroups, String group, String projectId) {
        return buildExecutionGroupTagWithLink(executionGroups, group, projectId, null);
    }

    /**
     * Returns the badge, plus a delete link when testName is not blank; executionGroups must not
     * be null because get is called on it directly.
     */
    public static String buildExecutionGroupTagWithLink(Map<String, ExecutionGroup> executionGroups, String group, String projectId, String testName) {
        var executionGroup = executionGroups.get(group);

        String tag;
        Constants.ExecutionGroupStyle executionGroupStyle;
        String groupNameLine;
        String groupDescriptionLine;
        String warningIcon;

        if (Objects.nonNull(executionGroup)) {
            // The style lookup below falls back to the default style if the group's colour is not
            // a key of EXECUTION_GROUPS_STYLE.
            tag = htmlEscape(executionGroup.tag());
            executionGroupStyle = Constants.EXECUTION_GROUPS_STYLE.getOrDefault(executionGroup.color(), Constants.DEFAULT_GROUP_STYLE);
            groupNameLine = EXECUTION_GROUP_TOOLTIP_LINE.replace("${label}", "Group").replace("${text}", htmlEscape(executionGroup.name()));
            groupDescriptionLine = "";
            if (StringUtils.isNotBlank(executionGroup.description())) {
                groupDescriptionLine = EXECUTION_GROUP_TOOLTIP_LINE.replace("${label}", "Description").replace("${text}", htmlEscape(executionGroup.description()));
            }
            warningIcon = "";
        } else {
            AtsLogger.printLog(String.format("non existent execution group detected - %s", group));
            AtsLogger.printLog(String.format("loaded execution groups - %s", executionGroups.values().stream().map(ExecutionGroup::toString).collect(Collectors.joining(";"))));
            // Unknown ids are cut to at most three characters and then uppercased, e.g. "backend"
            // becomes "BAC" and "qa" stays as "QA".
            var shortGroupId = group.length() > 3 ? group.substring(0, 3) : group;
            tag = "<span class=\"strike\">\n    <span class=\"through\" style=\"background: black\"></span>\n    ${tag}\n</span>"
                    .replace("${tag}", htmlEscape(shortGroupId.toUpperCase()));
            executionGroupStyle = Constants.DEFAULT_GROUP_STYLE;
            groupNameLine = EXECUTION_GROUP_TOOLTIP_LINE.replace("${label}", "Group").replace("${text}", htmlEscape(group));
            // The description slot is reused for the missing-group warning, so it always appears
            // in the tooltip for unknown ids.
            groupDescriptionLine = "<div class=\"execution-group-tooltip-text\">\n    <div style=\"color: #DAA520;\">Group does not exist in .atsProjectProperties file!</div>\n</div>";
            warningIcon = "<div style='font-size: 12px; position: relative; right: 6px; bottom: 9px;'>\u26a0\ufe0f</div>";
        }

        var executionGroupTag = EXECUTION_GROUP_NAME_HTML_TEMPLATE.replace("${groupUri}", htmlEscape(String.format("%s/group/%s", projectId, group)))
                .replace("${backgroundColor}", executionGroupStyle.backgroundColor())
                .replace("${color}", executionGroupStyle.textColor())
                .replace("${warningIcon}", warningIcon)
                .replace("${tooltipContent}", String.join("", groupNameLine, groupDescriptionLine))
                .replace("${executionGroupTag}", tag);

        // Delete link is only added when a test name is given.
        if (StringUtils.isBlank(testName)) {
            return executionGroupTag;
        }
        // The path is projectId/group-remove/testName/groupId, e.g. "p1/group-remove/login/smoke",
        // escaped as one string before insertion.
        var deleteLink = EXECUTION_GROUP_DELETE_HTML_TEMPLATE.replace("${removeUri}",
                htmlEscape(String.format("%s/group-remove/%s/%s", projectId, testName, group)));
        return "<span class=\"test-case-header-name-execution-group\">" + executionGroupTag + deleteLink + "</span>";
    }

    /**
     * The test name is HTML-escaped into data-test, and the page's atsOpenGroupMenu reads it from
     * the clicked button.
     */
    public static String buildAssignGroupButton(String testName) {
        return ASSIGN_GROUP_BUTTON_HTML_TEMPLATE.replace("${testName}", htmlEscape(testName));
    }

    /**
     * The same group id fills both the href path and the visible text, escaped each time.
     */
    public static String buildGroupNameWithLink(String projectId, String group) {
        return GROUP_NAME_HTML_TEMPLATE.replace("${groupUri}", htmlEscape(String.format("%s/group/%s", projectId, group))).replace("${groupName}", htmlEscape(group));
    }

    /**
     * Builds the window.ATS_GROUPS / window.ATS_PROJECT_ID script.
     */
    public static String buildGroupsData(Map<String, ExecutionGroup> executionGroups, String projectId) {
        // A null map yields an empty array, "window.ATS_GROUPS=[];", rather than an exception.
        // As in the tag builder, an unknown colour here falls back to the default style.
        var groupsJson = executionGroups == null ? "" : executionGroups.values().stream()
                .map(g -> {
                    // Each group object carries both its raw colour name and the resolved
                    // background and foreground colours, so the script side needs no style table.
                    var style = Constants.EXECUTION_GROUPS_STYLE.getOrDefault(g.color(), Constants.DEFAULT_GROUP_STYLE);
                    // Each group becomes one JSON-style object with keys name, tag, color,
                    // description, bg and fg; objects are joined with commas, and a null field
                    // becomes an empty string through jsEscape.
                    return "{\"name\":\"" + jsEscape(g.name()) + "\",\"tag\":\"" + jsEscape(g.tag())
                            + "\",\"color\":\"" + jsEscape(g.color()) + "\",\"description\":\"" + jsEscape(g.description())
                            + "\",\"bg\":\"" + style.backgroundColor() + "\",\"fg\":\"" + style.textColor() + "\"}";
                })
                .collect(Collectors.joining(","));
        // The project id is set before the array, e.g.
        // "window.ATS_PROJECT_ID=\"p1\";window.ATS_GROUPS=[{...},{...}];".
        return "window.ATS_PROJECT_ID=\"" + jsEscape(projectId) + "\";window.ATS_GROUPS=[" + groupsJson + "];";
    }

    /**
     * A null input yields "", so a missing tag, name or description renders as empty text.
     */
    private static String htmlEscape(String s) {
        if (s == null) return "";
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again, e.g. "<" becomes "&lt;" and not "&amp;lt;".
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Escapes text for a double-quoted JavaScript string literal, and null becomes "".
     */
    private static String jsEscape(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "").replace("<", "\\u003C");
    }
}
