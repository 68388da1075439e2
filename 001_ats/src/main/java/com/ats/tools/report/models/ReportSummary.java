package com.ats.tools.report.models;

public record ReportSummary(int executedSuitesCount, int passedSuitesCount, int failedSuitesCount, int executedTestsCount, int passedTestsCount, int failedTestsCount, int executedActionsCount, int calculatedActionsCount, long totalDuration, long executionTime, long techDuration, ReportDurationData stepsCalculatedDuration) {
}
