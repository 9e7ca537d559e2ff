/*
 * Returns the artifacts of one build run as UI models. It normalises the requested repository name
 * through the repo service and fetches the build's artifact records from the module service. When
 * a published epoch is supplied, the lookup is also filtered by that epoch. Each record returned
 * is wrapped in a BuildArtifactModel.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.model.BuildNodeRecord;
import com.jalrenor.build.model.api.BuildArtifactModel;
import com.jalrenor.build.service.BuildModuleService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.artifactory.exception.factory.ExceptionFactory;

/**
 * Exposes build module artifacts to the UI, optionally filtered by published epoch.
 */

@Slf4j
@RequiredArgsConstructor
public class BuildGetArtifactsUiCommand {
    private final BuildRepoService repoService;
    private final BuildModuleService moduleService;

    @NonNull
    public List<BuildArtifactModel> getBuildArtifacts(@NonNull String buildName, @NonNull String buildNumber, @Nullable String buildRepo, @Nullable String publishedEpoch) {
        String buildRepository = repoService.normaliseBuildRepoName(buildRepo);
        // Null, empty or whitespace-only epoch text selects the unfiltered three-argument lookup,
        // while text such as "12345" is parsed to 12345L and passed as the extra argument.
        List<BuildNodeRecord> artifacts = StringUtils.isNotBlank(publishedEpoch)
                ? moduleService.getBuildArtifacts(buildName, buildNumber, buildRepository, parseEpoch(publishedEpoch))
                : moduleService.getBuildArtifacts(buildName, buildNumber, buildRepository);
        return artifacts.stream().map(BuildArtifactModel::new).toList();
    }

    /**
     * Converts non-numeric text such as "abc" into a bad-request error instead of letting
     * NumberFormatException escape to the caller.
     */
    private long parseEpoch(@NonNull String epoch) {
        try {
            return Long.parseLong(epoch);
        } catch (NumberFormatException e) {
            throw ExceptionFactory.badRequestException("Published epoch is not a number");
        }
    }
}
