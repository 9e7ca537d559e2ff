// Small replacement of an outside library (Artifactory common API), written from this module's callers.
package org.artifactory.exception.http;

/**
 * HTTP 404 (not found).
 */
public class NotFoundException extends HttpStatusException {
    private static final long serialVersionUID = 1L;
    public static final int STATUS = 404;

    public NotFoundException(String message) {
        super(STATUS, message, null);
    }

    public NotFoundException(String message, Throwable cause) {
        super(STATUS, message, cause);
    }
}
