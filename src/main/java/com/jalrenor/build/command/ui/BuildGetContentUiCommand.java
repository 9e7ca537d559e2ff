/*
 * Returns one page of a build's releasable items together with the total number of matches. It
 * picks the build repository from the repository and project keys. It then loads the exact run
 * when a start time is given, or the latest run for that name and number otherwise, and raises
 * not-found if no build exists. The collected items are filtered by search term, counted, sorted
 * and cut to the page given by offset and limit.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.model.api.BuildContentResponse;
import com.jalrenor.build.model.api.BuildReleasableModel;
import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildReleasableCollector;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.util.Comparator;
import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.artifactory.exception.factory.ExceptionFactory;

/**
 * Returns the releasable content associated with a build, supporting pagination and search.
 */

@Slf4j
@RequiredArgsConstructor
public class BuildGetContentUiCommand {
    /**
     * The default is used when the limit is missing, unparsable or negative, and any larger
     * request is capped at the maximum.
     */
    private static final int DEFAULT_LIMIT = 10;
    private static final int MAX_LIMIT = 200;

    private final BuildRepoService repoService;
    private final BuildReadService readService;
    private final BuildReleasableCollector releasableCollector;

    @NonNull
    public BuildContentResponse getBuildContent(@NonNull String buildName, @NonNull String buildNumber, @Nullable String buildStarted, @Nullable String repositoryKey, @Nullable String projectKey, @Nullable String offset, @Nullable String limit, @Nullable String searchTerm, @Nullable String orderBy, boolean orderAsc) {
        String buildRepo = repoService.getPreferredBuildRepo(repositoryKey, projectKey);
        BuildWrapper buildWrapper = getBuildWrapper(buildName, buildNumber, buildStarted, buildRepo);
        // A wrapper that exists but reports no build is treated the same as no wrapper and also
        // becomes a not-found error.
        if (buildWrapper == null || !buildWrapper.isBuildExist()) {
            throw ExceptionFactory.notFoundException("Could not find build '%s' #%s", buildName, buildNumber);
        }

        List<BuildReleasableModel> releasables = releasableCollector.collect(buildWrapper, buildRepo);
        // The match is a case-sensitive substring test, and items with a null name never match.
        if (StringUtils.isNotBlank(searchTerm)) {
            releasables = releasables.stream()
                    .filter(item -> item.getName() != null && item.getName().contains(searchTerm))
                    .toList();
        }
        // The total is taken after filtering but before paging, so the UI can show the full match
        // count next to a single page.
        long total = releasables.size();
        releasables = sortReleasables(releasables, orderBy, orderAsc);
        int offsetValue = parseNonNegativeInt(offset, 0);
        // For example, "500" gives 200, "-5" or "abc" gives 10, and "0" gives 0, which returns an
        // empty page.
        int limitValue = Math.min(parseNonNegativeInt(limit, DEFAULT_LIMIT), MAX_LIMIT);
        releasables = paginate(releasables, offsetValue, limitValue);
        return BuildContentResponse.builder()
                .releasables(releasables)
                .total(total)
                .build();
    }

    /**
     * A non-blank start time selects that exact run and is passed to the lookup unchanged;
     * otherwise the latest run with that name and number is used.
     */
    @Nullable
    private BuildWrapper getBuildWrapper(@NonNull String buildName, @NonNull String buildNumber, @Nullable String buildStarted, @NonNull String buildRepo) {
        if (StringUtils.isNotBlank(buildStarted)) {
            BuildRun buildRun = readService.getBuildRun(buildName, buildNumber, buildStarted, buildRepo);
            return buildRun == null ? null : readService.getBuild(buildRun);
        }
        return readService.getLatestBuildByNameAndNumber(buildName, buildNumber, buildRepo);
    }

    /**
     * Sorts by name when orderBy is "name" in any case, and by package type for any other or null
     * value, ignoring letter case. Nulls sort last in ascending order. Because reversed() flips
     * the whole comparator, nulls come first in descending order.
     */
    @NonNull
    private List<BuildReleasableModel> sortReleasables(@NonNull List<BuildReleasableModel> releasables, @Nullable String orderBy, boolean orderAsc) {
        Comparator<BuildReleasableModel> comparator;
        if ("name".equalsIgnoreCase(orderBy)) {
            comparator = Comparator.comparing(BuildReleasableModel::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        } else {
            comparator = Comparator.comparing(BuildReleasableModel::getPackageType, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        }
        if (!orderAsc) {
            comparator = comparator.reversed();
        }
        return releasables.stream()
                .sorted(comparator)
                .toList();
    }

    /**
     * An offset at or past the end gives an empty list. Otherwise it returns a subList view; with
     * 25 items, offset 20 and limit 10, the end index is min(30, 25) = 25, giving items 20 to 24.
     */
    @NonNull
    private List<BuildReleasableModel> paginate(@NonNull List<BuildReleasableModel> releasables, int offset, int limit) {
        if (offset >= releasables.size()) {
            return List.of();
        }
        int endIndex = Math.min(offset + limit, releasables.size());
        return releasables.subList(offset, endIndex);
    }

    /**
     * Blank, unparsable and negative inputs all return the default, so callers never see an
     * exception or a negative number from here.
     */
    private int parseNonNegativeInt(@Nullable String value, int defaultValue) {
        if (StringUtils.isNotBlank(value)) {
            try {
                int parsed = Integer.parseInt(value);
                return parsed >= 0 ? parsed : defaultValue;
            } catch (NumberFormatException ignored) {
                // fallback to default when parsing fails
            }
        }
        return defaultValue;
    }
}
