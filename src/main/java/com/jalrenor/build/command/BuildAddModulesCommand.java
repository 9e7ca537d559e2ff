/*
 * Appends modules to an already stored build run. The repository is resolved first and the build
 * is read from it. Its module list is then replaced by a new list holding the old modules followed
 * by the new ones, and the wrapper is saved back through the creation service.
 */
package com.jalrenor.build.command;

import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.service.BuildCreationService;
import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.artifactory.exception.factory.ExceptionFactory;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.Module;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class BuildAddModulesCommand {

    private static final Logger log = LoggerFactory.getLogger(BuildAddModulesCommand.class);
    private final BuildRepoService repoService;
    private final BuildReadService readService;
    private final BuildCreationService creationService;

    public void addModules(@NonNull List<Module> newModules, @NonNull String buildName,
                           @NonNull String buildNumber, @Nullable String buildStarted,
                           @Nullable String buildRepo, @Nullable String projectKey) {
        log.info("Adding new modules to the build {}:{}", buildName, buildNumber);
        // The resolved key replaces the caller's value before the read, so a null buildRepo still
        // reaches getBuild as whatever key the repo service picks.
        buildRepo = repoService.getPreferredBuildRepo(buildRepo, projectKey);
        BuildWrapper buildWrapper = readService.getBuild(buildName, buildNumber, buildStarted, buildRepo);
        // Both a null wrapper and a wrapper reporting no build end in the same not-found error, so
        // nothing is updated.
        if (Objects.isNull(buildWrapper) || !buildWrapper.isBuildExist()) {
            throw ExceptionFactory.notFoundException("The build %s:%s is not found", buildName, buildNumber);
        }
        Build build = buildWrapper.getBuild();
        List<Module> existingModules = build.getModules();
        // A new list keeps the existing modules ahead of the new ones, and a build with no module
        // list yet simply gets the new modules. Nothing is deduplicated, so a module added twice
        // is stored twice.
        List<Module> combinedModules = new ArrayList<>();
        if (Objects.nonNull(existingModules)) {
            combinedModules.addAll(existingModules);
        }
        combinedModules.addAll(newModules);
        build.setModules(combinedModules);
        // Only the in-memory build object was changed above; nothing is persisted until this
        // update.
        creationService.updateBuild(buildWrapper);
    }
}
