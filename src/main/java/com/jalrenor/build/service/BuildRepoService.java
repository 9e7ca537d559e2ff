package com.jalrenor.build.service;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildRepoDescriptor;
import com.jalrenor.build.util.BuildServiceUtils;

import jakarta.annotation.Nullable;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.access.client.project.ProjectResourceEntity;
import org.jfrog.access.client.project.ProjectSlimEntity;
import org.jfrog.access.common.ResourceType;

/**
 * Service to retrieve build repositories based on project name. Looks for a build-info repository named using the
 * project as a prefix. If none exist, a build-info repository is created for the project.
 */
@Slf4j
@SuppressWarnings({"ClassCanBeRecord"})
@RequiredArgsConstructor
public class BuildRepoService {
    private final BuildBridgeToArtifactory bridgeToArtifactory;
    private final Map<String, String> projectToBuildRepos = new ConcurrentHashMap<>();

    private Set<String> allBuildsRepositories = Set.of();

    public void clearProjectRepoMapping() {
        projectToBuildRepos.clear();
    }

    public void clearCaches() {
        log.debug("Restarting the Build Info repositories map");
        projectToBuildRepos.clear();
        refreshAllBuildsRepositories();
    }

    @VisibleForTesting
    public void refreshAllBuildsRepositories() {
        Set<String> repoTypes = Set.of("LOCAL", "FEDERATED");
        allBuildsRepositories = bridgeToArtifactory.getRepoKeys(repoTypes, "buildinfo");
    }

    /**
     * Returns a defensive copy of all local and federated repositories with package-type buildinfo
     *
     * @return a set of all repositories with buildinfo package type that are local or federated
     */
    public Set<String> getAllBuildInfoRepos() {
        return new HashSet<>(allBuildsRepositories);
    }

    /**
     * Checks if repository - identified by its key - is a buildinfo repository
     * @param repoKey identifier of the repository to check
     * @return {@code true} if repository is a buildinfo repository, {@code false} otherwise
     */
    public boolean isBuildInfoRepo(String repoKey) {
        return allBuildsRepositories.contains(repoKey);
    }

    public boolean isOnlyDefaultBuildRepoExists() {
        return (getAllBuildInfoRepos().size() == 1);
    }

    /**
     * Gets the build info repository for the given project, based on the project's key. If none exist, this method
     * will create it with {@link BuildBridgeToArtifactory#createBuildRepo(String)}, and assign it to the project.
     *
     * @param projectKey the key of the desired project
     * @return the repo for the given project
     */
    @NonNull
    public String getBuildInfoRepoKeyByProject(@Nullable String projectKey) {
        return getBuildInfoRepoKeyByProject(projectKey, true);
    }

    /**
     * Gets the build info repository for the default project.
     *
     * @return the repo for the default project
     */
    @NonNull
    public String getBuildInfoRepoForDefaultProject() {
        return getBuildInfoRepoKeyByProject("default");
    }

    /**
     * Gets the build info repository for the given project, based on the project's key. If none exist, this method
     * will create it with {@link BuildBridgeToArtifactory#createBuildRepo(String)}, and assign it to the project.
     *
     * @param isCheckProjectExists If True: Check if the project exists, and throw an exception if it doesn't. False:
     * Don't check if the project exists, but still allow project to be a prefix.
     * @return the repo for the given project
     */
    public String getBuildInfoRepoKeyByProject(@Nullable String projectKey, boolean isCheckProjectExists) {
        if (BuildServiceUtils.isDefaultProject(projectKey)) {
            projectKey = "default";
        }
        String finalProject = projectKey;
        String repoKey = projectToBuildRepos.computeIfAbsent(projectKey, s -> extractBuildInfoRepoKeyFromRepos(finalProject, isCheckProjectExists));
        log.debug("Build-info repository of project {} is {}", projectKey, repoKey);
        return repoKey;
    }

    /**
     * Normalize the user request build repo, if empty our default project build repo will be used.
     *
     * @param buildRepo build repository of the build (if not empty we will to use it's value).
     * @return If build repository is null/empty, return get build info repository for the default project. Otherwise,
     * NO-OP and return the same build repository.
     */
    @NonNull
    public String normaliseBuildRepoName(@Nullable String buildRepo) {
        if (StringUtils.isBlank(buildRepo)) {
            return getBuildInfoRepoForDefaultProject();
        }
        return buildRepo;
    }

    /**
     * Combined (normalize & get for project) function that decide based on the request argument which build repo to use.
     *
     * @param buildRepo build repository of the build.
     * @param projectKey The key of the desired project.
     * @return buildRepo if not empty. Else get build info repository for the project, if empty project will use default project.
     */
    @NonNull
    public String getPreferredBuildRepo(@Nullable String buildRepo, @Nullable String projectKey) {
        return StringUtils.isBlank(buildRepo) ? getBuildInfoRepoKeyByProject(projectKey) : normaliseBuildRepoName(buildRepo);
    }

    /**
     * Get the build repository from the user request. if the project context was supplied and the buildrepo is empty,
     * we will fetch the buildrepo based on the project name.
     *
     * @param buildRepo build repository of the build.
     * @param projectKey The key of the desired project.
     * @return Null if both buildRepo and projectKey are empty. buildRepo if not blank. buildrepository for the project
     * key if not empty, or the default project's build repository in an unassigned context.
     */
    @Nullable
    public String getBuildRepoForSearch(@Nullable String buildRepo, @Nullable String projectKey) {
        if (StringUtils.isNotBlank(buildRepo)) {
            return normaliseBuildRepoName(buildRepo);
        }
        if (StringUtils.isNotBlank(projectKey)) {
            return BuildServiceUtils.isUnassignedContext(projectKey) ? getBuildInfoRepoForDefaultProject() : getBuildInfoRepoKeyByProject(projectKey, true);
        }
        return null;
    }

    /**
     * Creates a new build-info repository for the given project and assigns it to the project.
     *
     * @param projectKey the key of the desired project
     * @return the key the new repo
     */
    public String createProjectRelatedBuildInfoRepo(String projectKey) {
        if (BuildServiceUtils.isDefaultProject(projectKey)) {
            return "artifactory-build-info";
        }
        String repoKey = projectKey + "-build-info";
        bridgeToArtifactory.doAsSystem(() -> createBuildInfoRepoIfNotExist(repoKey, projectKey));
        return repoKey;
    }

    @VisibleForTesting
    void createBuildInfoRepoIfNotExist(@NonNull String repoKey, @NonNull String project) {
        Optional<BuildRepoDescriptor> repoDescOpt = bridgeToArtifactory.getRepoDescriptor(repoKey);
        // ensure not already exist:
        if (repoDescOpt.isEmpty()) {
            bridgeToArtifactory.createBuildRepo(repoKey);
            upsertBuildInfoRepoToProject(repoKey, project);
            return;
        }
        BuildRepoDescriptor repoDesc = repoDescOpt.get();
        if (!"buildinfo".equals(repoDesc.getType()) || !repoDesc.isLocalOrFederated()) {
            throw new IllegalArgumentException("Repository key " + repoKey + " is already taken");
        }
    }

    @VisibleForTesting
    void assignBuildInfoRepoToProject(@NonNull String repoKey, @NonNull String projectKey) {
        bridgeToArtifactory.doAsSystem(() -> upsertBuildInfoRepoToProject(repoKey, projectKey));
    }

    private void upsertBuildInfoRepoToProject(@NonNull String repoKey, @NonNull String projectKey) {
        ProjectResourceEntity resource = buildProjectResourceForBuildInfoRepo(repoKey);
        bridgeToArtifactory.upsertProjectResource(projectKey, ResourceType.REPO, resource, true);
    }

    @NonNull
    private static ProjectResourceEntity buildProjectResourceForBuildInfoRepo(@NonNull String repoKey) {
        return ProjectResourceEntity.builder().environment("DEV").resourceName(repoKey).build();
    }

    private String extractBuildInfoRepoKeyFromRepos(@Nullable String projectKey, boolean isCheckProjectExists) {
        String prefix = StringUtils.EMPTY;
        if (BuildServiceUtils.isDefaultProject(projectKey)) {
            prefix = "artifactory";
        } else if (isCheckProjectExists) {
            projectKey = StringUtils.isBlank(projectKey) ? "default" : projectKey;
            Optional<ProjectSlimEntity> projectSpec = bridgeToArtifactory.getProjectSpec(projectKey);
            if (projectSpec.isPresent()) {
                prefix = projectSpec.get().getProjectKey();
            }
        } else {
            prefix = projectKey;
        }
        if (StringUtils.isEmpty(prefix)) {
            throw new IllegalArgumentException("Project " + projectKey + " was not found.");
        }
        String finalPrefix = prefix;
        log.debug("Looking for build-info repository for project {}.", projectKey);
        String buildRepoKey = getAllBuildInfoRepos().stream()
                .filter(repo -> repo.startsWith(finalPrefix + "-build-info"))
                .findAny().orElse(null);
        if (buildRepoKey == null) {
            // No build-info repository for this project yet, create one
            return createProjectRelatedBuildInfoRepo(projectKey);
        }
        return buildRepoKey;
    }
}
