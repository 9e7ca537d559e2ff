package com.jalrenor.build.service;

import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.ArtifactoryBuildArtifact;
import com.jalrenor.build.acl.model.BuildArtifactMetadata;
import com.jalrenor.build.acl.model.BuildRepoDescriptor;
import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.model.api.BuildReleasableModel;
import com.jalrenor.build.model.api.BuildSourceModel;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.build.api.Artifact;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.Module;

/**
 * Collects releasable packages from a build's artifacts, returning a deduplicated result.
 *
 * <p>Dedup strategy by artifact kind:
 * <ul>
 *   <li>Bridge-enriched — deduped by {@code packageType:name:version} (one coordinate,
 *       many files).</li>
 *   <li>Standalone — deduped by {@code downloadPath} (each artifact is unique; first wins).</li>
 * </ul>
 * Both share a single output map so the two strategies coexist in one call.
 */
@Slf4j
@RequiredArgsConstructor
public class BuildReleasableCollector {

    private static final String BUILD_MODULE_TYPE = "build";
    // Artifacts of these package types are skipped when their metadata carries no package name.
    private static final Set<String> CONTAINER_PACKAGE_TYPES = Set.of("docker", "oci");

    private final BuildBridgeToArtifactory bridgeToArtifactory;
    private final BuildArtifactService artifactService;
    private final BuildReadService readService;

    /**
     * Collects releasable packages declared by a build.
     */
    public @NonNull List<BuildReleasableModel> collect(@NonNull BuildWrapper buildWrapper, @Nullable String buildRepo) {
        Map<String, BuildReleasableModel> releasablesByPackageKey = new LinkedHashMap<>();
        collectRecursive(buildWrapper, buildWrapper.getName(), buildRepo, releasablesByPackageKey, new HashSet<>(), false);
        return new ArrayList<>(releasablesByPackageKey.values());
    }

    /**
     * Collects releasables from a single build and recursively from nested builds.
     * Appends non-duplicate releasables to {@code releasablesByPackageKey} (keyed by package coordinates).
     * {@code sourcedFromBuild} indicates whether the build was reached via a parent build
     * (tag {@code "BUILDS"}) or is the root build (no tag).
     */
    private void collectRecursive(@NonNull BuildWrapper buildWrapper,
                                  @NonNull String buildName,
                                  @Nullable String buildRepo,
                                  @NonNull Map<String, BuildReleasableModel> releasablesByPackageKey,
                                  @NonNull Set<String> visited,
                                  boolean sourcedFromBuild) {
        Build build = buildWrapper.getBuild();
        String buildKey = buildName + "/" + build.getNumber();

        // Skip if already visited to prevent infinite recursion from circular build references.
        if (!visited.add(buildKey)) {
            log.debug("Skipping already visited build: {}", buildKey);
            return;
        }

        // A build without modules has nothing to collect.
        if (build.getModules() == null) {
            return;
        }

        Map<Artifact, BuildRepoPath> resolvedPaths = resolveArtifactPaths(buildWrapper);

        for (Module module : build.getModules()) {
            if (BUILD_MODULE_TYPE.equals(module.getType())) {
                resolveChildBuild(module, buildRepo, releasablesByPackageKey, visited);
                continue;
            }
            if (module.getArtifacts() == null) {
                continue;
            }
            for (Artifact artifact : module.getArtifacts()) {
                BuildRepoPath repoPath = resolvedPaths.get(artifact);
                if (repoPath == null) {
                    continue;
                }
                processArtifact(artifact, module, build, buildName, buildRepo, releasablesByPackageKey, sourcedFromBuild, repoPath);
            }
        }
    }

    /**
     * Resolves a build-type module to a child build and recursively collects its releasable packages.
     */
    private void resolveChildBuild(@NonNull Module module,
                                   @Nullable String buildRepo,
                                   @NonNull Map<String, BuildReleasableModel> releasablesByPackageKey,
                                   @NonNull Set<String> visited) {
        ChildBuild childBuild = parseChildBuild(module);
        if (childBuild == null) {
            return;
        }
        BuildWrapper childWrapper = readService.getLatestBuildByNameAndNumber(childBuild.buildName(), childBuild.buildNumber(), buildRepo);
        if (childWrapper == null || !childWrapper.isBuildExist()) {
            log.debug("Child build not found: {}", module.getId());
            return;
        }
        collectRecursive(childWrapper, childBuild.buildName(), buildRepo, releasablesByPackageKey, visited, true);
    }

    /**
     * Parses a build module's ID into a {@link ChildBuild} (buildName + buildNumber).
     * Returns {@code null} if the module ID is invalid.
     */
    private @Nullable ChildBuild parseChildBuild(@NonNull Module module) {
        String moduleId = module.getId();
        if (StringUtils.isBlank(moduleId) || !moduleId.contains("/")) {
            log.debug("Invalid build module id: {}", moduleId);
            return null;
        }
        int index = moduleId.lastIndexOf("/");
        return new ChildBuild(moduleId.substring(0, index), moduleId.substring(index + 1));
    }

    private record ChildBuild(String buildName, String buildNumber) {
    }

    /**
     * Processes a single artifact: enriches it with bridge metadata when available, otherwise
     * emits a standalone releasable. Artifacts of container package types whose metadata
     * has no package name are dropped.
     */
    private void processArtifact(@NonNull Artifact artifact,
                                 @NonNull Module module,
                                 @NonNull Build build,
                                 @NonNull String buildName,
                                 @Nullable String buildRepo,
                                 @NonNull Map<String, BuildReleasableModel> releasablesByPackageKey,
                                 boolean sourcedFromBuild,
                                 @NonNull BuildRepoPath repoPath) {
        String downloadPath = repoPath.toString();
        BuildSourceModel source = BuildSourceModel.builder()
                .buildName(buildName)
                .buildNumber(build.getNumber())
                .buildRepository(buildRepo)
                .buildStarted(build.getStarted())
                .moduleName(module.getId())
                .moduleType(module.getType())
                .sourceType(sourcedFromBuild ? "BUILDS" : null)
                .build();

        Optional<BuildArtifactMetadata> bomMetadata = bridgeToArtifactory.getArtifactMetadata(downloadPath);
        if (bomMetadata.isPresent() && StringUtils.isNotBlank(bomMetadata.get().getName())) {
            BuildArtifactMetadata metadata = bomMetadata.get();
            String dedupKey = metadata.getPackageType() + ":" + metadata.getName() + ":" + metadata.getVersion();
            releasablesByPackageKey.putIfAbsent(dedupKey, buildPackageReleasableModel(metadata, source));
        } else if (bomMetadata.isEmpty() || !CONTAINER_PACKAGE_TYPES.contains(bomMetadata.get().getPackageType())) {
            // No usable package metadata: emit a standalone entry unless it is a container package type.
            releasablesByPackageKey.putIfAbsent(
                    "standalone:" + downloadPath,
                    buildStandaloneReleasableModel(artifact, repoPath, downloadPath, source));
        }
    }

    private @NonNull BuildReleasableModel buildPackageReleasableModel(@NonNull BuildArtifactMetadata metadata,
                                                                      @NonNull BuildSourceModel source) {
        return BuildReleasableModel.builder()
                .packageType(metadata.getPackageType())
                .packageId(metadata.getPackageId())
                .name(metadata.getName())
                .version(metadata.getVersion())
                .source(source)
                .build();
    }

    private @NonNull BuildReleasableModel buildStandaloneReleasableModel(@NonNull Artifact artifact,
                                                                         @NonNull BuildRepoPath repoPath,
                                                                         @NonNull String downloadPath,
                                                                         @NonNull BuildSourceModel source) {
        return BuildReleasableModel.builder()
                .packageType(getPackageType(repoPath))
                .name(artifact.getName())
                .downloadPath(downloadPath)
                .source(source)
                .build();
    }

    private @NonNull String getPackageType(@NonNull BuildRepoPath repoPath) {
        // Falls back to an empty type when the repository descriptor is unknown.
        return bridgeToArtifactory.getRepoDescriptor(repoPath.getRepoKey())
                .map(BuildRepoDescriptor::getType)
                .orElse("");
    }

    /**
     * Resolves the known artifact paths from build-info artifacts.
     * Artifacts whose paths cannot be resolved are skipped.
     * Note: multiple artifacts could have the same identity (name/type/qualifiers),
     * so equality-based maps would collide. Using an IdentityHashMap keyed by
     * the Artifact object preserves each entry distinctly.
     */
    private @NonNull Map<Artifact, BuildRepoPath> resolveArtifactPaths(@NonNull BuildWrapper buildWrapper) {
        Set<ArtifactoryBuildArtifact> resolved = artifactService.getBuildArtifactsFileInfos(buildWrapper);
        IdentityHashMap<Artifact, BuildRepoPath> map = new IdentityHashMap<>();
        for (ArtifactoryBuildArtifact buildArtifact : resolved) {
            if (buildArtifact.getFileInfo() != null) {
                map.put(buildArtifact.getArtifact(), buildArtifact.getFileInfo().getRepoPath());
            }
        }
        return map;
    }
}
