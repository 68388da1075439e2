package com.ats.tools.report.models;

/**
 * The verdict of a must-fail guard: the failure a test was expected to meet, and what it met.
 *
 * @param line          line of the action expected to fail
 * @param error         error code expected
 * @param obtainedLine  line of the action that failed, null when none failed
 * @param obtainedError error code obtained, null when none failed
 * @param verdict       name of the verdict, null when unknown
 * @param isReached     true when the expected failure was met
 */
public record MustFailResult(int line, int error, Integer obtainedLine, Integer obtainedError, String verdict, boolean isReached) {
}
