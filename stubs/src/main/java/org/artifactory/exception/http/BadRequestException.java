// Small replacement of an outside library (Artifactory common API), written from this module's callers.
package org.artifactory.exception.http;

/**
 * HTTP 400 (bad request).
 */
public class BadRequestException extends HttpStatusException {
    private static final long serialVersionUID = 1L;
    public static final int STATUS = 400;

    public BadRequestException(String message) {
        super(STATUS, message, null);
    }

    public BadRequestException(String message, Throwable cause) {
        super(STATUS, message, cause);
    }
}
