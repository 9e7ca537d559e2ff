// Small replacement of an outside library (Artifactory common API), written from this module's callers.
package org.artifactory.common.status;

/**
 * One message recorded by a {@link MutableStatusHolder}.
 */
public class StatusEntry {
    private final StatusEntryLevel level;
    private final String message;
    private final int statusCode;
    private final Throwable exception;

    public StatusEntry(StatusEntryLevel level, String message, int statusCode, Throwable exception) {
        this.level = level;
        this.message = message;
        this.statusCode = statusCode;
        this.exception = exception;
    }

    public StatusEntryLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    /** @return the HTTP status this entry stands for */
    public int getStatusCode() {
        return statusCode;
    }

    /** @return the cause, may be null */
    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        return level + " (" + statusCode + "): " + message;
    }
}
