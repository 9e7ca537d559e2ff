/*
 * Turns a build name and raw text query parameters into one page of build versions for the UI. The
 * public method parses and validates the parameters into a search filter, runs the search, and
 * maps each result to a response entry that carries an ISO-formatted time and a per-build delete
 * flag. A malformed number or a negative offset throws a bad-request exception before the search
 * runs. Delete permission is checked for each build unless system config switches that check off.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.BuildsSearchFilter;
import com.jalrenor.build.acl.model.GeneralBuild;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.model.api.BuildNumberInfo;
import com.jalrenor.build.model.api.BuildNumbersResponse;
import com.jalrenor.build.model.api.BuildVersionSearchResults;
import com.jalrenor.build.service.BuildPermissionService;
import com.jalrenor.build.service.BuildRepoService;
import com.jalrenor.build.service.BuildSearchService;
import com.jalrenor.build.service.BuildSysConfigService;

import jakarta.annotation.Nullable;


import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.artifactory.exception.factory.ExceptionFactory;
import org.joda.time.format.ISODateTimeFormat;

@Slf4j
@RequiredArgsConstructor
public class BuildSearchVersionsByNameUiCommand {

    private final BuildRepoService repoService;
    private final BuildSearchService searchService;
    private final BuildPermissionService permissionService;
    private final BuildSysConfigService sysConfigService;

    @NonNull
    public BuildNumbersResponse searchBuildVersionsByName(@NonNull String buildName, @Nullable String buildRepo,
                                                          @Nullable String orderBy, @Nullable String direction,
                                                          @Nullable String before, @Nullable String after,
                                                          @Nullable String numOfRows, @Nullable String offset) {
        // Any of the parse helpers can throw a bad-request exception while the filter is being
        // built, so an invalid parameter stops the request before the search service is called.
        BuildsSearchFilter filter = BuildsSearchFilter.builder()
                .name(buildName)
                .buildRepo(repoService.normaliseBuildRepoName(buildRepo))
                .before(parseEpoch(before))
                .after(parseEpoch(after))
                .limit(resolveLimit(numOfRows))
                .offset(resolveOffset(offset))
                .orderBy(orderBy)
                .sortOrder(direction)
                .build();

        BuildVersionSearchResults searchResults = searchService.getBuildVersions(filter);
        return toBuildNumbersResponse(searchResults);
    }

    @NonNull
    private BuildNumbersResponse toBuildNumbersResponse(@NonNull BuildVersionSearchResults searchResults) {
        BuildNumbersResponse response = new BuildNumbersResponse();
        searchResults.getBuilds().stream()
                .map(this::toBuildNumberInfo)
                .forEach(response::add);
        // The offset comes from the search results rather than from the request, so the response
        // reports whatever offset the search service returns.
        response.setOffset(searchResults.getOffset());
        return response;
    }

    @NonNull
    private BuildNumberInfo toBuildNumberInfo(@NonNull GeneralBuild build) {
        // Both buildTime and time come from the same build date: one as an ISO date-time string,
        // the other as the raw value.
        return BuildNumberInfo.builder()
                .buildRepo(build.getBuildRepo())
                .buildNumber(build.getBuildNumber())
                .ciUrl(build.getCiUrl())
                .buildTime(ISODateTimeFormat.dateTime().print(build.getBuildDate()))
                .buildStat(build.getStatus())
                .time(build.getBuildDate())
                .canDelete(canDelete(build))
                .build();
    }

    private boolean canDelete(@NonNull GeneralBuild build) {
        // The OR short-circuits, so when config skips the permission check, permissionService is
        // never called for any row.
        return sysConfigService.isBuildUiSkipDeletePermissionCheck() ||
                permissionService.canDeleteBuild(build.getBuildName(),
                        build.getBuildNumber(),
                        BuildInfoUtils.formatBuildTime(build.getBuildDate()),
                        build.getBuildRepo());
    }

    /**
     * A null or blank value becomes 0, "1700000000000" parses as is, and "abc" throws a
     * bad-request exception that quotes the received value.
     */
    private long parseEpoch(@Nullable String value) {
        try {
            return StringUtils.isNotBlank(value) ? Long.parseLong(value) : 0;
        } catch (NumberFormatException e) {
            throw ExceptionFactory.badRequestException("The before and after values must be valid numbers, but received: '%s'", value);
        }
    }

    /**
     * Takes the smaller of the requested count and the configured default. With a configured limit
     * of 500, "1000" gives 500, "20" gives 20, and a blank value gives 500.
     */
    private long resolveLimit(@Nullable String numOfRows) {
        int defaultLimit = sysConfigService.getSearchUserQueryLimit();
        int limit;
        try {
            limit = StringUtils.isNotBlank(numOfRows) ? Integer.parseInt(numOfRows) : defaultLimit;
        } catch (NumberFormatException e) {
            throw ExceptionFactory.badRequestException("The num_of_rows value must be a valid number, but received: '%s'", numOfRows);
        }
        // The requested row count never exceeds the configured query limit
        return Math.min(limit, defaultLimit);
    }

    /**
     * A blank or null offset gives 0 and "10" gives 10. Both "-1" and "x" throw a bad-request
     * exception with the same message, one from the range check and one from the parse failure.
     */
    private long resolveOffset(@Nullable String offset) {
        if (StringUtils.isBlank(offset)) {
            return 0;
        }

        long parsedOffset;
        try {
            parsedOffset = Long.parseLong(offset);
        } catch (NumberFormatException e) {
            throw ExceptionFactory.badRequestException("The offset value must be greater than or equal to 0 but received: '%s'", offset);
        }

        if (parsedOffset < 0) {
            throw ExceptionFactory.badRequestException("The offset value must be greater than or equal to 0 but received: '%s'", offset);
        }

        return parsedOffset;
    }
}
