// Small replacement of an outside library (Artifactory common API), written from this module's callers.
package org.artifactory.async;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the work queue an {@link Async} method runs on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface WorkQueueConfig {
    String name() default "";
}
