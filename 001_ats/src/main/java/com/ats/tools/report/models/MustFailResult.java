package com.ats.tools.report.models;

public record MustFailResult(boolean isReached, int line, int error, String verdict, Integer obtainedLine, Integer obtainedError) {
}
