/*
 * Returns one module's dependencies for a build as a page. The repository name is normalised, the
 * dependency service fetches the raw entries, and the module service converts each entry to its
 * API model. Unlike the artifacts command, the start time is passed on without a numeric check.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.model.api.ModuleDependency;
import com.jalrenor.build.model.api.ModuleDependencyModel;
import com.jalrenor.build.model.api.PagingModel;
import com.jalrenor.build.service.BuildDependencyService;
import com.jalrenor.build.service.BuildModuleService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import static org.artifactory.exception.factory.ExceptionFactory.notFoundException;

@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"repoService", "moduleService", "dependencyService"})))
public class BuildGetModuleDependenciesUiCommand {

    private final BuildRepoService repoService;
    private final BuildModuleService moduleService;
    private final BuildDependencyService dependencyService;

    @NonNull
    public PagingModel<ModuleDependencyModel> getModuleDependencies(
            @NonNull String buildName,
            @NonNull String buildNumber,
            @NonNull String buildStarted,
            @NonNull String moduleId,
            @Nullable String buildRepo)
    {
        buildRepo = repoService.normaliseBuildRepoName(buildRepo);

        // The dependency service takes moduleId first. A null list means the lookup failed and is
        // reported as not found; an empty list gives an empty page.
        List<ModuleDependency> dependencies = dependencyService.getModuleDependency(moduleId, buildName, buildNumber, buildStarted, buildRepo);
        if (dependencies == null) {
            throw notFoundException("Failed to fetch module dependencies");
        }

        List<ModuleDependencyModel> pageContent = dependencies.stream()
                .map(moduleService::convertToModuleDependencyModel)
                .toList();
        // The first PagingModel argument is the number of converted entries, so three dependencies
        // give a page whose count is 3.
        return new PagingModel<>(pageContent.size(), pageContent);
    }
}
