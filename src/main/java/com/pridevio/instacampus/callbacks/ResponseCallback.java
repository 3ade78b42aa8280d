package com.pridevio.instacampus.callbacks;

/** Receives a server's answer body, or null when the server could not be reached. */
public interface ResponseCallback {
    void onResponse(String response);
}
