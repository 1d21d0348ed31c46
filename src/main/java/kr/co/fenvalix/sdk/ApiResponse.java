/*
 * Holds the HTTP status code and the response body text of one server call. The no-argument form
 * starts as 408 (client timeout) with a null message, and isSuccess accepts only 200 and 201.
 */
package kr.co.fenvalix.sdk;

import java.net.HttpURLConnection;

final class ApiResponse {
    public ApiResponse() {
        code = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
    }

    public ApiResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public final int getCode() {
        return code;
    }

    public final boolean isSuccess() {
        return (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED);
    }

    public final String getMessage() {
        return message;
    }

    @Override
    public final String toString() {
        return Integer.toString(code) + ", " + message;
    }

    private int code;
    private String message;
}
