package com.jalrenor.build.acl.util;

import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.acl.model.BuildRun;

import jakarta.annotation.Nullable;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.build.api.Build;

/**
 * Build-info helpers: conversion between epoch millis and the build-info "started" text, the location of a
 * build's JSON file in its build-info repository, and the project of a build-info repository.
 */
@UtilityClass
public class BuildInfoUtils {

    /**
     * Pattern of the build-info "started" text, e.g. {@code 2024-05-01T10:15:30.123+0000}.
     */
    public static final String BUILD_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Repository key suffix of the build-info repositories: {@code <projectKey>-build-info}.
     */
    public static final String BUILD_INFO_REPO_SUFFIX = "-build-info";

    /**
     * Prefix of the build-info repository of the default project ({@code artifactory-build-info}).
     */
    private static final String DEFAULT_PROJECT_REPO_PREFIX = "artifactory";

    private static final String DEFAULT_PROJECT_KEY = "default";

    private static final DateTimeFormatter BUILD_TIME_FORMATTER = DateTimeFormatter.ofPattern(BUILD_TIME_PATTERN)
            .withZone(ZoneOffset.UTC);

    /**
     * Reads {@code yyyy-MM-ddTHH:mm[:ss[.fraction]]} followed by an offset {@code +hh:mm}, {@code +hhmm},
     * {@code +hh} or {@code Z}; without an offset the time is taken as UTC.
     */
    private static final DateTimeFormatter BUILD_TIME_PARSER = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .appendLiteral('T')
            .appendValue(ChronoField.HOUR_OF_DAY, 2)
            .appendLiteral(':')
            .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .optionalStart()
            .appendLiteral(':')
            .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
            .optionalStart()
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
            .optionalEnd()
            .optionalEnd()
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HH", "Z").optionalEnd()
            .parseDefaulting(ChronoField.OFFSET_SECONDS, 0)
            .toFormatter();

    /**
     * A '+' of the offset that arrived as a space (an unencoded '+' in a URL query), e.g.
     * {@code 2024-05-01T10:15:30.123 0300}.
     */
    private static final Pattern OFFSET_WITH_SPACE = Pattern.compile("(T[0-9:.]+) (\\d{2}(:?\\d{2})?)$");

    /**
     * Formats epoch millis as build-info "started" text ({@link #BUILD_TIME_PATTERN}, in UTC). The inverse of
     * {@link #parseBuildTime(String)}.
     */
    @NonNull
    public static String formatBuildTime(long epochMillis) {
        return BUILD_TIME_FORMATTER.format(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * Formats a decimal epoch-millis string as build-info "started" text.
     *
     * @param epochMillis decimal epoch millis; null or blank is returned unchanged
     * @throws NumberFormatException if the non-blank input is not a decimal number
     */
    public static String formatBuildTime(@Nullable String epochMillis) {
        if (StringUtils.isBlank(epochMillis)) {
            return epochMillis;
        }
        return formatBuildTime(Long.parseLong(epochMillis.trim()));
    }

    /**
     * Parses build-info "started" text to epoch millis (fractions below a millisecond are dropped). Accepts the
     * offset forms {@code +hhmm}, {@code +hh:mm} and {@code Z}.
     *
     * @param started the build-info "started" text; null or blank gives {@code 0}
     * @throws IllegalArgumentException if the non-blank text is not a build time
     */
    public static long parseBuildTime(@Nullable String started) {
        if (StringUtils.isBlank(started)) {
            return 0L;
        }
        String text = OFFSET_WITH_SPACE.matcher(started.trim()).replaceFirst("$1+$2");
        try {
            return BUILD_TIME_PARSER.parse(text, OffsetDateTime::from).toInstant().toEpochMilli();
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Invalid build time '" + started + "', expected the format "
                    + BUILD_TIME_PATTERN, e);
        }
    }

    /**
     * Path of the JSON file of a build run in its build-info repository:
     * {@code <buildRepo>/<buildName>/<buildNumber>-<started epoch millis>.json}. The start time is converted to
     * millis so that every textual form of the same instant addresses the same file.
     *
     * Plain concatenation, no validation of the parts.
     *
     * @param buildStarted build-info "started" text (blank gives {@code 0})
     */
    @NonNull
    public static BuildRepoPath generateBuildJsonRepoPath(String buildName, String buildNumber,
            @Nullable String buildStarted, String buildRepo) {
        String relativePath = buildName + "/" + buildNumber + "-" + parseBuildTime(buildStarted) + ".json";
        return new BuildRepoPath(buildRepo, relativePath);
    }

    /**
     * Path of the JSON file of the build in the build-info repository; see
     * {@link #generateBuildJsonRepoPath(String, String, String, String)}.
     */
    @NonNull
    public static BuildRepoPath generateBuildJsonRepoPath(@NonNull Build build, String buildRepo) {
        return generateBuildJsonRepoPath(build.getName(), build.getNumber(), build.getStarted(), buildRepo);
    }

    /**
     * Path of the JSON file of the build run in its build-info repository; see
     * {@link #generateBuildJsonRepoPath(String, String, String, String)}.
     */
    @NonNull
    public static BuildRepoPath generateBuildJsonRepoPath(@NonNull BuildRun buildRun) {
        return generateBuildJsonRepoPath(buildRun.getName(), buildRun.getNumber(), buildRun.getStarted(),
                buildRun.getBuildRepo());
    }

    /**
     * The project of a build-info repository: the part of the key before the last {@code -build-info};
     * {@code artifactory-build-info} (and any key without {@code -build-info}) belongs to the {@code default}
     * project. E.g. {@code myproj-build-info} and {@code myproj-build-info-2} give {@code myproj}.
     */
    @NonNull
    public static String getProjectKeyFromBuildInfoRepoKey(@Nullable String buildInfoRepoKey) {
        if (buildInfoRepoKey == null) {
            return DEFAULT_PROJECT_KEY;
        }
        int suffixIndex = buildInfoRepoKey.lastIndexOf(BUILD_INFO_REPO_SUFFIX);
        if (suffixIndex < 0) {
            return DEFAULT_PROJECT_KEY;
        }
        String prefix = buildInfoRepoKey.substring(0, suffixIndex);
        if (prefix.isEmpty() || DEFAULT_PROJECT_REPO_PREFIX.equals(prefix)) {
            return DEFAULT_PROJECT_KEY;
        }
        return prefix;
    }
}
