// Small replacement of an outside library (Artifactory common API), written from this module's callers.
package org.artifactory.exception.http;

/**
 * HTTP 403 (forbidden).
 */
public class ForbiddenException extends HttpStatusException {
    private static final long serialVersionUID = 1L;
    public static final int STATUS = 403;

    public ForbiddenException(String message) {
        super(STATUS, message, null);
    }

    public ForbiddenException(String message, Throwable cause) {
        super(STATUS, message, cause);
    }
}
