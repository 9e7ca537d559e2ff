// Small replacement of an outside library (Artifactory common API), written from this module's callers.
package org.artifactory.exception.http;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * An error that answers an HTTP request with its status and its message as a {@code text/plain} body, so the web
 * layer needs no extra mapping.
 */
public class HttpStatusException extends WebApplicationException {
    private static final long serialVersionUID = 1L;
    private final int statusCode;

    public HttpStatusException(int statusCode, String message, Throwable cause) {
        super(message, cause, response(statusCode, message));
        this.statusCode = validStatus(statusCode);
    }

    /** @return the HTTP status of the answer */
    public int getStatusCode() {
        return statusCode;
    }

    private static Response response(int statusCode, String message) {
        Response.ResponseBuilder builder = Response.status(validStatus(statusCode));
        if (message != null) {
            builder.type(MediaType.TEXT_PLAIN_TYPE.withCharset("UTF-8")).entity(message);
        }
        return builder.build();
    }

    /** An error status, 500 when the given code is not one. */
    private static int validStatus(int statusCode) {
        return statusCode >= 400 && statusCode <= 599 ? statusCode : 500;
    }
}
