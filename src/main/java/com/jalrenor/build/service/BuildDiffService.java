/*
 * Compares two builds' artifacts, dependencies and properties through a BuildsComparator built on
 * the artifact service, and sorts the results into per-status lists. getBuildsDiff fills one
 * BuildsDiff with new, updated, unchanged and removed items for each of the three kinds.
 * compareArtifacts and compareDependencies return the comparator's list as it is, without sorting
 * it by status. A new comparator is created on every call, so no comparison state carries over
 * between calls.
 */
package com.jalrenor.build.service;

import com.jalrenor.build.model.api.diff.BuildsDiff;
import com.jalrenor.build.model.api.diff.BuildsDiffArtifactModel;
import com.jalrenor.build.model.api.diff.BuildsDiffBaseFileModel;
import com.jalrenor.build.model.api.diff.BuildsDiffDependencyModel;
import com.jalrenor.build.model.api.diff.BuildsDiffPropertyModel;
import com.jalrenor.build.model.api.diff.BuildsDiffStatus;
import com.jalrenor.build.model.diff.BuildsComparator;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jfrog.build.api.Build;

@RequiredArgsConstructor
public class BuildDiffService {
    private final BuildArtifactService artifactService;

    public BuildsDiff getBuildsDiff(Build firstBuild, Build secondBuild) {
        // A single comparator serves all three comparisons of this diff. Artifacts, dependencies
        // and properties are compared in that order.
        BuildsComparator buildsComparator = new BuildsComparator(artifactService);
        BuildsDiff buildsDiff = new BuildsDiff();
        addArtifacts(buildsDiff, buildsComparator, firstBuild, secondBuild);
        addDependencies(buildsDiff, buildsComparator, firstBuild, secondBuild);
        addProperties(buildsDiff, buildsComparator, firstBuild, secondBuild);
        return buildsDiff;
    }

    public List<BuildsDiffBaseFileModel> compareArtifacts(Build firstBuild, Build secondBuild) {
        BuildsComparator buildsComparator = new BuildsComparator(artifactService);
        return buildsComparator.compareArtifacts(firstBuild, secondBuild);
    }

    public List<BuildsDiffBaseFileModel> compareDependencies(Build firstBuild, Build secondBuild) {
        BuildsComparator buildsComparator = new BuildsComparator(artifactService);
        return buildsComparator.compareDependencies(firstBuild, secondBuild);
    }

    private void addArtifacts(BuildsDiff buildsDiff, BuildsComparator buildsComparator, Build firstBuild, Build secondBuild) {
        List<BuildsDiffBaseFileModel> buildsDiffModels = buildsComparator.compareArtifacts(firstBuild, secondBuild);
        // Each status pass scans the whole list again. A model with a status other than these four
        // lands in no list.
        filterAndGetArtifacts(buildsDiff.artifacts.newItems, buildsDiffModels, BuildsDiffStatus.NEW);
        filterAndGetArtifacts(buildsDiff.artifacts.updated, buildsDiffModels, BuildsDiffStatus.UPDATED);
        filterAndGetArtifacts(buildsDiff.artifacts.unchanged, buildsDiffModels, BuildsDiffStatus.UNCHANGED);
        filterAndGetArtifacts(buildsDiff.artifacts.removed, buildsDiffModels, BuildsDiffStatus.REMOVED);
    }

    private void filterAndGetArtifacts(List<BuildsDiffArtifactModel> artifacts, List<BuildsDiffBaseFileModel> buildsDiffModels, BuildsDiffStatus status) {
        // Matching models are collected first. Each is then cast to the artifact model, and the
        // cast throws ClassCastException if the comparator returned another subtype.
        Iterable<BuildsDiffBaseFileModel> filtered = buildsDiffModels.stream().filter(input -> status.equals(input.getStatus()))
                .collect(Collectors.toList());
        for (BuildsDiffBaseFileModel buildsDiffModel : filtered) {
            artifacts.add((BuildsDiffArtifactModel) buildsDiffModel);
        }
    }

    private void addDependencies(BuildsDiff buildsDiff, BuildsComparator buildsComparator, Build firstBuild, Build secondBuild) {
        List<BuildsDiffBaseFileModel> buildsDiffModels = buildsComparator.compareDependencies(firstBuild, secondBuild);
        filterAndGetDependencies(buildsDiff.dependencies.newItems, buildsDiffModels, BuildsDiffStatus.NEW);
        filterAndGetDependencies(buildsDiff.dependencies.updated, buildsDiffModels, BuildsDiffStatus.UPDATED);
        filterAndGetDependencies(buildsDiff.dependencies.unchanged, buildsDiffModels, BuildsDiffStatus.UNCHANGED);
        filterAndGetDependencies(buildsDiff.dependencies.removed, buildsDiffModels, BuildsDiffStatus.REMOVED);
    }

    private void filterAndGetDependencies(List<BuildsDiffDependencyModel> dependencies, List<BuildsDiffBaseFileModel> buildsDiffModels, BuildsDiffStatus status) {
        // Same filtering as for artifacts. Here the cast is to the dependency model, with the same
        // ClassCastException risk if the comparator returns a different subtype.
        Iterable<BuildsDiffBaseFileModel> filtered = buildsDiffModels.stream().filter(input -> status.equals(input.getStatus()))
                .collect(Collectors.toList());
        for (BuildsDiffBaseFileModel buildsDiffModel : filtered) {
            dependencies.add((BuildsDiffDependencyModel) buildsDiffModel);
        }
    }

    private void addProperties(BuildsDiff buildsDiff, BuildsComparator buildsComparator, Build firstBuild, Build secondBuild) {
        // Property diffs already come back as property models, so their filter needs no cast.
        List<BuildsDiffPropertyModel> buildsDiffModels = buildsComparator.compareProperties(firstBuild, secondBuild);
        filterAndGetProperties(buildsDiff.properties.newItems, buildsDiffModels, BuildsDiffStatus.NEW);
        filterAndGetProperties(buildsDiff.properties.updated, buildsDiffModels, BuildsDiffStatus.UPDATED);
        filterAndGetProperties(buildsDiff.properties.unchanged, buildsDiffModels, BuildsDiffStatus.UNCHANGED);
        filterAndGetProperties(buildsDiff.properties.removed, buildsDiffModels, BuildsDiffStatus.REMOVED);
    }

    private void filterAndGetProperties(List<BuildsDiffPropertyModel> properties, List<BuildsDiffPropertyModel> buildsDiffModels, BuildsDiffStatus status) {
        Iterable<BuildsDiffPropertyModel> filtered = buildsDiffModels.stream().filter(input -> status.equals(input.getStatus()))
                .collect(Collectors.toList());
        for (BuildsDiffPropertyModel buildsDiffModel : filtered) {
            properties.add(buildsDiffModel);
        }
    }
}
