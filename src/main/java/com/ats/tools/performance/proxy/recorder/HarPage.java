/*
 * One page record with id, title and start time, set through a builder that fills and returns a
 * single instance.
 */
package com.ats.tools.performance.proxy.recorder;

import java.time.ZonedDateTime;

class HarPage {

    private ZonedDateTime startedDateTime;
    /**
     * Not checked for uniqueness or null here; any string passed to id is stored as it is.
     */
    private String id;
    private String title;

    static Builder builder() {
        return new HarPage.Builder();
    }

    static final class Builder {

        private final HarPage o = new HarPage();

        Builder id(String v) {
            o.id = v;
            return this;
        }

        Builder title(String v) {
            o.title = v;
            return this;
        }

        Builder startedDateTime(ZonedDateTime v) {
            o.startedDateTime = v;
            return this;
        }

        HarPage build() {
            return o;
        }
    }
}
