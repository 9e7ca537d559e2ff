package com.jalrenor.build.command.ui;

import com.jalrenor.build.model.api.ContinueBuildDto;
import com.jalrenor.build.model.api.ContinueBuildFilter;
import com.jalrenor.build.model.api.GeneralBuildInfo;
import com.jalrenor.build.service.BuildPermissionService;
import com.jalrenor.build.service.BuildRepoService;
import com.jalrenor.build.service.BuildSearchService;
import com.jalrenor.build.util.BuildContinueTranslator;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.commons.continues.ContinueResult;
import org.jfrog.commons.continues.util.Direction;

/**
 * Command class responsible for retrieving a paginated list of build names.
 * <p>
 * The paging technique used in this implementation is the 'continue paging' approach.
 * <p>
 * This command handles the retrieval of build names in a paginated fashion,
 * providing both the build names and metadata required for continue paging (total record count and continue state).
 */
@Slf4j
@RequiredArgsConstructor
public class BuildGetAllNamesPagedUiCommand {

    private final BuildRepoService repoService;
    private final BuildSearchService searchService;
    private final BuildPermissionService permissionService;

    /**
     * Retrieves a paginated list of build names, ordered by build name ascending.
     *
     * @param params Map containing query parameters:
     *               - projectKey: Optional project identifier used for the permission check (falls back to "default")
     * @return ContinueResult containing the list of build names and the next continue state
     * @throws NullPointerException if params is null
     */
    @NonNull
    public ContinueResult<String> getAllBuildNamesPaged(@NonNull Map<String, String[]> params) {
        // The permission check runs before any query, so a denied caller triggers no search and no
        // count.
        permissionService.assertCanViewBuildPermissions(resolveProjectKey(params));
        ContinueBuildDto continueBuildDto = new ContinueBuildDto(params,
                projectKey -> repoService.getBuildInfoRepoKeyByProject(projectKey, true));
        // Order and direction are always forced to build name ascending, overriding whatever the
        // params carry, because the next continue state is taken from the last name on the page.
        continueBuildDto.setOrderBy(ContinueBuildFilter.OrderBy.BUILD_NAME.name());
        continueBuildDto.setDirection(Direction.ASC);
        ContinueBuildFilter filter = BuildContinueTranslator.toBuildFilter(continueBuildDto);
        ContinueResult<String> result = createBuildNamesContinueResult(filter);
        result.setTotalRequiredDataAmount(getTotalRequiredBuilds(filter));
        return result;
    }

    /**
     * Executes the build names retrieval query and constructs the continue result with pagination metadata.
     * <p>
     * This method:
     * 1. Retrieves distinct build names using the filter
     * 2. Converts them to GeneralBuildInfo objects
     * 3. Creates continue state for the next page if there is a full page of results
     * 4. Extracts just the build names for the final result
     *
     * @param filter The ContinueBuildFilter containing all search criteria
     * @return ContinueResult with build names and the next continue state
     */
    @NonNull
    private ContinueResult<String> createBuildNamesContinueResult(@NonNull ContinueBuildFilter filter) {
        List<String> names = searchService.getDistinctBuildNamesPaging(filter);
        List<GeneralBuildInfo> generalBuildInfoList = names.stream().map(this::toGeneralBuildInfo).toList();
        String nextContinueState = null;
        // A next state is produced only when the page is exactly full; with limit 10, a final page
        // of exactly 10 names still yields a state, so the following request may return an empty
        // page.
        if (generalBuildInfoList.size() == filter.getLimit()) {
            GeneralBuildInfo last = generalBuildInfoList.getLast();
            nextContinueState = BuildContinueTranslator.buildIdToBase64(last);
        }
        List<String> buildNames = generalBuildInfoList.stream().map(generalBuildInfo -> generalBuildInfo.getBuildName()).toList();
        return new ContinueResult<>(nextContinueState, buildNames);
    }

    /**
     * Determines if and how to count the total matching builds for pagination metadata.
     * <p>
     * Counts only on the first page (no continue state), returning null for subsequent pages.
     *
     * @param filter The ContinueBuildFilter containing search criteria
     * @return Total count of matching build names if available, null for subsequent pages
     */
    @Nullable
    private Long getTotalRequiredBuilds(@NonNull ContinueBuildFilter filter) {
        // The total is counted only for the first page, which has no continue build id; later
        // pages report null, so the first page's total is the only one returned.
        return Objects.isNull(filter.getContinueBuildId()) ?
                Long.valueOf(searchService.getDistinctBuildNamesCount(filter)) :
                null;
    }

    /**
     * Creates a minimal GeneralBuildInfo object containing only the build name.
     * <p>
     * This is used as an intermediate step in the paging process.
     * Other fields of GeneralBuildInfo are left with default/unknown values
     * as this endpoint only needs to return build names.
     *
     * @param buildName The name of the build
     * @return GeneralBuildInfo object with build name and default values for other fields
     */
    @NonNull
    private GeneralBuildInfo toGeneralBuildInfo(@NonNull String buildName) {
        // Time is set to -1 as a placeholder, since only the name feeds both the continue state
        // and the result.
        return GeneralBuildInfo.builder()
                .buildName(buildName)
                .time(-1L)
                .build();
    }

    @NonNull
    private String resolveProjectKey(@NonNull Map<String, String[]> params) {
        String[] values = params.get("projectKey");
        // Only the first projectKey value is used; a missing, empty or blank value falls back to
        // "default", e.g. projectKey=["  "] checks "default".
        String projectKey = values != null && values.length > 0 ? values[0] : null;
        return StringUtils.isBlank(projectKey) ? "default" : projectKey;
    }
}
