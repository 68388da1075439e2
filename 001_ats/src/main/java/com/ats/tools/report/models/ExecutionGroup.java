package com.ats.tools.report.models;

public record ExecutionGroup(String name, String tag, String color, String description) {
}
