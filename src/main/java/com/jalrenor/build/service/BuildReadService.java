package com.jalrenor.build.service;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildNameAndRepo;
import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.model.ProducedBy;
import com.jalrenor.build.acl.model.UsedBy;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.dao.BuildsDao;
import com.jalrenor.build.model.BuildRunComparators;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.artifactory.exception.factory.ExceptionFactory;
import org.artifactory.exception.http.NotFoundException;
import org.jfrog.build.api.Build;
import org.jfrog.common.JsonUtils;

@Slf4j
@RequiredArgsConstructor(onConstructor_ = {@ConstructorProperties(
        {"bridgeToArtifactory", "buildsDao", "databaseService", "permissionService", "repoService"})})
public class BuildReadService {

    private static final String LATEST_BUILD = "LATEST";

    private final BuildBridgeToArtifactory bridgeToArtifactory;
    private final BuildsDao buildsDao;
    private final BuildDatabaseService databaseService;
    private final BuildPermissionService permissionService;

    private final BuildRepoService repoService;

    /**
     * Gets build run from database and asserts read permissions.
     */
    public BuildRun getBuildRun(String buildName, String buildNumber, String buildStarted, @NonNull
            String buildRepo) {
        BuildRun buildRun = getBuildRunInternally(buildName, buildNumber, buildStarted);
        // Without a build run, permissions are asserted against the requested repository.
        if (buildRun == null) {
            permissionService.assertBasicReadPermissions(buildName, buildNumber, buildStarted, buildRepo);
        } else {
            permissionService.assertBasicReadPermissions(buildRun.getName(), buildRun.getNumber(), buildRun.getStarted(),
                    buildRun.getBuildRepo());
        }

        return buildRun;
    }

    /**
     * Gets build run from database without permissions checks.
     */
    public BuildRun getBuildRunInternally(String buildName, String buildNumber, String buildStarted) {
        return databaseService.getBuildRun(buildName, buildNumber, buildStarted);
    }

    @Nullable
    public BuildWrapper getBuild(@NonNull String buildName, @NonNull String buildNumber,
            @Nullable String buildStarted, @NonNull String buildRepo) {
        // When started isn't provided we take the latest one
        if (StringUtils.isBlank(buildStarted)) {
            return getLatestBuildByNameAndNumber(buildName, buildNumber, buildRepo);
        }
        BuildRun buildRun = getBuildRun(buildName, buildNumber, buildStarted, buildRepo);

        return Objects.isNull(buildRun) ? null : getBuild(buildRun);
    }

    /**
     * Gets build from database and file system and asserts read permissions.
     */
    @Nullable
    public BuildWrapper getBuild(@NonNull BuildRun buildRun) {
        BuildWrapper buildWrapper = getBuildInternally(buildRun);
        if (buildWrapper != null && buildWrapper.isBuildExist()) {
            permissionService.assertReadPermissions(
                    buildRun.getName(), buildRun.getNumber(), buildRun.getStarted(), buildWrapper.getBuildRepo());
            return buildWrapper;
        }
        // If there's no build run, or there's no build file, we assert with the default location where build is
        // supposed to be
        permissionService.assertReadPermissions(
                buildRun.getName(), buildRun.getNumber(), buildRun.getStarted(),
                repoService.getBuildInfoRepoForDefaultProject());
        return null;
    }

    /**
     * Gets BuildWrapper from database and filesystem without any permission checks.
     */
    public BuildWrapper getBuildInternally(BuildRun buildRun) {
        if (isBuildModelInvalid(buildRun.getName(), buildRun.getNumber(), buildRun.getStarted())) {
            return null;
        }
        return getBuildAccordingToCoordinates(buildRun);
    }

    /**
     * Gets a serialized version of the build info json for a specific build.
     *
     * @param buildRun The build to GET.
     * @return The JSON as String
     */
    public String getBuildAsJson(BuildRun buildRun) {
        if (isBuildModelInvalid(buildRun.getName(), buildRun.getNumber(), buildRun.getStarted())) {
            return null;
        }

        // Check first that the build can be viewed. Only after permissions are granted we extract the build JSON.
        permissionService.assertReadPermissions(buildRun.getName(), buildRun.getNumber(), buildRun.getStarted(),
                buildRun.getBuildRepo());
        BuildWrapper buildWrapper = getBuildAccordingToCoordinates(buildRun);
        return getBuildAsJsonString(buildWrapper.getBuild());
    }

    /**
     * Gets a BuildWrapper corresponding to the build coordinates provided.
     *
     * @param build The build coordinates to get
     * @return The build model
     */
    @NonNull
    public BuildWrapper getBuildAccordingToCoordinates(@NonNull BuildRun build) {
        String buildName = build.getName();
        String buildNumber = build.getNumber();
        String buildStarted = build.getStarted();
        String buildRepo = build.getBuildRepo();
        if (StringUtils.isEmpty(buildRepo)) {
            throw new IllegalArgumentException("Build info file does not exist");
        }

        BuildRepoPath repoPath = BuildInfoUtils.generateBuildJsonRepoPath(
                buildName, buildNumber, buildStarted, buildRepo);
        return getBuildModelFromFile(repoPath);
    }

    /**
     * Returns a BuildWrapper by reading the build info json at the given path.
     */
    public BuildWrapper getBuildModelFromFile(BuildRepoPath buildJsonPath) {
        try (InputStream in = bridgeToArtifactory.getResourceStream(buildJsonPath.toString())) {
            return new BuildWrapper(JsonUtils.getInstance().readValue(in, Build.class), buildJsonPath.getRepoKey());
        } catch (NotFoundException e) {
            throw ExceptionFactory.notFoundException("Build info file does not exist: %s", buildJsonPath);
        } catch (IOException e) {
            log.error("Unable to retrieve build info json from '{}': {}", buildJsonPath, e.getMessage());
            log.debug("Unable to retrieve build info json from '{}'", buildJsonPath, e);
            throw new IllegalStateException("Could not get JSON string for build " + buildJsonPath, e);
        }
    }

    /**
     * Retrieves the latest build info model of a specific release status.
     *
     * @param buildName   - The latest build info to retrieve
     * @param buildRepo   - The repository in which the build info is saved
     * @param buildStatus - The release status of the build info
     * @return The retrieved build model.
     */
    @Nullable
    public BuildWrapper getLatestBuildByNameAndStatus(String buildName, String buildRepo, String buildStatus) {
        if (StringUtils.isBlank(buildName)) {
            return null;
        }
        if (StringUtils.isBlank(buildStatus)) {
            return null;
        }
        // Retrieve build runs from underlying DB
        Set<BuildRun> buildsByName = searchBuildsByNameInternally(buildName, buildRepo);
        if (buildsByName == null || buildsByName.isEmpty()) {
            return null;
        }

        // Sort the build runs so that the latest one is last
        List<BuildRun> buildRuns = Lists.newArrayList(buildsByName);
        buildRuns.sort(BuildRunComparators.getComparatorFor(buildRuns));

        BuildRun latestBuildRun;
        if (buildStatus.equals(LATEST_BUILD)) {
            latestBuildRun = Iterables.getLast(buildRuns, null);
        } else {
            latestBuildRun = Iterables.getLast(
                    Iterables.filter(buildRuns, buildRun -> buildStatus.equals(buildRun.getReleaseStatus())), null);
        }

        return latestBuildRun == null ? null : getBuildInternally(latestBuildRun);
    }

    /**
     * @param buildName   The build info name which is being queried
     * @param buildNumber The build's number
     * @param buildRepo   Build info repository
     * @return True iff build info can be read
     */
    public boolean canReadBuild(String buildName, String buildNumber, @NonNull String buildRepo) {
        BuildRun buildRun = getLatestBuildRunByNameAndNumberInternally(buildName, buildNumber, buildRepo);
        if (buildRun == null) {
            log.warn("Couldn't find matching build for {}:{} in order to assert permission", buildName, buildNumber);
            return false;
        }
        return permissionService.canReadBuild(buildName, buildNumber, buildRun.getStarted(), buildRun.getBuildRepo());
    }

    /**
     * @param buildName   The build info name which is being queried
     * @param buildNumber The build's number
     * @param buildRepo   The build info repository
     * @return True iff build info can be uploaded
     */
    public boolean canUploadBuild(String buildName, String buildNumber, @NonNull String buildRepo) {
        BuildRun buildRun = getLatestBuildRunByNameAndNumberInternally(buildName, buildNumber, buildRepo);
        if (buildRun == null) {
            log.warn("Couldn't find matching build for {}:{} in order to assert permission", buildName, buildNumber);
            return false;
        }
        return permissionService.canUploadBuild(buildName, buildNumber, buildRun.getStarted(), buildRun.getBuildRepo());
    }

    /**
     * Retrieves the latest build info model - according to its creation date -  from the file system.
     * Perform read permissions check
     */
    @Nullable
    public BuildWrapper getLatestBuildByNameAndNumber(String buildName, String buildNumber, String buildRepo) {
        BuildWrapper latestBuild = getLatestBuildByNameAndNumberInternally(buildName, buildNumber, buildRepo);
        if (latestBuild != null && latestBuild.getBuild() != null) {
            permissionService.assertReadPermissions(
                    buildName, buildNumber, latestBuild.getBuild().getStarted(), latestBuild.getBuildRepo());
            return latestBuild;
        }
        return null;
    }

    /**
     * Retrieves the latest build info model - according to its creation date -  from the file system.
     */
    @Nullable
    public BuildWrapper getLatestBuildByNameAndNumberInternally(String buildName, String buildNumber,
            String buildRepo) {
        BuildRun latestBuildRun = getLatestBuildRunByNameAndNumberInternally(buildName, buildNumber, buildRepo);
        if (latestBuildRun != null) {
            return getBuildInternally(latestBuildRun);
        }

        return null;
    }

    /**
     * Retrieves the latest {@link BuildRun} by name and number.
     */
    public BuildRun getLatestBuildRunByNameAndNumberInternally(String buildName, String buildNumber, String repoKey) {
        if (StringUtils.isBlank(buildName) || StringUtils.isBlank(buildNumber) || StringUtils.isBlank(repoKey)) {
            return null;
        }
        return databaseService.getLatestBuildRun(buildName, buildNumber, repoKey);
    }

    /**
     * Searches the database for all builds with the specifies name (ignoring wildcards). All passed builds are
     * verified for READ permissions.
     */
    @NonNull
    public SortedSet<BuildRun> searchBuildsByName(String buildName, @NonNull String buildRepo) {
        // Sorted by start date, newest first
        return searchBuildsByNameInternally(buildName, buildRepo).stream()
                .filter(build -> permissionService
                        .isBuildBasicRead(build.getName(), build.getNumber(), build.getStarted(), build.getBuildRepo()))
                .collect(Collectors.toCollection(
                        () -> new TreeSet<>(Collections.reverseOrder(BuildRunComparators.getBuildStartDateComparator()))
                ));
    }

    /**
     * Searches the database for all builds with the specifies name (ignoring wildcards). No Permission check.
     */
    public Set<BuildRun> searchBuildsByNameInternally(@Nullable String buildName, @NonNull String buildRepo) {
        return databaseService.findBuildsByName(buildName, buildRepo);
    }

    public Set<BuildRun> searchBuildsByNameInternally(@Nullable String buildName) {
        return databaseService.findBuildsByName(buildName);
    }

    /**
     * Returns the distinct build names that pass the READ permission check.
     */
    public List<String> getBuildNames(String buildRepo) {
        return getBuildsInfoInternally(buildRepo)
                .stream()
                .filter(buildInfo -> permissionService.isBuildBasicRead(buildInfo.getName(), buildInfo.getRepo()))
                .map(BuildNameAndRepo::getName)
                .collect(Collectors.toList());
    }

    /**
     * Returns the distinct, sorted build names and repos from the database. No Permission check.
     */
    public List<BuildNameAndRepo> getBuildsInfoInternally(String buildRepo) {
        return databaseService.getAllBuildsInfo(buildRepo)
                .stream()
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Search (and filter by READ permissions) builds by name & number
     */
    public Set<BuildRun> searchBuildsByNameAndNumber(String buildName, String buildNumber, @NonNull String buildRepo) {
        Set<BuildRun> buildRuns = databaseService.findBuildsByNameAndNumber(buildName, buildNumber, buildRepo);
        return buildRuns.stream().filter(build -> permissionService
                .isBuildBasicRead(build.getName(), build.getNumber(), build.getStarted(), build.getBuildRepo())).collect(
                Collectors.toSet());
    }

    /**
     * Search (without permissions check) builds by name & number
     */
    public Set<BuildRun> searchBuildsByNameAndNumberInternal(String buildName, String buildNumber,
            @NonNull String buildRepo) {
        return databaseService.findBuildsByNameAndNumber(buildName, buildNumber, buildRepo);
    }

    /**
     * Search (without permissions check) builds by name & numbers.
     */
    @NonNull
    public Set<BuildRun> searchBuildsByNameAndNumbersInternal(@NonNull String buildName,
            @NonNull Collection<String> buildNumbers, @NonNull String buildRepo) {
        return databaseService.findBuildsByNameAndNumbers(buildName, buildNumbers, buildRepo);
    }

    public boolean buildNameExists(@NonNull String buildName, @NonNull String buildRepo) {
        return databaseService.buildNameExists(buildName, buildRepo);
    }

    /**
     * Throws a forbidden exception if build is immutable.
     */
    public void assertMutable(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted) {
        if (isImmutableBuild(buildName, buildNumber, buildStarted)) {
            throw ExceptionFactory.forbiddenException("The build %s:%s is immutable and cannot be renamed", buildName,
                    buildNumber);
        }
    }

    /**
     * Returns true if build is marked as immutable.
     */
    public boolean isImmutableBuild(@NonNull String buildName, @NonNull String buildNumber, @NonNull String startDate) {
        long startedMillis = BuildInfoUtils.parseBuildTime(startDate);
        try {
            return buildsDao.isImmutable(buildName, buildNumber, startedMillis);
        } catch (SQLException e) {
            throw ExceptionFactory.internalServerException("Failed to check if build is immutable", e);
        }
    }

    /**
     * Get BuildRun model from DB, non-strict version, without permission checks.
     * If buildStarted param is blank gets the latest build according to number.
     */
    @Nullable
    public BuildRun getBuildRunNonStrict(String buildName, String buildNumber, @Nullable String buildStarted,
            @NonNull String buildRepo) {
        BuildRun buildRun;
        if (StringUtils.isNotBlank(buildStarted)) {
            buildRun = getBuildRunInternally(buildName, buildNumber, buildStarted);
        } else {
            buildRun = getLatestBuildRunByNameAndNumberInternally(buildName, buildNumber, buildRepo);
        }
        return buildRun;
    }

    public boolean isBuildModelInvalid(@Nullable String buildName, @Nullable String buildNumber,
            @Nullable String buildStarted) {
        return StringUtils.isBlank(buildName) || StringUtils.isBlank(buildNumber) || StringUtils.isBlank(buildStarted);
    }

    public static String getBuildAsJsonString(Build build) {
        return JsonUtils.getInstance().valueToString(build, true);
    }

    public Stream<ProducedBy> retrieveProducedBuilds(String sha1, String md5) {
        return bridgeToArtifactory.getProducedBuildsByAql(sha1, md5)
                .filter(producedBy -> permissionService
                        .isBuildBasicRead(producedBy.getName(), producedBy.getNumber(),
                                BuildInfoUtils.formatBuildTime(producedBy.getStarted()), producedBy.getBuildRepo()));
    }

    public boolean isBuildExistsInDb(BuildWrapper build) {
        return databaseService.exists(build);
    }

    public Stream<UsedBy> retrieveDependantBuilds(String sha1, String md5) {
        return bridgeToArtifactory.getDependentBuildsByAql(sha1, md5)
                .filter(usedBy -> permissionService
                        .isBuildBasicRead(usedBy.getName(), usedBy.getNumber(),
                                BuildInfoUtils.formatBuildTime(usedBy.getStarted()), usedBy.getBuildRepo()));
    }
}
