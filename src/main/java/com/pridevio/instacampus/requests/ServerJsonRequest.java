package com.pridevio.instacampus.requests;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/** A Volley request that posts a JSON object and answers with the server's JSON object. */
public class ServerJsonRequest extends JsonObjectRequest {
    public ServerJsonRequest(String url, JSONObject json, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(Method.POST, url, json, listener, errorListener);
    }
}
