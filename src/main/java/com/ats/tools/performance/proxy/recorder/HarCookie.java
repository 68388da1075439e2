/*
 * Holds one cookie record, filled through a fluent builder that writes straight into a single
 * HarCookie instance and hands that same instance back from build.
 */
package com.ats.tools.performance.proxy.recorder;

import java.time.ZonedDateTime;

class HarCookie {

    private String name;
    private String value;
    private String path;
    private String domain;
    /**
     * An expiry that is never set stays null.
     */
    private ZonedDateTime expires;
    /**
     * Boxed Boolean, so httpOnly and secure stay null until their builder methods run; those
     * setters take a primitive boolean and so never store null.
     */
    private Boolean httpOnly;
    private Boolean secure;

    static Builder builder() {
        return new HarCookie.Builder();
    }

    static final class Builder {

        private final HarCookie o = new HarCookie();

        Builder name(String v) {
            o.name = v;
            return this;
        }

        Builder value(String v) {
            o.value = v;
            return this;
        }

        Builder path(String v) {
            o.path = v;
            return this;
        }

        Builder domain(String v) {
            o.domain = v;
            return this;
        }

        Builder secure(boolean v) {
            o.secure = v;
            return this;
        }

        Builder httpOnly(boolean v) {
            o.httpOnly = v;
            return this;
        }

        Builder expires(ZonedDateTime v) {
            o.expires = v;
            return this;
        }

        HarCookie build() {
            return o;
        }
    }
}
