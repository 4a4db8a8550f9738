/*
 * Stand-in for the Fast Android Networking library's request (see AndroidNetworking): a GET with
 * query parameters, made on its own thread, whose body or error is handed to the listener on the
 * main thread.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ANRequest {
    private final String url;
    private final Priority priority;

    ANRequest(String url, Priority priority) {
        this.url = url;
        this.priority = priority;
    }

    public void getAsString(final StringRequestListener listener) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        // Each call starts a new thread whose Java priority comes from Priority. The library
        // itself queues requests on its own thread pool, ordered by priority.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = fetch();
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(body);
                        }
                    });
                } catch (final Exception e) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e instanceof ANError ? (ANError) e : new ANError(e));
                        }
                    });
                }
            }
        });
        thread.setPriority(priority.threadPriority);
        thread.start();
    }

    private String fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // A status outside 2xx becomes an ANError with only a message. The library's error
            // also carries the status code and the response body.
            if (code < 200 || code > 299)
                throw new ANError("HTTP " + code + " from " + url);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    body.write(buffer, 0, n);
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    public static class GetRequestBuilder {
        private final StringBuilder url;
        private Priority priority = Priority.LOW;

        public GetRequestBuilder(String url) {
            this.url = new StringBuilder(url);
        }

        public GetRequestBuilder addQueryParameter(String key, String value) {
            try {
                url.append(url.indexOf("?") >= 0 ? '&' : '?')
                        .append(URLEncoder.encode(key, "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        /**
         * A tag only serves to cancel requests, which this app never does.
         */
        public GetRequestBuilder setTag(Object tag) {
            return this;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url.toString(), priority);
        }
    }
}
