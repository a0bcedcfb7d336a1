// Stand-in for the Facebook SDK's GraphResponse (facebook-core): the answer of a Graph request, here always an error.
package com.facebook;

public final class GraphResponse {
    private final String error;

    GraphResponse(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: error: " + error + "}";
    }
}
