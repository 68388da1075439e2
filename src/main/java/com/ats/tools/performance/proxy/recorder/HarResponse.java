/*
 * Response side of an exchange: status, status text, protocol version, headers, a HarContent body
 * description and two sizes, built through a builder around one instance.
 */
package com.ats.tools.performance.proxy.recorder;

import java.util.List;

class HarResponse {

    /**
     * Primitive int, unlike the boxed size fields, so status reads 0 when the builder never sets
     * it.
     */
    private int status;
    private String statusText;
    private String httpVersion;
    private List<HarHeader> headers;
    private HarContent content;
    /**
     * Null until bodySize or headersSize is called.
     */
    private Long bodySize;
    private Long headersSize;

    static Builder builder() {
        return new HarResponse.Builder();
    }

    static final class Builder {

        private final HarResponse o = new HarResponse();

        Builder status(int v) {
            o.status = v;
            return this;
        }

        Builder statusText(String v) {
            o.statusText = v;
            return this;
        }

        Builder httpVersion(String v) {
            o.httpVersion = v;
            return this;
        }

        Builder headers(List<HarHeader> v) {
            o.headers = v;
            return this;
        }

        Builder content(HarContent v) {
            o.content = v;
            return this;
        }

        Builder bodySize(long v) {
            o.bodySize = v;
            return this;
        }

        Builder headersSize(long v) {
            o.headersSize = v;
            return this;
        }

        /**
         * Gives back the same instance on every call.
         */
        HarResponse build() {
            return o;
        }
    }
}
