package com.calranor.dance.JustDance.network;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

/**
 * A JSON array GET request whose queue priority can be set by the caller.
 */
public class MSVJsonArrayRequest extends JsonArrayRequest {
    private Priority priority = Priority.NORMAL;

    public MSVJsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }
}
