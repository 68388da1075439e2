package com.ats.tools.performance.proxy.recorder;

/**
 * Body of a captured response: its size, its MIME type and, when it was read, its text.
 */
class HarContent {

    /**
     * Stays 0 when size() is never called, as mimeType and text stay null.
     */
    private long size;
    private String mimeType;
    private String text;

    static Builder builder() {
        return new HarContent.Builder();
    }

    static final class Builder {

        /**
         * build() hands out this same instance, so a setter called after build still changes the
         * built object.
         */
        private final HarContent o = new HarContent();

        Builder size(long v) {
            o.size = v;
            return this;
        }

        Builder mimeType(String v) {
            o.mimeType = v;
            return this;
        }

        Builder text(String v) {
            o.text = v;
            return this;
        }

        HarContent build() {
            return o;
        }
    }
}
