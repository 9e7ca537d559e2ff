/*
 * Renames every stored run of one build name to a new name by deleting each run and recreating it
 * from its build JSON under the new name. renameBuilds looks up runs by the old name in the given
 * build-info repository. It keeps only runs the current user can read, delete and upload and that
 * are not immutable, then renames each in its own runTx call. A failure in one run is logged and
 * the loop moves on to the next.
 */
package com.jalrenor.build.service;

import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.tx.BuildTxRunner;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Strings;
import org.artifactory.async.Async;
import org.artifactory.exception.factory.ExceptionFactory;
import org.jfrog.build.api.Build;

@Slf4j
@RequiredArgsConstructor
public class BuildRenameService {
    private final BuildBridgeToArtifactory bridgeToArtifactory;
    private final BuildTxRunner txRunner;
    private final BuildReadService readService;
    private final BuildCreationService creationService;
    private final BuildDeletionService deletionService;
    private final BuildPermissionService permissionService;

    /**
     * The artifact property rename runs after renameBuilds returns, including when no builds were
     * found or some runs failed, since renameBuilds returns early or catches those cases itself.
     */
    @Async(transactional = true)
    public void renameBuildsAsync(String from, String to, String buildRepo) {
        renameBuilds(from, to, buildRepo);
        try {
            bridgeToArtifactory.renameProperty("build.name", from, to);
        } catch (Exception e) {
            log.error("Failed to Rename artifact build name properties from '{}' to '{}'.", from, to, e);
        }
    }

    public void renameBuilds(String from, String to, String buildRepo) {
        Set<BuildRun> buildsToRename = readService.searchBuildsByNameInternally(from, buildRepo);
        if (buildsToRename.isEmpty()) {
            log.error("Could not find builds by the name '{}'. No builds were renamed.", from);
            return;
        }

        // A run is kept only if all four checks pass; a run the user can read and delete but not
        // upload is dropped.
        Set<BuildRun> allowedBuildsToRename = buildsToRename.stream()
            .filter(build -> permissionService.canReadBuild(build.getName(), build.getNumber(), build.getStarted(), build.getBuildRepo()))
            .filter(build -> permissionService.canDeleteBuild(build.getName(), build.getNumber(), build.getStarted(), build.getBuildRepo()))
            .filter(build -> permissionService.canUploadBuild(build.getName(), build.getNumber(), build.getStarted(), build.getBuildRepo()))
            .filter(build -> !readService.isImmutableBuild(build.getName(), build.getNumber(), build.getStarted()))
            .collect(Collectors.toSet());

        // Dropped runs produce one error log only; the permitted runs are still renamed, so the
        // rename can be partial.
        if (allowedBuildsToRename.size() != buildsToRename.size()) {
            if (log.isErrorEnabled()) {
                log.error("The user: '{}' lacks the required permissions to rename build '{}' from build-info repo {}", bridgeToArtifactory.getCurrentUsername(), from, buildRepo);
            }
        }

        for (BuildRun buildToRename : allowedBuildsToRename) {
            try {
                // Each run goes through its own runTx call, and exceptions from it are caught
                // below, so runs already renamed stay renamed when a later one fails.
                txRunner.runTx(() -> renameBuild(buildToRename, to));
                log.info(
                    "Renamed build number '{}' #{} at build-info repository '{}' from '{}' to '{}'.",
                    buildToRename.getNumber(),
                    buildToRename.getStarted(),
                    buildRepo,
                    buildToRename.getName(),
                    to
                );
            } catch (Exception e) {
                log.error("Failed to rename build: '{}' #{} from '{}' that started at {}: {}", buildToRename.getName(), buildToRename.getNumber(), buildRepo, buildToRename.getStarted(), e.getMessage());
                log.error("", e);
            }
        }
    }

    private void renameBuild(BuildRun buildRun, String to) {
        // The stored build is reread per run; if it is missing, the not-found exception propagates
        // to the catch in renameBuilds.
        BuildWrapper buildWrapper = readService.getBuildInternally(buildRun);
        if (buildWrapper == null || !buildWrapper.isBuildExist()) {
            throw ExceptionFactory.notFoundException("Cannot rename non existent build %s", buildRun);
        }
        // shouldRename also sets the new name on the in-memory build JSON, so the createBuild call
        // below stores the build under the new name.
        if (shouldRename(buildRun, to, buildWrapper.getBuild())) {
            // Delete previous build and recreate it under the new name
            deletionService.deleteBuild(buildRun, bridgeToArtifactory.newStatusHolder(), false);
            creationService.createBuild(buildWrapper.getBuild(), buildWrapper.getBuildRepo());
        }
    }

    /**
     * Return true if the build's JSON or the build run isn't already named {@code to}.
     */
    private boolean shouldRename(BuildRun buildRun, String to, Build buildJson) {
        // The run name is checked as well: a run named "a" whose JSON already says "b" still
        // returns true when renaming to "b", so it is deleted and recreated.
        boolean changed = false;
        if (!Strings.CS.equals(buildJson.getName(), to)) {
            // Make a change in the build json
            buildJson.setName(to);
            changed = true;
        }
        if (!Strings.CS.equals(buildRun.getName(), to)) {
            // The stored build run still carries the old name.
            changed = true;
        }
        if (!changed) {
            log.info("Build {} already named {} nothing to do!", buildRun, to);
        }
        return changed;
    }
}
