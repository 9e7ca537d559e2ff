/*
 * Lists the build names in a build repo for the UI, normalising the repo name first and turning
 * any read failure into an internal-server exception.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.exception.factory.ExceptionFactory;

@Slf4j
@RequiredArgsConstructor
public class BuildGetAllNamesUiCommand {

    private final BuildReadService readService;
    private final BuildRepoService repoService;

    public List<String> getAllBuildNames(@Nullable String buildRepo) {
        buildRepo = repoService.normaliseBuildRepoName(buildRepo);
        try {
            return readService.getBuildNames(buildRepo);
        } catch (Exception e) {
            // The stack trace is only logged at debug level, so the caller sees only the
            // normalised repo name and the cause's message.
            log.debug("Failed to get build names", e);
            throw ExceptionFactory.internalServerException("Failed to retrieve all build names from build repo %s. Reason: %s", buildRepo, e.getMessage());
        }
    }
}
