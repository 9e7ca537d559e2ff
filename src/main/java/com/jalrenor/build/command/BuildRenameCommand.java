/*
 * Renames every build run of one name within a resolved repository. It decodes the old name when
 * needed, resolves the repository, checks the input and the name-level delete permission, then
 * checks each run. Per run, it needs delete permission under the old name, upload permission under
 * the new name, and a mutable run. All checks finish before renameBuildsAsync is called, so one
 * failing run stops the whole rename before it starts.
 */
package com.jalrenor.build.command;

import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.service.BuildPermissionService;
import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildRenameService;
import com.jalrenor.build.service.BuildRepoService;
import com.jalrenor.build.util.BuildServiceUtils;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import java.beans.ConstructorProperties;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.artifactory.exception.factory.ExceptionFactory;

/**
 * The warning is suppressed for the block lambda in renameBuilds, which could be written as a
 * single expression.
 */
@SuppressWarnings("CodeBlock2Expr")
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"repoService", "readService", "renameService", "permissionService"}))
public class BuildRenameCommand {
    private final BuildRepoService repoService;
    private final BuildReadService readService;
    private final BuildRenameService renameService;
    private final BuildPermissionService permissionService;

    public void renameBuilds(@NonNull HttpServletRequest request,
                             @NonNull String buildName,
                             @NonNull String buildNameNew,
                             @Nullable String buildRepo,
                             @Nullable String projectKey) {
        // Decoding URL-encoded build name
        if (BuildServiceUtils.shouldDecodeParams(request)) {
            // Only the old name is decoded; buildNameNew is used exactly as received.
            buildName = URLDecoder.decode(buildName, StandardCharsets.UTF_8);
        }

        buildRepo = repoService.getPreferredBuildRepo(buildRepo, projectKey);
        // Validation runs after the repository is resolved because the name-level
        // delete-permission check needs that repository.
        validateInput(buildName, buildNameNew, buildRepo);

        // A name with no runs in the repository is reported as not found instead of renaming
        // nothing.
        Set<BuildRun> buildsToRename = readService.searchBuildsByName(buildName, buildRepo);
        if (buildsToRename.isEmpty()) {
            throw ExceptionFactory.notFoundException("Unable to find Build name: '%s', repo: '%s' ", buildName, buildRepo);
        }

        // The first run that fails a check throws. Later runs are not checked and no rename is
        // scheduled.
        buildsToRename.forEach(build -> {
            validatePermissions(build, buildNameNew);
        });

        // The rename runs asynchronously, so this method returns before any run is renamed. The
        // service gets only the name and repository, not the checked set, and finds the runs
        // itself.
        renameService.renameBuildsAsync(buildName, buildNameNew, buildRepo);
    }

    private void validateInput(@NonNull String buildName,
                               @NonNull String buildNameNew,
                               @NonNull String buildRepo) {
        if (StringUtils.isBlank(buildName)) {
            throw ExceptionFactory.badRequestException("Please state the name of the build to be renamed");
        }

        if (StringUtils.isBlank(buildNameNew)) {
            throw ExceptionFactory.badRequestException("Please state a new name for the selected builds");
        }

        // The comparison is case-sensitive, so renaming "App" to "app" passes this check.
        if (buildName.equals(buildNameNew)) {
            throw ExceptionFactory.badRequestException("Same name specified as 'from' and 'to'. Can't rename a build to the same name");
        }

        if (!permissionService.canDeleteBuildName(buildName, buildRepo)) {
            throw ExceptionFactory.forbiddenException("User is not authorized to delete build info. Build delete permission is needed");
        }
    }

    private void validatePermissions(@NonNull BuildRun build, @NonNull String buildNameNew) {
        String name = build.getName();
        String number = build.getNumber();
        String started = build.getStarted();
        String repo = build.getBuildRepo();

        permissionService.assertDeletePermissions(name, number, started, repo);
        // Upload permission is checked for the new name with the run's existing number, start time
        // and repository, since the run will have that identity after the rename.
        permissionService.assertUploadPermissions(buildNameNew, number, started, repo);
        readService.assertMutable(name, number, started);
    }
}
