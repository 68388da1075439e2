package com.ats.tools.report.models;

import com.ats.tools.report.Constants;

public record SuiteSummary(int totalTestsCount, int passedTestsCount, int failedTestsCount, int filteredTestsCount, int calculatedActionsCount, int executedActionsCount, long executionTime, Constants.SummaryStatus status, boolean testCountMismatch) {
}
