/*
 * Lists the modules a build published, as a page for the UI. The repository name is normalised,
 * the module service loads the published modules, and each one is wrapped in a BuildModule.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.model.api.BuildModule;
import com.jalrenor.build.model.api.PagingModel;
import com.jalrenor.build.model.api.PublishedModule;
import com.jalrenor.build.service.BuildModuleService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"repoService", "moduleService"})))
public class BuildGetPublishedModulesUiCommand {

    private final BuildRepoService repoService;
    private final BuildModuleService moduleService;

    // When the module service returns null, this returns null instead of throwing, so callers must
    // handle a null page.
    @Nullable
    public PagingModel<BuildModule> getPublishedModules(
            @NonNull String buildName,
            @NonNull String buildNumber,
            @NonNull String buildStarted,
            @Nullable String buildRepo)
    {
        buildRepo = repoService.normaliseBuildRepoName(buildRepo);

        // Arguments are passed in number, start time, name order, which differs from this method's
        // own parameter order.
        List<PublishedModule> modules = moduleService.getPublishedModules(buildNumber, buildStarted, buildName, buildRepo);
        if (modules == null) {
            return null;
        }

        List<BuildModule> pageContent = modules.stream()
                .map(BuildModule::new)
                .toList();

        // The first PagingModel argument is 0L whatever the number of modules.
        return new PagingModel<>(0L, pageContent);
    }
}
