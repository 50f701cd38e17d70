/*
 * Sends HttpRequest objects over HttpURLConnection on a shared pool of five threads and reports
 * each result through a CompletableFuture. sendRequest queues a SendRequestTask that makes one
 * attempt through sendRequestSync. Based on the status code and the attempts left, the task either
 * completes the future or schedules a copy of the request with the attempt number raised,
 * switching to the backup endpoint when one attempt is left. Every HTTP status comes back as a
 * response, not an exception. throwOnBadResponse is a separate step that callers chain to turn
 * non-2xx responses into ServerErrorException.
 */
package io.fendario.wallet.sdk.network;

import android.content.Context;

import androidx.core.os.LocaleListCompat;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.utils.Logger;
import io.fendario.wallet.sdk.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NetworkService {
    private static final String TAG = "NetworkManager";

    /**
     * Static, so every NetworkService instance shares these five threads; retries are scheduled on
     * this same pool.
     */
    private static final ScheduledExecutorService requestExecutor = Executors.newScheduledThreadPool(5,
            (Runnable runnable) -> new Thread(runnable, "Vessel-SDK-Network")
    );

    private static final String HEADER_ATTEMPT_NUMBER = "OV-Attempt-Number";
    private static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";

    private final VesselSdkImpl sdk;
    private final Logger logger;
    private final Context context;

    public NetworkService(VesselSdkImpl sdk) {
        if (sdk == null) {
            throw new IllegalArgumentException("No sdk specified");
        }
        this.sdk = sdk;
        this.logger = sdk.getLogger();
        this.context = sdk.getContext();
    }

    public CompletableFuture<HttpResponse> sendRequest(HttpRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("No request specified");
        }
        final CompletableFuture<HttpResponse> promise = new CompletableFuture<>();
        // Returns at once. The future completes on a pool thread after the last attempt, or
        // exceptionally on a NetworkException or any other exception of the task.
        requestExecutor.execute(new SendRequestTask(request, promise));
        return promise;
    }

    /**
     * Makes exactly one attempt; retrying is left to SendRequestTask.
     */
    private HttpResponse sendRequestSync(HttpRequest request) throws NetworkException {
        String endpoint = request.getEndpoint();
        String method = request.getHttpMethod();

        if (endpoint == null) {
            throw new IllegalArgumentException("No endpoint specified");
        }
        if (method == null) {
            throw new IllegalArgumentException("No method specified");
        }

        if (!endpoint.toLowerCase().startsWith("http")) {
            Logger.userError(TAG, "Requested postback submission to non HTTP endpoint " + endpoint + "; skipping...");
            throw new NetworkException(-1, "Non-Http endpoint", request);
        }

        String url = StringUtils.appendQueryParameters(endpoint, request.getQueryParameters(), false);

        // Stays 0 if the failure happens before any response arrives, and that 0 is what the
        // exception in the catch block carries.
        int responseCode = 0;
        String responseBody;
        HttpURLConnection connection = null;
        InputStream responseStream = null;
        long timeStart = System.currentTimeMillis();
        try {
            logger.i(TAG, "Sending " + method + " request to id=#" + endpoint.hashCode() + " \"" + endpoint + "\"...");

            connection = createUrlConnection(url, request);

            if (request.getBody() != null) {
                String body = request.getBody();
                logger.d(TAG, "Request to " + toDescription(endpoint) + " is " + body);

                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                // The length is counted in UTF-8 bytes, not characters: a body holding "é" is 1
                // character but 2 bytes, and the declared length must match what the writer sends.
                // It must also be set before getOutputStream().
                connection.setFixedLengthStreamingMode(body.getBytes(StandardCharsets.UTF_8).length);

                final PrintWriter out = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8));
                out.print(body);
                // Closing the writer flushes its buffer; without the close, buffered characters
                // might never reach the connection.
                out.close();
            }

            responseCode = connection.getResponseCode();
            // HttpURLConnection reports -1 when the response is not valid HTTP, so such a code is
            // treated as a failure.
            if (responseCode <= 0) {
                logError(method, endpoint, responseCode, timeStart, null);
                throw new NetworkException(responseCode, "Invalid response code", request);
            } else if (responseCode >= 200 && responseCode < 400) {
                logSuccess(method, endpoint, responseCode, timeStart);
                responseStream = connection.getInputStream();
                responseBody = readStream(responseStream);
                logger.logLargeMessage(TAG, responseBody);
            } else {
                logError(method, endpoint, responseCode, timeStart, null);
                // The error stream may be null, and readStream then gives a null body.
                responseStream = connection.getErrorStream();
                responseBody = readStream(responseStream);
            }

            return HttpResponse.builder()
                    .code(responseCode)
                    .httpHeaders(toHeaderMap(connection.getHeaderFields()))
                    .body(responseBody)
                    .build();
        } catch (Throwable e) {
            // This also catches the NetworkException thrown above for a non-positive code: that
            // error is logged a second time and wrapped as the cause of a new exception with the
            // same code.
            logError(method, endpoint, responseCode, timeStart, e);
            throw new NetworkException(responseCode, e.getMessage(), request, e);
        } finally {
            // Errors during cleanup are ignored so they cannot replace the response or exception
            // already produced.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (Throwable ignored) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Runs in CompletableFuture's default async pool, not the request pool. A 403 clears the
     * stored authentication and then still fails, because it is not 2xx. A 3xx that
     * sendRequestSync accepted also fails here.
     */
    public CompletableFuture<HttpResponse> throwOnBadResponse(HttpResponse response) {
        return CompletableFuture.supplyAsync(() -> {
            int code = response.getCode();
            if (code == 403) {
                logger.e(TAG, "Got 403 response: resetting login information");
                sdk.getAccessTokenManager().clearAuthenticatedState();
            }

            if (code < 200 || code >= 300) {
                logger.e(TAG, "Got non-2xx response: " + response.getBody());
                throw ServerErrorException.create(response, context);
            }
            return response;
        });
    }

    private HttpURLConnection createUrlConnection(String spec, HttpRequest request) throws IOException {
        final URL url = new URL(spec);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setRequestMethod(request.getHttpMethod());
        // The same value is used for both the connect and read timeouts, so a single attempt can
        // take up to about twice this long.
        connection.setConnectTimeout((int) request.getTimeoutMillis());
        connection.setReadTimeout((int) request.getTimeoutMillis());
        connection.setDefaultUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setUseCaches(false);

        connection.setInstanceFollowRedirects(true);
        connection.setDoInput(true);

        if (request.getHttpHeaders() != null) {
            for (Map.Entry<String, String> kvp : request.getHttpHeaders().entrySet()) {
                connection.setRequestProperty(kvp.getKey(), kvp.getValue());
            }
        }
        // Set after the caller's headers, so these two override any caller header with the same
        // name.
        connection.setRequestProperty(HEADER_ATTEMPT_NUMBER, String.valueOf(request.getAttemptNumber()));
        connection.setRequestProperty(HEADER_ACCEPT_LANGUAGE, loadAcceptLanguages());

        return connection;
    }

    /**
     * Builds the Accept-Language header from the device's locale list, with weights that fall by
     * 0.1 per position. For 3 locales, q starts at 0.1 × 4 = 0.4, giving about 0.4, 0.3 and 0.2. A
     * single locale gets no weight, and an empty list gives an empty string.
     */
    private String loadAcceptLanguages() {
        final StringBuilder result = new StringBuilder();
        final LocaleListCompat locales = LocaleListCompat.getAdjustedDefault();
        int count = locales.size();
        float q = 0.1F * (count + 1);
        for (int i = 0; i < count; i++) {
            Locale locale = locales.get(i);
            if (i > 0) {
                result.append(",");
            }
            result.append(locale.toLanguageTag());
            if (count > 1) {
                result.append(";q=");
                result.append(q);
                q -= 0.1F;
            }
        }
        return result.toString();
    }

    private void logSuccess(String method, String endpoint, int responseCode, long timeStart) {
        // Elapsed time in seconds; for example, 1250 ms is logged as 1.25.
        float time = (System.currentTimeMillis() - timeStart) / 1000.0F;
        logger.i(TAG, "Successful " + method +
                " returned " + responseCode +
                " in " + time + " s" +
                " to " + toDescription(endpoint));
    }

    private void logError(String method, String endpoint, int responseCode, long timeStart, Throwable error) {
        float time = (System.currentTimeMillis() - timeStart) / 1000.0F;
        logger.e(TAG, "Failed " + method +
                " returned " + responseCode +
                " in " + time + " s" +
                " to " + toDescription(endpoint), error);
    }

    /**
     * Uses the same hash as the "id=#" in the first log line, so later log lines can be matched to
     * their request.
     */
    private String toDescription(String endpoint) {
        return "#" + endpoint.hashCode() +
                " \"" + StringUtils.getHostAndPath(endpoint) + "\"";
    }

    private static String readStream(InputStream responseStream) throws IOException {
        if (responseStream == null) {
            return null;
        }
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        final byte[] buf = new byte[16 * 1024];
        int n;
        // Stops when read returns no bytes; end of stream returns -1.
        while ((n = responseStream.read(buf)) > 0) {
            byteBuffer.write(buf, 0, n);
        }
        // Always decoded as UTF-8, whatever charset the response declares.
        return byteBuffer.toString("UTF-8");
    }

    /**
     * Keeps only the first value of each header. HttpURLConnection also lists the status line
     * under a null key, and that entry is kept under null here.
     */
    private static Map<String, String> toHeaderMap(Map<String, List<String>> headers) {
        final HashMap<String, String> result = new HashMap<>();
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    result.put(entry.getKey(), entry.getValue().get(0));
                }
            }
        }
        return result;
    }

    /**
     * An inner class, so it calls the enclosing service's sendRequestSync and shares its executor.
     */
    private class SendRequestTask implements Runnable {

        private final HttpRequest request;
        private final CompletableFuture<HttpResponse> promise;

        public SendRequestTask(HttpRequest request, CompletableFuture<HttpResponse> promise) {
            this.request = request;
            this.promise = promise;
        }

        @Override
        public void run() {
            try {
                final HttpResponse response = sendRequestSync(this.request);
                int code = response.getCode();
                // With the default total of 2, attempts 0 and 1 both still have attempts left, so
                // a persistent 5xx is sent three times, 5 s apart, before its response completes
                // the future. Other codes from 200 up to 499 complete at once, except 429, which
                // is retried after twice the delay.
                if (request.getAttemptsLeft() > 0) {
                    if (code >= 200 && code < 500) {
                        if (code == 429) {
                            retryIn(request, request.getRetryDelayMillis() * 2);
                        } else {
                            promise.complete(response);
                        }
                    } else {
                        retryIn(request, request.getRetryDelayMillis());
                    }
                } else {
                    promise.complete(response);
                }
            } catch (Exception e) {
                promise.completeExceptionally(e);
            }
        }

        /**
         * The new delay is stored in the copied request, so repeated 429s keep growing the wait,
         * for example 10 s, then 20 s. A 5xx after a 429 reuses the larger delay.
         */
        private void retryIn(HttpRequest request, long delay) {
            HttpRequest newRequest = request.toBuilder()
                    .endpoint(createRetryEndpoint(request))
                    .attemptNumber(request.getAttemptNumber() + 1)
                    .retryDelayMillis(delay)
                    .build();
            requestExecutor.schedule(new SendRequestTask(newRequest, this.promise), delay, TimeUnit.MILLISECONDS);
        }

        private String createRetryEndpoint(HttpRequest request) {
            // Switches to the backup endpoint only when the current request has exactly one
            // attempt left. With defaults, that means the send after attempt 1. The new request
            // then holds the backup as its endpoint.
            if (request.getAttemptsLeft() == 1 && StringUtils.isValidString(request.getBackupEndpoint())) {
                return request.getBackupEndpoint();
            } else {
                return request.getEndpoint();
            }
        }
    }
}
