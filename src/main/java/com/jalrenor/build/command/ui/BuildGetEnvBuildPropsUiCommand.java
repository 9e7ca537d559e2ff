/*
 * Returns the environment properties of one build run as a page. It builds a BuildParams with no
 * module or comparison fields and marks it as an environment-properties request. The module
 * service fetches the properties, and BuildPropsModel.from converts each entry. The page's first
 * argument is always 0L.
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
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties(value = {"repoService", "moduleService"}))
public class BuildGetEnvBuildPropsUiCommand {

    private final BuildRepoService repoService;

    private final BuildModuleService moduleService;

    @NonNull
    public PagingModel<BuildPropsModel> getEnvBuildProps(@NonNull String buildName, @NonNull String buildNumber,
                                                         @NonNull String buildStarted, @Nullable String buildRepo) {
        String normalisedRepo = repoService.normaliseBuildRepoName(buildRepo);
        // By BuildParams' positional order, the three nulls fill the module id, compared build
        // number and compared build date, which an environment-properties query does not use.
        var buildParams = new BuildParams(
                null,
                buildNumber,
                null,
                null,
                buildStarted,
                buildName,
                normalisedRepo
        );
        // The flag must be set before the same object is handed to getBuildPropsData, since the
        // service receives only this BuildParams.
        buildParams.setIsEnvProps(true);

        List<BuildProps> buildPropsData = moduleService.getBuildPropsData(buildParams);
        // A null or empty result maps to an immutable empty list rather than null.
        List<BuildPropsModel> buildPropsModels = CollectionUtils.isEmpty(buildPropsData)
                ? List.of()
                : buildPropsData.stream()
                .map(BuildPropsModel::from)
                .toList();

        return new PagingModel<>(0L, buildPropsModels);
    }
}
