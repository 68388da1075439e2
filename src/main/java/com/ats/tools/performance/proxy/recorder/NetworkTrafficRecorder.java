package com.ats.tools.performance.proxy.recorder;

import java.util.List;

import org.openqa.selenium.WebDriver;

/**
 * Utilitaire de capture du trafic réseau de la session en cours.
 *
 * Utilisation :
 * 1. Appeler "startRecording()" pour démarrer la capture.
 * 2A. Appeler "startNewPage()" pour continuer la capture sur une nouvelle
 * page.
 * 2B. Appeler "stopRecording()" pour terminer la capture.
 */
public interface NetworkTrafficRecorder {

    /**
     * Signal "démarrage de la session".
     */
    String CHANNEL_STARTED_PAGEID = "ats-channel-start";

    /**
     * Nom par défaut du dossier de capture.
     */
    String TARGET_CAPTURE_FOLDER = "network-capture";

    /**
     * Démarre la capture sur la session WebDriver.
     *
     * @param driver WebDriver de la session cible.
     * @param headers Liste de whitelist.
     */
    void startRecording(WebDriver driver, List<String> headers);

    /**
     * Démarre une nouvelle page de capture.
     *
     * @param pageId Identifiant de page.
     * @param additionalInfo Information supplémentaire pour cette page.
     */
    void startNewPage(String pageId, String additionalInfo);

    /**
     * Pause/reprise de la capture.
     *
     * @param value {@code true} pour mettre la capture en pause, {@code false}
     * pour la reprendre.
     */
    void pauseRecording(boolean value);

    /**
     * Termine la capture.
     */
    void stopRecording();

    /**
     * Remplace la liste de whitelist d'URL en cours de capture.
     *
     * @param urlWhiteList Liste des patterns d'URL autorisés.
     */
    void setWhitelistUrls(List<String> urlWhiteList);

    /**
     * Vrai si une session de capture est ouverte.
     */
    default boolean isActive() {
        // Without an override a recorder always reports itself inactive.
        return false;
    }

    /**
     * Enregistre (ou retire, en passant {@code null}) le rappel invoqué pour
     * chaque requête capturée. No-op par défaut.
     */
    default void setExchangeListener(NetworkExchangeListener listener) {
        // no-op
    }

    /**
     * Réinitialise l'état de la capture.
     */
    default void resetRecording() {
        // no-op
    }

    /**
     * Index de réinitialisation de la capture ; 0 par défaut.
     */
    default int getResetIndex() {
        return 0;
    }

    /**
     * Nombre de requêtes inspectées jusqu'ici dans la session active.
     */
    default int getRequestCount() {
        return 0;
    }

    /**
     * Nombre de requêtes encore sans réponse ; -1 par défaut.
     */
    default int getInFlightCount() {
        // -1 means "unknown", as distinct from 0 requests in flight; callers must not treat it as
        // a count.
        return -1;
    }

    /**
     * Nombre de requêtes en erreur.
     */
    default int getErrorCount() {
        return 0;
    }

    /**
     * Résumé d'une requête capturée (url/méthode/statut/durée). Les en-têtes,
     * les cookies et la géo sont disponibles via
     * {@link #getRequestDetail(int)}.
     */
    record NetworkRequestSummary(
            String url,
            String method,
            int status,
            long timeMs,
            long startedAt,
            String actionUuid,
            String actionTitle
    ) {
    }

    /**
     * Full view of one request, returned by getRequestDetail. The country fields have no rule here
     * on when they are filled.
     */
    record NetworkRequestDetail(
            String url,
            String method,
            int status,
            long timeMs,
            List<HeaderEntry> requestHeaders,
            List<HeaderEntry> responseHeaders,
            List<CookieEntry> cookies,
            String countryIso,
            String countryName
    ) {
    }

    /**
     * Header name/value pair as exposed to callers, separate from HarHeader.
     */
    record HeaderEntry(String name, String value) {
    }

    /**
     * Cookie view with primitive flags, so a missing flag reads as false.
     */
    record CookieEntry(
            String name,
            String value,
            String domain,
            String path,
            boolean secure,
            boolean httpOnly
    ) {
    }

    /**
     * Résumé de chaque requête capturée ; liste vide par défaut.
     */
    default List<NetworkRequestSummary> getRequestSummaries() {
        return List.of();
    }

    /**
     * Détail de la requête à l'index donné ; {@code null} par défaut.
     */
    default NetworkRequestDetail getRequestDetail(int index) {
        // By default every index yields null; callers must check for null before use.
        return null;
    }

    /**
     * Tous les cookies capturés ; liste vide par défaut.
     */
    default List<CookieEntry> getAllCookies() {
        return List.of();
    }

    /**
     * Corps de la requête à l'index donné ; {@code null} par défaut.
     */
    default String getRequestBody(int index) {
        return null;
    }

    /**
     * Corps de la réponse à l'index donné ; {@code null} par défaut.
     */
    default String getResponseBody(int index) {
        return null;
    }

    /**
     * Taille du corps de réponse pour l'index donné, en octets, sinon
     * {@code -1}.
     */
    default long getResponseBodySize(int index) {
        // -1 marks an unknown size, so that it cannot be mistaken for an empty body of 0 bytes.
        return -1;
    }

    /**
     * Contrôle de sécurité au niveau par défaut « AAA ».
     */
    default List<String> runSecurityCheck() {
        // The no-arg form delegates with "AAA"; overriding only the one-argument method changes
        // both forms.
        return runSecurityCheck("AAA");
    }

    /**
     * Without an override this returns an empty list whatever level is given.
     */
    default List<String> runSecurityCheck(String acceptableLevel) {
        return List.of();
    }

    /**
     * Scan de sécurité réseau au niveau par défaut « AAA ».
     */
    default List<String> runNetworkSecurityScan() {
        // Delegates with "AAA", like runSecurityCheck.
        return runNetworkSecurityScan("AAA");
    }

    /**
     * Without an override this returns an empty list for any level.
     */
    default List<String> runNetworkSecurityScan(String acceptableLevel) {
        return List.of();
    }
}
