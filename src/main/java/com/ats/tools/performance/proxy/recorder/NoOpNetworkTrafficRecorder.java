/*
 * Recorder that does nothing: its five methods ignore their arguments, and every other call falls
 * back to the interface defaults, such as isActive false and getInFlightCount -1.
 */
package com.ats.tools.performance.proxy.recorder;

import java.util.List;

import org.openqa.selenium.WebDriver;

/**
 * Implémentation no-op du {@link NetworkTrafficRecorder}. Vide toutes les
 * méthodes.
 */
public class NoOpNetworkTrafficRecorder implements NetworkTrafficRecorder {

    @Override
    public void startRecording(WebDriver driver, List<String> whiteList) {
    }

    @Override
    public void startNewPage(String uid, String simpleName) {
    }

    @Override
    public void pauseRecording(boolean value) {
    }

    @Override
    public void stopRecording() {
    }

    @Override
    public void setWhitelistUrls(List<String> whitelistUrls) {
    }
}
