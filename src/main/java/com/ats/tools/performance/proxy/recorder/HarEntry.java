/*
 * Describes one captured exchange: it links a HarRequest, HarResponse and HarTiming with a page
 * reference, start time and server address, all set through a chained builder that fills a single
 * instance.
 */
package com.ats.tools.performance.proxy.recorder;

import java.time.ZonedDateTime;

class HarEntry {

    private String pageref;
    private ZonedDateTime startedDateTime;
    /**
     * Integer stays null until time(int) is called; the builder boxes the int it receives.
     */
    private Integer time;
    private HarRequest request;
    private HarResponse response;
    private HarTiming timings;
    private String serverIPAddress;
    private String comment;

    static Builder builder() {
        return new HarEntry.Builder();
    }

    static final class Builder {

        private final HarEntry o = new HarEntry();

        Builder pageref(String v) {
            o.pageref = v;
            return this;
        }

        Builder startedDateTime(ZonedDateTime v) {
            o.startedDateTime = v;
            return this;
        }

        Builder time(int v) {
            o.time = v;
            return this;
        }

        Builder request(HarRequest v) {
            o.request = v;
            return this;
        }

        Builder response(HarResponse v) {
            o.response = v;
            return this;
        }

        Builder timings(HarTiming v) {
            o.timings = v;
            return this;
        }

        Builder serverIPAddress(String v) {
            o.serverIPAddress = v;
            return this;
        }

        Builder comment(String v) {
            o.comment = v;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy, so each build call on one builder
         * yields the same object.
         */
        HarEntry build() {
            return o;
        }
    }
}
