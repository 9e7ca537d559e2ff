// Small replacement of an outside library (Artifactory common API), written from this module's callers.
package org.artifactory.exception.factory;

import org.artifactory.exception.CancelException;
import org.artifactory.exception.http.BadRequestException;
import org.artifactory.exception.http.ForbiddenException;
import org.artifactory.exception.http.HttpStatusException;
import org.artifactory.exception.http.NotFoundException;

/**
 * Creates the HTTP errors. Messages are {@link String#format} patterns, formatted only when arguments are given, so
 * a message that is already formatted may contain {@code %}.
 */
public final class ExceptionFactory {

    private ExceptionFactory() {
    }

    public static NotFoundException notFoundException(String message, Object... args) {
        return new NotFoundException(format(message, args));
    }

    public static NotFoundException notFoundException(String message, Throwable cause, Object... args) {
        return new NotFoundException(format(message, args), cause);
    }

    public static BadRequestException badRequestException(String message, Object... args) {
        return new BadRequestException(format(message, args));
    }

    public static BadRequestException badRequestException(String message, Throwable cause, Object... args) {
        return new BadRequestException(format(message, args), cause);
    }

    public static ForbiddenException forbiddenException(String message, Object... args) {
        return new ForbiddenException(format(message, args));
    }

    /** HTTP 409 */
    public static RuntimeException conflictException(String message, Object... args) {
        return new HttpStatusException(409, format(message, args), null);
    }

    /** HTTP 500 */
    public static RuntimeException internalServerException(String message, Object... args) {
        return new HttpStatusException(500, format(message, args), null);
    }

    /** HTTP 500 */
    public static RuntimeException internalServerException(String message, Throwable cause, Object... args) {
        return new HttpStatusException(500, format(message, args), cause);
    }

    /** HTTP 413 */
    public static RuntimeException contentTooLargeException(String message, Object... args) {
        return new HttpStatusException(413, format(message, args), null);
    }

    public static CancelException cancelException(String message, int statusCode) {
        return new CancelException(message, statusCode);
    }

    private static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        return String.format(message, args);
    }
}
