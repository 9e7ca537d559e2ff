package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.BuildId;
import com.jalrenor.build.model.api.ContinueBuildDto;
import com.jalrenor.build.model.api.ContinueBuildFilter;
import com.jalrenor.build.model.api.GeneralBuildInfo;
import com.jalrenor.build.service.BuildPermissionService;
import com.jalrenor.build.service.BuildRepoService;
import com.jalrenor.build.service.BuildSearchService;
import com.jalrenor.build.service.BuildSysConfigService;
import com.jalrenor.build.util.BuildContinueTranslator;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.jfrog.commons.continues.ContinueResult;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Command class responsible for the UI list of all builds: the latest run of each build name, continue-paged.
 * <p>
 * Request parameters (see {@link ContinueBuildDto}): the paging ones, {@code orderBy} (default by build date),
 * {@code direction}, {@code searchStr} (part of the build name) and {@code projectKey} (the build-info repository of
 * that project; none = the default one, {@code all} = every repository).
 */
@Slf4j
@RequiredArgsConstructor
public class BuildGetAllUiCommand {

    private final BuildRepoService repoService;
    private final BuildSearchService searchService;
    private final BuildSysConfigService sysConfigService;
    private final BuildPermissionService permissionService;

    /**
     * Retrieves one page of the latest builds the user may read, one per build name and repository.
     *
     * @param params the request parameters
     * @return the page, the continue state of the next page (null on the last page) and, on the first page, the
     * number of build names
     */
    @NonNull
    public ContinueResult<GeneralBuildInfo> getAllBuilds(@NonNull Map<String, String[]> params) {
        // A project key is resolved to its build-info repository, and the lookup is asked to check
        // that the project exists.
        ContinueBuildDto continueBuildDto = new ContinueBuildDto(params,
                projectKey -> repoService.getBuildInfoRepoKeyByProject(projectKey, true));
        ContinueBuildFilter filter = BuildContinueTranslator.toBuildFilter(continueBuildDto);

        List<BuildId> builds = searchService.getLatestBuildIDsPaging(filter);
        // The host's pattern is never null; one formatter serves every row of the page.
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(sysConfigService.getDateTimeFormat());
        List<GeneralBuildInfo> generalBuildInfoList = builds.stream()
                .map(build -> toGeneralBuildInfo(build, dateTimeFormatter))
                .toList();

        // a full page means there may be more builds to continue from
        String nextContinueState = null;
        // The size test alone would also match an empty list when the limit is 0, and getLast
        // would then throw. With limit 20, an exactly full last page of 20 rows still yields a
        // continue state; the next request then returns 0 rows and a null state.
        if (CollectionUtils.isNotEmpty(generalBuildInfoList) && generalBuildInfoList.size() == filter.getLimit()) {
            // The state encodes the last row of this page, so the row order must stay as the
            // search returned it.
            nextContinueState = BuildContinueTranslator.buildIdToBase64(generalBuildInfoList.getLast());
        }

        ContinueResult<GeneralBuildInfo> result = new ContinueResult<>(nextContinueState, generalBuildInfoList);
        // the total is counted on the first page only, as the names page does
        if (Objects.isNull(filter.getContinueBuildId())) {
            // Counts distinct build names under the same filter, not the rows of this page. Later
            // pages leave the total unset.
            result.setTotalRequiredDataAmount((long) searchService.getDistinctBuildNamesCount(filter));
        }
        return result;
    }

    @NonNull
    private GeneralBuildInfo toGeneralBuildInfo(@NonNull BuildId build, @NonNull DateTimeFormatter dateTimeFormatter) {
        Date startedDate = build.getStartedDate();
        // A run without a start date shows as epoch 0, printed in the host's pattern, instead of
        // failing the whole page.
        long time = startedDate != null ? startedDate.getTime() : 0L;
        return GeneralBuildInfo.builder()
                .buildName(build.getName())
                .buildNumber(build.getNumber())
                .buildRepo(build.getBuildRepo())
                .time(time)
                .lastBuildTime(dateTimeFormatter.print(time))
                .canDelete(canDelete(build))
                .build();
    }

    /**
     * If the skip-delete-permission-check setting is on, don't check delete permission for each build.
     */
    private boolean canDelete(@NonNull BuildId build) {
        // When the setting is on, the check stops here and no permission lookup runs for the row.
        // Otherwise each listed build costs one lookup.
        return sysConfigService.isBuildUiSkipDeletePermissionCheck() ||
                permissionService.canDeleteBuild(build.getName(), build.getNumber(), build.getStarted(), build.getBuildRepo());
    }
}
