/*
 * Lists builds with a given name relative to a build date, as summaries for the UI. The repository
 * name is normalised, the module service returns the build records, and each record is copied into
 * a GeneralBuildInfo.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.GeneralBuild;
import com.jalrenor.build.model.api.GeneralBuildInfo;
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
public class BuildGetPrevBuildsUiCommand {

    private final BuildRepoService repoService;
    private final BuildModuleService moduleService;

    @NonNull
    public List<GeneralBuildInfo> getPrevBuilds(
            @NonNull String buildName,
            @NonNull String buildDate,
            @Nullable String buildRepo
    ) {
        // Normalised before the lookup, so the module service always receives the repository name
        // in the form the repo service produces, including when the caller passed null.
        buildRepo = repoService.normaliseBuildRepoName(buildRepo);

        return moduleService.getPrevBuildsList(buildName, buildDate, buildRepo)
                .stream()
                .map(this::toGeneralBuildInfo)
                .toList();
    }

    // Copies four fields without transforming any of them. The record's status becomes buildStat
    // and its build date becomes time.
    @NonNull
    private GeneralBuildInfo toGeneralBuildInfo(@NonNull GeneralBuild build) {
        return GeneralBuildInfo.builder()
                .buildNumber(build.getBuildNumber())
                .buildName(build.getBuildName())
                .buildStat(build.getStatus())
                .time(build.getBuildDate())
                .build();
    }
}
