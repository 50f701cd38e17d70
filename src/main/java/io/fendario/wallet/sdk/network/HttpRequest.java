/*
 * Holds one HTTP call together with the retry state that NetworkService reads: total attempts,
 * current attempt number, retry delay and backup endpoint. A first request starts from
 * builder(method) with defaults. Each retry is made through toBuilder(), which carries every field
 * over, so only the changed ones need setting. Header and query maps are passed by reference at
 * build time, not copied.
 */
package io.fendario.wallet.sdk.network;

import io.fendario.wallet.sdk.models.TokenObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class HttpRequest {

    public final static String METHOD_GET = "GET";
    public final static String METHOD_POST = "POST";
    public final static String METHOD_DELETE = "DELETE";

    private final String endpoint;
    private final String backupEndpoint;
    private final String httpMethod;
    private final Map<String, String> queryParameters;
    private final Map<String, String> httpHeaders;
    private final String body;
    /**
     * Together these give getAttemptsLeft(), which the sender checks before scheduling a retry.
     */
    private final int attemptsTotal;
    private final int attemptNumber;
    private final long timeoutMillis;
    private final long retryDelayMillis;

    protected HttpRequest(Builder builder) {
        this.endpoint = builder.endpoint;
        this.httpMethod = builder.httpMethod;
        this.queryParameters = builder.queryParameters;
        this.httpHeaders = builder.httpHeaders;
        this.body = builder.body;
        this.backupEndpoint = builder.backupEndpoint;
        this.attemptsTotal = builder.attemptsTotal;
        this.attemptNumber = builder.attemptNumber;
        this.timeoutMillis = builder.timeoutMillis;
        this.retryDelayMillis = builder.retryDelayMillis;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public String getBody() {
        return body;
    }

    public String getBackupEndpoint() {
        return backupEndpoint;
    }

    public int getAttemptsTotal() {
        return this.attemptsTotal;
    }

    public int getAttemptNumber() {
        return this.attemptNumber;
    }

    /**
     * With the default total of 2, attempt numbers 0, 1 and 2 give 2, 1 and 0 attempts left. A
     * number above the total gives a negative value.
     */
    public int getAttemptsLeft() {
        return this.attemptsTotal - this.attemptNumber;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public long getRetryDelayMillis() {
        return retryDelayMillis;
    }

    @Override
    public String toString() {
        // The query parameters and attempt number are not included; headers and body appear as
        // they are.
        return "HttpRequest {endpoint=" + endpoint + ", backupEndpoint=" + backupEndpoint +
                ", httpMethod=" + httpMethod + ", httpHeaders=" + httpHeaders + ", body=" + body +
                ", attemptsTotal=" + attemptsTotal + ", timeoutMillis=" + timeoutMillis + ", retryDelayMillis=" + retryDelayMillis + "}";
    }

    /**
     * The attempt number is not compared, so two requests that differ only in attempt number are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof HttpRequest)) return false;
        final HttpRequest other = (HttpRequest) obj;

        if (!Objects.equals(this.endpoint, other.endpoint)) {
            return false;
        }
        if (!Objects.equals(this.queryParameters, other.queryParameters)) {
            return false;
        }
        if (!Objects.equals(this.httpHeaders, other.httpHeaders)) {
            return false;
        }
        if (!Objects.equals(this.backupEndpoint, other.backupEndpoint)) {
            return false;
        }
        if (!Objects.equals(this.httpMethod, other.httpMethod)) {
            return false;
        }
        if (!Objects.equals(this.body, other.body)) {
            return false;
        }
        if (this.attemptsTotal != other.attemptsTotal) {
            return false;
        }
        if (this.timeoutMillis != other.timeoutMillis) {
            return false;
        }
        if (this.retryDelayMillis != other.retryDelayMillis) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Like equals, this leaves out attemptNumber. The long fields are cast to int, keeping
        // only their low 32 bits.
        int result = 0;

        result = 31 * result + (endpoint != null ? endpoint.hashCode() : 0);
        result = 31 * result + (backupEndpoint != null ? backupEndpoint.hashCode() : 0);
        result = 31 * result + (httpMethod != null ? httpMethod.hashCode() : 0);
        result = 31 * result + attemptsTotal;
        result = 31 * result + (int) timeoutMillis;
        result = 31 * result + (int) retryDelayMillis;
        // A null map skips the multiply step entirely, whereas a null string field above still
        // multiplies and adds 0.
        if (queryParameters != null) result = 31 * result + queryParameters.hashCode();
        if (httpHeaders != null) result = 31 * result + httpHeaders.hashCode();
        // The body is hashed from its characters after sorting, so "ba" and "ab" both hash as
        // "ab". Equal bodies still give equal hashes, which keeps this consistent with equals.
        if (body != null) {
            char[] chars = body.toCharArray();
            Arrays.sort(chars);
            result = 31 * result + new String(chars).hashCode();
        }

        return result;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static Builder builder(final String httpMethod) {
        return new Builder(httpMethod);
    }

    public static class Builder {
        /**
         * Set only when the builder is created and never changed afterwards, so a copy made with
         * toBuilder() keeps the source's method.
         */
        final String httpMethod;
        String endpoint;
        String backupEndpoint;
        /**
         * Each new builder starts with its own empty maps; queryParameters() replaces this map
         * wholesale.
         */
        Map<String, String> queryParameters = new HashMap<>();
        Map<String, String> httpHeaders = new HashMap<>();
        String body;
        /**
         * Defaults: 2 total attempts, a 10 s timeout and a 5 s retry delay.
         */
        int attemptsTotal = 2;
        int attemptNumber = 0;
        long timeoutMillis = TimeUnit.SECONDS.toMillis(10);
        long retryDelayMillis = TimeUnit.SECONDS.toMillis(5);

        /**
         * The query map is shared with the source; the headers are copied, so header() on a
         * builder from toBuilder() leaves the source request's headers as they were.
         */
        private Builder(HttpRequest source) {
            if (source == null) {
                throw new IllegalArgumentException("No source specified");
            }
            this.httpMethod = source.httpMethod;
            this.endpoint = source.endpoint;
            this.backupEndpoint = source.backupEndpoint;
            this.queryParameters = source.queryParameters;
            this.httpHeaders = new HashMap<>(source.httpHeaders);
            this.body = source.body;
            this.attemptsTotal = source.attemptsTotal;
            // Carried over unchanged; a retry must raise it itself through attemptNumber().
            this.attemptNumber = source.attemptNumber;
            this.timeoutMillis = source.timeoutMillis;
            this.retryDelayMillis = source.retryDelayMillis;
        }

        private Builder(String httpMethod) {
            this.httpMethod = httpMethod;
        }

        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * The given map is stored as is, so later changes to it by the caller show up in any
         * request built from this builder.
         */
        public Builder queryParameters(Map<String, String> queryParameters) {
            this.queryParameters = queryParameters;
            return this;
        }

        /**
         * Writes into the builder's current map. build() hands that same map to the request, so
         * header calls made after build() also change requests already built.
         */
        public Builder header(String name, String value) {
            this.httpHeaders.put(name, value);
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        /**
         * The Authorization header is only added for a valid token. An invalid token leaves any
         * existing Authorization header in place, such as one copied by toBuilder(). A null token
         * throws NullPointerException.
         */
        public Builder authToken(TokenObject authToken) {
            if (authToken.isValid()) {
                this.httpHeaders.put("Authorization", String.format("%s %s", "Bearer", authToken.getToken()));
            }
            return this;
        }

        public Builder backupEndpoint(String endpoint) {
            this.backupEndpoint = endpoint;
            return this;
        }

        public Builder attemptsTotal(int attempts) {
            this.attemptsTotal = attempts;
            return this;
        }

        /**
         * NetworkService sends this value as a request header and subtracts it from attemptsTotal
         * to decide whether to retry.
         */
        public Builder attemptNumber(int attemptNumber) {
            this.attemptNumber = attemptNumber;
            return this;
        }

        public Builder timeoutMillis(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        public Builder retryDelayMillis(long retryDelayMillis) {
            this.retryDelayMillis = retryDelayMillis;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
