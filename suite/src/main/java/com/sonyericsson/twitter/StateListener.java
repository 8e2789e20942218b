package com.sonyericsson.twitter;

/**
 * Receives the answers of the service: the body, or an error code starting with "90".
 */
public interface StateListener {
    /**
     * @param requestId the id the request method returned
     * @param response the body, "901" (no connection) or "902" (HTTP error)
     */
    void onResponse(int requestId, String response);
}
