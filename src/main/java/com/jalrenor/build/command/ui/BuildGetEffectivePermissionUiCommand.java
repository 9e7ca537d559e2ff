/*
 * Returns the effective permissions on one build run. It normalises the repo, formats the build
 * date, asserts that the caller can manage the build, and then reads the permissions. Unlike the
 * group variant, it has no blank check and relies on Lombok's generated null checks for the
 * non-null parameters.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.api.permission.BuildPermissionsModel;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.service.BuildPermissionService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import static org.artifactory.exception.factory.ExceptionFactory.badRequestException;

@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties(value = {"repoService", "permissionService"}))
public class BuildGetEffectivePermissionUiCommand {

    private final BuildRepoService repoService;
    private final BuildPermissionService permissionService;

    @NonNull
    public BuildPermissionsModel getEffectivePermission(
            @NonNull String buildName,
            @NonNull String buildNumber,
            @NonNull String buildDate,
            @Nullable String buildRepo
    ) {
        String normalisedRepo = repoService.normaliseBuildRepoName(buildRepo);
        String buildStarted = formatBuildStarted(buildDate);
        // The management check must stay ahead of the permission read, so a caller who fails it
        // sees no permission data.
        permissionService.assertCanManageBuild(buildName, buildNumber, buildStarted, normalisedRepo);

        return permissionService.getBuildEffectivePermissions(buildName, buildNumber, buildStarted, normalisedRepo);
    }

    // A date the formatter rejects with NumberFormatException becomes a bad request. Other
    // failures propagate as they are.
    @NonNull
    private String formatBuildStarted(@NonNull String buildDate) {
        try {
            return BuildInfoUtils.formatBuildTime(buildDate);
        } catch (NumberFormatException e) {
            throw badRequestException("Invalid buildDate format");
        }
    }
}
