/*
 * Builds the JSON body of an error answer: code and message always, and the request, exception and
 * help link only when given. The shorter constructors pass null for what they omit.
 */
package nl.sellavik.models;

import io.vertx.core.json.JsonObject;

/**
 * The body of an error answer.
 */
public class ErrorResponse {
    private final JsonObject errorResponse = new JsonObject();

    public ErrorResponse(String errorCode, String errorMessage) {
        this(errorCode, errorMessage, null, null, null);
    }

    public ErrorResponse(String errorCode, String errorMessage, Object request) {
        this(errorCode, errorMessage, request, null, null);
    }

    public ErrorResponse(String errorCode, String errorMessage, Object request, Throwable error) {
        this(errorCode, errorMessage, request, error, null);
    }

    public ErrorResponse(String errorCode, String errorMessage, Object request, Throwable error, String helpUrl) {
        errorResponse.put("errorCode", errorCode).put("errorMessage", errorMessage);
        if (request != null) {
            // A JsonObject request is kept as a nested object; any other request is stored as its
            // toString text.
            errorResponse.put("request", request instanceof JsonObject ? request : request.toString());
        }
        if (error != null) {
            // Only the exception's toString goes in, with no stack trace.
            errorResponse.put("exception", error.toString());
        }
        if (helpUrl != null) {
            errorResponse.put("helpUrl", helpUrl);
        }
    }

    public JsonObject getErrorResponse() {
        // Returns the held object itself, so changes made by a caller alter this response.
        return errorResponse;
    }
}
