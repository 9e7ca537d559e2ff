/*
 * Turns optional raw string parameters into a build search filter, runs a case-insensitive search
 * by build name, and maps each found build id to a response entry. Time bounds, row limit and
 * offset are parsed here. The limit is capped by the configured per-user query limit, and an
 * unparsable limit or a bad offset raises a bad-request error. Each entry holds the start time as
 * epoch millis and ISO text, any release bundles, and a delete flag.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.BuildId;
import com.jalrenor.build.acl.model.BuildsSearchFilter;
import com.jalrenor.build.model.BuildIdImpl;
import com.jalrenor.build.model.BuildReleaseBundle;
import com.jalrenor.build.model.api.BuildIdInfo;
import com.jalrenor.build.model.api.BuildIdReleaseBundle;
import com.jalrenor.build.model.api.BuildIdResponse;
import com.jalrenor.build.model.api.BuildIdSearchResults;
import com.jalrenor.build.service.BuildPermissionService;
import com.jalrenor.build.service.BuildRepoService;
import com.jalrenor.build.service.BuildSearchService;
import com.jalrenor.build.service.BuildSysConfigService;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.util.Date;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.joda.time.format.ISODateTimeFormat;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.artifactory.exception.factory.ExceptionFactory.badRequestException;

@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"repoService", "searchService", "permissionService", "sysConfigService"})))
public class BuildSearchIdsByNameUiCommand {

    // Set through the Lombok-generated constructor, whose ConstructorProperties names match these
    // fields.
    private final BuildRepoService repoService;
    private final BuildSearchService searchService;
    private final BuildPermissionService permissionService;
    private final BuildSysConfigService sysConfigService;

    // Every argument may be null or blank; defaults come from the helper methods below, and
    // orderBy and direction go to the filter unchanged.
    @NonNull
    public BuildIdResponse searchBuildIdsByName(@Nullable String buildName, @Nullable String buildRepo, @Nullable String projectKey,
            @Nullable String orderBy, @Nullable String direction, @Nullable String before, @Nullable String after,
            @Nullable String numOfRows, @Nullable String offset) {
        BuildsSearchFilter filter = BuildsSearchFilter.builder()
                .name(buildName)
                .buildRepo(repoService.getBuildRepoForSearch(buildRepo, projectKey))
                .projectKey(projectKey)
                .before(parseEpoch(before))
                .after(parseEpoch(after))
                .limit(resolveLimit(numOfRows))
                .offset(resolveOffset(offset))
                .orderBy(orderBy)
                .sortOrder(direction)
                .build();
        BuildIdSearchResults searchResults = searchService.findBuildIDsByNameCaseInsensitive(filter);
        return toBuildIdResponse(searchResults);
    }

    @NonNull
    private BuildIdResponse toBuildIdResponse(@NonNull BuildIdSearchResults searchResults) {
        BuildIdResponse buildIdResponse = new BuildIdResponse();
        searchResults.getBuilds().stream()
                .map(this::toBuildIdInfo)
                .forEach(buildIdResponse::add);
        // The offset comes from the search results rather than from the requested value.
        buildIdResponse.setOffset(searchResults.getOffset());
        return buildIdResponse;
    }

    @NonNull
    private BuildIdInfo toBuildIdInfo(@NonNull BuildId build) {
        Date startedDate = build.getStartedDate();
        // A build without a start date gets time 0, so lastBuildTime prints the epoch instant.
        long time = startedDate != null ? startedDate.getTime() : 0L;
        // Only BuildIdImpl instances carry release bundles; other BuildId implementations yield an
        // empty list.
        Set<BuildReleaseBundle> releaseBundles = build instanceof BuildIdImpl buildId ? buildId.getReleaseBundles() : Set.of();

        return BuildIdInfo.builder()
                .buildName(build.getName())
                .lastBuildTime(ISODateTimeFormat.dateTime().print(time))
                .buildRepo(build.getBuildRepo())
                .time(time)
                .lastBuildNumber(build.getNumber())
                .releaseBundles(releaseBundles.stream()
                        .map(releaseBundle -> new BuildIdReleaseBundle(releaseBundle.repoKey(), releaseBundle.name()))
                        .toList())
                .canDelete(canDelete(build))
                .build();
    }

    /**
     * If the skip-delete-permission-check setting is on, don't check delete permission for each build id.
     */
    private boolean canDelete(@NonNull BuildId build) {
        // Short-circuits: when the skip setting is on, the permission service is not called and
        // every build is marked deletable.
        return sysConfigService.isBuildUiSkipDeletePermissionCheck() ||
                permissionService.canDeleteBuild(build.getName(), build.getNumber(), build.getStarted(), build.getBuildRepo());
    }

    private long parseEpoch(@Nullable String epoch) {
        // Blank means no bound and gives 0. A non-numeric value makes Long.parseLong throw
        // NumberFormatException, which is not caught here.
        return isNotBlank(epoch) ? Long.parseLong(epoch) : 0L;
    }

    private long resolveLimit(@Nullable String numOfRows) {
        long userSearchLimit = sysConfigService.getSearchUserQueryLimit();
        long limit;

        try {
            // A blank value becomes Long.MAX_VALUE so the cap below reduces it to the configured
            // limit.
            limit = isNotBlank(numOfRows) ? Long.parseLong(numOfRows) : Long.MAX_VALUE;
        } catch (NumberFormatException e) {
            throw badRequestException(
                    "The num_of_rows value must be a number between %d and %d, but received: '%s'. Please provide a valid number within the specified range",
                    0, userSearchLimit, numOfRows);
        }

        // With a user limit of 1000, "50" gives min(50, 1000) = 50, blank gives 1000, and "-5"
        // gives max(-5, 1000) = 1000.
        return limit < 0 ? Math.max(limit, userSearchLimit) : Math.min(limit, userSearchLimit);
    }

    private long resolveOffset(@Nullable String offset) {
        if (isBlank(offset)) {
            return 0;
        }
        long parsedOffset;
        try {
            parsedOffset = Long.parseLong(offset);
        } catch (NumberFormatException e) {
            throw badRequestException("The offset value must be greater than or equal to 0 but received: '%s'", offset);
        }
        // A negative offset gets the same bad-request message as a non-numeric one.
        if (parsedOffset < 0) {
            throw badRequestException("The offset value must be greater than or equal to 0 but received: '%s'", offset);
        }

        return parsedOffset;
    }
}
