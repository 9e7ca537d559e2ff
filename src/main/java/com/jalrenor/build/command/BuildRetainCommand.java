/*
 * Applies a build retention policy to one build name. It resolves the repository, then either
 * schedules the discard in the background or runs it inline and turns its status into an
 * exception. The inline path checks errors before warnings, so a run with both reports the error.
 * A synchronous run completes normally only when the status holds neither.
 */
package com.jalrenor.build.command;

import com.jalrenor.build.service.BuildRepoService;
import com.jalrenor.build.service.BuildRetentionService;
import com.jalrenor.build.service.BuildSysConfigService;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.util.Objects;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.common.status.MutableStatusHolder;
import org.artifactory.common.status.StatusEntry;
import org.artifactory.exception.factory.ExceptionFactory;
import org.jfrog.build.api.BuildRetention;

@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"repoService", "retentionService", "sysConfigService"}))
public class BuildRetainCommand {

    // The names in ConstructorProperties follow the order of these three final fields.
    private final BuildRepoService repoService;
    private final BuildRetentionService retentionService;
    private final BuildSysConfigService sysConfigService;

    public void retainBuilds(@NonNull BuildRetention retention,
                             @NonNull String buildName,
                             @Nullable String buildRepo,
                             @Nullable String projectKey,
                             boolean async) {
        buildRepo = repoService.getPreferredBuildRepo(buildRepo, projectKey);

        // The discard runs in the background when the caller asks for it or when system
        // configuration forces it, whatever the caller passed. The returned status is not read on
        // this path.
        if (async || sysConfigService.isBuildRetentionAlwaysAsync()) {
            retentionService.discardOldBuilds(buildName, buildRepo, retention, true);
            log.info("Retention policy for build '{}' scheduled to run", buildName);
            return;
        }

        log.info("Starting execution of Retention Policy for build '{}'", buildName);

        // The final false makes the discard run before this call returns, so the status shows its
        // real outcome.
        MutableStatusHolder status = retentionService.discardOldBuilds(buildName, buildRepo, retention, false);

        StatusEntry errorStatus = status.getMostImportantErrorStatusCode();
        checkForException("Errors have occurred while maintaining build retention.", errorStatus);

        StatusEntry warningStatus = status.getMostImportantWarningsStatusCode();
        // Warnings abort just like errors, so a run that only produced warnings still ends in a
        // cancel exception.
        checkForException("Warnings encountered while performing build retention.", warningStatus);

        log.info("Retention policy for build '{}' finished successfully", buildName);
    }

    // A null entry means no status of that kind. Otherwise the message gets a pointer to the logs,
    // and the entry's status code is carried in the cancel exception.
    private void checkForException(@NonNull String message, @Nullable StatusEntry status) {
        if (Objects.nonNull(status)) {
            message = message + " Please review the logs for further information.";
            throw ExceptionFactory.cancelException(message, status.getStatusCode());
        }
    }
}
