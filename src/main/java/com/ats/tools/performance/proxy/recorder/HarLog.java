/*
 * Top-level record that gathers a creator, a collection of pages and an ordered list of entries,
 * assembled through a builder holding one instance.
 */
package com.ats.tools.performance.proxy.recorder;

import java.util.Collection;
import java.util.List;

class HarLog {

    /**
     * Set when the object is created and has no builder setter, so every HarLog carries version
     * 1.2.
     */
    private String version = "1.2";
    private HarCreatorBrowser creator;
    private Collection<HarPage> pages;
    private List<HarEntry> entries;

    static Builder builder() {
        return new Builder();
    }

    static final class Builder {
        private final HarLog o = new HarLog();

        Builder creator(HarCreatorBrowser v) {
            o.creator = v;
            return this;
        }

        Builder pages(Collection<HarPage> v) {
            o.pages = v;
            return this;
        }

        Builder entries(List<HarEntry> v) {
            o.entries = v;
            return this;
        }

        HarLog build() {
            return o;
        }
    }
}
