/*
 * Returns the JSON of one build run, wrapped as file content for viewing. It normalises the repo,
 * parses the start time as a long and formats it, and then loads the BuildRun. A missing run
 * becomes a not-found error, and a found one is serialised through the read service.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.model.api.ViewArtifactModel;
import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import static org.artifactory.exception.factory.ExceptionFactory.notFoundException;

@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties(value = {"repoService", "readService"}))
public class BuildGetJsonUiCommand {

    private final BuildRepoService repoService;

    private final BuildReadService readService;

    @NonNull
    public ViewArtifactModel getBuildJson(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted,
                                          @Nullable String buildRepo) {
        String normalisedRepo = repoService.normaliseBuildRepoName(buildRepo);
        // buildStarted must be a numeric string. Otherwise Long.parseLong throws
        // NumberFormatException, which propagates before any lookup happens.
        String formattedDate = BuildInfoUtils.formatBuildTime(Long.parseLong(buildStarted));

        BuildRun buildRun = readService.getBuildRun(
                buildName,
                buildNumber,
                formattedDate,
                normalisedRepo
        );
        // getBuildAsJson is called only after this null check, so it is never handed a missing
        // run.
        if (buildRun == null) {
            throw notFoundException("Failed to locate build %s:%s-%s", buildName, buildNumber, StringUtils.defaultString(formattedDate));
        }
        String buildJson = readService.getBuildAsJson(buildRun);

        // Only the JSON text is set on the builder, and nothing else on the returned model is
        // filled here.
        return ViewArtifactModel.builder().fileContent(buildJson).build();
    }
}
