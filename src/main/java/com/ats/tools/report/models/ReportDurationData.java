package com.ats.tools.report.models;

/**
 * Durations of the actions of an execution, by kind, as shown in the reports.
 *
 * @param totalTechnicalDuration  all technical actions
 * @param totalFunctionalDuration all functional actions
 * @param userActionDuration      user actions
 * @param assertionDuration       assertions
 * @param technicalDuration       technical actions
 * @param othersDuration          other actions
 * @param navigationDuration      navigation actions
 * @param callScriptDuration      called scripts
 * @param miscellaneousDuration   miscellaneous actions
 */
public record ReportDurationData(String totalTechnicalDuration, String totalFunctionalDuration, String userActionDuration, String assertionDuration, String technicalDuration, String othersDuration, String navigationDuration, String callScriptDuration, String miscellaneousDuration) {
}
