// Small replacement of an outside library (JFrog common utilities), written from this module's callers.
package org.jfrog.common;

import org.slf4j.Logger;

/**
 * Logs a failure with its stack trace when debug is on, otherwise as one error line.
 */
public final class ExceptionLogUtils {

    private ExceptionLogUtils() {
    }

    public static void debugOrError(Logger log, String message, Throwable t) {
        if (log.isDebugEnabled()) {
            log.debug(message, t);
        } else if (t != null) {
            log.error("{}: {}", message, t.getMessage());
        } else {
            log.error(message);
        }
    }
}
