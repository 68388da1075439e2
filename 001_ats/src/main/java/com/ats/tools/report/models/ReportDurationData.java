package com.ats.tools.report.models;

public record ReportDurationData(String totalTechnicalDuration, String totalFunctionalDuration, String userActionDuration, String assertionDuration, String technicalDuration, String othersDuration, String navigationDuration, String callScriptDuration, String miscellaneousDuration) {
}
