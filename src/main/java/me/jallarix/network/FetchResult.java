/*
 * Holds a response body and its status code, with a getter for the body only.
 */
package me.jallarix.network;

public class FetchResult {

    private String body;
    private Integer statusCode;

    public FetchResult(String body, int statusCode) {
        this.body = body;
        this.statusCode = statusCode;
    }

    public String getBody() {
        return body;
    }

}
