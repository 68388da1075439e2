package com.ats.tools.report.models;

/**
 * An execution group declared by the project.
 *
 * @param name        name of the group
 * @param tag         short tag shown on the tests of the group
 * @param color       colour name, a key of {@link com.ats.tools.report.Constants#EXECUTION_GROUPS_STYLE}
 * @param description description of the group, may be blank
 */
public record ExecutionGroup(String name, String tag, String color, String description) {
}
