package com.jalrenor.build.util;

import com.jalrenor.build.acl.model.BuildRepoDescriptor;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Strings;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.artifactory.exception.http.BadRequestException;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.stripStart;

/**
 * Utility class for common build service operations.
 * Provides helper methods to handle default projects, context checks,
 * repository validation, and build request normalization.
 */
@Slf4j
@UtilityClass
public class BuildServiceUtils {

    /**
     * Checks if a given project key represents the default project.
     *
     * @param projectKey The project key to check.
     * @return true if the project key is null, blank, or "default".
     */
    public static boolean isDefaultProject(@Nullable String projectKey) {
        return isBlank(projectKey) || "default".equalsIgnoreCase(projectKey);
    }

    /**
     * Normalizes the project key by converting blank or null keys to the default context.
     *
     * @param projectKey The project key to normalize.
     * @return The normalized project key (returns default context for blank/null input).
     */
    @NonNull
    public static String normalizeProjectKey(@Nullable String projectKey) {
        return isBlank(projectKey) ? "default" : projectKey;
    }

    /**
     * Checks if a given context represents an unassigned context.
     *
     * @param projectKey The context to check.
     * @return true if the context is null, blank, or "unassigned".
     */
    public static boolean isUnassignedContext(@Nullable String projectKey) {
        return isBlank(projectKey) || "unassigned".equalsIgnoreCase(projectKey);
    }

    /**
     * Validates that build name and number do not start with a period (.).
     *
     * @param buildName   the build name to validate
     * @param buildNumber the build number to validate
     * @throws org.artifactory.exception.http.BadRequestException if buildName or buildNumber start with a period
     */
    public static void validateBuildCoordinatesNotHidden(@Nullable String buildName, @Nullable String buildNumber) {
        assertNotHiddenSegment(buildName, "name");
        assertNotHiddenSegment(buildNumber, "number");
    }

    private static void assertNotHiddenSegment(@Nullable String value, @NonNull String coordinate) {
        if (value != null && stripStart(value, null).startsWith(".")) {
            throw new BadRequestException("Build " + coordinate + " must not start with '.'");
        }
    }

    /**
     * Checks if a repository is restricted from build operations.
     * Restricted repositories include release bundle repositories and trash can repositories.
     *
     * @param repoDescriptor The repository descriptor to check.
     * @return true if the repository is restricted from build operations.
     */
    public static boolean isRestrictedRepository(@NonNull BuildRepoDescriptor repoDescriptor) {
        return "releasebundles".equals(repoDescriptor.getType()) ||
                "auto-trashcan".equals(repoDescriptor.getKey());
    }

    /**
     * Determines if request parameters should be decoded based on the User-Agent header.
     * Request parameters should be decoded if the client version is not newer than 2.0.11 and is not a SNAPSHOT.
     *
     * @param request The HTTP servlet request.
     * @return true if request parameters should be decoded.
     */
    public static boolean shouldDecodeParams(@NonNull HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        if (!isBlank(userAgent) && userAgent.startsWith("ArtifactoryBuildClient/")) {
            String buildInfoVersion = Strings.CS.removeStart(userAgent, "ArtifactoryBuildClient/");
            boolean snapshotCondition = Strings.CS.contains(buildInfoVersion, "SNAPSHOT");
            DefaultArtifactVersion cutoverVersion = new DefaultArtifactVersion("2.0.11");
            DefaultArtifactVersion currentVersion = new DefaultArtifactVersion(buildInfoVersion);
            boolean newVersionCondition = cutoverVersion.compareTo(currentVersion) < 0;
            return !snapshotCondition && !newVersionCondition;
        }

        return false;
    }

    /**
     * Converts a java.util.Date to java.time.LocalDate.
     *
     * @param date The date to convert
     * @return The corresponding LocalDate
     */
    @NonNull
    public static LocalDate convertToLocalDate(@NonNull Date date) {
        return date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
    }
}
