/*
 * Answers a request for one build's info. It resolves which build repository to use and loads a
 * single build run. It then returns that run with a self link or, when a diff number is given, the
 * difference between that run and the latest run with the other number. getBuildInfo drives the
 * flow, and whether diffNumber is blank decides between handleDiffRequest and
 * prepareGetBuildResponse. A missing build or a missing comparison build is thrown as a not-found
 * exception, never returned as null.
 */
package com.jalrenor.build.command;

import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.model.BuildRunComparators;
import com.jalrenor.build.model.api.BuildInfo;
import com.jalrenor.build.model.api.diff.BuildsDiff;
import com.jalrenor.build.service.BuildDiffService;
import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildRepoService;
import com.jalrenor.build.service.BuildUrlService;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.artifactory.exception.factory.ExceptionFactory;
import org.jfrog.build.api.Build;

/**
 * Lombok builds the constructor from the final fields in declaration order, so the names in
 * ConstructorProperties must keep that same order if fields are added or moved.
 */
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"urlService", "repoService", "readService", "diffService"}))
public class BuildGetInfoCommand {
    private final BuildUrlService urlService;
    private final BuildRepoService repoService;
    private final BuildReadService readService;
    private final BuildDiffService diffService;

    @NonNull
    public Serializable getBuildInfo(@NonNull HttpServletRequest request,
                                     @NonNull String buildName,
                                     @NonNull String buildNumber,
                                     @Nullable String buildStarted,
                                     @Nullable String buildRepo,
                                     @Nullable String projectKey,
                                     @Nullable String diffNumber,
                                     boolean slim) {
        // The repo argument is replaced before any lookup, so a null buildRepo with a project key
        // still gives readService a repository. Every later lookup, including the diff lookup,
        // uses this resolved value.
        buildRepo = repoService.getPreferredBuildRepo(buildRepo, projectKey);

        BuildWrapper build = readService.getBuild(buildName, buildNumber, buildStarted, buildRepo);
        if (Objects.isNull(build) || !build.isBuildExist()) {
            // The start time is added to the message only when it is non-blank. For name "app",
            // number "7" and a blank start, the third placeholder gets an empty string.
            throw ExceptionFactory.notFoundException("No build was found for build name: %s, build number: %s %s",
                    buildName, buildNumber, StringUtils.isNotBlank(buildStarted) ? ", build started: " + buildStarted : "");
        }

        // A null, empty or whitespace-only diff counts as no diff, and the plain build response is
        // returned.
        if (StringUtils.isNotBlank(diffNumber)) {
            return handleDiffRequest(build, diffNumber);
        }

        return prepareGetBuildResponse(request, build, slim);
    }

    @NonNull
    private BuildsDiff handleDiffRequest(@NonNull BuildWrapper buildWrapperA, @NonNull String diffNumber) {
        // The literal text "null" is rejected as a bad request instead of being looked up as a
        // build number.
        if ("null".equals(diffNumber)) {
            throw ExceptionFactory.badRequestException("Parameter 'diff' must contain a value, if specified");
        }

        String buildName = buildWrapperA.getName();
        String buildRepo = buildWrapperA.getBuildRepo();

        // The comparison build uses the name and repository of build A with diffNumber as its
        // number. No start time is given, so the latest run with that number is taken.
        BuildWrapper buildWrapperB = readService.getLatestBuildByNameAndNumber(buildName, diffNumber, buildRepo);
        if (Objects.isNull(buildWrapperB) || !buildWrapperB.isBuildExist()) {
            throw ExceptionFactory.notFoundException("No build was found for build name: %s , build number: %s ", buildName, diffNumber);
        }

        Build buildA = buildWrapperA.getBuild();
        Build buildB = buildWrapperB.getBuild();

        // Both runs are loaded again as BuildRun so the shared comparator can order them by start
        // date.
        BuildRun buildRunA = readService.getBuildRunInternally(buildName, buildA.getNumber(), buildA.getStarted());
        BuildRun buildRunB = readService.getBuildRunInternally(buildName, buildB.getNumber(), buildB.getStarted());

        Comparator<BuildRun> buildRunStartDateComparator = BuildRunComparators.getBuildStartDateComparator();
        // The requested build must not have started before the one it is compared with. A negative
        // result rejects the request, while an equal start date gives 0 and passes.
        if (buildRunStartDateComparator.compare(buildRunA, buildRunB) < 0) {
            throw ExceptionFactory.badRequestException("Build number should be greater than the build number to compare against");
        }

        return diffService.getBuildsDiff(buildA, buildB);
    }

    @NonNull
    private BuildInfo prepareGetBuildResponse(@NonNull HttpServletRequest request,
                                              @NonNull BuildWrapper buildWrapper,
                                              boolean slim) {
        Build build = buildWrapper.getBuild();
        if (slim) {
            // In slim mode the Build from the wrapper is changed in place: its modules become an
            // empty list and its properties become null, before it is put into the response.
            build.setModules(List.of());
            build.setProperties(null);
        }
        BuildInfo buildInfo = new BuildInfo();
        String buildRepo = buildWrapper.getBuildRepo();
        // The self link is built from the build's own name and number and from the wrapper's
        // repository, not from the request arguments.
        buildInfo.slf = urlService.getBuildInfoHref(request, build.getName(), build.getNumber(), buildRepo);
        buildInfo.buildInfo = build;
        return buildInfo;
    }
}
