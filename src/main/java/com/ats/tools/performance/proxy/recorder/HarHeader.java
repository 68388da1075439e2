/*
 * A single name and value pair built by a builder that writes into one instance; build returns
 * that instance, so reusing the builder alters headers already built.
 */
package com.ats.tools.performance.proxy.recorder;

class HarHeader {

    private String name;
    private String value;

    static Builder builder() {
        return new HarHeader.Builder();
    }

    static final class Builder {

        private final HarHeader o = new HarHeader();

        Builder name(String v) {
            o.name = v;
            return this;
        }

        Builder value(String v) {
            o.value = v;
            return this;
        }

        HarHeader build() {
            return o;
        }
    }
}
