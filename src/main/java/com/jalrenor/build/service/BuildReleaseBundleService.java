/*
 * Links release bundles, identified by repository key, name and version, to builds stored through
 * the builds DAO, and removes those links. Attaching first resolves the build's database id from
 * its name, number and parsed start time, then inserts the relation; detaching deletes by bundle
 * coordinates alone. SQL failures in either path are wrapped with a message naming the bundle and,
 * when attaching, the build.
 */
package com.jalrenor.build.service;

import com.jalrenor.bh.acl.producer.model.BundleInputBuild;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.dao.BuildsDao;

import java.sql.SQLException;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.exception.factory.ExceptionFactory;

@Slf4j
@RequiredArgsConstructor
public class BuildReleaseBundleService {

    private final BuildsDao buildsDao;

    /**
     * Attach a release bundle to a build.
     * Skip and log a warning when the build was not found.
     */
    public void attachReleaseBundle(
            @NonNull BundleInputBuild build,
            @NonNull String repoKey,
            @NonNull String name,
            @NonNull String version) {
        // The start time is converted to milliseconds because the id lookup matches on it together
        // with build name and number.
        long buildStartedMillis = BuildInfoUtils.parseBuildTime(build.getBuildStarted());
        try {
            long buildId = buildsDao.findBuildId(build.getBuildName(), build.getBuildNumber(), buildStartedMillis);

            // An id of 0 means no build matched, so nothing is inserted and the call returns
            // normally after the warning.
            if (buildId != 0) {
                buildsDao.insertBuildRelToReleaseBundle(buildId, repoKey, name, version);
            } else {
                log.warn("Skip attaching RB to not found build - {}", formatBuildForLogs(build));
            }
        } catch (SQLException e) {
            String text = String.format(
                    "Failed to attach RB (repo: %s, name: %s, version: %s) to build (%s)",
                    repoKey, name, version, formatBuildForLogs(build));
            // The SQLException is passed as the cause so the original database error stays
            // attached.
            throw ExceptionFactory.internalServerException(text, e);
        }
    }

    /**
     * Detach a release bundle from all builds
     */
    public void detachReleaseBundle(@NonNull String repoKey,
                                    @NonNull String name,
                                    @NonNull String version) {
        try {
            buildsDao.deleteBuildRelToReleaseBundle(repoKey, name, version);
        } catch (SQLException e) {
            String text = String.format(
                    "Failed to detach RB (repo: %s, name: %s, version: %s) from builds",
                    repoKey, name, version);
            throw ExceptionFactory.internalServerException(text, e);
        }
    }

    /**
     * Includes the build repo, which the id lookup does not use, so warnings and errors identify
     * the build fully.
     */
    private @NonNull String formatBuildForLogs(@NonNull BundleInputBuild build) {
        return String.format("repo: %s, name: %s, number: %s, started: %s",
                build.getBuildRepo(), build.getBuildName(), build.getBuildNumber(), build.getBuildStarted());
    }
}
