/*
 * Sends an HTTP request, reads the whole response into memory, and hands it back as bytes or as
 * UTF-8 text. doGet and both async GETs go through get, which builds the query string and sets
 * headers. doPost opens its own connection and writes the JSON body. Both paths end in readBody,
 * which checks the status and drains the stream. The async variants submit the blocking call to
 * the singleton's cached pool, and their callbacks run on that pool's threads.
 */
package com.ixtavik.bjcastsdk.util;

import com.ixtavik.cbox.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain HTTP GET and POST over HttpURLConnection. The blocking calls return the response body,
 * or null when the request fails or the server answers with a status outside 2xx. The async calls
 * run on a shared pool and call back only with a body they received; a failure is logged and no
 * callback is made. Query parameters are appended as given: callers encode their values.
 * Subclassable, so another package can serve this same implementation under its own singleton.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int READ_TIMEOUT_MS = 10 * 1000;

    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones, so async
     * calls are not serialised.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    protected HttpUtils() {
    }

    public static HttpUtils getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * The holder class is initialised on the first getInstance call, so the JVM creates exactly
     * one instance.
     */
    private static class Instance {
        private static final HttpUtils INSTANCE = new HttpUtils();
    }

    /**
     * Implementers need both overloads. Text requests call the String form, and
     * doGetByteArrayAsync calls the byte[] form.
     */
    public interface CallBack {
        void onRequestComplete(String result);

        void onRequestComplete(byte[] result);
    }

    /**
     * @param param query parameters, may be null
     * @param head  request headers, may be null
     */
    public String doGet(String url, Map<String, Object> param, Map<String, String> head) {
        byte[] body = get(url, param, head);
        // The body is decoded as UTF-8 whatever charset the response declares.
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    public void doGetAsync(String url, Map<String, Object> param, Map<String, String> head, CallBack callBack) {
        // The callback is invoked on the pool thread, so a caller that touches views must switch
        // threads itself.
        executor.execute(() -> {
            String result = doGet(url, param, head);
            if (result != null && callBack != null) {
                callBack.onRequestComplete(result);
            }
        });
    }

    public void doGetByteArrayAsync(String url, Map<String, Object> param, Map<String, String> head, CallBack callBack) {
        executor.execute(() -> {
            // The bytes are passed on undecoded.
            byte[] result = get(url, param, head);
            if (result != null && callBack != null) {
                callBack.onRequestComplete(result);
            }
        });
    }

    /**
     * POSTs json as application/json in UTF-8.
     */
    public String doPost(String url, String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // Without this, getOutputStream would throw, and no request body could be written.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // A null json still sends a POST, with an empty body.
                if (json != null) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Reading the status after the output stream is closed is what sends the request and
            // waits for the reply.
            byte[] body = readBody(connection, url);
            return body == null ? null : new String(body, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "doPost " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void doPostAsync(String url, String json, CallBack callBack) {
        executor.execute(() -> {
            String result = doPost(url, json);
            if (result != null && callBack != null) {
                callBack.onRequestComplete(result);
            }
        });
    }

    private byte[] get(String url, Map<String, Object> param, Map<String, String> head) {
        // String.valueOf turns a null url into "null". new URL then throws MalformedURLException,
        // an IOException, so the call logs and returns null.
        StringBuilder sb = new StringBuilder(String.valueOf(url));
        if (param != null && !param.isEmpty()) {
            char separator = sb.indexOf("?") < 0 ? '?' : '&';
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                sb.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
                separator = '&';
            }
        }
        String fullUrl = sb.toString();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fullUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            if (head != null) {
                for (Map.Entry<String, String> entry : head.entrySet()) {
                    // setRequestProperty replaces any earlier value for the same key.
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            return readBody(connection, fullUrl);
        } catch (IOException e) {
            Log.w(TAG, "doGet " + fullUrl + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readBody(HttpURLConnection connection, String url) throws IOException {
        // This connects if needed. A network failure surfaces here as IOException, which both
        // callers catch.
        int code = connection.getResponseCode();
        // For a non-2xx status, the error body is left unread and the caller gets null.
        if (code < 200 || code >= 300) {
            Log.w(TAG, url + " answered " + code);
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            // The body is collected in memory in 8 KB reads until the stream returns -1.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        }
    }
}
