/*
 * Connects host lifecycle events to the build services: startup refreshes the build repositories
 * and then reloads imports, an explicit reload clears the project-to-repository mapping before
 * reloading imports, and a repository configuration change only refreshes repositories.
 */
package com.jalrenor.build.bridge;

import com.jalrenor.build.acl.bridge.BuildBridgeFromArtifactory;
import com.jalrenor.build.service.BuildImportService;
import com.jalrenor.build.service.BuildRepoService;

import lombok.RequiredArgsConstructor;

/**
 * Default implementation of {@link BuildBridgeFromArtifactory}.
 */
@RequiredArgsConstructor
public class BuildBridgeFromArtifactoryImpl implements BuildBridgeFromArtifactory {
    private final BuildRepoService repoService;
    private final BuildImportService buildImportService;

    @Override
    public void init() {
        repoService.refreshAllBuildsRepositories();
        buildImportService.reload();
    }

    public void reload() {
        // Unlike init, this resets the project mapping instead of refreshing repositories before
        // the import reload.
        repoService.clearProjectRepoMapping();
        buildImportService.reload();
    }

    @Override
    public void onRepoConfigReload() {
        repoService.refreshAllBuildsRepositories();
    }
}
