/*
 * Lists the runs of one build name as a BuildsByName response. The repository is resolved, the
 * runs are searched by name, and an empty result becomes a not-found error. Otherwise a self link
 * is built from the request's base builds URL plus the name and repo paths, and each run adds an
 * entry holding its number path and start time.
 */
package com.jalrenor.build.command;

import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.model.api.BuildsByName;
import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildRepoService;
import com.jalrenor.build.service.BuildUrlService;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Set;
import java.util.SortedSet;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.artifactory.exception.factory.ExceptionFactory;

@AllArgsConstructor
public class BuildGetByNameCommand {

    private final BuildUrlService urlService;
    private final BuildRepoService repoService;
    private final BuildReadService readService;

    @NonNull
    public BuildsByName getBuildsByName(@NonNull HttpServletRequest request, @NonNull String buildName, @Nullable String buildRepoKey,
                                        @Nullable String projectKey) {
        BuildsByName builds = new BuildsByName();
        buildRepoKey = repoService.getPreferredBuildRepo(buildRepoKey, projectKey);

        // get build runs by name
        SortedSet<BuildRun> buildsByName = readService.searchBuildsByName(buildName, buildRepoKey);
        // Not-found is raised before any URL work, so the response object built above is
        // discarded.
        if (buildsByName.isEmpty()) {
            throw ExceptionFactory.notFoundException("No build was found for build name: %s", buildName);
        }

        // populate builds
        String baseBuildUrl = urlService.getBaseBuildsHref(request);
        // The self link is a plain concatenation of the base href, the build-name path and the
        // repo path, in that order, using the resolved repo key.
        builds.slf = baseBuildUrl + BuildUrlService.getBuildRelativeHref(buildName) +
                BuildUrlService.getBuildRepoRelativeHref(buildRepoKey);
        populateBuilds(buildsByName, builds);
        return builds;
    }

    private void populateBuilds(@NonNull Set<BuildRun> buildRuns, @NonNull BuildsByName builds) {
        // Entries are appended in the sorted set's iteration order, so the response list follows
        // that ordering.
        for (BuildRun buildRun : buildRuns) {
            String versionHref = BuildUrlService.getBuildNumberRelativeHref(buildRun.getNumber());
            BuildsByName.Build build = new BuildsByName.Build(versionHref, buildRun.getStarted());
            builds.buildsNumbers.add(build);
        }
    }
}
