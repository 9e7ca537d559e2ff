package com.jalrenor.build.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.ArtifactoryBuildArtifact;
import com.jalrenor.build.acl.model.BuildFileInfo;
import com.jalrenor.build.acl.model.BuildRepoDescriptor;
import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.model.api.PromotionResult;
import com.jalrenor.build.tx.BuildTxRunner;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.common.status.MutableStatusHolder;
import org.artifactory.common.status.StatusEntry;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.BuildFileBean;
import org.jfrog.build.api.Dependency;
import org.jfrog.build.api.builder.PromotionStatusBuilder;
import org.jfrog.build.api.release.Promotion;
import org.jfrog.build.api.release.PromotionStatus;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.util.CollectionUtils;

import static com.jalrenor.build.acl.model.BuildAccessLogType.BUILD_PROMOTE;
import static java.util.stream.Collectors.joining;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.artifactory.exception.factory.ExceptionFactory.badRequestException;
import static org.artifactory.exception.factory.ExceptionFactory.contentTooLargeException;
import static org.artifactory.exception.factory.ExceptionFactory.notFoundException;

@Slf4j
@RequiredArgsConstructor
public class BuildPromotionService {
    /**
     * Null fields of the promotion are left out of the logged JSON.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);

    private final BuildBridgeToArtifactory bridgeToArtifactory;
    private final BuildTxRunner txRunner;
    // Services
    private final BuildArtifactService artifactService;
    private final BuildCreationService creationService;
    private final BuildDatabaseService databaseService;
    private final BuildDeletionService deletionService;
    private final BuildDependencyService dependencyService;
    private final BuildPermissionService permissionService;
    private final BuildReadService readService;
    private final BuildSysConfigService sysConfigService;

    /**
     * Promotes the specified build items to a target Artifactory repository.
     *
     * @param build     The build to promote
     * @param promotion The promotion settings to use
     */
    public PromotionResult promoteBuild(@NonNull BuildRun build, @NonNull Promotion promotion) {
        // Both checks run before the build is looked up, so a cold instance or a missing upload
        // permission fails before any other work is done.
        sysConfigService.assertNotArtifactoryColdInstance();
        permissionService.assertUploadPermissions(build.getName(), build.getNumber(), build.getStarted(), build.getBuildRepo());
        // This must run before the target repository is read, because it may replace a virtual
        // target with its default deployment repository. Later steps read
        // promotion.getTargetRepo() again and rely on the replaced value.
        handleVirtualRepo(promotion);

        BuildWrapper buildWrapper;
        try {
            buildWrapper = getBuild(build);
            // getBuild already returns null for a missing build, so this check only turns that
            // case into an exception. The catch also converts any IllegalArgumentException thrown
            // while reading the build into the same not-found response.
            if (buildWrapper == null || !buildWrapper.isBuildExist()) {
                throw new IllegalArgumentException("Build not found");
            }
        } catch (IllegalArgumentException e) {
            throw notFoundException("Unable to find build '%s' #%s.", e, build.getName(), build.getNumber());
        }

        PromotionResult promotionResult = new PromotionResult();
        String targetRepo = promotion.getTargetRepo();
        MutableStatusHolder status = bridgeToArtifactory.newStatusHolder();
        // Get the build items from the build info
        Set<BuildFileInfo> itemsToMove = null;
        // When no target is given, itemsToMove stays null and only properties and the status
        // update can apply.
        if (isBlank(targetRepo)) {
            // No target repository selected: skip copy / move
            status.status("Skipping build item relocation: no target repository selected.", log);
        } else {
            // Make sure the target repository exists
            assertRepoExists(targetRepo);
            // Collect the artifact descriptors of the build
            itemsToMove = collectItems(buildWrapper, promotion, status);

            // Move the artifacts, if blank then they were not selected for moving
            promoteBuildItems(promotion, status, toRepoPath(itemsToMove));
        }

        // Apply properties on the artifacts
        Map<String, Collection<String>> properties = promotion.getProperties();
        if (Objects.nonNull(properties) && !properties.isEmpty()) {
            // Collect the items to tag with the properties
            Set<BuildRepoPath> modifiedItems = collectModifiedItems(promotion, buildWrapper, targetRepo, status, toRepoPath(itemsToMove));

            if (!modifiedItems.isEmpty()) {
                tagBuildItemsWithProperties(modifiedItems, properties, promotion.isFailFast(), promotion.isDryRun(), status);
            }
        }

        // This runs whether or not items were relocated or tagged.
        performPromotionIfNeeded(status, buildWrapper, promotion);

        appendMessages(promotionResult, status);
        return promotionResult;
    }

    /**
     * Tag the passed build items with the given property map
     */
    private void tagBuildItemsWithProperties(Set<BuildRepoPath> repoPaths, Map<String, Collection<String>> properties, boolean failFast, boolean dryRun, MutableStatusHolder status) {
        for (BuildRepoPath repoPath : repoPaths) {
            if (!permissionService.canAnnotate(repoPath.toString())) {
                status.warn("User doesn't have permissions to annotate '" + repoPath + "'", log);
                // failFast stops at the first path the user cannot annotate, so the remaining
                // paths are left untagged.
                if (failFast) {
                    return;
                }
            } else {
                // In a dry run the permission check still runs, so denied paths are still reported
                // even though nothing is written.
                if (dryRun) {
                    continue;
                }
                bridgeToArtifactory.addProperties(repoPath.toString(), properties);
            }
        }
    }

    /**
     * Retrieve the build from the build read service, returning null
     * instead of raising an exception when it doesn't exist.
     *
     * @param buildRun - A BuildRun instance
     */
    private BuildWrapper getBuild(BuildRun buildRun) {
        BuildWrapper buildWrapper = readService.getBuildInternally(buildRun);
        if (buildWrapper == null || !buildWrapper.isBuildExist()) {
            return null;
        }
        return buildWrapper;
    }

    /**
     * Make sure the target repository exists
     */
    private void assertRepoExists(String targetRepoKey) {
        Optional<BuildRepoDescriptor> repoDesc = bridgeToArtifactory.getRepoDescriptor(targetRepoKey);
        // The && binds tighter than ||, so a repository is accepted when it is local or federated,
        // or when it is a cache; a missing descriptor is always rejected.
        if (repoDesc.isEmpty() || !repoDesc.get().isLocalOrFederated() && !repoDesc.get().isCache()) {
            throw notFoundException("Cannot find target repository by the key '%s'", targetRepoKey);
        }
    }

    /**
     * Collect build items by the settings specified in the passed promotion settings
     */
    private Set<BuildFileInfo> collectItems(BuildWrapper buildWrapper, Promotion promotion, MutableStatusHolder status) {
        Build build = buildWrapper.getBuild();
        Set<BuildFileInfo> itemsToMove = Sets.newHashSet();
        // A build without modules yields an empty set, so nothing is moved or tagged.
        if (Objects.isNull(build) || Objects.isNull(build.getModules())) {
            return itemsToMove;
        }

        if (promotion.isArtifacts()) {
            Set<ArtifactoryBuildArtifact> buildArtifactsInfo = getBuildArtifactsAndVerifyInfo(buildWrapper, promotion, status);
            for (ArtifactoryBuildArtifact artifact : buildArtifactsInfo) {
                itemsToMove.add(artifact.getFileInfo());
            }
        }

        if (promotion.isDependencies()) {
            Map<Dependency, BuildFileInfo> buildDependenciesInfo = dependencyService.getBuildDependenciesFileInfos(buildWrapper);
            verifyAllDependencyInfosExistInMap(build, status, buildDependenciesInfo);
            for (Map.Entry<Dependency, BuildFileInfo> entry : buildDependenciesInfo.entrySet()) {
                Dependency dependency = entry.getKey();
                if (dependency == null) {
                    continue;
                }
                Set<String> dependencyScopes = dependency.getScopes();
                // An empty or null scope filter selects every dependency. When a filter is given,
                // dependencies with no scopes are excluded.
                if (CollectionUtils.isEmpty(promotion.getScopes()) ||
                        dependencyScopes != null && CollectionUtils.containsAny(dependencyScopes, promotion.getScopes())) {
                    itemsToMove.add(entry.getValue());
                }
            }
        }
        return itemsToMove;
    }

    /**
     * Collect only the build artifacts from the build's modules,
     * optionally limited to the promotion's source repository.
     */
    private Set<ArtifactoryBuildArtifact> getBuildArtifactsAndVerifyInfo(BuildWrapper buildWrapper,
                                                                         Promotion promotion,
                                                                         MutableStatusHolder status) {
        List<String> sourceRepositories = Lists.newArrayList();
        // A null source repository results in an empty list, not in a list containing null.
        if (promotion.getSourceRepo() != null) {
            sourceRepositories.add(promotion.getSourceRepo());
        }
        // Get the artifacts info
        Set<ArtifactoryBuildArtifact> buildArtifactsInfo = artifactService.getBuildArtifactsFileInfos(buildWrapper, sourceRepositories, null, false);
        verifyAllArtifactInfosExistInSet(buildWrapper.getBuild(), status, buildArtifactsInfo);
        // The status holder is fresh at this point, so any warning here comes from unresolved
        // artifacts. Aborting now, before dependencies are collected, means nothing has been
        // moved. Missing dependencies never abort the promotion at this step.
        if (status.isWarning() && promotion.isFailFast()) {
            throw badRequestException("Unable to find artifacts of build '%s' #%s from %s repo: aborting promotion.",
                    buildWrapper.getName(), buildWrapper.getNumber(), buildWrapper.getBuildRepo());
        }
        return buildArtifactsInfo;
    }

    /**
     * Modify the promotion target if passed in the context of a virtual repository
     */
    private void handleVirtualRepo(Promotion promotion) {
        if (Objects.nonNull(promotion)) {
            bridgeToArtifactory.getDefaultDeploymentRepoKey(promotion.getTargetRepo()).ifPresent(promotion::setTargetRepo);
        }
    }

    /**
     * Collect the modified items on the build after promotion of items to a different repository
     *
     * @param promotion      - The promotion properties
     * @param targetRepo     - Target repository for the promoted items
     * @param statusHolder   - Status holder to store collection results
     * @param itemsToPromote - Initial set of items scheduled for promotion
     * @return Collection of the items that were modified to contain information about the new location
     */
    private Set<BuildRepoPath> collectModifiedItems(Promotion promotion, BuildWrapper build, String targetRepo,
                                                    MutableStatusHolder statusHolder, Set<BuildRepoPath> itemsToPromote) {
        Set<BuildRepoPath> modifiedItems = Sets.newHashSet();
        if (isBlank(targetRepo)) {
            modifiedItems = toRepoPath(collectItems(build, promotion, statusHolder));
        } else {
            for (BuildRepoPath item : itemsToPromote) {
                modifiedItems.add(new BuildRepoPath(targetRepo, item.getRelativePath()));
            }
        }
        return modifiedItems;
    }

    /**
     * Add the promotion status to the build, unless it should be skipped.
     *
     * @param statusHolder - Add error - in case of failure
     * @param buildWrapper - The build to add status to
     * @param promotion    - Values applied for the new status
     */
    private void performPromotionIfNeeded(MutableStatusHolder statusHolder, BuildWrapper buildWrapper, Promotion promotion) {
        Build build = buildWrapper.getBuild();
        String status = promotion.getStatus();
        // With failFast, any error or warning from collection, relocation or tagging skips the
        // status update. Without failFast, the status is recorded anyway and logged as completed
        // "with errors".
        if (promotion.isFailFast() && (statusHolder.isError() || statusHolder.isWarning())) {
            statusHolder.status("Skipping promotion status update: item promotion was completed with errors and warnings.", log);
        } else if (isBlank(status)) {
            statusHolder.status("Skipping promotion status update: no status received.", log);
        } else {
            PromotionStatusBuilder statusBuilder = new PromotionStatusBuilder(status)
                    .user(bridgeToArtifactory.getCurrentUsername())
                    .repository(promotion.getTargetRepo())
                    .comment(promotion.getComment())
                    .ciUser(promotion.getCiUser());
            String timestamp = promotion.getTimestamp();
            if (isNotBlank(timestamp)) {
                try {
                    // The timestamp is parsed only to validate it, and the original string is
                    // stored. An invalid value records an error and returns before the access
                    // event and interceptor run.
                    ISODateTimeFormat.dateTime().parseMillis(timestamp);
                } catch (Exception e) {
                    statusHolder.error("Skipping promotion status update: invalid\\unparsable timestamp " + timestamp + ".", null, log);
                    return;
                }
                statusBuilder.timestamp(timestamp);
            } else {
                statusBuilder.timestampDate(new Date());
            }
            // Dry run: the status is validated but not stored
            if (promotion.isDryRun()) {
                return;
            }
            txRunner.runTx(() -> addPromotionStatus(buildWrapper, statusBuilder.build()));

            // The outcome reflects every error or warning collected during the promotion, not only
            // the status write.
            String outcome = statusHolder.isError() || statusHolder.isWarning() ? "with errors" : "successfully";
            try {
                String jsonPromotion = OBJECT_MAPPER.writeValueAsString(promotion);
                log.info("Promotion completed {} for build name '{}' and number '{}' under repo '{}' with status of '{}', promotion details: {}",
                        outcome, build.getName(), build.getNumber(), buildWrapper.getBuildRepo(), status, jsonPromotion);
            } catch (JsonProcessingException e) {
                log.warn("Could not parse promotion details: {}", promotion, e);
                log.info("Promotion completed {} for build name '{}' and number '{}' under repo '{}' with status of '{}'",
                        outcome, build.getName(), build.getNumber(), buildWrapper.getBuildRepo(), status);
            } finally {
                bridgeToArtifactory.logAccessEvent(BUILD_PROMOTE, build.getName());
                bridgeToArtifactory.runBuildPromotionInterceptor(promotion, build, buildWrapper.getBuildRepo());
            }
        }
    }

    /**
     * Promote (Copy\ Move) build items as a set to the target build repository.
     *
     * @param promotion   - Promotion properties to handle
     * @param itemsToMove - Items scheduled to promotion
     */
    private void promoteBuildItems(Promotion promotion, MutableStatusHolder status, Set<BuildRepoPath> itemsToMove) {
        String targetRepo = promotion.getTargetRepo();
        boolean dryRun = promotion.isDryRun();
        boolean failFast = promotion.isFailFast();

        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(itemsToMove)) {
            // Distinct BuildRepoPath values that print the same path collapse into one entry here.
            Set<String> repoPaths = itemsToMove.stream().map(BuildRepoPath::toString).collect(Collectors.toSet());
            if (promotion.isCopy()) {
                try {
                    bridgeToArtifactory.copy(repoPaths, targetRepo, status, failFast, dryRun);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    status.error("Error occurred while copying: " + e.getMessage(), e, log);
                }
            } else {
                try {
                    bridgeToArtifactory.move(repoPaths, targetRepo, status, failFast, dryRun);
                } catch (Exception e) {
                    status.error("Error occurred while moving: " + e.getMessage(), e, log);
                }
            }
        }
    }

    /**
     * Warn in the status holder about build artifacts that were not found in the repository,
     * and remove them from the set.
     *
     * @param build               - The build to check information about
     * @param statusHolder        - Store the warning message (if any)
     * @param buildArtifactsInfos - Set of collected build information
     */
    private void verifyAllArtifactInfosExistInSet(Build build, MutableStatusHolder statusHolder,
                                                  Set<ArtifactoryBuildArtifact> buildArtifactsInfos) {
        String artifactNames = buildArtifactsInfos.stream()
                .filter(artifact -> artifact.getFileInfo() == null)
                .map(artifact -> artifact.getArtifact().getName())
                .collect(joining(", "));

        if (isNotBlank(artifactNames)) {
            String message = String.format("Unable to find the following artifacts of build '%s' #%s: %s",
                    build.getName(), build.getNumber(), artifactNames);
            statusHolder.warn(message, log);
        }
        // Unresolved artifacts are reported first and removed afterwards, so they appear in the
        // warning but are never promoted.
        buildArtifactsInfos.removeIf(artifact -> artifact.getFileInfo() == null);
    }

    /**
     * Log (warn) to the status holder in case a dependency was not found in the repository
     *
     * @param build                   The build the log a warning about
     * @param statusHolder            The status holder to enter the message to
     * @param buildDependenciesInfo   Matching, found dependencies for the current build
     */
    private void verifyAllDependencyInfosExistInMap(Build build, MutableStatusHolder statusHolder,
                                                    Map<Dependency, BuildFileInfo> buildDependenciesInfo) {
        List<BuildFileBean> keysToRemove = Lists.newArrayList();

        for (Map.Entry<Dependency, BuildFileInfo> entry : buildDependenciesInfo.entrySet()) {
            if (entry.getValue() == null) {
                String message = "Unable to find dependency '" + entry.getKey().getId() +
                        "' of build '" + build.getName() + "' #" + build.getNumber();
                keysToRemove.add(entry.getKey());
                statusHolder.warn(message, log);
            }
        }
        // Keys are removed only after the loop, because removing entries from the map while
        // iterating its entry set would break the iteration.
        keysToRemove.stream().filter(Objects::nonNull).forEach(buildDependenciesInfo::remove);
    }

    /**
     * Transform the messages hold in the status holder to an iterable list
     * and set it to the result object.
     */
    private void appendMessages(PromotionResult promotionResult, MutableStatusHolder statusHolder) {
        for (StatusEntry statusEntry : statusHolder.getEntries()) {
            promotionResult.messages.add(new PromotionResult.PromotionResultMessages(statusEntry.getLevel().name(),
                    statusEntry.getMessage()));
        }
    }

    /**
     * @param artifacts Set of build file infos, may be null or contain nulls
     * @return a set of build repo path
     */
    private Set<BuildRepoPath> toRepoPath(Set<BuildFileInfo> artifacts) {
        // A null set is treated as empty, which happens when no target repository was given. Files
        // without a repo path are dropped.
        return Optional.ofNullable(artifacts).orElse(Sets.newHashSet()).stream()
                .filter(Objects::nonNull)
                .map(BuildFileInfo::getRepoPath)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Add a promotion record to the given build, either as evidence of an immutable build
     * or by rewriting the build info JSON.
     *
     * @param buildWrapper            A wrapper around the build to add a promotion status
     * @param promotionStatus PromotionStatus to add
     */
    public void addPromotionStatus(BuildWrapper buildWrapper, PromotionStatus promotionStatus) {
        sysConfigService.assertNotArtifactoryColdInstance();
        Build build = buildWrapper.getBuild();
        String name = build.getName();
        String number = build.getNumber();
        String started = build.getStarted();
        String buildRepo = buildWrapper.getBuildRepo();
        String currentUser = bridgeToArtifactory.getCurrentUsername();
        // Immutable builds with evidence enabled keep their build info unchanged. The status goes
        // to the database instead, and this branch does not repeat the upload permission check.
        if (sysConfigService.isEvidenceEnabled() && readService.isImmutableBuild(name, number, started)) {
            // Store the status in the database and create evidence of the promotion
            databaseService.addPromotionStatus(buildWrapper, promotionStatus, currentUser);
            bridgeToArtifactory.createEvidenceForBuildPromotion(buildRepo, name, number, started, promotionStatus);
        } else {
            permissionService.assertUploadPermissions(name, number, started, buildRepo);
            log.debug("Overwriting the .json content of '{}:{}' with new build model including promotion", name, number);
            build.addStatus(promotionStatus);
            BuildRepoPath repoPath = BuildInfoUtils.generateBuildJsonRepoPath(build, buildWrapper.getBuildRepo());
            BuildFileInfo fileInfo = bridgeToArtifactory.getFileInfo(repoPath.toString());
            // Make sure the storage quota allows storing the updated build info
            if (!bridgeToArtifactory.assertStorageQuota(buildRepo, fileInfo.getSize())) {
                String message = String.format("Promotion status update for build %s:%s:%s failed due to storage quota exceeded; build info size: %d",
                        build.getName(), build.getNumber(), build.getStarted(), fileInfo.getSize());
                log.warn(message);
                throw contentTooLargeException(message);
            }
            // Delete the existing build as the system user, so that a user who can
            // promote a build but can't delete it can still replace the build info
            deletePreviousBuildAsSystem(build);
            creationService.createBuild(build, buildRepo);
        }
    }

    /**
     * Delete the previous build information before promoting in the
     * JSON file by system user.
     *
     * @param build - The build to delete
     */
    private void deletePreviousBuildAsSystem(Build build) {
        MutableStatusHolder status = bridgeToArtifactory.newStatusHolder();
        bridgeToArtifactory.doAsSystem(() -> {
            // The build run is looked up inside doAsSystem, so the lookup also runs with system
            // rights, not the caller's.
            BuildRun buildRun = readService.getBuildRunInternally(build.getName(), build.getNumber(), build.getStarted());

            // Delete the build in a new transaction
            log.debug("Invoking Build info deletion");
            txRunner.runTxNew(() -> deletionService.deleteBuild(buildRun, status, false));
        });
        StatusEntry lastError = status.getLastError();
        if (Objects.nonNull(lastError)) {
            log.warn("Couldn't delete build as part of promotion: {}.", lastError.getMessage());
        }
    }
}
