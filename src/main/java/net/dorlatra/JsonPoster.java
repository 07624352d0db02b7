/*
 * Posts JSON bodies through HttpRequest from one lazily created instance, either on the calling
 * thread or on a cached thread pool. scheduleRetry waits on a single-thread scheduler for the
 * request's retry delay, then hands the same request back to the pool.
 */
package net.dorlatra;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class JsonPoster {

    private static JsonPoster instance;

    private ThreadPoolExecutor executor;
    private ScheduledExecutorService scheduler;

    private JsonPoster() {
        executor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    public static JsonPoster getInstance() {
        if (instance == null) {
            instance = new JsonPoster();
        }

        return instance;
    }

    /**
     * A malformed URL is reported to callback.onError on the calling thread, even when async is
     * true, and nothing is sent.
     */
    private void send(String path, String body, boolean async, JsonCallback callback) {
        URL url;
        try {
            url = new URL(path);
        } catch (MalformedURLException e) {
            callback.onError(new HttpError(e.toString()));
            return;
        }

        HttpRequest request = new HttpRequest(url, "POST", callback);
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Accept", "application/json");
        request.setBody(body);

        if (async) {
            executor.execute(request);
        } else {
            request.run();
        }
    }

    public void postJson(String path, JSONObject json, boolean async, JsonCallback callback) {
        send(path, json.toString(), async, callback);
    }

    /**
     * The delay is the request's retry-after value in seconds. The scheduler thread only queues
     * the request, so the send itself runs on the pool.
     */
    public void scheduleRetry(final HttpRequest request) {
        int delay = request.getRetryAfterSeconds();
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                executor.execute(request);
            }
        }, delay, TimeUnit.SECONDS);
    }
}
