package com.ats.tools.report.models;

/**
 * Figures of a whole execution.
 *
 * @param executedSuitesCount     suites executed
 * @param passedSuitesCount       suites passed
 * @param failedSuitesCount       suites failed
 * @param executedTestsCount      tests executed
 * @param passedTestsCount        tests passed
 * @param failedTestsCount        tests failed
 * @param executedActionsCount    actions executed
 * @param calculatedActionsCount  actions counted for the reports
 * @param totalDuration           duration of the execution, in milliseconds
 * @param executionTime           time spent executing the tests, in milliseconds
 * @param techDuration            time spent in technical actions, in milliseconds
 * @param stepsCalculatedDuration durations of the actions, by kind
 */
public record ReportSummary(int executedSuitesCount, int passedSuitesCount, int failedSuitesCount, int executedTestsCount, int passedTestsCount, int failedTestsCount, int executedActionsCount, int calculatedActionsCount, long totalDuration, long executionTime, long techDuration, ReportDurationData stepsCalculatedDuration) {
}
