/*
 * Each request runs on a shared four-thread pool. send opens an HttpURLConnection with the stored
 * headers and writes a JSON body for a POST. It then reads the status, the headers and the body.
 * deliver posts the result to the main looper, where the ResponseHandler gets onSuccess or
 * onFailure. The worker reads the header map when it runs, so headers must be added before
 * sendRequest to be sure they go out. One client can send several requests, and they all share its
 * handler and headers.
 */
package plobalapps.android.baselib.network;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends one HTTP request on a background thread and hands the answer to its ResponseHandler
 * on the main thread: onSuccess for a 2xx status, else onFailure (status 0 on an IO error).
 */
public class ApiClient {

    // Daemon threads, so pending requests never keep the process alive.
    private static final ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ApiClient");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Receives every response of this client; its callbacks always run on the main thread because
     * deliver posts them there.
     */
    private final ResponseHandler handler;
    /**
     * Keeps insertion order, and adding a name again replaces its value; the worker thread applies
     * the map to every request this client sends.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public ApiClient(ResponseHandler handler) {
        this.handler = handler;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** GET url. */
    public void sendRequest(String url) {
        send(url, null);
    }

    /** POST body as JSON to url. */
    public void sendRequest(String url, JSONObject body) {
        // The JSON text is sent as UTF-8 bytes, and a non-null body is what makes send issue a
        // POST.
        send(url, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(final String url, final byte[] body) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // These defaults stand when the connection fails before any status is read: status
                // 0, no headers and a null body.
                int status = 0;
                Header[] responseHeaders = new Header[0];
                byte[] responseBody = null;
                Throwable error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Waits 15 s to connect and 30 s per read; running over throws
                    // SocketTimeoutException, an IOException, so a timeout arrives as status 0.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    // Custom headers are set first, so for a POST the Content-Type set below
                    // replaces any Content-Type the caller gave.
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // Without a body the connection keeps HttpURLConnection's default GET method
                    // and nothing is written.
                    if (body != null) {
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                    // getResponseCode sends the request if it has not gone yet and blocks until
                    // the status line arrives.
                    status = connection.getResponseCode();
                    List<Header> list = new ArrayList<>();
                    for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                        // HttpURLConnection reports the status line under a null key; skipping it
                        // keeps only real header fields, and a repeated field becomes one Header
                        // per value.
                        if (field.getKey() != null) {
                            for (String value : field.getValue()) {
                                list.add(new BasicHeader(field.getKey(), value));
                            }
                        }
                    }
                    responseHeaders = list.toArray(new Header[list.size()]);
                    // getInputStream throws for statuses of 400 and up, so those read the error
                    // stream; getErrorStream can return null, which becomes an empty body, e.g. a
                    // 404 with no content gives onFailure(404, headers, byte[0], null).
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    responseBody = in == null ? new byte[0] : readAll(in);
                    connection.disconnect();
                } catch (IOException e) {
                    status = 0;
                    responseHeaders = new Header[0];
                    responseBody = null;
                    error = e;
                }
                deliver(status, responseHeaders, responseBody, error);
            }
        });
    }

    private void deliver(final int status, final Header[] responseHeaders, final byte[] responseBody, final Throwable error) {
        // Posting to the main looper lets callbacks touch views; results arrive in the order the
        // workers finish, which need not be the order of the requests.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only a 2xx with no exception counts as success; a 3xx left after redirects, a
                // 4xx or a 5xx goes to onFailure with a null error.
                if (error == null && status >= 200 && status < 300) {
                    handler.onSuccess(status, responseHeaders, responseBody);
                } else {
                    handler.onFailure(status, responseHeaders, responseBody, error);
                }
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Copies the stream in 8 KB chunks until it ends, then closes it; the whole body is held
        // in memory.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
