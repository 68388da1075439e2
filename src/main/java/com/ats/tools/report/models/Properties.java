package com.ats.tools.report.models;

import java.util.List;
import java.util.Map;

/**
 * Properties of the project that the reports show.
 *
 * @param executionGroups execution groups, by group key
 * @param dangerZone      the project's danger-zone list: countries that network alerts check
 * @param parameters      parameters of the project, by name
 */
public record Properties(Map<String, ExecutionGroup> executionGroups, List<String> dangerZone, Map<String, String> parameters) {
}
