/*
 * Serves one module's artifacts for a build as a single page. A non-numeric start time is
 * rejected, the repository name is normalised through the repo service, and the module service
 * fetches the artifacts and converts each one to its API model. A null result from the module
 * service becomes a not-found error, while an empty list gives an empty page.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.model.api.ModuleArtifact;
import com.jalrenor.build.model.api.ModuleArtifactModel;
import com.jalrenor.build.model.api.PagingModel;
import com.jalrenor.build.service.BuildModuleService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import static org.artifactory.exception.factory.ExceptionFactory.badRequestException;
import static org.artifactory.exception.factory.ExceptionFactory.notFoundException;

@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"repoService", "moduleService"})))
public class BuildGetModuleArtifactsUiCommand {

    private final BuildRepoService repoService;
    private final BuildModuleService moduleService;

    @NonNull
    public PagingModel<ModuleArtifactModel> getModuleArtifacts(
            @NonNull String buildName,
            @NonNull String buildNumber,
            @NonNull String buildStarted,
            @NonNull String moduleId,
            @Nullable String buildRepo)
    {
        // Runs first so that a malformed start time fails as a bad request before any repository
        // or module lookup is made.
        validateIsNumber(buildStarted);
        buildRepo = repoService.normaliseBuildRepoName(buildRepo);

        List<ModuleArtifact> artifacts = moduleService.getModuleArtifact(buildName, buildNumber, moduleId, buildStarted, buildRepo);
        if (Objects.isNull(artifacts)) {
            throw notFoundException("Failed to fetch module artifacts");
        }

        List<ModuleArtifactModel> pageContent = artifacts.stream()
                .map(moduleService::convertToModuleArtifactModel)
                .toList();

        // The first PagingModel argument is 0L whatever the size of the converted list.
        return new PagingModel<>(0L, pageContent);
    }

    // Parses only to validate and throws the value away. A NumberFormatException becomes a
    // bad-request error, for example for "", "12a", or a number too large for a long; "12345"
    // passes.
    private void validateIsNumber(@NonNull String buildStarted) {
        try {
            //noinspection ResultOfMethodCallIgnored
            Long.parseLong(buildStarted);
        } catch (NumberFormatException expected) {
            throw badRequestException("Build started is not a number");
        }
    }
}
