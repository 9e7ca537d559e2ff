// Small replacement of an outside library (Artifactory common API), written from this module's callers.
package org.artifactory.exception;

import org.artifactory.exception.http.HttpStatusException;

/**
 * An operation was cancelled; answers the request with the given status (500 when it is not an error status).
 */
public class CancelException extends HttpStatusException {
    private static final long serialVersionUID = 1L;
    public CancelException(String message, int statusCode) {
        super(statusCode, message, null);
    }
}
