package com.jalrenor.build.service;

import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildId;
import com.jalrenor.build.acl.model.BuildsSearchFilter;
import com.jalrenor.build.acl.model.GeneralBuild;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.model.BuildIdImpl;
import com.jalrenor.build.model.BuildPaginatedResult;
import com.jalrenor.build.model.api.BuildIdSearchResults;
import com.jalrenor.build.model.api.BuildVersionSearchResults;
import com.jalrenor.build.model.api.ContinueBuildFilter;
import com.jalrenor.build.search.BuildPaginatedAdaptiveSearchService;
import com.jalrenor.build.search.BuildPaginatedSearchService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.jfrog.common.StreamSupportUtils;

@Slf4j
public class BuildSearchService {
    private final BuildDatabaseService databaseService;
    private final BuildPermissionService permissionService;
    private final BuildPaginatedSearchService<GeneralBuild> paginatedSearchService;
    private final BuildPaginatedAdaptiveSearchService<BuildId> paginatedAdaptiveSearchService;

    public BuildSearchService(@NonNull BuildBridgeToArtifactory bridgeToArtifactory, @NonNull BuildPermissionService permissionService, @NonNull BuildDatabaseService databaseService, @NonNull BuildSysConfigService sysConfigService) {
        this.permissionService = permissionService;
        this.databaseService = databaseService;
        this.paginatedSearchService = new BuildPaginatedSearchService<>(databaseService::getBuildNumbersByBuildName,
                build -> bridgeToArtifactory.isAdmin() || filterVersionByPermissions(build));
        this.paginatedAdaptiveSearchService = new BuildPaginatedAdaptiveSearchService<>(databaseService::getLatestBuildIDsByNameCaseInsensitive,
                sysConfigService.getBuildSearchMaxBatchSize(),
                b -> permissionService.hasBasicReadPermissionForAllBuilds() ||
                        permissionService.canReadBuild(b.getName(), b.getNumber(), b.getStarted(), b.getBuildRepo()));
    }

    private boolean filterVersionByPermissions(GeneralBuild buildVersion) {
        return permissionService.isBuildBasicRead(buildVersion.getBuildName(), buildVersion.getBuildNumber(),
                BuildInfoUtils.formatBuildTime(buildVersion.getBuildDate()), buildVersion.getBuildRepo());
    }

    /**
     * For each builds in the DB - returns list of latest build IDs paged(using ContinueFilter)
     *
     * @param buildFilter Pagination filter
     * @return the list of the latest build Ids the user is allowed to see
     */
    public List<BuildId> getLatestBuildIDsPaging(ContinueBuildFilter buildFilter) {
        return iterateFetchFromDb(databaseService::getLatestBuildIDsPaging,
                build -> permissionService.isBuildBasicRead(build.getName(), build.getNumber(), build.getStarted(), build.getBuildRepo()),
                buildId -> buildId,
                buildFilter);
    }

    /**
     * For all builds in the DB - returns the page of build names paging(using ContinueFilter)
     *
     * @param buildFilter Pagination filter
     * @return the page distinct build names the user is allowed to see
     */
    public List<String> getDistinctBuildNamesPaging(ContinueBuildFilter buildFilter) {
        // Return a page of build names paged (using ContinueFilter)
        return iterateFetchFromDb(databaseService::getDistinctBuildNamesPaging,
                build -> true,
                buildName -> new BuildIdImpl(-1L, buildName, null, -1L, null),
                buildFilter);
    }

    public int getDistinctBuildNamesCount(ContinueBuildFilter continueBuildFilter) {
        return databaseService.getDistinctBuildNamesCount(continueBuildFilter);
    }

    /**
     * Returns distinct BuildIds of the latest builds for a given search filter. Query is not case-sensitive
     *
     * @param buildSearchFilter includes the buildName, page size and continue token
     * @return A page of distinct BuildIds the user is allowed to see
     */
    public BuildIdSearchResults findBuildIDsByNameCaseInsensitive(BuildsSearchFilter buildSearchFilter) {
        BuildPaginatedResult<BuildId> pagedResult = paginatedAdaptiveSearchService.search(buildSearchFilter);
        List<BuildId> builds = pagedResult.data();
        databaseService.populateReleaseBundleNames(builds);
        return BuildIdSearchResults.builder().builds(builds).offset(pagedResult.offset()).build();
    }

    /**
     * Returns builds for a given search filter
     *
     * @param filter includes the buildName, page size and continue token
     * @return A page of BuildVersions the user is allowed to see
     */
    @NonNull
    public BuildVersionSearchResults getBuildVersions(@NonNull BuildsSearchFilter filter) {
        BuildPaginatedResult<GeneralBuild> pagedResult = paginatedSearchService.search(filter);

        populateLatestPromotionStatuses(pagedResult.data());

        return BuildVersionSearchResults.builder()
                .builds(pagedResult.data())
                .offset(pagedResult.offset())
                .build();
    }

    private void populateLatestPromotionStatuses(@NonNull List<GeneralBuild> builds) {
        List<Long> buildIds = builds.stream().map(GeneralBuild::getBuildId).toList();
        Map<Long, String> buildIdsToPromotionStatuses = databaseService.getLatestPromotionStatusForBuildIds(buildIds);
        builds.forEach(build -> build.setStatus(buildIdsToPromotionStatuses.get(build.getBuildId())));
    }



    /**
     * Returns a page of builds with a given name that the user is allowed to see.
     *
     * @param buildName   name of the build
     * @param buildRepo   using build repo for search
     * @param buildFilter includes the buildName, page size and continue token
     * @return A page of builds with a given name, the user is allowed to see
     */
    public List<GeneralBuild> getBuildForName(String buildName, String buildRepo, ContinueBuildFilter buildFilter) {
        return iterateFetchFromDb(continuePageBuildFilter -> databaseService.getBuildForName(buildName, buildRepo, continuePageBuildFilter),
                build -> permissionService.isBuildBasicRead(build.getBuildName(), build.getBuildNumber(), BuildInfoUtils.formatBuildTime(build.getBuildDate()), build.getBuildRepo()),
                generalBuild -> new BuildIdImpl(generalBuild.getBuildId(), generalBuild.getBuildName(), generalBuild.getBuildNumber(), generalBuild.getBuildDate(), generalBuild.getBuildRepo())
                , buildFilter);
    }

    /**
     * Implements the logic for iterative fetching data from DB.
     * While permission filtering leaves fewer results than requested and the DB still returns entities, fetches the
     * next batch after the last fetched entity.
     *
     * @param fetchFunction                    fetching function from DB
     * @param permissionPredicate              permission filter predicate
     * @param castingNextContinueBuildFunction in order to fetch more data from DB and filter them again
     * @param continueBuildFilter              paging filter
     * @return the list of generic entities after permission filtration
     */
    private <T> List<T> iterateFetchFromDb(Function<ContinueBuildFilter, List<T>> fetchFunction, Predicate<T> permissionPredicate,
                                           Function<T, BuildId> castingNextContinueBuildFunction,
                                           ContinueBuildFilter continueBuildFilter) {
        BuildId continueBuild = continueBuildFilter.getContinueBuildId();
        boolean needToFetchFromDB = true;
        List<T> result = new ArrayList<>();
        ContinueBuildFilter nextBuildFilter = new ContinueBuildFilter(continueBuildFilter);
        // In case some builds are filtered out by permissions,
        // we need maintain the number of the results from limit parameter
        // So in case it is not enough we call for database but only when we have the continue build
        while (needToFetchFromDB) {
            nextBuildFilter.setLimit(continueBuildFilter.getLimit() * 3L);
            nextBuildFilter.setContinueBuildId(continueBuild);
            List<T> itemsFromDb = fetchFunction.apply(nextBuildFilter);
            List<T> currentIterationList = StreamSupportUtils.stream(itemsFromDb)
                    .filter(permissionPredicate)
                    .limit(continueBuildFilter.getLimit() - result.size())
                    .toList();
            result.addAll(currentIterationList);

            if (CollectionUtils.isNotEmpty(itemsFromDb) && result.size() < continueBuildFilter.getLimit()) {
                continueBuild = castingNextContinueBuildFunction.apply(itemsFromDb.get(itemsFromDb.size() - 1));
                log.debug("Calling database again to fetch builds after '{}'", continueBuild.getName());
            } else {
                needToFetchFromDB = false;
            }
        }
        return result;
    }

}
