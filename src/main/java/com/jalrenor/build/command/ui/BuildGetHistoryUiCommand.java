/*
 * Returns one page of a named build's history for the UI, together with a continuation token for
 * the following page. The request parameters become a ContinueBuildDto and then a filter. That
 * filter drives the search and also supplies the page limit. Each build found is mapped to a
 * display record whose date text follows the system's configured date-time pattern. A token is
 * produced from the last record only when the page is full.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.GeneralBuild;
import com.jalrenor.build.model.api.ContinueBuildDto;
import com.jalrenor.build.model.api.ContinueBuildFilter;
import com.jalrenor.build.model.api.GeneralBuildInfo;
import com.jalrenor.build.service.BuildRepoService;
import com.jalrenor.build.service.BuildSearchService;
import com.jalrenor.build.service.BuildSysConfigService;
import com.jalrenor.build.util.BuildContinueTranslator;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.jfrog.commons.continues.ContinueResult;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties(value = {"repoService", "searchService", "sysConfigService"}))
public class BuildGetHistoryUiCommand {

    private final BuildRepoService repoService;
    private final BuildSearchService searchService;
    private final BuildSysConfigService sysConfigService;

    @NonNull
    public ContinueResult<GeneralBuildInfo> getBuildHistory(@NonNull String buildName, @Nullable String buildRepo,
                                                            @NonNull Map<String, String[]> params) {
        String normalisedRepo = repoService.normaliseBuildRepoName(buildRepo);

        ContinueBuildDto continueBuildDto = new ContinueBuildDto(params,
                projectKey -> repoService.getBuildInfoRepoKeyByProject(projectKey, true));
        ContinueBuildFilter filter = BuildContinueTranslator.toBuildFilter(continueBuildDto);

        List<GeneralBuild> builds = searchService.getBuildForName(buildName, normalisedRepo, filter);
        List<GeneralBuildInfo> generalBuildInfoList = builds.stream()
                .map(this::toGeneralBuildInfo)
                .toList();

        // a full page means there may be more builds to continue from
        String nextContinueState = null;
        // The emptiness check keeps getLast from running on an empty list, which would throw. For
        // example, with a limit of 20, twenty results give a token from the twentieth build.
        // Nineteen results leave the token null, which marks the final page.
        if (CollectionUtils.isNotEmpty(generalBuildInfoList) && generalBuildInfoList.size() == filter.getLimit()) {
            GeneralBuildInfo last = generalBuildInfoList.getLast();
            nextContinueState = BuildContinueTranslator.buildIdToBase64(last);
        }

        return new ContinueResult<>(nextContinueState, generalBuildInfoList);
    }

    @NonNull
    private GeneralBuildInfo toGeneralBuildInfo(@NonNull GeneralBuild build) {
        // The formatter is rebuilt for every build from the current configured pattern. Each row
        // therefore uses whatever format the configuration returns at that moment.
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(sysConfigService.getDateTimeFormat());
        return GeneralBuildInfo.builder()
                .buildNumber(build.getBuildNumber())
                .lastBuildTime(dateTimeFormatter.print(build.getBuildDate()))
                .releaseStatus(build.getStatus())
                .ciUrl(build.getCiUrl())
                .time(build.getBuildDate())
                .buildStat("Modules-" + build.getNumOfModules()
                        + ", Artifacts-" + build.getNumOfArtifacts()
                        + ", Dependencies-" + build.getNumOfDependencies())
                .build();
    }
}
