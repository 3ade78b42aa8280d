/*
 * Sends one JSON object as a UTF-8 POST body on a background thread and hands the full response
 * text to the callback on the main thread. doInBackground opens, uses and disconnects the
 * connection, and onPostExecute only forwards its result. Any IOException, including an error
 * status that makes getInputStream throw, becomes null.
 */
package com.pridevio.instacampus.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pridevio.instacampus.callbacks.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Posts a JSON object to a URL off the main thread and hands the answer's body (null when there is none) to the callback. */
public class JsonPostTask extends AsyncTask<Void, Void, String> {
    private final JSONObject json;
    private final String url;
    private final ResponseCallback callback;

    public JsonPostTask(Context context, JSONObject json, String url, ResponseCallback callback) {
        this.json = json;
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing this stream completes the request body before the response is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads 4096-byte chunks until read returns -1, so a body of any length is
                // collected.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The connection is still null when the URL is malformed or opening it fails.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        callback.onResponse(response);
    }
}
