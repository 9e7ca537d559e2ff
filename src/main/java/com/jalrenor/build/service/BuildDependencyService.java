/*
 * Resolves build dependencies to stored files in two ways. For one module, dependency models are
 * read from the database after a read-permission check, and each model is then given a repo key
 * and path from the nodes that share its sha1, chosen by a score that favours the build's
 * promotion repo, the build's project and a matching name. For a whole build, dependencies from
 * the build info are grouped by sha1 and matched against file infos from the database. Virtual
 * repos, restricted repos and unreadable paths are skipped, and a selector decides which file info
 * each dependency keeps. Dependencies that find no file are mapped to null.
 */
package com.jalrenor.build.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildFileInfo;
import com.jalrenor.build.acl.model.BuildNode;
import com.jalrenor.build.acl.model.BuildRepoDescriptor;
import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.dao.util.BuildsDaoUtils;
import com.jalrenor.build.model.api.ModuleDependency;
import com.jalrenor.build.model.api.diff.BuildParams;
import com.jalrenor.build.util.BuildServiceUtils;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.jfrog.access.common.ResourceType;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.Dependency;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class BuildDependencyService {
    /**
     * Supplies repo descriptors, virtual repo keys and the project that owns a repo; node scoring
     * and file matching both depend on it.
     */
    private final BuildBridgeToArtifactory bridgeToArtifactory;
    private final BuildDatabaseService databaseService;
    /**
     * Guards both the module read paths and each file candidate during build-level matching.
     */
    private final BuildPermissionService permissionService;

    /**
     * Get all dependency model for specific build run module
     */
    @Nullable
    public List<ModuleDependency> getModuleDependency(@NonNull String moduleId, @NonNull String buildName,
            @NonNull String buildNumber, @NonNull String buildStarted, @NonNull String buildRepoKey) {
        // The formatted time is used only for the permission check; the raw value goes to the
        // dependency query and to the promotion lookup, which parses it as epoch millis.
        String buildStartedFormatted = BuildInfoUtils.formatBuildTime(buildStarted);
        // The check runs before any dependency data is read.
        permissionService.assertBasicReadPermissions(buildName, buildNumber, buildStartedFormatted, buildRepoKey);
        List<ModuleDependency> dependencies = databaseService.getModuleDependency(buildName, buildNumber, moduleId,
                buildStarted, buildRepoKey);

        // When present, the run's release repo gives the highest single bonus when a node is
        // chosen for each dependency.
        Optional<String> latestPromotionRepoKey = getLatestPromotionRepoKey(buildName, buildNumber, buildStarted);
        populateDependenciesRepoPathData(dependencies, latestPromotionRepoKey, buildRepoKey);
        return dependencies;
    }

    @NonNull
    public List<ModuleDependency> getModuleDependencyForDiffWithPaging(BuildParams buildParams) {
        // Permission is checked against the current build of the comparison only.
        permissionService.assertBasicReadPermissions(buildParams.getBuildName(), buildParams.getCurrBuildNum(),
                BuildInfoUtils.formatBuildTime(buildParams.getCurrBuildDate()), buildParams.getBuildRepo());
        List<ModuleDependency> dependencies = databaseService.getModuleDependencyForDiffWithPaging(buildParams);

        // No promotion repo is preferred when comparing builds
        populateDependenciesRepoPathData(dependencies, Optional.empty(), buildParams.getBuildRepo());

        return dependencies;
    }

    @NonNull
    private Optional<String> getLatestPromotionRepoKey(@NonNull String buildName, @NonNull String buildNumber,
            @NonNull String buildStarted) {
        // buildStarted must be a decimal millisecond string, or Long.parseLong throws
        // NumberFormatException before the database is reached.
        long buildStartedMillis = Long.parseLong(buildStarted);
        BuildRun build = databaseService.getBuildRun(buildName, buildNumber, buildStartedMillis);
        // A missing run and a run with a null release repo key both give an empty Optional.
        return Optional.ofNullable(build).map(BuildRun::getReleaseRepoKey);
    }

    /**
    * Search for candidate nodes in DB by sha1 and populate each dependency model with its repo path
    */
    @VisibleForTesting
    void populateDependenciesRepoPathData(@NonNull List<ModuleDependency> dependencies,
            @NonNull Optional<String> promotionRepoKey, @NonNull String buildRepoKey) {
        // An empty list skips the node query entirely.
        if (!dependencies.isEmpty()) {
            // Get all the nodes associated with the dependencies
            List<String> sha1s = dependencies.stream().map(ModuleDependency::getSha1).toList();
            Map<String, List<BuildNode>> nodesBySha1 = databaseService.selectDependencyNodesBySha1(sha1s);

            // Populate each dependency with the preferred node among its candidates
            dependencies.forEach(
                    dependency -> populateDependencyRepoPathData(dependency, nodesBySha1, promotionRepoKey, buildRepoKey));
        }
    }

    private void populateDependencyRepoPathData(@NonNull ModuleDependency dependency,
            @NonNull Map<String, List<BuildNode>> candidateNodesBySha1, @NonNull Optional<String> promotionRepoKey,
            @NonNull String buildRepoKey) {
        // A dependency whose sha1 has no entry keeps the repo key and path it already had.
        List<BuildNode> candidateNodes = candidateNodesBySha1.get(dependency.getSha1());
        // If candidate build nodes are found for the dependency, assign the most suitable one to the dependency model
        if (Objects.nonNull(candidateNodes)) {
            BuildNode node = findPreferredDependencyNode(candidateNodes, dependency, promotionRepoKey, buildRepoKey);
            dependency.setRepoKey(node.getRepo());
            dependency.setPath(BuildsDaoUtils.getBuildNodePath(node));
        }
    }

    @NonNull
    @VisibleForTesting
    BuildNode findPreferredDependencyNode(@NonNull List<BuildNode> candidateNodes, @NonNull ModuleDependency dependency,
            @NonNull Optional<String> promotionRepoKey, @NonNull String buildRepoKey) {
        // The score starts at 0, so a later candidate replaces the default only by scoring above
        // zero. Because the comparison is strict, ties keep the earlier candidate.
        int score = 0;
        // Default to the first candidate when no other one scores higher
        BuildNode selectedNode = candidateNodes.getFirst();
        // Example: A sits in the promotion repo under another name and scores 4, while B sits in
        // the build's project with the same name and scores 3+2=5, so B is chosen. If every
        // candidate scores 0, the first one is returned.
        for (BuildNode candidate : candidateNodes) {
            int newScore = getDependencyNodeCandidateScore(candidate, dependency, promotionRepoKey, buildRepoKey);
            if (newScore > score) {
                score = newScore;
                selectedNode = candidate;
            }
        }
        return selectedNode;
    }

    private int getDependencyNodeCandidateScore(@NonNull BuildNode node, @NonNull ModuleDependency dependency,
            @NonNull Optional<String> promotionRepoKey, @NonNull String buildRepoKey) {
        // The bonuses add up to at most 9. Promotion alone (4) beats a name match alone (2) but
        // loses to project plus name (5).
        int score = 0;
        if (promotionRepoKey.isPresent() && node.getRepo().equals(promotionRepoKey.get())) {
            score += 4;
        }
        if (isNodeFromBuildProject(node, buildRepoKey)) {
            score += 3;
        }
        if (node.getName().equals(dependency.getName())) {
            score += 2;
        }
        return score;
    }

    private boolean isNodeFromBuildProject(@NonNull BuildNode node, @NonNull String buildRepoKey) {
        // Both keys are derived and compared with Objects.equals, so two null project keys count
        // as the same project.
        String buildProjectKey = BuildInfoUtils.getProjectKeyFromBuildInfoRepoKey(buildRepoKey);
        // This is evaluated once per candidate node, so the bridge is queried for every
        // candidate's repo.
        String nodeProjectKey = bridgeToArtifactory.getProjectForResource(node.getRepo(), ResourceType.REPO);
        return Objects.equals(buildProjectKey, nodeProjectKey);
    }

    /**
     * @param buildWrapper the build whose dependencies are resolved
     * @return Map of build dependencies to their resolved file infos, null for unmatched dependencies
     */
    @NonNull
    public Map<Dependency, BuildFileInfo> getBuildDependenciesFileInfos(@NonNull BuildWrapper buildWrapper) {
        // These are the stored file candidates; the sha1 groups below come from the build info
        // itself.
        List<BuildFileInfo> buildDependencies = databaseService.getBuildDependencies(buildWrapper.getName(),
                buildWrapper.getNumber(), buildWrapper.getBuildRepo());
        // Map between a sha1 and its dependencies (the same sha1 can belong to several dependency objects,
        // since one dependency can appear in different modules).
        Multimap<String, Dependency> sha1ToBuildDependency = getBuildDependencies(buildWrapper.getBuild());
        log.debug("This build contains {} dependencies (taken from build info)", sha1ToBuildDependency.size());
        // Fetched once and reused for every candidate instead of per file.
        List<String> virtualRepoKeys = bridgeToArtifactory.getVirtualRepoKeys();
        // Mapping build dependencies to returned search aql files.
        Map<Dependency, BuildFileInfo> matchedDependencies = matchDependenciesToFileInfos(buildDependencies,
                sha1ToBuildDependency, virtualRepoKeys, bridgeToArtifactory, permissionService);
        log.debug("Matched {} build dependencies to actual paths returned by search", matchedDependencies.size());
        log.debug("{} dependencies were not matched to actual paths", sha1ToBuildDependency.size());
        // Dependencies without a matched path are mapped to null
        for (Dependency dependency : sha1ToBuildDependency.values()) {
            if (!matchedDependencies.containsKey(dependency)) {
                matchedDependencies.put(dependency, null);
            }
        }
        return matchedDependencies;
    }

    /**
     * Groups dependencies from all modules by sha1. Null module or dependency lists add nothing. A
     * dependency without a sha1 is only logged, so it never reaches getBuildDependenciesFileInfos'
     * result.
     */
    public Multimap<String, Dependency> getBuildDependencies(Build build) {
        Multimap<String, Dependency> beansMap = HashMultimap.create();
        List<org.jfrog.build.api.Module> modules = build.getModules();
        if (modules == null) {
            return beansMap;
        }
        for (org.jfrog.build.api.Module module : modules) {
            if (module.getDependencies() == null) {
                continue;
            }
            for (Dependency dependency : module.getDependencies()) {
                if (dependency.getSha1() == null) {
                    log.warn("Dependency: {} is missing SHA1, under build: {}", dependency.getId(), build.getName());
                } else {
                    beansMap.put(dependency.getSha1(), dependency);
                }
            }
        }
        return beansMap;
    }

    private Map<Dependency, BuildFileInfo> matchDependenciesToFileInfos(List<BuildFileInfo> buildDependencies,
            Multimap<String, Dependency> checksumToDependencyMap, List<String> virtualRepoKeys,
            BuildBridgeToArtifactory bridgeToArtifactory, BuildPermissionService permissionService) {
        // A single result map is shared by all candidates, so each later file competes with
        // earlier matches through the selector.
        Map<Dependency, BuildFileInfo> foundResults = Maps.newHashMap();
        buildDependencies.forEach(
                result -> match(checksumToDependencyMap, virtualRepoKeys, bridgeToArtifactory, permissionService, result,
                        foundResults));
        return foundResults;
    }

    private void match(Multimap<String, Dependency> checksumToDependencyMap, List<String> virtualRepoKeys,
            BuildBridgeToArtifactory bridgeToArtifactory, BuildPermissionService permissionService,
            BuildFileInfo candidate, Map<Dependency, BuildFileInfo> foundResults) {
        try {
            // Files listed under a virtual repo key are never matched.
            if (virtualRepoKeys.contains(candidate.getRepoKey())) {
                log.debug("Candidate {} skipped as it from virtual repo", candidate.getRepoPath());
                return;
            }
            // 可以允许多个依赖映射到同一个sha1
            Collection<Dependency> dependencies = checksumToDependencyMap.get(candidate.getActualSha1());

            // No dependency in the build has this file's actual sha1.
            if (CollectionUtils.isEmpty(dependencies)) {
                log.debug("Candidate {} skipped as it has no dependencies to match", candidate.getRepoPath());
                return;
            }
            BuildRepoPath repoPath = candidate.getRepoPath();
            Optional<BuildRepoDescriptor> repoDescriptor = bridgeToArtifactory.getRepoDescriptor(repoPath.getRepoKey());
            // A repo with no descriptor is not treated as restricted and goes on to the permission
            // check.
            if (repoDescriptor.isPresent() && BuildServiceUtils.isRestrictedRepository(repoDescriptor.get())) {
                log.debug("Skip dependency match to the path: {} as it from restricted repo", repoPath);
                return;
            }

            // Dependencies matched exactly in the first pass are offered the same file again in
            // the second pass, and the selector decides whether anything changes.
            if (permissionService.canReadArtifact(repoPath.toString())) {
                // 先匹配ID中包含该文件依赖名称的依赖
                tryExactDependencyMatch(foundResults, candidate, dependencies, getDependencyFileInfoSelector(candidate,
                        bridgeToArtifactory, "exact matching"));
                // 然后对所有依赖进行非精确匹配
                matchAnyDependencyToFileInfo(foundResults, dependencies, getDependencyFileInfoSelector(candidate,
                        bridgeToArtifactory, "non-exact matching"));
            } else {
                log.debug("Skip path dependency match due to missing read permission: {}", repoPath);
            }
        } catch (Exception e) {
            log.debug("Error creating path from aql result: {} :\n {}", candidate, e.getMessage());
            log.debug("", e);
        }
    }

    private void tryExactDependencyMatch(Map<Dependency, BuildFileInfo> foundResults, BuildFileInfo result,
            Collection<Dependency> dependencies, BiFunction<Dependency, BuildFileInfo, BuildFileInfo> fileInfoSelector) {
        // Null dependencies and null ids are filtered out first, because isExactMatch calls
        // contains on the id.
        dependencies.stream().filter(Objects::nonNull).filter(dependency -> Objects.nonNull(dependency.getId())).filter(
                dependency -> isExactMatch(result, dependency)).forEach(
                dependency -> foundResults.compute(dependency, fileInfoSelector)
        );
    }

    private boolean isExactMatch(BuildFileInfo result, Dependency dependency) {
        // Plain substring test. For example, an id of "org:core:1.2" counts as an exact match for
        // a file whose dependency name is "core".
        return dependency.getId().contains(result.getBuildDependencyName());
    }

    private void matchAnyDependencyToFileInfo(Map<Dependency, BuildFileInfo> foundResults,
            Collection<Dependency> dependencies, BiFunction<Dependency, BuildFileInfo, BuildFileInfo> fileInfoSelector) {
        // Every dependency carrying the sha1 is offered this file. Since the selector never
        // returns null, compute only stores or replaces a value and never removes one.
        dependencies.forEach(dependency -> foundResults.compute(dependency, fileInfoSelector));
    }

    @NonNull
    private BiFunction<Dependency, BuildFileInfo, BuildFileInfo> getDependencyFileInfoSelector(
            @NonNull BuildFileInfo candidate, @NonNull BuildBridgeToArtifactory bridgeToArtifactory,
            @NonNull String operationDescription) {
        // Map.compute passes the stored file info, or null when there is none, and stores whatever
        // this lambda returns.
        return (dependency, current) -> {
            String dependencyId = dependency.getId();
            String dependencyPath = dependency.getRemotePath();
            if (Objects.isNull(current)) {
                logDependencyFileInfoFound(dependency, candidate, operationDescription);
                return candidate;
            }

            // 1. 优先首选(非缓存的local/federated)仓库. 如果当前的不在首选库而新的在，使用新的
            if (!isPreferredDependencyRepo(current, bridgeToArtifactory) && isPreferredDependencyRepo(candidate,
                    bridgeToArtifactory)) {
                logDependencyFileInfoReplaced(dependency, current, candidate, operationDescription);
                return candidate;
            }
            // 2. 其次按依赖的远程路径匹配，再按文件名与依赖ID匹配，当前的优先
            // 3. 其余情况保留当前的
            if (current.getRepoPath().toString().equals(dependencyPath)) {
                return current;
            } else if (candidate.getRepoPath().toString().equals(dependencyPath)) {
                logDependencyFileInfoReplaced(dependency, current, candidate, operationDescription);
                return candidate;
            } else if (current.getName().equals(dependencyId)) {
                return current;
            } else if (candidate.getName().equals(dependencyId)) {
                logDependencyFileInfoReplaced(dependency, current, candidate, operationDescription);
                return candidate;
            }
            // When neither path nor name matches, the file that was found first stays.
            return current;
        };
    }

    private boolean isPreferredDependencyRepo(@NonNull BuildFileInfo fileInfo,
            @NonNull BuildBridgeToArtifactory bridgeToArtifactory) {
        String repoKey = fileInfo.getRepoKey();
        // A repo without a descriptor counts as not preferred.
        Optional<BuildRepoDescriptor> repoDescriptor = bridgeToArtifactory.getRepoDescriptor(repoKey);
        return repoDescriptor.isPresent() && repoDescriptor.get().isLocalOrFederated() && !repoDescriptor.get()
                .isCache();
    }

    private void logDependencyFileInfoFound(@NonNull Dependency dependency, @NonNull BuildFileInfo candidate,
            @NonNull String operationDescription) {
        log.debug("Found {} for dependency: {}, sha1: {}, {}", operationDescription, dependency.getId(),
                dependency.getSha1(), candidate.getRepoPath());
    }

    private void logDependencyFileInfoReplaced(@NonNull Dependency dependency, @NonNull BuildFileInfo current,
            @NonNull BuildFileInfo candidate, @NonNull String operationDescription) {
        // Replacements are logged at info level, while first finds are logged at debug level.
        log.info("Replacing {} for dependency: {}, sha1: {}, {} -> {}", operationDescription, dependency.getId(),
                dependency.getSha1(), current.getRepoPath(), candidate.getRepoPath());
    }
}
