package com.jalrenor.build.util;

import java.time.Duration;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Consumer;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.build.api.Build;

import static java.lang.String.format;

/**
 * A utility class for logging performance statistics for build-related operations.
 * This class allows tracking the performance of operations within a build process by logging
 * the time taken for each operation and writing that data in a string format.
 */
@Slf4j
@UtilityClass
public class BuildPerformanceMonitor {
    private static final ThreadLocal<StringJoiner> CONTEXT = new ThreadLocal<>();

    /**
     * Initializes the operation statistics to prepare for tracking operations performed during a build.
     * This method sets up a {@link StringJoiner} for the current thread with formatting information.
     *
     * @param build The {@link Build} object representing the build being monitored.
     * @param buildRepo The name of the repository associated with the build.
     */
    public static void initOperationStats(@NonNull Build build, @NonNull String buildRepo) {
        StringJoiner stringJoiner = new StringJoiner("\n").
                add(format("Build performance stats for %s/%s/%s in repo: %s:", build.getName(),
                        build.getNumber(),
                        build.getStarted(),
                        buildRepo)
                );
        CONTEXT.set(stringJoiner);
    }

    /**
     * Logs the statistics for a specific operation performed during the build process.
     * This method calculates the elapsed time since the operation started and appends
     * the information as a formatted string to the {@link StringJoiner} for the current thread.
     *
     * @param operation The name of the operation being performed.
     * @param opStart The nanotime at the start of the operation.
     */
    public static void logOperationStats(@NonNull String operation, @NonNull Long opStart) {
        execute(stats -> {
            long opMillis = Duration.ofNanos(System.nanoTime() - opStart).toMillis();
            stats.add(format("* %s took: %d ms", operation, opMillis));
        });
    }

    /**
     * Prints the collected operation statistics to the log.
     * This method retrieves the accumulated statistics from the current thread's {@link StringJoiner},
     * logs it at INFO level, and then removes it from the thread-local storage to free up resources.
     */
    public static void printOperationStats() {
        execute(stats -> {
            log.info(stats.toString());
            CONTEXT.remove();
        });
    }

    private static void execute(@NonNull Consumer<StringJoiner> consumer) {
        Optional.ofNullable(CONTEXT.get())
                .ifPresent(consumer);
    }

}
