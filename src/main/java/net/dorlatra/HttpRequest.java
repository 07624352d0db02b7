package net.dorlatra;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request that can run on any thread: it sends its method, headers and body to the URL
 * and reports the outcome to its callback. A reply that carries Retry-After is handed back to
 * JsonPoster to be sent again after that many seconds.
 */
public class HttpRequest implements Runnable {
    private final URL url;
    private final String method;
    private final JsonCallback callback;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String body;
    private int retryAfterSeconds = 0;

    public HttpRequest(URL url, String method, JsonCallback callback) {
        this.url = url;
        this.method = method;
        this.callback = callback;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getRetryAfterSeconds() {
        return retryAfterSeconds;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = readAll(in);
            String retryAfter = connection.getHeaderField("Retry-After");
            if (retryAfter != null) {
                retryAfterSeconds = Integer.parseInt(retryAfter.trim());
                HttpError error = new HttpError(retryAfterSeconds, text);
                callback.onError(error);
                if (error.isRetryable()) {
                    JsonPoster.getInstance().scheduleRetry(this);
                }
            } else if (status >= 200 && status < 300) {
                callback.onSuccess(new HttpError(text));
            } else {
                callback.onError(new HttpError("HTTP " + status + ": " + text));
            }
        } catch (Exception e) {
            callback.onError(new HttpError(e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
