/*
 * Compares two runs of the same build and turns the result into a UI model of artifacts,
 * properties and dependencies. The entry method normalises the repository name, formats both start
 * times, checks read permission for the requested build and loads both runs. If either run or its
 * build cannot be loaded, it returns an empty model. Otherwise it either lists only the
 * dependencies whose checksum matches no artifact entry, or maps the full diff, where each entry's
 * status decides how its current and previous name, key and value are filled.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.model.api.BaseArtifact;
import com.jalrenor.build.model.api.BuildDiffModel;
import com.jalrenor.build.model.api.BuildPropsModel;
import com.jalrenor.build.model.api.ModuleArtifactModel;
import com.jalrenor.build.model.api.ModuleDependencyModel;
import com.jalrenor.build.model.api.diff.BuildsDiff;
import com.jalrenor.build.model.api.diff.BuildsDiffArtifactModel;
import com.jalrenor.build.model.api.diff.BuildsDiffBaseFileModel;
import com.jalrenor.build.model.api.diff.BuildsDiffDependencyModel;
import com.jalrenor.build.model.api.diff.BuildsDiffPropertyModel;
import com.jalrenor.build.model.api.diff.BuildsDiffStatus;
import com.jalrenor.build.model.api.diff.BuildsDiffValue;
import com.jalrenor.build.service.BuildDiffService;
import com.jalrenor.build.service.BuildPermissionService;
import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.build.api.Build;

/**
 * Generates build diff models for the UI and links artifacts to available repository paths.
 */

@Slf4j
@RequiredArgsConstructor
public class BuildGetBuildDiffUiCommand {
    /**
     * Shown as the path of a dependency that has no repository path; artifacts without one keep a
     * null path instead.
     */
    private static final String NO_PATH = "No path found (externally resolved or deleted/overwritten)";

    private final BuildRepoService repoService;
    private final BuildReadService readService;
    private final BuildDiffService diffService;
    private final BuildPermissionService permissionService;

    /**
     * Both start times are parsed as long numbers, so a non-numeric value throws
     * NumberFormatException before any permission check or lookup.
     */
    @NonNull
    public BuildDiffModel getBuildDiff(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted, @Nullable String comparedBuildNumber, @NonNull String comparedBuildDate, @Nullable String buildRepo, boolean excludeDependencies) {
        String buildRepository = repoService.normaliseBuildRepoName(buildRepo);
        String buildDate = BuildInfoUtils.formatBuildTime(Long.parseLong(buildStarted));
        String comparedDate = BuildInfoUtils.formatBuildTime(Long.parseLong(comparedBuildDate));
        // The check uses the formatted date and normalised repository, and runs before either
        // build is read, so a denied caller gets no build data.
        permissionService.assertReadPermissions(buildName, buildNumber, buildDate, buildRepository);
        BuildRun buildRun = readService.getBuildRun(buildName, buildNumber, buildDate, buildRepository);
        BuildRun comparedBuildRun = readService.getBuildRun(buildName, comparedBuildNumber, comparedDate, buildRepository);
        BuildDiffModel buildDiffModel = new BuildDiffModel();
        Build build = resolveBuild(buildRun);
        Build comparedBuild = resolveBuild(comparedBuildRun);
        // A missing run or build does not raise an error; the caller gets a model with no
        // artifacts, properties or dependencies set.
        if (build == null || comparedBuild == null) {
            return buildDiffModel;
        }
        // In this mode only dependencies are filled, and artifacts and properties stay unset on
        // the returned model.
        if (excludeDependencies) {
            buildDiffModel.setDependencies(diffDependenciesExcludingInternal(build, comparedBuild));
            return buildDiffModel;
        }
        BuildsDiff buildsDiff = diffService.getBuildsDiff(build, comparedBuild);
        buildDiffModel.setArtifacts(toArtifactModels(buildsDiff));
        buildDiffModel.setProps(toPropsModels(buildsDiff));
        buildDiffModel.setDependencies(toDependencyModels(buildsDiff));
        return buildDiffModel;
    }

    /**
     * Returns null when the run is null or the read service returns no wrapper, which the caller
     * treats as "nothing to compare".
     */
    @Nullable
    private Build resolveBuild(@Nullable BuildRun buildRun) {
        if (Objects.isNull(buildRun)) {
            return null;
        }
        BuildWrapper buildWrapper = readService.getBuild(buildRun);
        return buildWrapper == null ? null : buildWrapper.getBuild();
    }

    /**
     * Indexes the artifact diff by SHA-1 and keeps only dependencies whose SHA-1 is not in that
     * index. For example, artifacts with "a1" and dependencies "a1" and "b2" yield just "b2".
     * Duplicate SHA-1s overwrite each other, which is harmless because only presence is tested.
     * The cast assumes compareDependencies returns dependency models; any other subtype would
     * throw ClassCastException.
     */
    @NonNull
    private List<ModuleDependencyModel> diffDependenciesExcludingInternal(@NonNull Build build, @NonNull Build comparedBuild) {
        Map<String, BuildsDiffBaseFileModel> artifactBySha1 = new HashMap<>();
        diffService.compareArtifacts(build, comparedBuild).forEach(artifact -> artifactBySha1.put(artifact.getSha1(), artifact));
        List<ModuleDependencyModel> dependencies = new ArrayList<>();
        for (BuildsDiffBaseFileModel dependency : diffService.compareDependencies(build, comparedBuild)) {
            if (artifactBySha1.get(dependency.getSha1()) == null) {
                dependencies.add(toModuleDependencyModel((BuildsDiffDependencyModel) dependency));
            }
        }
        return dependencies;
    }

    /**
     * Entries are appended in the order new, removed, unchanged, updated, so the UI receives them
     * grouped by status in that order. The dependency and property mappers below use the same
     * order.
     */
    @NonNull
    private List<ModuleArtifactModel> toArtifactModels(@NonNull BuildsDiff buildsDiff) {
        List<ModuleArtifactModel> artifacts = new ArrayList<>();
        buildsDiff.artifacts.newItems.forEach(artifact -> artifacts.add(toModuleArtifactModel(artifact)));
        buildsDiff.artifacts.removed.forEach(artifact -> artifacts.add(toModuleArtifactModel(artifact)));
        buildsDiff.artifacts.unchanged.forEach(artifact -> artifacts.add(toModuleArtifactModel(artifact)));
        buildsDiff.artifacts.updated.forEach(artifact -> artifacts.add(toModuleArtifactModel(artifact)));
        return artifacts;
    }

    @NonNull
    private List<ModuleDependencyModel> toDependencyModels(@NonNull BuildsDiff buildsDiff) {
        List<ModuleDependencyModel> dependencies = new ArrayList<>();
        buildsDiff.dependencies.newItems.forEach(dependency -> dependencies.add(toModuleDependencyModel(dependency)));
        buildsDiff.dependencies.removed.forEach(dependency -> dependencies.add(toModuleDependencyModel(dependency)));
        buildsDiff.dependencies.unchanged.forEach(dependency -> dependencies.add(toModuleDependencyModel(dependency)));
        buildsDiff.dependencies.updated.forEach(dependency -> dependencies.add(toModuleDependencyModel(dependency)));
        return dependencies;
    }

    @NonNull
    private List<BuildPropsModel> toPropsModels(@NonNull BuildsDiff buildsDiff) {
        List<BuildPropsModel> props = new ArrayList<>();
        buildsDiff.properties.newItems.forEach(property -> props.add(toBuildPropsModel(property)));
        buildsDiff.properties.removed.forEach(property -> props.add(toBuildPropsModel(property)));
        buildsDiff.properties.unchanged.forEach(property -> props.add(toBuildPropsModel(property)));
        buildsDiff.properties.updated.forEach(property -> props.add(toBuildPropsModel(property)));
        return props;
    }

    /**
     * With no repository path, the key and path stay null and neither the combined "key:path"
     * string nor the actions are set.
     */
    @NonNull
    private ModuleArtifactModel toModuleArtifactModel(@NonNull BuildsDiffArtifactModel artifact) {
        BuildRepoPath repoPath = artifact.getRepoPath();
        String repoKey = repoPath != null ? repoPath.getRepoKey() : null;
        String path = repoPath != null ? repoPath.getRelativePath() : null;
        BuildsDiffStatus status = artifact.getStatus();
        String name = artifact.getName();
        ModuleArtifactModel.ModuleArtifactModelBuilder builder = ModuleArtifactModel.builder()
                .repoKey(repoKey)
                .path(path)
                .type(artifact.getType())
                .moduleName(artifact.getModule())
                .status(status.toString())
                .name(resolveName(status, name))
                .prevName(resolvePrevName(status, name, artifact.getDiffName()));
        // Actions come from a permission lookup made separately for each artifact that has a
        // location.
        if (repoPath != null) {
            builder.repoPath(repoKey + ":" + path)
                    .actions(artifactActions(repoKey, path));
        }
        return builder.build();
    }

    /**
     * Same mapping as for artifacts, plus a comma-joined list of the diff values. A dependency
     * without a repository path gets the placeholder text as its path instead of null.
     */
    @NonNull
    private ModuleDependencyModel toModuleDependencyModel(@NonNull BuildsDiffDependencyModel dependency) {
        BuildRepoPath repoPath = dependency.getRepoPath();
        String repoKey = repoPath != null ? repoPath.getRepoKey() : null;
        String path = repoPath != null ? repoPath.getRelativePath() : null;
        String name = dependency.getName();
        BuildsDiffStatus status = dependency.getStatus();
        // Each value is rendered with toString, so two values give "first,second" and an empty
        // list gives "".
        String diffValue = dependency.getBuildsDiffValue().stream()
                .map(BuildsDiffValue::toString)
                .collect(Collectors.joining(","));
        ModuleDependencyModel.ModuleDependencyModelBuilder builder = ModuleDependencyModel.builder()
                .repoKey(repoKey)
                .path(path)
                .type(dependency.getType())
                .moduleName(dependency.getModule())
                .status(status.toString())
                .diffValue(diffValue)
                .name(resolveName(status, name))
                .prevName(resolvePrevName(status, name, dependency.getDiffName()));
        if (repoPath != null) {
            builder.repoPath(repoKey + ":" + path)
                    .actions(artifactActions(repoKey, path));
        } else {
            builder.path(NO_PATH);
        }
        return builder.build();
    }

    /**
     * Fills the current and previous key and value from the status. NEW has blank previous fields.
     * REMOVED moves the key to prevKey, blanks key and value, and takes prevValue from the diff
     * value. UPDATED keeps the key on both sides, with the old value from the diff. UNCHANGED
     * copies key and value to both sides.
     */
    @NonNull
    private BuildPropsModel toBuildPropsModel(@NonNull BuildsDiffPropertyModel property) {
        BuildsDiffStatus status = property.getStatus();
        var builder = BuildPropsModel.builder()
                .key(property.getKey())
                .value(property.getValue())
                .status(status.toString());
        switch (status) {
            case NEW -> builder.prevKey("").prevValue("");
            case REMOVED -> builder.prevKey(property.getKey()).key("").value("").prevValue(property.getDiffValue());
            case UPDATED -> builder.prevValue(property.getDiffValue()).prevKey(property.getKey());
            case UNCHANGED -> builder.prevKey(property.getKey()).prevValue(property.getValue());
        }
        return builder.build();
    }

    /**
     * A removed item has no current name, so it shows as "".
     */
    @Nullable
    private String resolveName(@NonNull BuildsDiffStatus status, @Nullable String name) {
        return status == BuildsDiffStatus.REMOVED ? "" : name;
    }

    /**
     * NEW gives "", REMOVED gives the diff name and UNCHANGED gives the current name. UPDATED
     * falls back to the current name when the diff name is blank, so diffName " " with name
     * "lib.jar" gives "lib.jar".
     */
    @Nullable
    private String resolvePrevName(@NonNull BuildsDiffStatus status, @Nullable String name, @Nullable String diffName) {
        return switch (status) {
            case NEW -> "";
            case REMOVED -> diffName;
            case UNCHANGED -> name;
            case UPDATED -> StringUtils.isNotBlank(diffName) ? diffName : name;
        };
    }

    /**
     * Wraps each action reported for the repository path in its own BaseArtifact.
     */
    @NonNull
    private List<BaseArtifact> artifactActions(@NonNull String repoKey, @NonNull String path) {
        List<BaseArtifact> actions = new ArrayList<>();
        permissionService.getArtifactActions(repoKey, path).forEach(action -> actions.add(new BaseArtifact(action)));
        return actions;
    }
}
