/*
 * Name and version pair built through a builder that mutates one instance; build returns that
 * instance, so later setter calls still change it.
 */
package com.ats.tools.performance.proxy.recorder;

class HarCreatorBrowser {

    private String name;
    private String version;

    static Builder builder() {
        return new Builder();
    }

    static final class Builder {

        private final HarCreatorBrowser o = new HarCreatorBrowser();

        Builder name(String v) {
            o.name = v;
            return this;
        }

        Builder version(String v) {
            o.version = v;
            return this;
        }

        HarCreatorBrowser build() {
            return o;
        }
    }
}
