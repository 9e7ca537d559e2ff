/*
 * Looks up the build-info repository key for a project. A blank project key is mapped to
 * "default", and an IllegalArgumentException from the repo service becomes a not-found error that
 * carries the same message.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.model.api.BuildRepositoryKeyModel;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import static org.artifactory.exception.factory.ExceptionFactory.notFoundException;

@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"repoService"})))
public class BuildGetRepositoryKeyUiCommand {

    private final BuildRepoService repoService;

    @NonNull
    public BuildRepositoryKeyModel getBuildInfoRepositoryKey(@Nullable String projectKey) {
        // Blank covers null, empty and whitespace-only keys, so both null and "  " become
        // "default".
        projectKey = StringUtils.isBlank(projectKey) ? "default" : projectKey;
        try {
            String buildInfoRepo = repoService.getBuildInfoRepoKeyByProject(projectKey, true);
            return new BuildRepositoryKeyModel(buildInfoRepo);
        } catch (IllegalArgumentException e) {
            // The message is passed as the argument to "%s", so any percent signs in it are not
            // read as format specifiers.
            throw notFoundException("%s", e.getMessage());
        }
    }
}
