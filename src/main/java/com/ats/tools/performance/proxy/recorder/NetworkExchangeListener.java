package com.ats.tools.performance.proxy.recorder;

/**
 * Rappel invoqué pour chaque échange capturé. Reçoit : recorder, index de la
 * requête, détail, action courante, titre de l'action, et un flag « frozen ».
 *
 * <p>Enregistré via {@link NetworkTrafficRecorder#setExchangeListener}.
 */
public interface NetworkExchangeListener {
    /**
     * frozen is passed through unchanged; what it means is left to the implementation.
     */
    void onExchange(NetworkTrafficRecorder recorder, int requestIndex, NetworkTrafficRecorder.NetworkRequestDetail detail, String actionUuid, String actionTitle, boolean frozen);
}
