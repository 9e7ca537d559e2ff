/*
 * Deletes build runs, either the build-info JSON alone or together with the artifacts the build
 * lists, and removes build records from the database while reporting each removal. The public
 * entry points (by coordinate list, by name, by run, by string coordinates, async retention) lead
 * into two paths. One is performDeleteBuild with removeBuildArtifacts, which undeploys through the
 * bridge and throws when the JSON is missing. The other is the counting deleteBuild with
 * deleteArtifacts and the private undeploy, which supports dry runs and returns a
 * BuildDeleteNumberResult. Both paths remove artifacts before the build JSON, because the artifact
 * lookup reads the build, and both detect failures through the shared MutableStatusHolder's last
 * error rather than through exceptions.
 */
package com.jalrenor.build.service;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.ArtifactoryBuildArtifact;
import com.jalrenor.build.acl.model.BuildAccessLogType;
import com.jalrenor.build.acl.model.BuildCoordinate;
import com.jalrenor.build.acl.model.BuildFileInfo;
import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.model.BuildXrayEvent;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.api.BuildRetentionWorkItem;
import com.jalrenor.build.model.BuildDeleteNumberResult;
import com.jalrenor.build.tx.BuildTxRunner;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.async.Async;
import org.artifactory.async.WorkQueueConfig;
import org.artifactory.common.status.MutableStatusHolder;
import org.artifactory.common.status.StatusEntry;
import org.artifactory.event.EventHintType;
import org.artifactory.exception.factory.ExceptionFactory;
import org.artifactory.exception.http.NotFoundException;
import org.jfrog.build.api.Build;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.storage.binstore.exceptions.BinaryNotFoundException;

@Slf4j
@RequiredArgsConstructor
public class BuildDeletionService {
    /**
     * Every repo-path existence check, undeploy, status-holder creation, event hint, access log
     * and Xray notification in this class goes through this bridge.
     */
    private final BuildBridgeToArtifactory bridgeToArtifactory;
    /**
     * Used only by deleteBuildAsync, to run the deletion inside a transaction.
     */
    private final BuildTxRunner txRunner;
    /**
     * Consulted only when the system configuration forces artifact deletion; otherwise
     * artifactService resolves the artifacts.
     */
    private final BuildAqlService aqlService;
    private final BuildArtifactService artifactService;
    private final BuildDatabaseService databaseService;
    private final BuildPermissionService permissionService;
    private final BuildReadService readService;
    private final BuildSysConfigService sysConfigService;

    /**
     * Coordinates are processed in order, with permission asserted for each name and repo before
     * its builds are searched; if an assertion throws, builds of earlier coordinates stay deleted.
     */
    public void deleteAllBuildsByName(List<BuildCoordinate> buildsCoordinates, MutableStatusHolder status, boolean deleteArtifacts) {
        for (BuildCoordinate buildCoordinates : buildsCoordinates) {
            String buildName = buildCoordinates.getBuildName();
            String buildRepo = buildCoordinates.getBuildRepo();
            permissionService.assertDeletePermissions(buildName, buildRepo);
            deleteAllBuildsByName(buildName, buildRepo, status, deleteArtifacts);
        }
    }

    /**
     * Searching all builds by specific build name, repository and delete them.
     *
     * @param buildName       - name of the build need to be removed
     * @param buildRepo       - repository key of the build
     * @param status          - status of the deletion job
     * @param deleteArtifacts - flag to control if the artifacts of the build should be deleted
     */
    public void deleteAllBuildsByName(String buildName, String buildRepo, MutableStatusHolder status, boolean deleteArtifacts) {
        // Each found run goes through the non-idempotent deleteBuild, which asserts permissions
        // again at run level and throws if that run's JSON is missing.
        readService.searchBuildsByNameInternally(buildName, buildRepo)
                .forEach(build -> deleteBuild(build, status, deleteArtifacts));
    }

    /**
     * Deletes the given build run (non-idempotent).
     *
     * @param buildRun        Specific build.
     * @param status          Status to wrap the success/errors.
     * @param deleteArtifacts To delete the build artifacts also.
     */
    public void deleteBuild(BuildRun buildRun, MutableStatusHolder status, boolean deleteArtifacts) {
        // Fixes idempotentDelete to false, which is the value the bridge undeploy receives as its
        // last argument.
        deleteBuild(buildRun, status, deleteArtifacts, false);
    }

    /**
     * A null run is recorded as an error in the status instead of throwing. Otherwise permission
     * is asserted for the exact run, so the debug line below is reached only when deletion
     * returned without throwing.
     */
    public void deleteBuild(BuildRun buildRun, MutableStatusHolder status, boolean deleteArtifacts, boolean idempotentDelete) {
        if (buildRun == null) {
            status.error("Couldn't find requested build", null, log);
            return;
        }

        String name = buildRun.getName();
        String number = buildRun.getNumber();
        String started = buildRun.getStarted();
        permissionService.assertDeletePermissions(name, number, started, buildRun.getBuildRepo());

        performDeleteBuild(buildRun, status, deleteArtifacts, idempotentDelete);
        log.debug("Deleting build {} : {} : {} from {} repo", name, number, started, buildRun.getBuildRepo());
    }

    /**
     * The JSON path is checked before any artifact is touched, so a missing build throws not-found
     * with nothing deleted. If artifact deletion fails, the JSON is kept so it can be retried. In
     * a dry run the private undeploy logs and returns without calling the bridge, so the result
     * comes back unchanged.
     */
    public BuildDeleteNumberResult deleteBuild(@NonNull BuildRun buildRun, @NonNull MutableStatusHolder status,
                                               boolean dryRun, boolean deleteArtifacts, boolean skipTrashcan) {
        BuildRepoPath targetBuildJsonPath = BuildInfoUtils.generateBuildJsonRepoPath(buildRun);
        if (!bridgeToArtifactory.repoPathExists(targetBuildJsonPath.toString())) {
            throw ExceptionFactory.notFoundException("Build cannot be found in path %s", targetBuildJsonPath);
        }
        BuildDeleteNumberResult result;
        if (deleteArtifacts) {
            result = deleteArtifacts(buildRun, status, dryRun, skipTrashcan);
            if (result.getStatus() == BuildDeleteNumberResult.Status.FAILURE_ARTIFACTS) {
                // Return without deleting the build
                return result;
            }
        } else {
            // Without artifact deletion the result starts from zero counts, and only the JSON
            // undeploy below can turn it into a failure.
            result = BuildDeleteNumberResult.ZERO_ARTIFACTS;
        }
        // Undeploys the build JSON without metadata calculation and non-idempotently; skipTrashcan
        // and dryRun pass through from the caller.
        undeploy(targetBuildJsonPath, status, false, skipTrashcan, dryRun, false);
        // Reaching here after artifact deletion means the holder had no last error then. A
        // non-null error now therefore comes from the JSON undeploy, or from an error already in
        // the holder when artifacts were not being deleted.
        StatusEntry lastError = status.getLastError();
        if (Objects.nonNull(lastError)) {
            log.error("Failed to delete build {}", targetBuildJsonPath, lastError.getException());
            return result.toBuildInfoFailure();
        }
        return result;
    }

    @NonNull
    public BuildDeleteNumberResult deleteBuild(@NonNull String buildRepo, @NonNull String buildName,
                                               @NonNull String buildNumber, @NonNull String started, boolean dryRun, boolean deleteArtifacts, boolean skipTrashcan) {
        // A fresh holder is created after lookup, so errors from other calls cannot turn this
        // result into a failure; the holder is not returned, and callers see only the result.
        BuildRun buildRun = readService.getBuildRun(buildName, buildNumber, started, buildRepo);
        if (Objects.isNull(buildRun)) {
            BuildRepoPath targetBuildJsonPath = BuildInfoUtils.generateBuildJsonRepoPath(buildName, buildNumber, started, buildRepo);
            throw ExceptionFactory.notFoundException("Build not found: %s", targetBuildJsonPath);
        }
        MutableStatusHolder status = bridgeToArtifactory.newStatusHolder();
        return deleteBuild(buildRun, status, dryRun, deleteArtifacts, skipTrashcan);
    }

    /**
     * If the JSON is missing, the exception comes after removeBuildArtifacts has already
     * undeployed the artifacts.
     */
    private void performDeleteBuild(BuildRun buildRun, MutableStatusHolder status, boolean deleteArtifacts, boolean idempotentDelete) {
        if (deleteArtifacts) {
            // Deleting the artifacts while the build record still exists.
            removeBuildArtifacts(buildRun, status);
        }
        // Deleting the build info JSON
        String name = buildRun.getName();
        String number = buildRun.getNumber();
        String started = buildRun.getStarted();
        BuildRepoPath targetBuildJsonPath = BuildInfoUtils.generateBuildJsonRepoPath(name, number, started, buildRun.getBuildRepo());
        if (bridgeToArtifactory.repoPathExists(targetBuildJsonPath.toString())) {
            // In the same argument order the private undeploy uses, this means no metadata
            // calculation and no trashcan skip, with idempotency as passed in.
            bridgeToArtifactory.undeploy(targetBuildJsonPath.toString(), status, false, true, false, false, idempotentDelete);
        } else {
            String message = String.format("Build %s:%s was not found in path: %s.",
                    name, number, targetBuildJsonPath);
            throw ExceptionFactory.notFoundException(message);
        }
    }

    /**
     * Responsible to delete the build info record from DB.
     *
     * @param build     - build record object
     * @param buildRepo - repository key of the build record
     * @param status    - status of deletion job
     */
    public void deleteBuildInternal(@NonNull Build build, @NonNull String buildRepo, @NonNull MutableStatusHolder status) {
        String buildName = build.getName();
        String buildNumber = build.getNumber();
        String buildStarted = build.getStarted();
        String buildData = createBuildDataString(buildName, buildNumber, buildRepo);
        status.debug("Starting to remove build '" + buildData, log);

        databaseService.deleteBuild(buildName, buildNumber, buildStarted, buildRepo);
        // report
        reportBuildDeletion(buildName, buildNumber, BuildInfoUtils.parseBuildTime(buildStarted), buildRepo, status);
    }

    /**
     * @param buildRun specific build to delete
     */
    public void deleteBuild(@NonNull BuildRun buildRun, @NonNull String buildRepo, @NonNull MutableStatusHolder status) {
        String buildName = buildRun.getName();
        String buildNumber = buildRun.getNumber();
        String buildData = createBuildDataString(buildName, buildNumber, buildRepo);
        status.debug("Starting to remove build '" + buildData, log);

        databaseService.deleteBuildFromBuildRun(buildRun);
        // report
        reportBuildDeletion(buildName, buildNumber, BuildInfoUtils.parseBuildTime(buildRun.getStarted()), buildRepo, status);
    }

    /**
     * Writes the BUILD_DELETE access event and a debug line, then calls the Xray interceptor with
     * the start time parsed to a Long by BuildInfoUtils.
     */
    private void reportBuildDeletion(@NonNull String buildName, @NonNull String buildNumber, @NonNull Long buildStarted, @NonNull String buildRepo, @NonNull MutableStatusHolder status) {
        // Log access event and xray deletion event
        logBuildDeleteAccessEvent(buildName);
        String buildData = createBuildDataString(buildName, buildNumber, buildRepo);
        status.debug("Finished removing build '" + buildData, log);

        // Xray interceptor
        bridgeToArtifactory.runXrayInterceptor(BuildXrayEvent.DELETE_BUILD, buildName, buildNumber, buildStarted, buildRepo);
    }

    @NonNull
    private String createBuildDataString(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildRepo) {
        // The opening quote comes from the caller's prefix, so "app", "12", "build-info" yields:
        // app' #12 from build-info repo.
        return buildName + "' #" + buildNumber + " from " + buildRepo + " repo";
    }

    /**
     * Delete build async task.
     *
     * @param buildRetentionWorkItem - object with properties of the deletion job
     */
    @Async(workQueue = @WorkQueueConfig(name = "Build Retention Job"))
    public void deleteBuildAsync(BuildRetentionWorkItem buildRetentionWorkItem) {
        // Runs on the "Build Retention Job" work queue. Each item is deleted idempotently in a
        // transaction with a new status holder, and any exception is logged and swallowed so it
        // does not propagate out of the task.
        BuildRun buildRun = buildRetentionWorkItem.getBuildId();
        log.info("Async delete of build {} number: {}", buildRun.getName(), buildRun.getNumber());
        boolean deleteArtifacts = buildRetentionWorkItem.isDeleteArtifacts();

        try {
            // The hint is set before the transaction and removed in finally, so it is cleared
            // whether the deletion succeeds or throws.
            bridgeToArtifactory.putEventLogHint(EventHintType.DeleteBuildArtifact, "delete.build.artifact");
            txRunner.runTx(() -> this.deleteBuild(buildRun, newStatusHolder(), deleteArtifacts, true));
        } catch (Exception e) {
            log.error("Failed to delete build async: {}, exception", e.getMessage(), e);
        } finally {
            bridgeToArtifactory.removeEventLogHint(EventHintType.DeleteBuildArtifact);
        }
    }

    /**
     * Remove build artifacts from repositories where artifacts resides.
     *
     * @param buildRun - the build run
     * @param status   - status holder
     */
    public void removeBuildArtifacts(BuildRun buildRun, MutableStatusHolder status) {
        // Permission is asserted here too, because this method is public and can be called without
        // going through deleteBuild.
        permissionService.assertDeletePermissions(buildRun.getName(), buildRun.getNumber(),
                buildRun.getStarted(), buildRun.getBuildRepo());

        BuildWrapper build = readService.getBuildInternally(buildRun);
        String buildName = build.getName();
        String buildNumber = build.getNumber();
        String buildRepo = build.getBuildRepo();
        String buildData = buildName + "' #" + buildNumber + " from " + buildRepo + " repo";
        status.debug("Starting to remove the artifacts of build '" + buildData, log);

        // get all artifact's fileinfos of the build
        Set<ArtifactoryBuildArtifact> buildArtifactsInfos;
        // With forced deletion the artifacts come from an AQL search; otherwise they come from
        // artifactService with null filters and false as the last flag.
        if (sysConfigService.isBuildForcedDeleteArtifacts()) {
            buildArtifactsInfos = aqlService.getAllBuildArtifactsByAql(build);
        } else {
            buildArtifactsInfos = artifactService.getBuildArtifactsFileInfos(build, null, null, false);
        }
        // Undeploy failures are recorded in the status and do not stop the loop, so every listed
        // artifact with file info is attempted. Each undeploy triggers metadata calculation and is
        // non-idempotent.
        for (ArtifactoryBuildArtifact artifact : buildArtifactsInfos) {
            // Skip artifacts without file info
            if (artifact.getFileInfo() != null) {
                BuildFileInfo fileInfo = artifact.getFileInfo();
                BuildRepoPath repoPath = new BuildRepoPath(fileInfo.getRepoKey(), fileInfo.getRelativePath());
                bridgeToArtifactory.undeploy(repoPath.toString(), status, true, true, false, false, false);
            }

        }
        status.debug("Finished removing the artifacts of build '" + buildData, log);
    }

    /**
     * Delete build's artifacts.
     *
     * @param buildRun     Specific build run.
     * @param status       The status holder.
     * @param dryRun       dry run => do not delete
     * @param skipTrashcan delete without moving to the trashcan
     * @return BuildDeleteNumberResult with a summary of the deletion.
     */
    @VisibleForTesting
    public BuildDeleteNumberResult deleteArtifacts(@NonNull BuildRun buildRun, @NonNull MutableStatusHolder status, boolean dryRun, boolean skipTrashcan) {
        // getBuildInternally might throw NotFoundException (missing build JSON file).
        BuildWrapper build;
        // A build whose JSON binary is missing from the filestore returns a zero-count success, so
        // the counting deleteBuild still goes on to remove the JSON record.
        try {
            build = readService.getBuildInternally(buildRun);
        } catch (NotFoundException | BinaryNotFoundException e) {
            log.warn(
                    "Build info file for build {} {} {} is missing from the filestore. " +
                            "The build artifacts will not be deleted. {}",
                    buildRun.getName(), buildRun.getNumber(), BuildInfoUtils.parseBuildTime(buildRun.getStarted()), e.getMessage()
            );
            log.debug("Build info file missing from file store", e);
            return BuildDeleteNumberResult.successArtifacts(0,0,0L);
        }

        Set<ArtifactoryBuildArtifact> buildArtifacts = artifactService.getBuildArtifactsFileInfos(build);

        int totalArtifacts = buildArtifacts.size();
        String buildPath = BuildInfoUtils.generateBuildJsonRepoPath(buildRun).toString();
        log.info("Starting to delete the {} artifacts of build {}", totalArtifacts, buildPath);

        int successfulDeletionCounter = 0;
        long sizeOfArtifacts = 0L;

        // Failure is detected per artifact by reference-comparing the holder's last error before
        // and after the undeploy. For 5 artifacts where the 2nd and 4th fail, the counter ends at
        // 3 and the size sums only the three deleted files.
        for (ArtifactoryBuildArtifact artifactInfo : buildArtifacts) {
            BuildFileInfo fileInfo = artifactInfo.getFileInfo();
            BuildRepoPath repoPath = fileInfo.getRepoPath();
            // Delete this artifact:
            StatusEntry previousError = status.getLastError();
            // In a dry run the holder is never touched, so each artifact counts as deleted and its
            // size is summed, which reports what a real run would remove.
            undeploy(repoPath, status, true, skipTrashcan, dryRun,false);
            // Check result:
            if (status.getLastError() != previousError) {
                ExceptionLogUtils.debugOrError(log, "Failed to delete artifact " + repoPath, status.getLastError().getException());
            } else {
                successfulDeletionCounter++;
                sizeOfArtifacts += fileInfo.getSize();
            }
        }

        // Check overall result:
        log.info("Finished successfully to delete {}/{} artifacts of build {}", successfulDeletionCounter, totalArtifacts, buildPath);
        // This checks any last error in the holder, so an error recorded before this method was
        // called also produces a failure result. With the 5/3 example above, the warning reports 2
        // failures, and failedArtifacts(5, 3, size) makes the caller keep the build JSON.
        if (Objects.nonNull(status.getLastError())) {
            log.warn("Failed to delete {} artifacts of build {}", totalArtifacts - successfulDeletionCounter, buildPath);
            return BuildDeleteNumberResult.failedArtifacts(totalArtifacts, successfulDeletionCounter, sizeOfArtifacts);
        }
        return BuildDeleteNumberResult.successArtifacts(totalArtifacts, successfulDeletionCounter, sizeOfArtifacts);
    }

    /**
     * Deletes a repo path
     * @param buildRepoPath reop path
     * @param status        status
     * @param dryRun        dry run => do not delete
     * @param skipTrashcan  delete without moving to the trashcan
     */
    private void undeploy(@NonNull BuildRepoPath buildRepoPath, @NonNull MutableStatusHolder status, boolean triggerMetadataCalculation, boolean skipTrashcan, boolean dryRun, boolean idempotentDelete) {
        if (dryRun) {
            log.info("Dry run: Would have deleted {}", buildRepoPath);
            return;
        }

        log.info("Deleting {}; skipTrashcan={}", buildRepoPath, skipTrashcan);
        BuildRepoPath parsedBuildRepoPath = new BuildRepoPath(buildRepoPath.getRepoKey(), buildRepoPath.getRelativePath());
        bridgeToArtifactory.undeploy(parsedBuildRepoPath.toString(), status, triggerMetadataCalculation, true, skipTrashcan,
                false, idempotentDelete);
    }

    /**
     * Log access event of deleting specific build.
     *
     * @param buildName - name of the build
     */
    public void logBuildDeleteAccessEvent(@NonNull String buildName) {
        // Records the BUILD_DELETE access event for the build name; reportBuildDeletion calls this
        // for every database-level deletion.
        bridgeToArtifactory.logAccessEvent(BuildAccessLogType.BUILD_DELETE, buildName);
    }

    /**
     * Creates new MutableStatusHolder object.
     * @return StatusHolder object
     */
    @NonNull
    public MutableStatusHolder newStatusHolder() {
        // Used by deleteBuildAsync so that each retention item gets its own holder.
        return bridgeToArtifactory.newStatusHolder();
    }
}
