package com.ats.tools.report.models;

import com.ats.tools.report.Constants;

/**
 * Figures of one suite.
 *
 * @param totalTestsCount        tests of the suite
 * @param passedTestsCount       tests passed
 * @param failedTestsCount       tests failed
 * @param filteredTestsCount     tests filtered out
 * @param calculatedActionsCount actions counted for the reports
 * @param executedActionsCount   actions executed
 * @param executionTime          time spent executing the suite, in milliseconds
 * @param status                 status of the suite
 * @param testCountMismatch      true when the test counts of the suite do not agree
 */
public record SuiteSummary(int totalTestsCount, int passedTestsCount, int failedTestsCount, int filteredTestsCount, int calculatedActionsCount, int executedActionsCount, long executionTime, Constants.SummaryStatus status, boolean testCountMismatch) {
}
