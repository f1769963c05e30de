// Stand-in for the Facebook Android SDK 3.x: the result of a Graph request (graph object is null on error).
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final int responseCode;
    private final GraphObject graphObject;
    private final Exception error;

    Response(int responseCode, GraphObject graphObject, Exception error) {
        this.responseCode = responseCode;
        this.graphObject = graphObject;
        this.error = error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "{Response:  responseCode: " + responseCode
                + ", graphObject: " + (graphObject != null ? graphObject.getInnerJSONObject() : null)
                + ", error: " + error + "}";
    }
}
