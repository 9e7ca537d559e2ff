/*
 * Returns a build's system properties as a page. The repository name is normalised, a BuildParams
 * identifying the build is assembled, and the properties from the module service are mapped to API
 * models.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.model.BuildProps;
import com.jalrenor.build.model.api.BuildPropsModel;
import com.jalrenor.build.model.api.PagingModel;
import com.jalrenor.build.model.api.diff.BuildParams;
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
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"repoService", "moduleService"})))
public class BuildGetSystemBuildPropsUiCommand {

    private final BuildRepoService repoService;
    private final BuildModuleService moduleService;

    @NonNull
    public PagingModel<BuildPropsModel> getSystemBuildProps(
            @NonNull String buildName,
            @NonNull String buildNumber,
            @NonNull String buildStarted,
            @Nullable String buildRepo)
    {
        buildRepo = repoService.normaliseBuildRepoName(buildRepo);
        // The three null arguments leave those BuildParams fields unset; the build is identified
        // only by number, start time, name and repository.
        BuildParams buildParams = new BuildParams(null, buildNumber, null, null, buildStarted, buildName, buildRepo);
        List<BuildProps> buildProps = moduleService.getBuildPropsData(buildParams);

        // A null result and an empty result from the module service both give an empty page rather
        // than an error.
        List<BuildPropsModel> pageContent = CollectionUtils.isEmpty(buildProps) ?
                List.of() :
                buildProps.stream()
                        .map(BuildPropsModel::from)
                        .toList();

        // The first PagingModel argument is 0L however many properties were found.
        return new PagingModel<>(0L, pageContent);
    }
}
