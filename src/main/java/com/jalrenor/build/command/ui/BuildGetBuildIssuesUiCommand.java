/*
 * Locates one build run and returns the issues it affected, mapped to UI models. The repository
 * name is normalised, and a non-blank start value is parsed as a long and formatted by
 * BuildInfoUtils into the start-date form passed to the read service. A missing build becomes a
 * not-found error.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.model.api.IssueModel;
import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.artifactory.exception.factory.ExceptionFactory;
import org.jfrog.build.api.Issues;

/**
 * Returns the list of issues affected by a build.
 */

@Slf4j
@RequiredArgsConstructor
public class BuildGetBuildIssuesUiCommand {
    private final BuildRepoService repoService;
    private final BuildReadService readService;

    @NonNull
    public List<IssueModel> getBuildIssues(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted, @Nullable String buildRepo) {
        String buildRepository = repoService.normaliseBuildRepoName(buildRepo);
        // Blank start text leaves the date null, so the read service is called without a start
        // date.
        String buildStartDate = StringUtils.isNotBlank(buildStarted) ? BuildInfoUtils.formatBuildTime(Long.parseLong(buildStarted)) : null;
        BuildWrapper buildWrapper = readService.getBuild(buildName, buildNumber, buildStartDate, buildRepository);
        if (buildWrapper == null) {
            // defaultString swaps a null start date for empty text, so the message ends in
            // "name:number-" rather than "null".
            throw ExceptionFactory.notFoundException("Failed to locate build %s:%s-%s", buildName, buildNumber, StringUtils.defaultString(buildStartDate));
        }
        return populateIssues(buildWrapper.getBuild().getIssues());
    }

    @NonNull
    private List<IssueModel> populateIssues(@Nullable Issues issues) {
        // Null issues or a null affected list both yield an empty immutable list, so callers never
        // receive null.
        if (issues == null || issues.getAffectedIssues() == null) {
            return List.of();
        }
        return issues.getAffectedIssues().stream().map(IssueModel::from).toList();
    }
}
