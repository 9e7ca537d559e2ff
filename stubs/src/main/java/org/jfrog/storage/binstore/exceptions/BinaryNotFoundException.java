// Small replacement of an outside library (JFrog storage), written from this module's callers.
package org.jfrog.storage.binstore.exceptions;

/**
 * The binary content of a stored file is missing.
 */
public class BinaryNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public BinaryNotFoundException(String message) {
        super(message);
    }

    public BinaryNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
