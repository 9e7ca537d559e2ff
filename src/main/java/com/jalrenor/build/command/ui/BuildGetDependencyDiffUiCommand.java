/*
 * Returns one page of dependency differences for a single build module. The repo name is
 * normalised first, and then every identifier is packed into a BuildParams. The dependency service
 * fetches the raw dependencies for that BuildParams, and the module service converts each one into
 * a UI model. The result is wrapped in a PagingModel whose first argument is 0L.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.model.api.ModuleDependency;
import com.jalrenor.build.model.api.ModuleDependencyModel;
import com.jalrenor.build.model.api.PagingModel;
import com.jalrenor.build.model.api.diff.BuildParams;
import com.jalrenor.build.service.BuildDependencyService;
import com.jalrenor.build.service.BuildModuleService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties(value = {"repoService", "moduleService", "dependencyService"}))
public class BuildGetDependencyDiffUiCommand {

    private final BuildRepoService repoService;
    private final BuildModuleService moduleService;
    private final BuildDependencyService dependencyService;

    @NonNull
    public PagingModel<ModuleDependencyModel> getDependencyDiff(
            @NonNull String buildName,
            @NonNull String buildNumber,
            @NonNull String buildStarted,
            @NonNull String moduleId,
            @Nullable String comparedBuildNumber,
            @Nullable String comparedBuildDate,
            @Nullable String buildRepo
    ) {
        String normalisedRepo = repoService.normaliseBuildRepoName(buildRepo);
        // BuildParams takes its arguments by position, in an order unlike this method's
        // parameters: moduleId first, buildName sixth, and the normalised repo last. Swapping two
        // of these strings would still compile.
        BuildParams buildParams = new BuildParams(
                moduleId,
                buildNumber,
                comparedBuildNumber,
                comparedBuildDate,
                buildStarted,
                buildName,
                normalisedRepo
        );

        List<ModuleDependency> moduleDependencies = dependencyService.getModuleDependencyForDiffWithPaging(buildParams);
        // A null or empty result becomes an immutable empty list, so the returned page never holds
        // a null model list.
        List<ModuleDependencyModel> models = CollectionUtils.isEmpty(moduleDependencies)
                ? List.of()
                : moduleDependencies.stream()
                .map(moduleService::convertToModuleDependencyModel)
                .toList();

        // The first PagingModel argument is 0L whatever the number of models, for example 0L with
        // a list of three.
        return new PagingModel<>(0L, models);
    }
}
