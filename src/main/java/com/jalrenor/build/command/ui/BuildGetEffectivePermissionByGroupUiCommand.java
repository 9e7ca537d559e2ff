/*
 * Lists the permissions a named group holds on one build run. The steps run in a fixed order:
 * reject blank identifiers, normalise the repo, format the build date, check that the caller may
 * manage the build, and only then read the group's permissions.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.service.BuildPermissionService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import static org.artifactory.exception.factory.ExceptionFactory.badRequestException;

@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties(value = {"repoService", "permissionService"}))
public class BuildGetEffectivePermissionByGroupUiCommand {

    private final BuildRepoService repoService;
    private final BuildPermissionService permissionService;

    @NonNull
    public List<String> getEffectivePermissionByGroup(
            @Nullable String buildName,
            @Nullable String buildNumber,
            @Nullable String buildDate,
            @Nullable String buildRepo,
            @NonNull String groupName
    ) {
        // StringUtils.isBlank rejects null, "" and whitespace alike, so a bad request is raised
        // before any service is called.
        if (StringUtils.isBlank(buildName) || StringUtils.isBlank(buildNumber) || StringUtils.isBlank(buildDate)) {
            throw badRequestException("One or more of the following parameters is missing: buildName, buildNumber, buildDate");
        }

        String normalisedRepo = repoService.normaliseBuildRepoName(buildRepo);
        String buildStarted = formatBuildStarted(buildDate);
        // This check comes before the lookup, so the group's permissions are read only if the
        // check returns normally.
        permissionService.assertCanManageBuild(buildName, buildNumber, buildStarted, normalisedRepo);

        return permissionService.getBuildPermissionsByGroup(buildName, buildNumber, buildStarted, normalisedRepo, groupName);
    }

    // Delegates to BuildInfoUtils.formatBuildTime and turns only a NumberFormatException into a
    // bad-request error. Any other exception from the formatter propagates unchanged.
    @NonNull
    private String formatBuildStarted(@NonNull String buildDate) {
        try {
            return BuildInfoUtils.formatBuildTime(buildDate);
        } catch (NumberFormatException e) {
            throw badRequestException("Invalid buildDate format");
        }
    }
}
