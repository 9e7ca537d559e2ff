/*
 * Promotes one build run. Name and number are checked for blankness, optionally URL-decoded, and
 * the repository is resolved. The run with the latest start date among those matching name, number
 * and repository is then passed, with the promotion request, to the promotion service. The
 * service's result is returned as given.
 */
package com.jalrenor.build.command;

import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.model.api.PromotionResult;
import com.jalrenor.build.service.BuildPromotionService;
import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildRepoService;
import com.jalrenor.build.util.BuildServiceUtils;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import java.beans.ConstructorProperties;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.artifactory.exception.factory.ExceptionFactory;
import org.jfrog.build.api.release.Promotion;

/**
 * The names in ConstructorProperties must match the order of the three final fields below.
 */
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"repoService", "readService", "promotionService"}))
public class BuildPromoteCommand {
    private final BuildRepoService repoService;
    private final BuildReadService readService;
    private final BuildPromotionService promotionService;

    @NonNull
    public PromotionResult promote(@NonNull HttpServletRequest request,
                                   @NonNull Promotion promotion,
                                   @NonNull String buildName,
                                   @NonNull String buildNumber,
                                   @Nullable String buildRepo,
                                   @Nullable String projectKey) {
        // Blankness is checked on the raw values, before any decoding.
        validateInput(buildName, buildNumber);

        // Decoding URL-encoded params
        if (BuildServiceUtils.shouldDecodeParams(request)) {
            // Decoding runs only when BuildServiceUtils says the request needs it. URLDecoder
            // turns %xx sequences into UTF-8 characters and '+' into a space, so "my%20build"
            // becomes "my build".
            buildName = URLDecoder.decode(buildName, StandardCharsets.UTF_8);
            buildNumber = URLDecoder.decode(buildNumber, StandardCharsets.UTF_8);
        }

        buildRepo = repoService.getPreferredBuildRepo(buildRepo, projectKey);

        // The resolved repository is passed on as non-null, because getLatestBuildRun declares it
        // @NonNull.
        BuildRun buildRun = getLatestBuildRun(buildName, buildNumber, buildRepo);

        return promotionService.promoteBuild(buildRun, promotion);
    }

    @NonNull
    private BuildRun getLatestBuildRun(@NonNull String buildName,
                                       @NonNull String buildNumber,
                                       @NonNull String buildRepo) {
        BuildRun latestBuildRun = null;
        // Keeps the run with the strictly later start date. When two runs have the same date, the
        // one met first in the set is kept. For runs started at 10:00 and 11:00, the 11:00 run is
        // chosen.
        Set<BuildRun> buildRuns = readService.searchBuildsByNameAndNumberInternal(buildName, buildNumber, buildRepo);
        for (BuildRun buildRun : buildRuns) {
            if (Objects.isNull(latestBuildRun) || latestBuildRun.getStartedDate().before(buildRun.getStartedDate())) {
                latestBuildRun = buildRun;
            }
        }

        // If the search returns an empty set, latestBuildRun stays null and the request fails as
        // not found, naming the repository searched.
        if (Objects.isNull(latestBuildRun)) {
            throw ExceptionFactory.notFoundException(
                    "Cannot find a build by the name: %s, number: %s, repo: %s", buildName, buildNumber, buildRepo);
        }

        return latestBuildRun;
    }

    // Blank means null, empty or whitespace only, so " " is rejected as well.
    private void validateInput(@NonNull String buildName, @NonNull String buildNumber) {
        if (StringUtils.isBlank(buildName)) {
            throw ExceptionFactory.badRequestException("Build name cannot be blank");
        }

        if (StringUtils.isBlank(buildNumber)) {
            throw ExceptionFactory.badRequestException("Build number cannot be blank");
        }
    }
}
