package com.jalrenor.build.service;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.api.BuildRetentionWorkItem;
import com.jalrenor.build.model.BuildRunComparators;
import com.jalrenor.build.util.BuildServiceUtils;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.artifactory.common.status.MutableStatusHolder;
import org.artifactory.exception.http.NotFoundException;
import org.jfrog.build.api.BuildRetention;

@Slf4j
@AllArgsConstructor
public class BuildRetentionService {

    private final BuildBridgeToArtifactory bridgeToArtifactory;
    private final BuildDeletionService deletionService;
    private final BuildPermissionService permissionService;
    private final BuildReadService readService;
    private final BuildSysConfigService sysConfigService;

    public MutableStatusHolder discardOldBuilds(String buildName, String buildRepo, BuildRetention buildRetention, boolean async) {
        MutableStatusHolder status = bridgeToArtifactory.newStatusHolder();
        if (!sysConfigService.isBuildRetentionEnabled()) {
            log.debug("Unable to execute Build Retention for build '{}' from '{}' repo. Build Retention is disabled.", buildName, buildRepo);
            status.setActivateLogging(false);
            status.warn("Unable to execute Build Retention for build '" + buildName + "'. Build Retention is disabled.", 400, log);
            return status;
        }
        if (buildRetention.getMinimumBuildDate() != null) {
            discardOldBuildsByDate(buildName, buildRepo, buildRetention, status, async);
        }
        if (buildRetention.getCount() > -1) {
            discardOldBuildsByCount(buildName, buildRepo, buildRetention, status, async);
        }
        return status;
    }

    /**
     * discard old builds (by date), by a given date
     *
     * @param buildName   of the build
     * @param buildRepo   of the build
     * @param discard     old builds
     * @param status      status holder
     * @param async       delete build artifacts asyncronically
     */
    private void discardOldBuildsByDate(String buildName, String buildRepo, BuildRetention discard, MutableStatusHolder status, boolean async) {
        LocalDate minimumBuildDate = BuildServiceUtils.convertToLocalDate(discard.getMinimumBuildDate());
        log.debug("Discarding builds older than {}", minimumBuildDate);
        if (!permissionService.canDeleteBuildName(buildName, buildRepo)) {
            warnUserNotPermittedToDeleteBuilds(buildName, buildRepo);
            return;
        }
        Set<BuildRun> buildRuns = readService.searchBuildsByNameInternally(buildName, buildRepo);
        for (BuildRun buildRun : buildRuns) {
            log.debug("Checking if build '{}' '{}' from {} repo should be discarded by date", buildRun.getName(), buildRun.getNumber(), buildRun.getBuildRepo());
            if (isBuildPromotedOrPinned(discard, buildRun)) {
                continue;
            }
            if (BuildServiceUtils.convertToLocalDate(buildRun.getStartedDate()).isBefore(minimumBuildDate)) {
                log.info("Removing build '{}' that was started at '{}' from {} repo", buildRun.getName(), buildRun.getStarted(), buildRun.getBuildRepo());
                doDeleteBuild(buildRun, status, discard.isDeleteBuildArtifacts(), async);
            }
        }
        log.debug("Done discarding old builds by date");
    }

    /**
     * discard old builds (by count), by give count number
     *
     * @param buildName   of builds
     * @param buildRepo   of builds
     * @param discard     old builds
     * @param status      status holder
     * @param async       delete build artifacts asyncronically
     */
    private void discardOldBuildsByCount(String buildName, String buildRepo, BuildRetention discard, MutableStatusHolder status, boolean async) {
        // a count of 0 will delete all old builds (keep 0 latest)
        if (discard.getCount() < 0) {
            log.debug("Negative count received '{}', ignoring retention count", discard.getCount());
            return;
        }
        log.debug("Discarding old build by count ({})", discard.getCount());
        if (!permissionService.canDeleteBuildName(buildName, buildRepo)) {
            warnUserNotPermittedToDeleteBuilds(buildName, buildRepo);
            return;
        }
        Set<BuildRun> buildRuns = readService.searchBuildsByNameInternally(buildName, buildRepo);
        if (buildRuns.size() < discard.getCount()) {
            log.debug("Found {} build runs which is less than {}. Not discarding any builds", buildRuns.size(), discard.getCount());
            return;
        }
        List<BuildRun> discardCandidates = Lists.newArrayList();
        for (BuildRun candidate : buildRuns) {
            log.debug("Checking if build '{}' '{}' from {} repo should be discarded by count", candidate.getName(), candidate.getNumber(), candidate.getBuildRepo());
            if (isBuildPromotedOrPinned(discard, candidate)) {
                continue;
            }
            discardCandidates.add(candidate);
        }
        Comparator<BuildRun> comparator = Collections.reverseOrder(BuildRunComparators.getBuildStartDateComparator());
        Collections.sort(discardCandidates, comparator);
        Iterable<BuildRun> buildInfosToDiscard = Iterables.skip(discardCandidates, discard.getCount());
        for (BuildRun buildRun : buildInfosToDiscard) {
            log.info("Removing build '{}' #'{}' from {} repo", buildRun.getName(), buildRun.getNumber(), buildRun.getBuildRepo());
            doDeleteBuild(buildRun, status, discard.isDeleteBuildArtifacts(), async);
        }
        log.debug("Done discarding old builds by count");
    }

    private void warnUserNotPermittedToDeleteBuilds(String buildName, String buildRepo) {
        log.warn("User '{}' is not permitted to delete builds under {} : {}. Skipping deletion of old builds.", bridgeToArtifactory.getCurrentUsername(), buildRepo, buildName);
    }

    private void doDeleteBuild(@NonNull BuildRun build, @NonNull MutableStatusHolder status, boolean deleteArtifacts, boolean async) {
        if (async) {
            deletionService.deleteBuildAsync(new BuildRetentionWorkItem(build, deleteArtifacts));
        } else {
            try {
                deletionService.deleteBuild(build, status, deleteArtifacts, true);
            } catch (NotFoundException e) {
                log.info("No build to discard: {}/{} from {}", build.getName(), build.getNumber(), build.getBuildRepo());
            } catch (Exception e) {
                String name = build.getName();
                String number = build.getNumber();
                String repo = build.getBuildRepo();
                String message = String.format("Failed deleting build %s/%s from %s: %s", name, number, repo, e.getMessage());
                status.error(message, e, log);
                log.error(message, e);
            }
        }
    }

    private boolean isBuildPromotedOrPinned(BuildRetention buildRetention, BuildRun buildRun) {
        if (buildToDiscardWasPromoted(buildRun)) {
            log.info("Build '{}' '{}' from {} repo will not be discarded since " +
                    "it has been promoted in it's past.", buildRun.getName(), buildRun.getNumber(), buildRun.getBuildRepo());
            return true;
        }
        if (buildToDiscardIsPinned(buildRun, buildRetention)) {
            log.info("Build '{}' '{}' from {} repo will not be discarded since it is pinned",
                    buildRun.getName(), buildRun.getNumber(), buildRun.getBuildRepo());
            return true;
        }
        return false;
    }

    /**
     * check if build number is in exclusion params (ie list of buildNumbers we should no discard)
     */
    private boolean buildToDiscardIsPinned(BuildRun buildRun, BuildRetention buildRetention) {
        return buildRetention.getBuildNumbersNotToBeDiscarded().contains(buildRun.getNumber());
    }

    /**
     * check if build was promoted so we should not delete it
     */
    private boolean buildToDiscardWasPromoted(BuildRun buildRun) {
        return StringUtils.isNotBlank(buildRun.getReleaseStatus());
    }
}
