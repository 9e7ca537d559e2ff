package com.jalrenor.build.service;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildAccessLogType;
import com.jalrenor.build.acl.model.BuildPluginType;
import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.acl.model.BuildWorkerEventType;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.model.BuildXrayEvent;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.tx.BuildTxRunner;
import com.jalrenor.build.util.BuildPerformanceMonitor;
import com.jalrenor.build.util.BuildServiceUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.artifactory.exception.factory.ExceptionFactory;
import org.jfrog.access.client.project.ProjectSlimEntity;
import org.jfrog.access.common.ResourceType;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.Issue;
import org.jfrog.build.api.Issues;
import org.jfrog.build.api.release.PromotionStatus;
import org.jfrog.common.JsonUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores incoming build info as JSON in a "-build-info" repo and records it in the build database,
 * running plugins, workers and Xray hooks around both.
 */
@Slf4j
@RequiredArgsConstructor
public class BuildCreationService {

    private static final String LATEST_BUILD = "LATEST";
    private static final JsonUtils JSON_UTILS = JsonUtils.getInstance();

    private final BuildBridgeToArtifactory bridgeToArtifactory;
    private final BuildTxRunner txRunner;
    private final BuildDatabaseService databaseService;
    private final BuildPermissionService permissionService;
    private final BuildReadService readService;
    private final BuildRepoService repoService;
    private final BuildRetentionService retentionService;
    private final BuildSysConfigService sysConfigService;

    /**
     * Handles incoming build information.
     * Steps include:
     * - Creating or assigning the internal build info repo if needed.
     * - Archiving the info (Build Api JSon) in the internal build info repo.
     * - Executing plugins and workers before the build info is saved.
     *
     * @param build     The build API Object holding the incoming build data.
     * @param buildRepo The source ID of the build (A "-build-info" repo reference).
     * @return The SHA256 of the stored build info, or an empty string if it could not be parsed.
     */
    @NonNull
    public String createBuild(@NonNull Build build, @NonNull String buildRepo) {
        // Hidden coordinates are rejected before stats are initialized.
        BuildServiceUtils.validateBuildCoordinatesNotHidden(build.getName(), build.getNumber());
        try {
            long opStart = System.nanoTime();
            BuildPerformanceMonitor.initOperationStats(build, buildRepo);

            // Check for Cold Instance
            sysConfigService.assertNotArtifactoryColdInstance();

            // Stores the build record in the internal build info repository as a single JSON file.
            createBuildRepoIfNeeded(buildRepo);
            // Upload and its pre-create steps share one transaction. The response is parsed only
            // after it completes.
            String response = txRunner.runSupplierTx(() -> persistBuild(build, buildRepo));
            String sha256 = parseBuildSha256(response);

            BuildPerformanceMonitor.logOperationStats("Creation total", opStart);
            return sha256;
        } finally {
            // Runs on success and on failure, so stats started above are always printed.
            BuildPerformanceMonitor.printOperationStats();
        }
    }

    private void createBuildRepoIfNeeded(@NonNull String buildRepoKey) {
        // Any key containing "-build-info" anywhere passes this check, not only keys ending with
        // it.
        if (!buildRepoKey.contains("-build-info")) {
            log.error("Illegal Build info repo '{}' name. Repo name is missing '-build-info' suffix.", buildRepoKey);
            throwRepoNotExistException(buildRepoKey);
        }

        String projectKey = BuildInfoUtils.getProjectKeyFromBuildInfoRepoKey(buildRepoKey);

        Optional<ProjectSlimEntity> project = bridgeToArtifactory.getProjectSpec(projectKey);
        // The default project may have no project spec; every other project key must resolve to an
        // existing project.
        if (project.isEmpty() && !BuildServiceUtils.isDefaultProject(projectKey)) {
            log.error("Project '{}' was not found.", projectKey);
            throwRepoNotExistException(buildRepoKey);
        }

        // An existing repo is moved only out of the default project and only into a non-default
        // project. A repo already assigned to another project keeps its assignment.
        if (repoService.isBuildInfoRepo(buildRepoKey)) {
            String actualProjectKey = bridgeToArtifactory.getProjectForResource(buildRepoKey, ResourceType.REPO);
            if (BuildServiceUtils.isDefaultProject(actualProjectKey) && !BuildServiceUtils.isDefaultProject(projectKey)) {
                repoService.assignBuildInfoRepoToProject(buildRepoKey, projectKey);
            }
            return;
        }

        // Reached only for a repo that does not exist yet. For the default project with no spec,
        // the Optional is empty and no repo is created here.
        project.map(ProjectSlimEntity::getProjectKey).ifPresent(repoService::createProjectRelatedBuildInfoRepo);
    }

    /**
     * Never returns normally, so callers stop at the failed check.
     */
    private void throwRepoNotExistException(@NonNull String buildRepo) {
        throw new IllegalArgumentException(String.format("Build info repository '%s' does not exist", buildRepo));
    }

    @NonNull
    private String persistBuild(@NonNull Build build, @NonNull String buildRepo) {
        // Pre-create steps must run before serialization, so that filled-in checksums, aggregated
        // issues and plugin or worker changes are part of the uploaded JSON.
        preCreateBuild(build, buildRepo);
        String buildJson = BuildReadService.getBuildAsJsonString(build);
        BuildRepoPath repoPath = BuildInfoUtils.generateBuildJsonRepoPath(build, buildRepo);
        return bridgeToArtifactory.upload(repoPath.toString(), buildJson);
    }

    /**
     * Executes pre-build creation steps before creating the build. This includes updating metadata, assigning
     * checksums, aggregating previous issues, and running plugins and workers.
     *
     * @param build     A build object to be created.
     * @param buildRepo The repo where the build is stored.
     */
    public void preCreateBuild(@NonNull Build build, @NonNull String buildRepo) {
        // Assigning the principal (either a user or machine) responsible for the build creation.
        build.setArtifactoryPrincipal(bridgeToArtifactory.getCurrentUsername());

        long opStart = System.nanoTime();
        databaseService.populateMissingChecksums(build);
        BuildPerformanceMonitor.logOperationStats("Population of missing checksums", opStart);

        // Aggregation runs before plugins, so BEFORE_CREATE plugins already see the carried-over
        // issues.
        aggregatePreviousBuildIssues(build, buildRepo);

        // Allow plugins to modify a build or perform actions before creation.
        opStart = System.nanoTime();
        bridgeToArtifactory.runPluginInterceptor(BuildPluginType.BEFORE_CREATE, build, buildRepo);
        BuildPerformanceMonitor.logOperationStats("Plugins (before create)", opStart);

        // Run workers before the build info is saved.
        BuildWrapper buildWrapper = new BuildWrapper(build, buildRepo);
        opStart = System.nanoTime();
        bridgeToArtifactory.runWorkers(BuildWorkerEventType.BEFORE_BUILD_INFO_SAVE, buildWrapper);
        BuildPerformanceMonitor.logOperationStats("Workers (before save)", opStart);
    }

    /**
     * Creates a build and executes various post-creation actions based on the provided build object.
     * These actions include persisting the build in the database, logging access events, retaining old builds,
     * running the Xray interceptor, plugins and workers.
     *
     * @param buildWrapper A build object and its associated repo.
     */
    @Transactional
    public void createBuildInternal(@NonNull BuildWrapper buildWrapper) {
        Build build = buildWrapper.getBuild();
        String name = buildWrapper.getName();
        String number = buildWrapper.getNumber();
        String started = buildWrapper.getStarted();
        String buildRepo = buildWrapper.getBuildRepo();

        BuildServiceUtils.validateBuildCoordinatesNotHidden(name, number);
        // The denial is written to the access log before the exception is thrown.
        if (!permissionService.canUploadBuild(name, number, started, buildRepo)) {
            bridgeToArtifactory.logAccessEvent(BuildAccessLogType.BUILD_CREATE_DENIED, name + ":" + number);
            throw ExceptionFactory.forbiddenException("User is not authorized to access build info");
        }

        if (databaseService.exists(buildWrapper)) {
            String buildString = String.format("Build %s:%s-%s at %s", name, number, started, buildRepo);
            String oldBuildRepoKey = databaseService.getBuildStoringRepo(name, number, started);
            // A build with the same name, number and start time in another repo is reported along
            // with that repo's key.
            if (!buildRepo.equals(oldBuildRepoKey)) {
                throw ExceptionFactory.conflictException("%s already exists in repository %s.",
                        buildString, oldBuildRepoKey);
            }
            throw ExceptionFactory.conflictException("%s already exists.", buildString);
        }

        // Save the incoming build in the build database
        long opStart = System.nanoTime();
        // The row is added before retention runs, so the new build is part of the set that
        // retention evaluates.
        databaseService.addBuild(buildWrapper);
        BuildPerformanceMonitor.logOperationStats("SQL for creation total", opStart);

        // Log the access event for the build creation
        bridgeToArtifactory.logAccessEvent(BuildAccessLogType.BUILD_CREATE, name + ":" + number);

        // Execute Xray interceptor for the build creation event
        bridgeToArtifactory.runXrayInterceptor(BuildXrayEvent.CREATE_BUILD, name, number,
                BuildInfoUtils.parseBuildTime(started), buildRepo);

        // Discard old builds that match the retention policy
        if (Objects.nonNull(build.getBuildRetention())) {
            opStart = System.nanoTime();
            retentionService.discardOldBuilds(name, buildRepo, build.getBuildRetention(), false);
            BuildPerformanceMonitor.logOperationStats("Retention upon creation", opStart);
        }

        // Allow plugins to take action after the build is created
        opStart = System.nanoTime();
        bridgeToArtifactory.runPluginInterceptor(BuildPluginType.AFTER_CREATE, buildWrapper.getBuild(), buildRepo);
        BuildPerformanceMonitor.logOperationStats("Plugins (after create)", opStart);

        // Allow workers to determine necessary actions following the creation of the incoming build.
        opStart = System.nanoTime();
        bridgeToArtifactory.runWorkers(BuildWorkerEventType.AFTER_BUILD_INFO_SAVE, buildWrapper);
        BuildPerformanceMonitor.logOperationStats("Workers (after save)", opStart);
    }

    /**
     * Aggregate previous issues associated with the latest build matching the same build name and build repo.
     */
    private void aggregatePreviousBuildIssues(@NonNull Build newBuild, @NonNull String buildRepo) {
        Issues newBuildIssues = newBuild.getIssues();
        // Aggregation is opt-in. A build with no Issues, or one that does not request aggregation,
        // is left untouched.
        if (Objects.isNull(newBuildIssues) || !newBuildIssues.isAggregateBuildIssues()) {
            return;
        }
        String name = newBuild.getName();
        // The constant is passed as the status argument of this lookup.
        BuildWrapper latestBuild = readService.getLatestBuildByNameAndStatus(name, buildRepo, LATEST_BUILD);
        if (Objects.nonNull(latestBuild) && isBuildWithNewStatus(latestBuild, newBuildIssues)) {
            populatePreviousBuildIssues(latestBuild, newBuildIssues);
        }
    }

    private boolean isBuildWithNewStatus(@NonNull BuildWrapper latestBuild, @NonNull Issues newBuildIssues) {
        List<PromotionStatus> statuses = latestBuild.getBuild().getStatuses();
        // Validate that this status doesn't already exist in the aggregated build
        String aggregationBuildStatus = newBuildIssues.getAggregationBuildStatus();
        // A latest build with no statuses always counts as new. Otherwise issues are carried over
        // only when none of its statuses equals the aggregation status, ignoring case, so the same
        // status is not aggregated twice.
        return Objects.isNull(statuses) || statuses.stream().noneMatch(status -> status.getStatus().equalsIgnoreCase(
                aggregationBuildStatus));
    }

    private void populatePreviousBuildIssues(@NonNull BuildWrapper latestBuild, @NonNull Issues newBuildIssues) {
        Build previousBuild = latestBuild.getBuild();
        Issues previousIssues = previousBuild.getIssues();
        if (Objects.isNull(previousIssues)) {
            return;
        }
        Set<Issue> affectedIssues = previousIssues.getAffectedIssues();
        if (Objects.nonNull(affectedIssues)) {
            for (Issue issue : affectedIssues) {
                // Each carried issue is rebuilt from key, URL and summary only and flagged as
                // aggregated, so the previous build's own Issue objects are left unchanged.
                Issue issueToAdd = new Issue(issue.getKey(), issue.getUrl(), issue.getSummary());
                issueToAdd.setAggregated(true);
                newBuildIssues.addIssue(issueToAdd);
            }
        }
    }

    @NonNull
    @VisibleForTesting
    String parseBuildSha256(@NonNull String responseJson) {
        try {
            if (StringUtils.isBlank(responseJson)) {
                return "";
            }
            // Missing fields fall through path() to the "" default instead of throwing, so a
            // response without "originalChecksums.sha256" yields an empty string.
            return JSON_UTILS.readTree(responseJson)
                    .path("originalChecksums")
                    .path("sha256")
                    .asText("");
        } catch (Exception e) {
            // A parse failure is only logged. The build is already stored, so creation still
            // succeeds and returns an empty hash.
            log.error("Failed to parse SHA256 from internal artifactory response", e);
            return "";
        }
    }

    public void updateBuild(@NonNull BuildWrapper buildWrapper) {
        Build build = buildWrapper.getBuild();
        String name = build.getName();
        String number = build.getNumber();
        String started = build.getStarted();
        String buildRepo = buildWrapper.getBuildRepo();

        // Check if we aren't in Cold Instance mode
        sysConfigService.assertNotArtifactoryColdInstance();

        // Both checks are required because an update overwrites the stored build.
        permissionService.assertDeletePermissions(name, number, started, buildRepo);
        permissionService.assertUploadPermissions(name, number, started, buildRepo);
        log.info("Updating build: {}/{}/{} from repo: {}", name, number, started, buildRepo);
        // This re-enters createBuild, which checks cold-instance mode again and opens its own
        // supplier transaction inside this one.
        txRunner.runTx(() -> createBuild(build, buildRepo));
        log.info("Updated build: {}/{}/{} from repo: {}", name, number, started, buildRepo);
    }
}
