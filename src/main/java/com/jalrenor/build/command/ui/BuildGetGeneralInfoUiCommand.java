/*
 * Looks up the general information of one build run and copies it into the UI model. The start
 * time is optional: when the date is given, it is parsed as a long and formatted, and otherwise
 * null is passed to the module service. If the service finds nothing, the lookup becomes a
 * not-found error, and a found record is copied field by field.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.api.BuildGeneralInfo;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.model.api.GeneralBuildInfo;
import com.jalrenor.build.service.BuildModuleService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import static org.artifactory.exception.factory.ExceptionFactory.notFoundException;

@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties(value = {"repoService", "moduleService"}))
public class BuildGetGeneralInfoUiCommand {

    private final BuildRepoService repoService;

    private final BuildModuleService moduleService;

    @NonNull
    public GeneralBuildInfo getBuildGeneralInfo(@NonNull String buildName, @NonNull String buildNumber, @Nullable String date,
                                                @Nullable String buildRepo) {
        String normalisedRepo = repoService.normaliseBuildRepoName(buildRepo);
        // A blank or null date gives a null start time. A non-numeric value such as "abc" makes
        // Long.parseLong throw NumberFormatException, which propagates from this method uncaught.
        String buildStarted = StringUtils.isNotBlank(date)
                ? BuildInfoUtils.formatBuildTime(Long.parseLong(date))
                : null;

        BuildGeneralInfo generalInfo = moduleService.getBuildGeneralInfo(
                buildName,
                buildNumber,
                buildStarted,
                normalisedRepo
        );

        if (generalInfo == null) {
            // StringUtils.defaultString turns a null start time into "", so the message ends in
            // "name:number-" when no date was given.
            throw notFoundException("Failed to locate build %s:%s-%s", buildName, buildNumber, StringUtils.defaultString(buildStarted));
        }

        return toGeneralBuildInfo(generalInfo);
    }

    // Copies every field explicitly, mapping getIsBuildFullView onto buildFullView. A field added
    // to BuildGeneralInfo reaches GeneralBuildInfo only if a matching builder call is added here.
    @NonNull
    private GeneralBuildInfo toGeneralBuildInfo(@NonNull BuildGeneralInfo generalInfo) {
        return GeneralBuildInfo.builder()
                .buildName(generalInfo.getBuildName())
                .buildNumber(generalInfo.getBuildNumber())
                .ciUrl(generalInfo.getCiUrl())
                .releaseStatus(generalInfo.getReleaseStatus())
                .agent(generalInfo.getAgent())
                .buildAgent(generalInfo.getBuildAgent())
                .lastBuildTime(generalInfo.getLastBuildTime())
                .duration(generalInfo.getDuration())
                .principal(generalInfo.getPrincipal())
                .artifactoryPrincipal(generalInfo.getArtifactoryPrincipal())
                .url(generalInfo.getUrl())
                .buildRepo(generalInfo.getBuildRepo())
                .time(generalInfo.getTime())
                .buildStat(generalInfo.getBuildStat())
                .buildFullView(generalInfo.getIsBuildFullView())
                .canManage(generalInfo.getCanManage())
                .canDelete(generalInfo.getCanDelete())
                .sha256(generalInfo.getSha256())
                .vcs(generalInfo.getVcs())
                .build();
    }
}
