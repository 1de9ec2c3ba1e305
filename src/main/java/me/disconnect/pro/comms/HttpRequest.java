/*
 * Runs each blocking HttpURLConnection call on its own new thread and posts the outcome to the
 * main looper, so every callback runs on the UI thread. send starts the thread and request does
 * the network work. Any IOException, including the one thrown for a non-200 status, reaches the
 * callback as a null body. Nothing limits or orders concurrent calls: two sends can finish in
 * either order.
 */
package me.disconnect.pro.comms;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.disconnect.pro.Utils;

/**
 * Plain HTTP calls for the engines. Calls run on a worker thread and their answers are handed
 * back on the main thread.
 */
class HttpRequest {

    /**
     * Used for both connect and read, so a connect or a single read that stalls past 15 seconds
     * throws, and the callback still receives null.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Bound to the main looper once, when the class loads; every callback is posted through it.
     */
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Answers on the main thread with the body, or null when the call failed.
     */
    interface Callback {
        void onResult(String aBody);
    }

    /**
     * A GET when aForm is null, else a form POST of aForm.
     */
    static void send(final String aUrl, final String aForm, final Callback aCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    body = request(aUrl, aForm);
                } catch (IOException e) {
                    // body stays null: the call failed
                }
                // Copied into a final local because the posted Runnable can only capture final
                // variables.
                final String result = body;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        aCallback.onResult(result);
                    }
                });
            }
        }).start();
    }

    private static String request(String aUrl, String aForm) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(aUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Setting doOutput and writing a body makes this a POST; with no form, the connection
            // keeps its default GET.
            if (aForm != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(aForm.getBytes("UTF-8"));
                }
            }
            // Only 200 counts as success, so even other 2xx codes throw and become a null body;
            // getResponseCode is also what sends a GET.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + aUrl);
            }
            try (InputStream in = connection.getInputStream()) {
                return Utils.readStream(in);
            }
        } finally {
            // Runs on every path, including the exception thrown for a non-200 status.
            connection.disconnect();
        }
    }
}
