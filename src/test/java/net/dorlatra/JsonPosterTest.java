/*
 * Tests JsonPoster against a local HttpServer on a free port. The handler records each request's
 * path, Content-Type, Accept and body with its arrival time and answers according to the path.
 * Each reply is "reply N", where N counts requests so far, so the callback text shows which
 * attempt it came from. Outcomes collects the callbacks, and its latch lets the retry test wait
 * for the second, asynchronous attempt.
 */
package net.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JsonPosterTest {
    private HttpServer server;
    /**
     * Synchronized lists because the handler adds to them on server threads while the test reads
     * them; JUnit makes a new instance, with empty lists, for each test.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());

    /** Answers /ok with 200, /fail with 500, /busy first with a Retry-After of one second. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + exchange.getRequestHeaders().getFirst("Accept") + " " + body);
            times.add(System.currentTimeMillis());
            String path = exchange.getRequestURI().getPath();
            int status = path.equals("/fail") ? 500 : 200;
            // received.size() is 1 only on the test's first request, so only the first /busy
            // attempt gets the 503; the retry gets 200.
            if (path.equals("/busy") && received.size() == 1) {
                exchange.getResponseHeaders().set("Retry-After", "1");
                status = 503;
            }
            // The size is taken after this request was added, so the first reply reads "reply 1".
            byte[] reply = ("reply " + received.size()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static class Outcomes implements JsonCallback {
        final List<String> outcomes = Collections.synchronizedList(new ArrayList<String>());
        final List<HttpError> errors = Collections.synchronizedList(new ArrayList<HttpError>());
        final CountDownLatch success = new CountDownLatch(1);

        public void onSuccess(HttpError result) {
            outcomes.add("success " + result);
            success.countDown();
        }

        public void onError(HttpError result) {
            outcomes.add("error " + result);
            errors.add(result);
        }
    }

    @Test
    public void postsTheJsonAndReportsSuccessAndErrorStatus() throws Exception {
        Outcomes callback = new Outcomes();
        JSONObject json = new JSONObject().put("cid", 7);

        // The assertions follow with no wait, so a call with false is expected to have finished
        // its request and callback before it returns.
        JsonPoster.getInstance().postJson(url("/ok"), json, false, callback);
        JsonPoster.getInstance().postJson(url("/fail"), json, false, callback);

        assertEquals("/ok application/json application/json {\"cid\":7}", received.get(0));
        // The error text is expected to carry both the status and the body, as in "HTTP 500: reply
        // 2".
        assertEquals(List.of("success reply 1", "error HTTP 500: reply 2"), callback.outcomes);
        // A 500 without Retry-After is expected not to be retryable.
        assertFalse(callback.errors.get(0).isRetryable());
    }

    @Test
    public void aMalformedUrlReachesOnErrorWithoutARequest() throws Exception {
        Outcomes callback = new Outcomes();

        JsonPoster.getInstance().postJson("not a url", new JSONObject(), false, callback);

        // The URL is rejected before any connection is made, and the exception itself reaches
        // onError.
        assertTrue(callback.outcomes.get(0), callback.outcomes.get(0).startsWith("error java.net.MalformedURLException"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void aRetryAfterReplyIsSentAgainAfterItsDelay() throws Exception {
        Outcomes callback = new Outcomes();

        JsonPoster.getInstance().postJson(url("/busy"), new JSONObject().put("a", 1), true, callback);

        // With true, the retry happens asynchronously, so the test waits up to 10 seconds for the
        // success callback.
        assertTrue(callback.success.await(10, TimeUnit.SECONDS));
        assertTrue(callback.errors.get(0).isRetryable());
        assertEquals(List.of("error reply 1", "success reply 2"), callback.outcomes);
        assertEquals(2, received.size());
        // The two arrival times must be at least 1000 ms apart, the one second the Retry-After
        // header asked for.
        assertTrue(times.get(1) - times.get(0) >= 1000);
    }
}
