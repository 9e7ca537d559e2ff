/*
 * Builds the response listing the latest build runs of a build repository. getAllBuilds resolves
 * the repository from the optional repo and project keys, sets the self link, then fills the list
 * from the database's latest-builds-by-name query, keeping only runs that pass the basic-read
 * permission check. An empty list raises a not-found exception instead of being returned.
 */
package com.jalrenor.build.command;

import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.model.api.Builds;
import com.jalrenor.build.service.BuildDatabaseService;
import com.jalrenor.build.service.BuildPermissionService;
import com.jalrenor.build.service.BuildRepoService;
import com.jalrenor.build.service.BuildUrlService;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.artifactory.exception.factory.ExceptionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class BuildGetAllCommand {

    private static final Logger log = LoggerFactory.getLogger(BuildGetAllCommand.class);
    private final BuildUrlService urlService;
    private final BuildRepoService repoService;
    private final BuildDatabaseService databaseService;
    private final BuildPermissionService permissionService;

    @NonNull
    public Builds getAllBuilds(@NonNull HttpServletRequest request, @Nullable String buildRepoKey, @Nullable String projectKey) {
        Builds builds = new Builds();
        // Reassigning the parameter makes the self link and the database query both use the
        // resolved repository, not the raw argument.
        buildRepoKey = repoService.getPreferredBuildRepo(buildRepoKey, projectKey);

        // set self href
        builds.slf = urlService.getBaseBuildsHref(request) + BuildUrlService.getBuildRepoRelativeHref(buildRepoKey);

        // populate builds
        populateBuilds(builds, buildRepoKey);

        // This also fires when builds exist but every one was filtered out by permissions, so
        // unreadable builds are reported the same as missing ones.
        if (builds.builds.isEmpty()) {
            throw ExceptionFactory.notFoundException("No builds were found");
        }

        return builds;
    }

    private void populateBuilds(@NonNull Builds builds, @NonNull String buildRepoKey) {
        List<BuildRun> latestBuildsByName = databaseService.getLatestBuildsByName(buildRepoKey);

        // Filtering happens before adding, so entries keep the query's order minus any the caller
        // cannot read.
        latestBuildsByName.stream().filter(permissionService::isBuildBasicRead).forEach(buildRun -> addBuild(buildRun, builds));
    }

    private static void addBuild(BuildRun buildRun, Builds builds) {
        // The link is relative and built from the build name alone; the run's start time goes in
        // as the second field.
        String buildHref = BuildUrlService.getBuildRelativeHref(buildRun.getName());
        Builds.Build build = new Builds.Build(buildHref, buildRun.getStarted());
        builds.builds.add(build);
    }
}
