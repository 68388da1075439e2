package com.ats.executor.healing;

public record CoveredResolution(String cover, int offsetX, int offsetY, boolean blocked, String arbiterReason) {
}
