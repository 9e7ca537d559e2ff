package com.jalrenor.build.acl.bridge;

import com.jalrenor.bh.acl.producer.model.BundleInputBuild;
import com.jalrenor.build.acl.model.ArtifactoryBuildArtifact;
import com.jalrenor.build.acl.model.BuildChecksumType;
import com.jalrenor.build.acl.model.BuildFileInfo;
import com.jalrenor.build.acl.model.BuildImportSettings;
import com.jalrenor.build.acl.model.BuildNameAndRepo;
import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.model.BuildSearchCriteria;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.model.ProducedBy;
import com.jalrenor.build.acl.model.UsedBy;
import com.jalrenor.build.acl.model.api.BuildArtifactsRequest;
import com.jalrenor.build.acl.model.api.permission.BuildPermissionsModel;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Stream;

import lombok.NonNull;

import org.artifactory.common.status.MutableStatusHolder;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.Dependency;

/**
 * The build module's services as the host (Artifactory) calls them.
 */
public interface BuildFacade {

    /**
     * Creates a build: stores its JSON in the build-info repository and its rows in the database.
     *
     * @return the sha256 of the stored build JSON
     */
    @NonNull
    String addBuild(@NonNull Build build, @NonNull String buildRepo);

    /**
     * Stores the database rows of a build whose JSON was just deployed to a build-info repository.
     */
    void addBuildInternal(@NonNull BuildWrapper buildWrapper);

    /**
     * Records that the build is part of the release bundle {@code name/version} stored in {@code repoKey}.
     */
    void attachReleaseBundle(@NonNull BundleInputBuild build, @NonNull String repoKey, @NonNull String name,
            @NonNull String version);

    /**
     * Removes the release bundle {@code name/version} of {@code repoKey} from the builds it was attached to.
     */
    void detachReleaseBundle(@NonNull String repoKey, @NonNull String name, @NonNull String version);

    /**
     * @return true if the current user may read the build.
     */
    boolean canReadBuild(String buildName, String buildNumber, @NonNull String buildRepo);

    /**
     * @return true if the current user may upload the build.
     */
    boolean canUploadBuild(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildRepo);

    /**
     * @return the effective permissions on the build whose JSON is at {@code repoKey/path}.
     */
    @NonNull
    BuildPermissionsModel getBuildEffectivePermissions(@NonNull String repoKey, @NonNull String path);

    /**
     * Deletes a build run, and its artifacts if asked.
     */
    void deleteBuild(BuildRun build, MutableStatusHolder status, boolean deleteArtifacts);

    /**
     * Deletes a build run of the given build-info repository.
     */
    void deleteBuild(@NonNull BuildRun buildRun, @NonNull String buildRepo, @NonNull MutableStatusHolder status);

    /**
     * Deletes the database rows of a build whose JSON is being removed or overwritten.
     */
    void deleteBuildInternal(@NonNull Build build, @NonNull String buildRepo, @NonNull MutableStatusHolder status);

    /**
     * @return the build runs with an artifact or dependency with that checksum.
     */
    Set<BuildRun> findBuildsForChecksum(BuildSearchCriteria criteria, BuildChecksumType type, String checksum,
            @NonNull String buildRepo);

    /**
     * @return the keys of all build-info repositories.
     */
    Set<String> getAllBuildInfoRepos();

    /**
     * @return the build of the run, or null if its name, number or start time is blank; throws
     * {@code NotFoundException} when the run's build JSON does not exist.
     */
    @Nullable
    BuildWrapper getBuild(BuildRun buildRun);

    /**
     * @return the build's artifact files, mapped to their paths as requested.
     */
    Map<BuildFileInfo, String> getBuildArtifacts(BuildArtifactsRequest buildArtifactsRequest);

    /**
     * @return an archive of the build's artifacts.
     */
    File getBuildArtifactsArchive(BuildArtifactsRequest buildArtifactsRequest) throws IOException;

    /**
     * @return the stored files of the build's artifacts.
     */
    Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfos(@NonNull BuildWrapper buildWrapper,
            @Nullable List<String> sourceRepos, @Nullable List<String> excludedRepos, boolean useFallback);

    /**
     * @return the build JSON of the run (read permission asserted), or null for an invalid run.
     */
    String getBuildAsJson(BuildRun buildRun);

    /**
     * @return the stored files of the build's dependencies.
     */
    Map<Dependency, BuildFileInfo> getBuildDependenciesFileInfos(@NonNull BuildWrapper buildWrapper);

    /**
     * @return the build-info repository of the default project.
     */
    @NonNull
    String getBuildInfoRepoForDefaultProject();

    /**
     * @return the build-info repository of the project.
     */
    String getBuildInfoRepoKeyByProject(String projectKey, boolean checkProjectExists);

    /**
     * @return the build read from the JSON file, or null.
     */
    @Nullable
    BuildWrapper getBuildModelFromFile(@NonNull BuildRepoPath buildJsonPath);

    /**
     * @return the distinct build names of the repository the current user may read.
     */
    List<String> getBuildNames(String repoKey);

    /**
     * @return the build run, or null if it does not exist; asserts the current user's basic read permission.
     */
    BuildRun getBuildRun(String buildName, String buildNumber, String buildStarted, @NonNull String buildRepo);

    /**
     * @return the number of build runs in the repository.
     */
    int getBuildsCountByRepoKey(String repoKey);

    /**
     * @return the distinct build names with their repositories, sorted, without permission checks.
     */
    List<BuildNameAndRepo> getBuildsInfoInternally(String buildRepo);

    /**
     * @return the latest build with that name and number, or null.
     */
    @Nullable
    BuildWrapper getLatestBuildByNameAndNumber(String buildName, String buildNumber, String buildRepo);

    /**
     * @return the build-info repository to use for the given repository or project.
     */
    @NonNull
    String getPreferredBuildRepo(@Nullable String repoKey, @Nullable String projectKey);

    /**
     * @return the number of all build runs.
     */
    int getTotalBuildsCount();

    /**
     * @return the number of distinct build names in the repository.
     */
    int getUniqueBuildsCountByRepoKey(String repoKey);

    /**
     * @return true if the current user has basic read on all builds.
     */
    boolean hasBasicReadPermissionForAllBuilds();

    /**
     * Imports builds from an export folder.
     */
    void importBuilds(@NonNull BuildImportSettings settings);

    /**
     * @return true if the current user has basic read on the build name.
     */
    boolean isBuildBasicRead(String buildName, @NonNull String repoKey);

    /**
     * @return true if the current user has basic read on the build run.
     */
    boolean isBuildBasicRead(String buildName, String buildNumber, String buildStarted, String buildRepo);

    /**
     * @return true if the build is stored in the database.
     */
    boolean isBuildExistsInDb(BuildWrapper build);

    /**
     * @return true if the repository is a build-info repository.
     */
    boolean isBuildInfoRepo(String repoKey);

    /**
     * @return the repository key, or the default build-info repository if blank.
     */
    @NonNull
    String normaliseBuildRepoName(@Nullable String repoKey);

    /**
     * Validates and prepares a build before its JSON is stored in a build-info repository.
     */
    void preAddBuild(@NonNull Build build, @NonNull String buildRepo);

    /**
     * @return the builds that use artifacts with these checksums as dependencies.
     */
    Stream<UsedBy> retrieveDependantBuilds(String sha1, String md5);

    /**
     * @return the builds that produced artifacts with these checksums.
     */
    Stream<ProducedBy> retrieveProducedBuilds(String sha1, String md5);

    /**
     * @return the runs of the build name the current user may read, newest first.
     */
    SortedSet<BuildRun> searchBuildsByName(String buildName, @NonNull String buildRepo);

    /**
     * @return the runs with that name and number the current user may read.
     */
    Set<BuildRun> searchBuildsByNameAndNumber(String buildName, String buildNumber, @NonNull String buildRepo);

    /**
     * @return the runs with that name and number, without permission checks.
     */
    Set<BuildRun> searchBuildsByNameAndNumberInternal(String buildName, String buildNumber,
            @NonNull String buildRepo);

    /**
     * @return the runs with that name (none if the name is blank), without permission checks.
     */
    Set<BuildRun> searchBuildsByNameInternally(@Nullable String buildName);

    /**
     * Rewrites the stored build.
     */
    void updateBuild(@NonNull BuildWrapper buildWrapper);
}
