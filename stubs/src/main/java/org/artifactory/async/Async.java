// Small replacement of an outside library (Artifactory common API), written from this module's callers.
package org.artifactory.async;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method the host runs asynchronously. Nothing here acts on it: without the host the method runs on the
 * caller's thread.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Async {
    /** The work queue to run on. */
    WorkQueueConfig workQueue() default @WorkQueueConfig;

    /** Whether the method runs in a transaction of its own. */
    boolean transactional() default false;
}
