/*
 * Wraps the bridge for project lookups: it indexes all projects by key, rejects users who are not
 * admin of a project, and passes release-bundle repo keys to the bridge to get their project key.
 */
package com.jalrenor.build.service;

import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;

import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.artifactory.exception.factory.ExceptionFactory;
import org.jfrog.access.client.project.ProjectEntity;

@RequiredArgsConstructor
public class BuildProjectService {

    private final BuildBridgeToArtifactory bridgeToArtifactory;

    @NonNull
    public Map<String, ProjectEntity> getProjectsByKeys() {
        // An empty project list gives an empty map; two projects with the same key make
        // Collectors.toMap throw IllegalStateException.
        return bridgeToArtifactory.getAllProjects().stream()
                .collect(Collectors.toMap(ProjectEntity::getProjectKey, UnaryOperator.identity()));
    }

    public void verifyProjectAdmin(@NonNull String projectKey) {
        if (!bridgeToArtifactory.isProjectAdmin(projectKey)) {
            // The message names the project key, not the user.
            throw ExceptionFactory.forbiddenException("User is not a project admin for project: %s", projectKey);
        }
    }

    @NonNull
    public String extractProjectKeyFromReleaseBundleRepoKey(@NonNull String bundleRepoKey) {
        return bridgeToArtifactory.extractProjectKeyFromReleaseBundleRepoKey(bundleRepoKey);
    }
}
