package com.ats.executor.healing;

/**
 * How a click on an element partly covered by another one was settled.
 *
 * @param cover         selector of the covering element
 * @param offsetX       horizontal click offset that reaches the element
 * @param offsetY       vertical click offset that reaches the element
 * @param blocked       true when no offset reaches the element (both offsets are then meaningless)
 * @param arbiterReason why the arbiter settled it this way, null or blank when no reason was given
 */
public record CoveredResolution(String cover, int offsetX, int offsetY, boolean blocked, String arbiterReason) {
}
