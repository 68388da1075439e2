/*
 * Request side of an exchange: method, URL, protocol version, header and cookie lists and two
 * sizes, populated by a chained builder around one instance.
 */
package com.ats.tools.performance.proxy.recorder;

import java.util.List;

class HarRequest {

    private String method;
    private String url;
    private String httpVersion;
    private List<HarHeader> headers;
    private List<HarCookie> cookies;
    /**
     * Sizes are boxed Long, so they stay null unless bodySize or headersSize is called; those
     * setters take a primitive long, so once called a value is always present.
     */
    private Long bodySize;
    private Long headersSize;

    static Builder builder() {
        return new HarRequest.Builder();
    }

    static final class Builder {

        private final HarRequest o = new HarRequest();

        Builder method(String v) {
            o.method = v;
            return this;
        }

        Builder url(String v) {
            o.url = v;
            return this;
        }

        Builder httpVersion(String v) {
            o.httpVersion = v;
            return this;
        }

        /**
         * Stores the list reference passed in, so later changes the caller makes to that list show
         * in this request.
         */
        Builder headers(List<HarHeader> v) {
            o.headers = v;
            return this;
        }

        Builder cookies(List<HarCookie> v) {
            o.cookies = v;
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

        HarRequest build() {
            return o;
        }
    }
}
