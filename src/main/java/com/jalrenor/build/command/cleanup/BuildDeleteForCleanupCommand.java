/*
 * Deletes one build number from a project's build-info repository as a cleanup step. It first
 * rejects a blank project key or start time, checks that the caller is a project admin, and
 * normalizes the start time with BuildInfoUtils. It then resolves the project's repository key and
 * passes the deletion to the deletion service. A result in which nothing at all was deleted
 * becomes a server error, while a partial failure is returned as it is. Cancellations are logged
 * at warn with their stack trace, other failures at info with only their message, and both are
 * rethrown.
 */
package com.jalrenor.build.command.cleanup;

import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.model.BuildDeleteNumberResult;
import com.jalrenor.build.service.BuildDeletionService;
import com.jalrenor.build.service.BuildProjectService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.artifactory.exception.CancelException;
import org.artifactory.exception.factory.ExceptionFactory;

@Slf4j
@RequiredArgsConstructor
public class BuildDeleteForCleanupCommand {
    private final BuildRepoService repoService;
    private final BuildProjectService projectService;
    private final BuildDeletionService deletionService;

    @NonNull
    public BuildDeleteNumberResult deleteBuild(
            @NonNull String buildName, @NonNull String buildNumber, @Nullable String started,
            @Nullable String projectKey, @NonNull Boolean dryRun, @NonNull Boolean deleteArtifacts,
            @NonNull Boolean skipTrashcan)
    {
        // Verify and format delete parameters before logging them.
        started = verifyDeleteParams(started, projectKey);

        log.info(
                "Received Delete build request with " +
                        "name={}, number={}, project={}, started={}, dryRun={}, deleteArtifacts={}, skipTrashcan={}",
                buildName, buildNumber, projectKey, started, dryRun, deleteArtifacts, skipTrashcan
        );

        // The project key is known to be non-blank here because verifyDeleteParams has already
        // thrown on a blank key.
        String repoKey = repoService.getBuildInfoRepoKeyByProject(projectKey, false);
        try {
            BuildDeleteNumberResult result = deletionService.deleteBuild(
                    repoKey, buildName, buildNumber, started, dryRun, deleteArtifacts, skipTrashcan
            );
            processDeletionErrors(result);
            return result;
        } catch (CancelException e) {
            // A cancellation is logged with its full stack trace and rethrown unchanged, so
            // callers can still tell it apart from other failures.
            log.warn("Failed to delete build {}:{}:{}", buildName, buildNumber, started, e);
            throw e;
        } catch (Exception e) {
            // For other failures only the message is logged at info and the stack trace at debug,
            // and then the same exception is rethrown.
            log.info("Failed to delete build {}:{}:{}: {}", buildName, buildNumber, started, e.getMessage());
            log.debug("Failed to delete build", e);
            throw e;
        }
    }

    @NonNull
    private String verifyDeleteParams(@Nullable String started, @Nullable String projectKey) {
        if (StringUtils.isBlank(projectKey)) {
            throw ExceptionFactory.badRequestException("Project is required");
        }
        if (StringUtils.isBlank(started)) {
            throw ExceptionFactory.badRequestException("Started is required");
        }

        projectService.verifyProjectAdmin(projectKey);
        return getStartedFormatted(started);
    }

    @NonNull
    private String getStartedFormatted(@NonNull String started) {
        try {
            return BuildInfoUtils.formatBuildTime(started);
        } catch (Exception e) {
            // Any exception from the time parser is turned into a bad request that keeps the
            // original exception as its cause.
            throw ExceptionFactory.badRequestException("Invalid started time: %s", e, started);
        }
    }

    /**
     * A failure status throws only when no artifact was deleted. For example, FAILURE_ARTIFACTS
     * with 0 deleted out of 10 throws "remaining 10", but with 3 deleted it returns normally as a
     * partial result.
     */
    private void processDeletionErrors(@NonNull BuildDeleteNumberResult result) {
        int deletedCount = result.getDeletedArtifactsCount();

        if (result.getStatus() == BuildDeleteNumberResult.Status.FAILURE_BUILD_INFO && deletedCount == 0) {
            throw ExceptionFactory.internalServerException("Failed to delete the build");
        }

        if (result.getStatus() == BuildDeleteNumberResult.Status.FAILURE_ARTIFACTS && deletedCount == 0) {
            throw ExceptionFactory.internalServerException(
                    "Failed to delete any of the remaining %d build artifacts", result.getTotalArtifactsCount());
        }
    }
}
