/*
 * Holds a response's status code, header map and body, filled once through the builder and then
 * only read. The header map is stored by reference, not copied, so later changes to it show
 * through getHttpHeaders.
 */
package io.fendario.wallet.sdk.network;

import java.util.Map;

/**
 * Immutable response of one HttpRequest: its code, first header values and body.
 */
public class HttpResponse {
    private final int code;
    private final Map<String, String> httpHeaders;
    private final String body;

    private HttpResponse(Builder builder) {
        this.code = builder.code;
        this.httpHeaders = builder.httpHeaders;
        this.body = builder.body;
    }

    public int getCode() {
        return code;
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public String getBody() {
        return body;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * An unset code stays 0, and unset headers and body stay null.
         */
        private int code;
        private Map<String, String> httpHeaders;
        private String body;

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder httpHeaders(Map<String, String> httpHeaders) {
            this.httpHeaders = httpHeaders;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public HttpResponse build() {
            return new HttpResponse(this);
        }
    }
}
