// Small replacement of an outside library (JFrog common utilities), written from this module's callers.
package org.jfrog.common;

import java.util.Collection;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Null-safe streams.
 */
public final class StreamSupportUtils {

    private StreamSupportUtils() {
    }

    /** @return a stream over the elements; empty for null */
    public static <T> Stream<T> stream(Iterable<T> iterable) {
        if (iterable == null) {
            return Stream.empty();
        }
        if (iterable instanceof Collection<T> collection) {
            return collection.stream();
        }
        return StreamSupport.stream(iterable.spliterator(), false);
    }
}
