/*
 * Routes each build operation of one interface to one of ten injected services, with no logic of
 * its own: creation and updates, release-bundle linking, reads and searches, permission checks,
 * deletion, checksum and count queries, artifacts and dependencies, imports and repository
 * resolution. Each method passes its arguments through unchanged and returns the service result as
 * is, so null results, exceptions and collection or stream behaviour are those of the service. The
 * only added behaviour is the null check Lombok's @NonNull inserts on annotated parameters, which
 * throws NullPointerException before delegating. The fields are final and set once through the
 * Lombok-generated constructor.
 */
package com.jalrenor.build.bridge;

import com.jalrenor.bh.acl.producer.model.BundleInputBuild;
import com.jalrenor.build.acl.bridge.BuildFacade;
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
import com.jalrenor.build.service.BuildArtifactService;
import com.jalrenor.build.service.BuildCreationService;
import com.jalrenor.build.service.BuildDatabaseService;
import com.jalrenor.build.service.BuildDeletionService;
import com.jalrenor.build.service.BuildDependencyService;
import com.jalrenor.build.service.BuildImportService;
import com.jalrenor.build.service.BuildPermissionService;
import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildReleaseBundleService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.artifactory.common.status.MutableStatusHolder;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.Dependency;

/**
 * Default implementation of {@link BuildFacade}.
 */
@RequiredArgsConstructor
public class BuildFacadeImpl implements BuildFacade {
    /**
     * One collaborator per concern; the generated constructor takes them in this declaration
     * order, so reordering fields changes its signature.
     */
    private final BuildArtifactService artifactService;
    private final BuildCreationService creationService;
    private final BuildDatabaseService databaseService;
    private final BuildDeletionService deletionService;
    private final BuildDependencyService dependencyService;
    private final BuildImportService importService;
    private final BuildPermissionService permissionService;
    private final BuildReadService readService;
    private final BuildReleaseBundleService releaseBundleService;
    private final BuildRepoService repoService;

    @Override
    @NonNull
    public String addBuild(@NonNull Build build, @NonNull String buildRepo) {
        return creationService.createBuild(build, buildRepo);
    }

    @Override
    public void addBuildInternal(@NonNull BuildWrapper buildWrapper) {
        creationService.createBuildInternal(buildWrapper);
    }

    @Override
    public void attachReleaseBundle(@NonNull BundleInputBuild build, @NonNull String repoKey, @NonNull String name, @NonNull String version) {
        releaseBundleService.attachReleaseBundle(build, repoKey, name, version);
    }

    @Override
    public void detachReleaseBundle(@NonNull String repoKey, @NonNull String name, @NonNull String version) {
        releaseBundleService.detachReleaseBundle(repoKey, name, version);
    }

    @Override
    public boolean canReadBuild(String buildName, String buildNumber, @NonNull String buildRepo) {
        return readService.canReadBuild(buildName, buildNumber, buildRepo);
    }

    @Override
    public boolean canUploadBuild(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildRepo) {
        return readService.canUploadBuild(buildName, buildNumber, buildRepo);
    }

    @Override
    @NonNull
    public BuildPermissionsModel getBuildEffectivePermissions(@NonNull String repoKey, @NonNull String path) {
        return permissionService.getBuildEffectivePermissionsByRepoPath(repoKey, path);
    }

    @Override
    public void deleteBuild(BuildRun build, MutableStatusHolder status, boolean deleteArtifacts) {
        deletionService.deleteBuild(build, status, deleteArtifacts);
    }

    @Override
    public void deleteBuild(@NonNull BuildRun buildRun, @NonNull String buildRepo, @NonNull MutableStatusHolder status) {
        deletionService.deleteBuild(buildRun, buildRepo, status);
    }

    @Override
    public void deleteBuildInternal(@NonNull Build build, @NonNull String buildRepo, @NonNull MutableStatusHolder status) {
        deletionService.deleteBuildInternal(build, buildRepo, status);
    }

    @Override
    public Set<BuildRun> findBuildsForChecksum(BuildSearchCriteria criteria, BuildChecksumType type, String checksum, @NonNull String buildRepo) {
        return databaseService.findBuildsForChecksum(criteria, type, checksum, buildRepo);
    }

    @Override
    public Set<String> getAllBuildInfoRepos() {
        return repoService.getAllBuildInfoRepos();
    }

    @Override
    @Nullable
    public BuildWrapper getBuild(BuildRun buildRun) {
        return readService.getBuild(buildRun);
    }

    @Override
    public Map<BuildFileInfo, String> getBuildArtifacts(BuildArtifactsRequest buildArtifactsRequest) {
        return artifactService.getBuildArtifacts(buildArtifactsRequest);
    }

    @Override
    public File getBuildArtifactsArchive(BuildArtifactsRequest buildArtifactsRequest) throws IOException {
        return artifactService.getBuildArtifactsArchive(buildArtifactsRequest);
    }

    @Override
    public Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfos(@NonNull BuildWrapper buildWrapper,
                                                                    @Nullable List<String> sourceRepos,
                                                                    @Nullable List<String> excludedRepos,
                                                                    boolean useFallback) {
        return artifactService.getBuildArtifactsFileInfos(buildWrapper, sourceRepos, excludedRepos, useFallback);
    }

    @Override
    public String getBuildAsJson(BuildRun buildRun) {
        return readService.getBuildAsJson(buildRun);
    }

    @Override
    public Map<Dependency, BuildFileInfo> getBuildDependenciesFileInfos(@NonNull BuildWrapper buildWrapper) {
        return dependencyService.getBuildDependenciesFileInfos(buildWrapper);
    }

    @NonNull
    @Override
    public String getBuildInfoRepoForDefaultProject() {
        return repoService.getBuildInfoRepoForDefaultProject();
    }

    @Override
    public String getBuildInfoRepoKeyByProject(String projectKey, boolean checkProjectExists) {
        return repoService.getBuildInfoRepoKeyByProject(projectKey, checkProjectExists);
    }

    @Nullable
    @Override
    public BuildWrapper getBuildModelFromFile(@NonNull BuildRepoPath buildJsonPath) {
        return readService.getBuildModelFromFile(buildJsonPath);
    }

    @Override
    public List<String> getBuildNames(String repoKey) {
        return readService.getBuildNames(repoKey);
    }

    @Override
    public BuildRun getBuildRun(String buildName, String buildNumber, String buildStarted, @NonNull String buildRepo) {
        return readService.getBuildRun(buildName, buildNumber, buildStarted, buildRepo);
    }

    @Override
    public int getBuildsCountByRepoKey(String repoKey) {
        return databaseService.getBuildsCountFromSpecificRepo(repoKey);
    }

    @Override
    public List<BuildNameAndRepo> getBuildsInfoInternally(String buildRepo) {
        return readService.getBuildsInfoInternally(buildRepo);
    }

    @Override
    @Nullable
    public BuildWrapper getLatestBuildByNameAndNumber(String buildName, String buildNumber, String buildRepo) {
        return readService.getLatestBuildByNameAndNumber(buildName, buildNumber, buildRepo);
    }

    @NonNull
    @Override
    public String getPreferredBuildRepo(@Nullable String repoKey, @Nullable String projectKey) {
        return repoService.getPreferredBuildRepo(repoKey, projectKey);
    }

    @Override
    public int getTotalBuildsCount() {
        return databaseService.getTotalBuildsCount();
    }

    @Override
    public int getUniqueBuildsCountByRepoKey(String repoKey) {
        return databaseService.getUniqueBuildsCountFromSpecificRepo(repoKey);
    }

    @Override
    public boolean hasBasicReadPermissionForAllBuilds() {
        return permissionService.hasBasicReadPermissionForAllBuilds();
    }

    @Override
    public void importBuilds(@NonNull BuildImportSettings settings) {
        importService.importFrom(settings);
    }

    @Override
    public boolean isBuildBasicRead(String buildName, @NonNull String repoKey) {
        return permissionService.isBuildBasicRead(buildName, repoKey);
    }

    @Override
    public boolean isBuildBasicRead(String buildName, String buildNumber, String buildStarted, String buildRepo) {
        return permissionService.isBuildBasicRead(buildName, buildNumber, buildStarted, buildRepo);
    }

    @Override
    public boolean isBuildExistsInDb(BuildWrapper build) {
        return readService.isBuildExistsInDb(build);
    }

    @Override
    public boolean isBuildInfoRepo(String repoKey) {
        return repoService.isBuildInfoRepo(repoKey);
    }

    @NonNull
    @Override
    public String normaliseBuildRepoName(@Nullable String repoKey) {
        return repoService.normaliseBuildRepoName(repoKey);
    }

    @Override
    public void preAddBuild(@NonNull Build build, @NonNull String buildRepo) {
        creationService.preCreateBuild(build, buildRepo);
    }

    @Override
    public Stream<UsedBy> retrieveDependantBuilds(String sha1, String md5) {
        return readService.retrieveDependantBuilds(sha1, md5);
    }

    @Override
    public Stream<ProducedBy> retrieveProducedBuilds(String sha1, String md5) {
        return readService.retrieveProducedBuilds(sha1, md5);
    }

    @Override
    public SortedSet<BuildRun> searchBuildsByName(String buildName, @NonNull String buildRepo) {
        return readService.searchBuildsByName(buildName, buildRepo);
    }

    @Override
    public Set<BuildRun> searchBuildsByNameAndNumber(String buildName, String buildNumber, @NonNull String buildRepo) {
        return readService.searchBuildsByNameAndNumber(buildName, buildNumber, buildRepo);
    }

    @Override
    public Set<BuildRun> searchBuildsByNameAndNumberInternal(String buildName, String buildNumber, @NonNull String buildRepo) {
        return readService.searchBuildsByNameAndNumberInternal(buildName, buildNumber, buildRepo);
    }

    @Override
    public Set<BuildRun> searchBuildsByNameInternally(@Nullable String buildName) {
        return readService.searchBuildsByNameInternally(buildName);
    }

    @Override
    public void updateBuild(@NonNull BuildWrapper buildWrapper) {
        creationService.updateBuild(buildWrapper);
    }
}
