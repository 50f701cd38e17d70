package io.fendario.wallet.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.fendario.wallet.sdk.SdkTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class NetworkServiceTest extends SdkTestBase {
    private static final long DELAY_MILLIS = 200;

    private final Deque<Integer> codes = new ConcurrentLinkedDeque<>();
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startScriptedServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            final Integer code = codes.poll();
            exchange.sendResponseHeaders(code == null ? 200 : code, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopScriptedServer() {
        server.stop(0);
    }

    @Test
    public void serverErrorIsRetriedThenLastRetryGoesToBackup() throws Exception {
        codes.add(500);
        assertEquals(200, send(request("/main")).getCode());
        assertEquals(List.of("/main", "/main"), paths);

        paths.clear();
        codes.addAll(List.of(503, 502));
        assertEquals(200, send(request("/main").backupEndpoint(url("/backup"))).getCode());
        assertEquals(List.of("/main", "/main", "/backup"), paths);

        paths.clear();
        codes.addAll(List.of(500, 500, 500));
        assertEquals(500, send(request("/main")).getCode());
        assertEquals(3, paths.size());
    }

    @Test
    public void tooManyRequestsWaitsDoubleTheDelay() throws Exception {
        codes.add(429);
        final long start = System.nanoTime();
        assertEquals(200, send(request("/main")).getCode());
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 2 * DELAY_MILLIS);

        codes.add(404);
        assertEquals(404, send(request("/main")).getCode());
        assertEquals(3, paths.size());
    }

    @Test
    public void unreachableOrNonHttpEndpointFailsWithoutRetry() {
        final ExecutionException nonHttp = assertThrows(ExecutionException.class,
                () -> send(request("/main").endpoint("ftp://127.0.0.1/main")));
        assertEquals(-1, ((NetworkException) nonHttp.getCause()).getCode());

        server.stop(0);
        final ExecutionException refused = assertThrows(ExecutionException.class, () -> send(request("/main")));
        assertTrue(refused.getCause() instanceof NetworkException);
        assertTrue(paths.isEmpty());
    }

    @Test
    public void missingEndpointFailsTheFuture() {
        final ExecutionException missing = assertThrows(ExecutionException.class,
                () -> send(HttpRequest.builder(HttpRequest.METHOD_GET)));
        assertTrue(missing.getCause() instanceof IllegalArgumentException);
    }

    private HttpResponse send(HttpRequest.Builder request) throws Exception {
        return sdk.getNetworkService().sendRequest(request.build()).get(10, TimeUnit.SECONDS);
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.builder(HttpRequest.METHOD_GET).endpoint(url(path)).retryDelayMillis(DELAY_MILLIS);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
