/*
 * Per-phase durations of one exchange (blocked, dns, connect, send, wait, receive, ssl), each a
 * nullable Long set through a builder that fills one instance.
 */
package com.ats.tools.performance.proxy.recorder;

import com.google.gson.annotations.SerializedName;

class HarTiming {

    private Long blocked;
    private Long dns;
    private Long connect;
    private Long send;
    /**
     * Gson writes and reads this field under the JSON key wait rather than waitTime.
     */
    @SerializedName("wait")
    private Long waitTime;
    private Long receive;
    private Long ssl;

    static Builder builder() {
        return new HarTiming.Builder();
    }

    static final class Builder {

        private final HarTiming o = new HarTiming();

        /**
         * Takes a boxed Long, so passing null leaves a phase null or resets it to null.
         */
        Builder blocked(Long v) {
            o.blocked = v;
            return this;
        }

        Builder dns(Long v) {
            o.dns = v;
            return this;
        }

        Builder connect(Long v) {
            o.connect = v;
            return this;
        }

        Builder send(Long v) {
            o.send = v;
            return this;
        }

        Builder waitTime(Long v) {
            o.waitTime = v;
            return this;
        }

        Builder receive(Long v) {
            o.receive = v;
            return this;
        }

        Builder ssl(Long v) {
            o.ssl = v;
            return this;
        }

        HarTiming build() {
            return o;
        }
    }
}
