package com.ats.tools.report.models;

import java.util.List;
import java.util.Map;

public record Properties(Map<String, ExecutionGroup> executionGroups, List<String> dangerZone, Map<String, String> parameters) {
}
