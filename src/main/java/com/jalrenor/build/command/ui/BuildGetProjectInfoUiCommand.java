/*
 * Reports which build-info repository a project uses and how many builds that repository holds.
 * The checks run in a fixed order: an edge instance refuses any non-default project, the key is
 * normalised, the caller must be a project admin, and only then are the repository key and the
 * count read.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.model.api.ProjectBuildsMetadata;
import com.jalrenor.build.service.BuildDatabaseService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import static com.jalrenor.build.util.BuildServiceUtils.isDefaultProject;
import static com.jalrenor.build.util.BuildServiceUtils.normalizeProjectKey;
import static org.artifactory.exception.factory.ExceptionFactory.badRequestException;
import static org.artifactory.exception.factory.ExceptionFactory.forbiddenException;

@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"bridgeToArtifactory", "databaseService", "repoService"})))
public class BuildGetProjectInfoUiCommand {

    // Message for the bad-request error thrown when an edge instance is asked about a non-default
    // project.
    private static final String NOT_SUPPORTED_FOR_EDGE = "Feature is not supported on edge server.";

    private final BuildBridgeToArtifactory bridgeToArtifactory;
    private final BuildDatabaseService databaseService;
    private final BuildRepoService repoService;

    @NonNull
    public ProjectBuildsMetadata getProjectInfo(@Nullable String projectKey) {
        // checking if instance is edge
        if (bridgeToArtifactory.isEdgeInstance() && !isDefaultProject(projectKey)) {
            throw badRequestException(NOT_SUPPORTED_FOR_EDGE);
        }
        projectKey = normalizeProjectKey(projectKey);

        // Admin rights are checked against the normalised key, the same value used for the
        // repository lookup. A failed check throws forbidden before any data is read.
        if (!bridgeToArtifactory.isProjectAdmin(projectKey)) {
            throw forbiddenException("Unauthorized");
        }
        String buildRepoKey = repoService.getBuildInfoRepoKeyByProject(projectKey, true);

        // The count comes from the repository resolved just above, so both fields of the result
        // describe the same repository.
        int buildsCount = databaseService.getBuildsCountFromSpecificRepo(buildRepoKey);

        return ProjectBuildsMetadata.builder()
                .buildInfoRepo(buildRepoKey)
                .buildsCount(buildsCount)
                .build();
    }
}
