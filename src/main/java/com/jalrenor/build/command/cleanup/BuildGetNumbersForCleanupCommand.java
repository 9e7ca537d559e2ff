/*
 * Returns a page of build numbers for one build in a project's build-info repository, limited to
 * builds started before a required cutoff. The request is validated and the caller's project-admin
 * rights are checked before anything is read. Absent options are given defaults, and the database
 * service is then queried. Each returned record, with its release bundles, is mapped to an API
 * entry, and each bundle's project key is derived from its repository key. The response carries
 * the start time of the last entry as the point from which a following request can continue.
 */
package com.jalrenor.build.command.cleanup;

import com.jalrenor.build.model.BuildNumberBundleRecord;
import com.jalrenor.build.model.BuildNumberRecord;
import com.jalrenor.build.model.api.BuildNumbersModel;
import com.jalrenor.build.model.api.cleanup.BuildBundleEntry;
import com.jalrenor.build.model.api.cleanup.BuildNumberEntry;
import com.jalrenor.build.model.api.cleanup.BuildNumbersResponse;
import com.jalrenor.build.service.BuildDatabaseService;
import com.jalrenor.build.service.BuildProjectService;
import com.jalrenor.build.service.BuildRepoService;

import java.util.List;
import java.util.Objects;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.artifactory.exception.factory.ExceptionFactory;

/**
 * Build command to get the build numbers to cleanup.
 */
@Slf4j
@RequiredArgsConstructor
public class BuildGetNumbersForCleanupCommand {
    /**
     * These maximums are checked in validateNumbersModel, and the defaults apply only when the
     * request leaves the value null.
     */
    private static final long BUILD_NUMBERS_LIMIT_MAX = 5000;
    private static final long BUILD_NUMBERS_LIMIT_DEFAULT = 1000;
    private static final long BUILD_NUMBERS_BUNDLES_LIMIT_MAX = 1000;
    private static final long BUILD_NUMBERS_BUNDLES_LIMIT_DEFAULT = 20;

    private final BuildRepoService repoService;
    private final BuildProjectService projectService;
    private final BuildDatabaseService databaseService;

    @NonNull
    public BuildNumbersResponse getBuildNumbers(@NonNull BuildNumbersModel numbers) {
        // Validate the request body content.
        validateNumbersModel(numbers);
        log.info("Received build numbers request: {}", numbers);

        Long bundlesLimit = numbers.getReleaseBundlesLimit();
        String repoKey = repoService.getBuildInfoRepoKeyByProject(numbers.getProject(), false);
        // Null options are filled in here: startedAfter becomes 0, limit becomes 1000 and the
        // bundles limit becomes 20. A null excludeInReleaseBundles counts as false through
        // BooleanUtils.isTrue.
        List<BuildNumberRecord> buildNumbers = databaseService.getBuildNumbers(
                repoKey, numbers.getBuildName(), numbers.getStartedBefore(), BooleanUtils.isTrue(numbers.getExcludeInReleaseBundles()),
                Objects.isNull(numbers.getStartedAfter()) ? 0 : numbers.getStartedAfter(),
                Objects.isNull(numbers.getLimit()) ? BUILD_NUMBERS_LIMIT_DEFAULT : numbers.getLimit(),
                Objects.isNull(bundlesLimit) ? BUILD_NUMBERS_BUNDLES_LIMIT_DEFAULT : bundlesLimit
        );
        List<BuildNumberEntry> buildNumbersEntries = buildNumbers.stream().map(this::newBuildNumberEntry).toList();
        // If the entries have start times 100, 250 and 400, nextStartedAfter is 400. An empty page
        // yields 0, the same value as the default startedAfter.
        long nextStartedAfter = buildNumbersEntries.isEmpty() ? 0 : buildNumbersEntries.getLast().getStarted();
        return new BuildNumbersResponse(repoKey, numbers.getBuildName(), buildNumbersEntries, nextStartedAfter);
    }

    private void validateNumbersModel(@NonNull BuildNumbersModel numbers) {
        if (StringUtils.isBlank(numbers.getBuildName())) {
            throw ExceptionFactory.badRequestException("Name is required");
        }
        if (StringUtils.isBlank(numbers.getProject())) {
            throw ExceptionFactory.badRequestException("Project is required");
        }
        if (numbers.getStartedBefore() == null) {
            throw ExceptionFactory.badRequestException("Started before is required");
        }
        Long limit = numbers.getLimit();
        // Both bounds are inclusive, so 1 and 5000 pass while 0 and 5001 are rejected. A null
        // limit skips the check and later falls back to 1000.
        if (limit != null && (limit < 1 || limit > BUILD_NUMBERS_LIMIT_MAX)) {
            throw ExceptionFactory.badRequestException("Limit must be between 1 and %d", BUILD_NUMBERS_LIMIT_MAX);
        }
        Long bundlesLimit = numbers.getReleaseBundlesLimit();
        // This uses the same inclusive check as above, but against 1000: a bundles limit of 1000
        // passes and 1001 fails.
        if (bundlesLimit != null && (bundlesLimit < 1 || bundlesLimit > BUILD_NUMBERS_BUNDLES_LIMIT_MAX)) {
            throw ExceptionFactory.badRequestException("Bundles limit must be between 1 and %d", BUILD_NUMBERS_BUNDLES_LIMIT_MAX);
        }

        // The admin check runs only after every field check has passed, so malformed requests get
        // a bad request first.
        projectService.verifyProjectAdmin(numbers.getProject());
    }

    @NonNull
    private BuildNumberEntry newBuildNumberEntry(@NonNull BuildNumberRecord buildNumber) {
        // Number, start time and creator are copied straight from the record, and its bundle list
        // is mapped entry by entry in its existing order.
        return new BuildNumberEntry(
                buildNumber.getBuildNumber(), buildNumber.getStarted(), buildNumber.getCreatedBy(),
                buildNumber.getBundles().stream().map(this::newBuildBundleEntry).toList()
        );
    }

    @NonNull
    private BuildBundleEntry newBuildBundleEntry(@NonNull BuildNumberBundleRecord bundle) {
        // Extract the project key from the release bundle repository name.
        return new BuildBundleEntry(
                projectService.extractProjectKeyFromReleaseBundleRepoKey(bundle.getBundleRepo()),
                bundle.getBundleName(), bundle.getBundleVersion()
        );
    }
}
