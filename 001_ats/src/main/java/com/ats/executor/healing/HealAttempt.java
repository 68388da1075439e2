package com.ats.executor.healing;

import java.time.Instant;

public record HealAttempt(String actionName, String originalSelector, String proposedSelector, HealFailureReason reason, String providerLang, String providerName, String providerModel, String scriptName, int line, Instant timestamp) {
}
