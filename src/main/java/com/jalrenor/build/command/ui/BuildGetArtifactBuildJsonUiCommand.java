/*
 * Returns the JSON of one build run for the UI. The repo name is normalised and the start time is
 * formatted with BuildInfoUtils before the run is read, so lookups use the same form as the
 * deletion path.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class BuildGetArtifactBuildJsonUiCommand {

    private final BuildReadService readService;
    private final BuildRepoService repoService;

    @Nullable
    public String getArtifactBuildJson(@NonNull String buildName,
                                       @NonNull String buildNumber,
                                       @NonNull String startTime,
                                       @Nullable String buildRepo) {
        buildRepo = repoService.normaliseBuildRepoName(buildRepo);
        String buildStarted = BuildInfoUtils.formatBuildTime(startTime);
        BuildRun buildRun = readService.getBuildRun(buildName, buildNumber, buildStarted, buildRepo);
        // When no run matches, null is returned directly and getBuildAsJson is never called with a
        // null run.
        return buildRun == null ? null : readService.getBuildAsJson(buildRun);
    }
}
