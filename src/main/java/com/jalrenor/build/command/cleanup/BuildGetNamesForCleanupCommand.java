package com.jalrenor.build.command.cleanup;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.build.acl.model.BuildNameAndRepo;
import com.jalrenor.build.model.api.cleanup.BuildNameEntry;
import com.jalrenor.build.model.api.cleanup.BuildNamesResponse;
import com.jalrenor.build.service.BuildDatabaseService;
import com.jalrenor.build.service.BuildProjectService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.artifactory.exception.factory.ExceptionFactory;
import org.jfrog.access.client.project.ProjectEntity;

/**
 * Business logic related to get build names command.
 */
@Slf4j
@RequiredArgsConstructor
public class BuildGetNamesForCleanupCommand {
    private final BuildRepoService repoService;
    private final BuildProjectService projectService;
    private final BuildDatabaseService databaseService;

    @NonNull
    public BuildNamesResponse getBuildNames(@Nullable String buildName, @Nullable String projectKeysRaw, long offset, long limit) {
        // Validation runs before any project lookup, so a bad name fails fast.
        verifyNameParam(buildName);

        // The project map is read once and reused both for key verification and for resolving
        // names of returned builds.
        Map<String, ProjectEntity> projectsByKeys = projectService.getProjectsByKeys();
        List<String> repoKeys = getRepoKeysByProjects(projectsByKeys, projectKeysRaw);
        List<BuildNameEntry> names = getBuildNames(repoKeys, projectsByKeys, buildName, offset, limit);
        return new BuildNamesResponse(names);
    }

    /**
     * Verifies the build name parameter according to the following rules:
     * <ul>
     *   <li>If the build name is blank, the build is passed with no further checks.</li>
     *   <li>If the build name starts with a <code>*</code> (wildcard), the operation returns with an error.</li>
     *   <li>If the build name ends with a <code>*</code> (wildcard), it must include at least one character before it.</li>
     * </ul>
     *
     * @param buildName - raw build name
     */
    private void verifyNameParam(@Nullable String buildName) {
        if (StringUtils.isBlank(buildName)) {
            return;
        }
        if (buildName.startsWith("*")) {
            throw ExceptionFactory.badRequestException("Wildcard is not allowed at the beginning: %s", buildName);
        }

        // Only one trailing wildcard is removed, so "ab**" passes as "ab*"; a lone "*" was already
        // rejected above, while "  *" leaves a blank prefix and fails below.
        String buildNameTrimmed = buildName;
        if (buildNameTrimmed.endsWith("*")) {
            buildNameTrimmed = buildNameTrimmed.substring(0, buildNameTrimmed.length() - 1);
        }
        if (StringUtils.isBlank(buildNameTrimmed)) {
            throw ExceptionFactory.badRequestException("Prefix with wildcard must include at least one character: %s", buildName);
        }
    }

    @NonNull
    private List<String> getRepoKeysByProjects(@NonNull Map<String, ProjectEntity> projectsByKeys, @Nullable String projectKeysRaw) {
        // With no project filter, the caller must be admin of every existing project, and no repo
        // keys are passed to the query.
        if (StringUtils.isBlank(projectKeysRaw)) {
            // Verify current Build Admin project permissions.
            projectsByKeys.keySet().forEach(projectService::verifyProjectAdmin);

            return List.of();
        }
        return getBuildInfoRepoKeys(projectKeysRaw, projectsByKeys);
    }

    /**
     * Split and extract the project keys and check that they exist.
     * <p><b>NOTE</b>: All project keys must exist, else exception is thrown.
     * Additionally, the user must be project build admin for them.
     *
     * @param projectKeysRaw    - raw projects keys
     * @param projectsByKeys    - all the existing projects by keys (for project key verification)
     * @return list of build info repo keys
     */
    @NonNull
    private List<String> getBuildInfoRepoKeys(@NonNull String projectKeysRaw, @NonNull Map<String, ProjectEntity> projectsByKeys) {
        // Keys are trimmed after splitting, so " a , b" gives "a" and "b"; an empty piece such as
        // in "a,,b" must exist as a project key too, and duplicates are kept.
        String[] projectKeysArr = projectKeysRaw.split(",");
        List<String> projectKeys = Arrays.stream(projectKeysArr).map(String::trim).toList();

        // Must verify project keys first, then the user's permissions per project admin.
        projectKeys.forEach(projectKey -> verifyProjectExists(projectKey, projectsByKeys));
        // Existence is checked for every key before any admin check, so an unknown key reports not
        // found rather than a permission error.
        projectKeys.forEach(projectService::verifyProjectAdmin);

        return projectKeys.stream()
                .map(projectKey -> repoService.getBuildInfoRepoKeyByProject(projectKey, false))
                .toList();
    }

    private void verifyProjectExists(@NonNull String projectKey, @NonNull Map<String, ProjectEntity> projectsByKeys) {
        if (!projectsByKeys.containsKey(projectKey)) {
            throw ExceptionFactory.notFoundException("Project does not exist: %s", projectKey);
        }
    }

    @NonNull
    private List<BuildNameEntry> getBuildNames(
            @NonNull List<String> repoKeys, @NonNull Map<String, ProjectEntity> projectsByKeys,
            @Nullable String buildName, long offset, long limit
    ) {
        // Database query for build names (including repo). Then, mapping them to response build name with project info.
        return databaseService.getBuildNames(repoKeys, buildName, offset, limit)
                .stream()
                .map(nameAndRepo -> getBuildName(nameAndRepo, projectsByKeys))
                .toList();
    }

    @NonNull
    @VisibleForTesting
    BuildNameEntry getBuildName(@NonNull BuildNameAndRepo buildNameAndRepo, @NonNull Map<String, ProjectEntity> projectsByKeys) {
        // Generate the build name entry result with project info.
        String projectKey = convertRepoKeyToProjectKey(buildNameAndRepo.getRepo());
        // A repo whose name lacks "-build-info" makes the converter throw, which fails the whole
        // response, not just this entry.
        String projectName = resolveProjectName(projectKey, buildNameAndRepo, projectsByKeys);
        return new BuildNameEntry(buildNameAndRepo.getName(), buildNameAndRepo.getRepo(), projectKey, projectName);
    }

    /**
     * Extract the build info repo prefix according to the full format of <code>&lt;projectKey&gt;-build-info</code>.
     * <p>
     * Throw an exception if the repoKey <b>does not contain</b> the extension <code>-build-info</code>.
     * <p>
     * <b>NOTE:</b> Special case for <code>artifactory</code>, which is the default project with no key prefix.
     *
     * @param repositoryKey - the repository key with prefix
     * @return the project key (prefix of the build info repo)
     * @throws RuntimeException if the repository key does not match expected format
     */
    @NonNull
    @VisibleForTesting
    String convertRepoKeyToProjectKey(@NonNull String repositoryKey) {
        // Only a key containing this suffix is accepted; the check before lastIndexOf also
        // guarantees the index is never -1.
        String repoExt = "-build-info";
        if (!repositoryKey.contains(repoExt)) {
            throw ExceptionFactory.badRequestException("Invalid build info repository key: %s", repositoryKey);
        }
        // The last occurrence is used, so "a-build-info-build-info" yields "a-build-info", and
        // "proj-build-info" yields "proj".
        int lastExtIdx = repositoryKey.lastIndexOf(repoExt);
        String prefix = repositoryKey.substring(0, lastExtIdx);

        // NOTE: Special case for default project without a key (other than 'artifactory').
        if ("artifactory".equals(prefix)) {
            return "default";
        }
        return prefix;
    }

    /**
     * Return the project name from project key from projects map. If not found, return the project key instead.
     * <p>
     * NOTE: We can get deleted project keys and not names.
     *
     * @param projectKey    - the project key to retrieve the project name for
     * @param buildNameAndRepo - the build that being deleted from deleted project
     * @return the project name if available, otherwise the project key
     */
    @NonNull
    private String resolveProjectName(
            @NonNull String projectKey, @NonNull BuildNameAndRepo buildNameAndRepo,
            @NonNull Map<String, ProjectEntity> projectsByKeys
    ) {
        // A build can belong to a project that no longer exists; its key is then returned in place
        // of the name.
        return Optional.ofNullable(projectsByKeys.get(projectKey)).map(ProjectEntity::getName)
                .orElseGet(() -> {
                    log.info("Retrieving Build {} for deleted project key {}", buildNameAndRepo, projectKey);
                    return projectKey;
                });
    }
}
