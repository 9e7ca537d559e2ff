/*
 * Compares two builds, with the first treated as the current build and the second as the compared
 * one, and turns their properties, artifacts and dependencies into flat lists of diff models
 * tagged UNCHANGED, UPDATED, NEW or REMOVED. Properties are diffed key by key with Guava's
 * Maps.difference. Artifacts and dependencies are first indexed by sha1 per build, with repository
 * paths fetched in one batch from the artifact service. mergeArtifactsDiff then splits the sha1
 * keys into common, one-sided and differing sets and hands them to helpers in a fixed order. The
 * helpers append to one shared list, and the removed-items pass depends on entries that earlier
 * passes already added.
 */
package com.jalrenor.build.model.diff;

import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.model.api.diff.BuildsDiffArtifactModel;
import com.jalrenor.build.model.api.diff.BuildsDiffBaseFileModel;
import com.jalrenor.build.model.api.diff.BuildsDiffDependencyModel;
import com.jalrenor.build.model.api.diff.BuildsDiffPropertyModel;
import com.jalrenor.build.model.api.diff.BuildsDiffStatus;
import com.jalrenor.build.model.api.diff.BuildsDiffValue;
import com.jalrenor.build.service.BuildArtifactService;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.build.api.Artifact;
import org.jfrog.build.api.BaseBuildFileBean;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.Dependency;
import org.jfrog.common.StreamSupportUtils;

@RequiredArgsConstructor
public class BuildsComparator {
    /**
     * Equivalence passed to Maps.difference for artifact and dependency values. Entries with the
     * same sha1 key land in entriesInCommon when it judges them equivalent and in entriesDiffering
     * otherwise.
     */
    private static final BuildEquivalence BUILD_EQUIVALENCE = new BuildEquivalence();
    /**
     * Resolves sha1 checksums to repository paths. It is called once per build for artifacts and
     * once per build for dependencies.
     */
    private final BuildArtifactService artifactService;

    /**
     * Returns one model per property key across both builds, grouped in the order unchanged,
     * updated, new, removed. The first build's values fill value and the second build's values
     * fill diffValue.
     */
    public List<BuildsDiffPropertyModel> compareProperties(Build firstBuild, Build secondBuild) {
        Properties firstBuildProperties = firstBuild.getProperties();
        // A build without properties is treated as empty, so every key of the other build shows up
        // as NEW or REMOVED instead of failing on null.
        if (firstBuildProperties == null) {
            firstBuildProperties = new Properties();
        }
        Properties secondBuildProperties = secondBuild.getProperties();
        if (secondBuildProperties == null) {
            secondBuildProperties = new Properties();
        }

        List<BuildsDiffPropertyModel> buildsDiffList = Lists.newArrayList();
        MapDifference<Object, Object> differences = Maps.difference(firstBuildProperties, secondBuildProperties);

        // Same key properties with same values
        for (Map.Entry<Object, Object> entry : differences.entriesInCommon().entrySet()) {
            // Keys and values are cast to String, so a Properties entry holding another type would
            // throw ClassCastException here and in the loops below.
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            addPropertyDiff(buildsDiffList, key, value, value, BuildsDiffStatus.UNCHANGED);
        }

        // Same key properties with different values
        for (Map.Entry<Object, MapDifference.ValueDifference<Object>> entry : differences.entriesDiffering().entrySet()) {
            String key = (String) entry.getKey();
            String currentValue = (String) entry.getValue().leftValue();
            String diffValue = (String) entry.getValue().rightValue();
            // For example, version=1.0 in the first build and version=1.1 in the second gives
            // value 1.0, diffValue 1.1 and status UPDATED.
            addPropertyDiff(buildsDiffList, key, currentValue, diffValue, BuildsDiffStatus.UPDATED);
        }

        // Properties that are only found in current build
        for (Map.Entry<Object, Object> entry : differences.entriesOnlyOnLeft().entrySet()) {
            String key = (String) entry.getKey();
            String currentValue = (String) entry.getValue();
            // A key found only in the first (current) build counts as NEW and has no diffValue.
            addPropertyDiff(buildsDiffList, key, currentValue, null, BuildsDiffStatus.NEW);
        }

        // Properties that are only found in compared build
        for (Map.Entry<Object, Object> entry : differences.entriesOnlyOnRight().entrySet()) {
            String key = (String) entry.getKey();
            String diffValue = (String) entry.getValue();
            // A key found only in the second (compared) build counts as REMOVED and has no current
            // value.
            addPropertyDiff(buildsDiffList, key, null, diffValue, BuildsDiffStatus.REMOVED);
        }

        return buildsDiffList;
    }

    /**
     * Builds one property model and appends it to the caller's list. Null values are stored as
     * given for the one-sided cases.
     */
    private void addPropertyDiff(List<BuildsDiffPropertyModel> buildsDiffList, String key, String currentValue, String diffValue, BuildsDiffStatus status) {
        BuildsDiffPropertyModel buildsDiff = new BuildsDiffPropertyModel();
        buildsDiff.setKey(key);
        buildsDiff.setValue(currentValue);
        buildsDiff.setDiffValue(diffValue);
        buildsDiff.setStatus(status);
        buildsDiffList.add(buildsDiff);
    }

    /**
     * Both builds are indexed by artifact sha1 before merging. The false flag makes the merge
     * build artifact models without scope or internal-dependency data.
     */
    public List<BuildsDiffBaseFileModel> compareArtifacts(Build firstBuild, Build secondBuild) {
        Map<String, BuildItemDiff> firstBuildArtifacts = collectArtifactsFromBuild(firstBuild);
        Map<String, BuildItemDiff> secondBuildArtifacts = collectArtifactsFromBuild(secondBuild);
        return mergeArtifactsDiff(firstBuildArtifacts, secondBuildArtifacts, false);
    }

    /**
     * @return Map of all artifacts that exist in this build while mapping their sha1 to BuildItemDiff object.
     */
    private Map<String, BuildItemDiff> collectArtifactsFromBuild(Build build) {
        // Keyed by sha1, so two artifacts in the build with the same sha1, even in different
        // modules, collapse into one entry and the one visited last is kept.
        Map<String, BuildItemDiff> artifactsDiffMap = Maps.newHashMap();
        // Repository paths are looked up in one batch before the loop. An artifact whose sha1 the
        // service does not map gets a null repo path.
        Map<String, BuildRepoPath> itemRepoPaths = getArtifactsRepoPaths(build);
        List<org.jfrog.build.api.Module> modules = build.getModules();
        if (modules != null) {
            for (org.jfrog.build.api.Module module : modules) {
                List<Artifact> artifacts = module.getArtifacts();
                if (artifacts != null) {
                    for (Artifact artifact : artifacts) {
                        // The module id is passed twice to the builder, and the item's repo path
                        // comes from the batch lookup by its sha1.
                        BuildItemDiff artifactDiff = new BuildItemDiff.Builder(artifact.getName(), module.getId(), module.getId()).type(artifact.getType()).
                                sha1(artifact.getSha1()).md5(artifact.getMd5()).repoPath(itemRepoPaths.get(artifact.getSha1())).build();
                        artifactsDiffMap.put(artifact.getSha1(), artifactDiff);
                    }
                }
            }
        }
        return artifactsDiffMap;
    }

    /**
     * Gathers the sha1 of every artifact in every module, duplicates included, and asks the
     * artifact service to map them to repository paths in a single call.
     */
    private Map<String, BuildRepoPath> getArtifactsRepoPaths(Build build) {
        List<String> artifactsSha1List = new ArrayList<>();
        List<org.jfrog.build.api.Module> modules = build.getModules();
        StreamSupportUtils.stream(modules).forEach(module -> {
            List<Artifact> artifacts = module.getArtifacts();
            artifactsSha1List.addAll(StreamSupportUtils.stream(artifacts).map(BaseBuildFileBean::getSha1).toList());
        });

        return artifactService.mapSha1ToRepoPathOfFileNodes(artifactsSha1List);
    }

    /**
     * Same batch lookup as getArtifactsRepoPaths, but over dependency sha1 values.
     */
    private Map<String, BuildRepoPath> getDependenciesRepoPaths(Build build) {
        List<String> dependenciesSha1List = new ArrayList<>();
        List<org.jfrog.build.api.Module> modules = build.getModules();
        StreamSupportUtils.stream(modules).forEach(module -> {
            List<Dependency> dependencies = module.getDependencies();
            dependenciesSha1List.addAll(StreamSupportUtils.stream(dependencies).map(BaseBuildFileBean::getSha1).toList());
        });

        return artifactService.mapSha1ToRepoPathOfFileNodes(dependenciesSha1List);
    }

    /**
     * Same flow as compareArtifacts with the flag set, so the merge creates dependency models
     * carrying scopes, internal-dependency state and diff values.
     */
    public List<BuildsDiffBaseFileModel> compareDependencies(Build firstBuild, Build secondBuild) {
        Map<String, BuildItemDiff> firstBuildDependencies = collectDependenciesFromBuild(firstBuild);
        Map<String, BuildItemDiff> secondBuildDependencies = collectDependenciesFromBuild(secondBuild);
        return mergeArtifactsDiff(firstBuildDependencies, secondBuildDependencies, true);
    }

    private Map<String, BuildItemDiff> collectDependenciesFromBuild(Build build) {
        // As with artifacts, dependencies sharing a sha1 collapse into the one visited last.
        Map<String, BuildItemDiff> dependenciesDiffMap = Maps.newHashMap();
        Map<String, BuildRepoPath> itemRepoPaths = getDependenciesRepoPaths(build);
        List<org.jfrog.build.api.Module> modules = build.getModules();
        if (modules != null) {
            for (org.jfrog.build.api.Module module : modules) {
                List<Dependency> dependencies = module.getDependencies();
                if (dependencies != null) {
                    for (Dependency dependency : dependencies) {
                        // The dependency id is passed twice and the module id once.
                        // Internal-dependency state is computed against the same build's
                        // artifacts, and scopes are carried so later passes can detect scope
                        // changes.
                        BuildItemDiff dependencyDiff = new BuildItemDiff.Builder(dependency.getId(), dependency.getId(), module.getId()).type(dependency.getType()).
                                sha1(dependency.getSha1()).md5(dependency.getMd5()).repoPath(itemRepoPaths.get(dependency.getSha1())).internalDependency(isInternalDependency(dependency, build)).
                                scopes(dependency.getScopes()).build();
                        dependenciesDiffMap.put(dependency.getSha1(), dependencyDiff);
                    }
                }
            }
        }
        return dependenciesDiffMap;
    }

    /**
     * Determine if a dependency is internal or external.
     * Internal dependency is a dependency which is also an artifact.
     * Uses it's checksums values to understand if is an internal dependency.
     *
     * @param dependency - Build dependency to check
     * @param build      - Build which own the build dependency
     * @return - True if the dependency is an internal dependency and False otherwise
     */
    private boolean isInternalDependency(Dependency dependency, Build build) {
        // Scans every artifact of every module on each call, so building the dependency map costs
        // one full artifact scan per dependency.
        List<org.jfrog.build.api.Module> modules = build.getModules();
        if (modules != null) {
            for (org.jfrog.build.api.Module module : modules) {
                List<Artifact> artifacts = module.getArtifacts();
                if (CollectionUtils.isNotEmpty(artifacts)) {
                    for (Artifact artifact : artifacts) {
                        // Sha1 is the preferred checksum, and md5 is consulted only for artifacts
                        // whose sha1 is blank. For example, an artifact with a blank sha1 and md5
                        // abc matches a dependency with md5 abc, whatever the dependency's sha1
                        // is.
                        if (StringUtils.isNotBlank(artifact.getSha1())) {
                            if (artifact.getSha1().equals(dependency.getSha1())) {
                                return true;
                            }
                        } else {
                            // A blank md5 on the artifact never matches, so an artifact with
                            // neither checksum can't make any dependency internal.
                            if (StringUtils.isNotBlank(artifact.getMd5()) && artifact.getMd5().equals(dependency.getMd5())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Also reached when the build has no modules or no artifact matched.
        return false;
    }

    /**
     * Merge two maps contains artifacts/dependencies from compared builds.
     * Produces differences between the maps.
     *
     * @param firstBuildArtifacts  Contains Current build artifact/dependency properties as value and sha1 values as keys.
     * @param secondBuildArtifacts Contains Compared build artifact/dependency properties as value and sha1 values as keys.
     * @param isDependencies       Differ between artifacts/dependencies comparison.
     * @return List of differences between inputs artifacts/dependencies sets.
     */
    private List<BuildsDiffBaseFileModel> mergeArtifactsDiff(Map<String, BuildItemDiff> firstBuildArtifacts,
                                                             Map<String, BuildItemDiff> secondBuildArtifacts, boolean isDependencies) {
        // A single list shared by all passes. Its order is unchanged items, then first-build
        // items, then removed items, then same-sha1 items that differ.
        List<BuildsDiffBaseFileModel> buildsDiffList = Lists.newArrayList();
        // Keys are sha1 values, so "common" means the sha1 exists in both builds.
        // BUILD_EQUIVALENCE then splits those keys into equivalent entries (entriesInCommon) and
        // differing ones (entriesDiffering).
        MapDifference<String, BuildItemDiff> checksumDifferences = Maps.difference(firstBuildArtifacts, secondBuildArtifacts, BUILD_EQUIVALENCE);

        // If there are sha1 similarities, add artifact as UNCHANGED
        Map<String, BuildItemDiff> sameChecksumArtifacts = checksumDifferences.entriesInCommon();
        for (Map.Entry<String, BuildItemDiff> artifactDiffEntry : sameChecksumArtifacts.entrySet()) {
            BuildsDiffBaseFileModel buildsDiff;
            if (isDependencies) {
                buildsDiff = new BuildsDiffDependencyModel();
                BuildsDiffDependencyModel model = (BuildsDiffDependencyModel) buildsDiff;
                // Dependency-only fields come from the first build's item.
                model.setInternalDependency(artifactDiffEntry.getValue().isInternalDependency());
                model.setScopes(artifactDiffEntry.getValue().getScopes());
                model.addBuildsDiffValue(BuildsDiffValue.UNCHANGED);
            } else {
                buildsDiff = new BuildsDiffArtifactModel();
            }
            BuildRepoPath repoPath = artifactDiffEntry.getValue().getRepoPath();
            BuildRepoPath buildRepoPath = getBuildRepoPath(repoPath);
            buildsDiff.setName(artifactDiffEntry.getValue().getId());
            // The key is in both maps because it is in entriesInCommon, so this lookup can't
            // return null. The second build's id fills diffName, while every other field comes
            // from the first build.
            buildsDiff.setDiffName(secondBuildArtifacts.get(artifactDiffEntry.getKey()).getId());
            buildsDiff.setModule(artifactDiffEntry.getValue().getModuleId());
            buildsDiff.setStatus(BuildsDiffStatus.UNCHANGED);
            buildsDiff.setRepoPath(buildRepoPath);
            buildsDiff.setType(artifactDiffEntry.getValue().getType());
            buildsDiff.setSha1(artifactDiffEntry.getValue().getSha1());
            buildsDiff.setMd5(artifactDiffEntry.getValue().getMd5());
            buildsDiffList.add(buildsDiff);
        }

        // Artifacts with checksum that don't exist in the compared build
        Map<String, BuildItemDiff> artifactsOnlyFromFirstBuild = checksumDifferences.entriesOnlyOnLeft();
        // Artifacts with checksum that don't exist in this build
        Map<String, BuildItemDiff> artifactsOnlyFromSecondBuild = checksumDifferences.entriesOnlyOnRight();
        // Artifacts that appear in both builds with the same checksum but differ otherwise
        Map<String, MapDifference.ValueDifference<BuildItemDiff>> artifactsDiffSameHash = checksumDifferences.entriesDiffering();

        // The first-build pass must run before addDiffsFromSecondBuild, which searches the list
        // for names these entries carry to decide whether a second-build item was already paired
        // instead of removed. Same-sha1 entries are appended last and are not part of that search.
        buildsDiffList.addAll(getDiffsFromFirstBuild(artifactsOnlyFromFirstBuild, artifactsOnlyFromSecondBuild, isDependencies));
        addDiffsFromSecondBuild(artifactsOnlyFromSecondBuild, buildsDiffList, isDependencies);
        addDiffsSameHash(artifactsDiffSameHash, buildsDiffList, isDependencies);

        return buildsDiffList;
    }

    /**
     * Artifacts/Dependencies with different checksums in their builds.
     *
     * @param artifactsOnlyFromFirstBuild  - Contains current build artifacts/dependencies with different checksums from the compared build.
     * @param artifactsOnlyFromSecondBuild - Contains compared build artifacts/dependencies with different checksums from the current build.
     * @param isDependencies               - Differ between artifacts/dependencies comparison.
     * @return buildsDiffList with current build artifacts/dependencies with different checksums from the compared build.
     */
    private List<BuildsDiffBaseFileModel> getDiffsFromFirstBuild(Map<String, BuildItemDiff> artifactsOnlyFromFirstBuild,
                                                                 Map<String, BuildItemDiff> artifactsOnlyFromSecondBuild, boolean isDependencies) {
        // Pairs each first-only sha1 with a second-only item of the same base id and type,
        // reporting UPDATED for a pair and NEW otherwise.
        List<BuildsDiffBaseFileModel> buildsDiffList = Lists.newArrayList();
        for (Map.Entry<String, BuildItemDiff> diffEntry : artifactsOnlyFromFirstBuild.entrySet()) {
            BuildItemDiff firstArtifactDiff = diffEntry.getValue();
            boolean alreadyAdded = false;
            // Linear scan over all second-only items for each first-only item. Matched second
            // items are not taken out of the map, so one second-build item can pair with several
            // first-build items.
            for (Map.Entry<String, BuildItemDiff> artifactDiffEntry : artifactsOnlyFromSecondBuild.entrySet()) {
                BuildItemDiff secondArtifactDiff = artifactDiffEntry.getValue();
                // Example: a first-only sha1 aaa and a second-only sha1 bbb whose items share base
                // id and type yield one UPDATED model with the first item's name and the second
                // item's id as diffName.
                if (artifactDiffAreTheSame(firstArtifactDiff, secondArtifactDiff)) {
                    BuildsDiffBaseFileModel buildsDiff;
                    if (isDependencies) {
                        buildsDiff = new BuildsDiffDependencyModel();
                        BuildsDiffDependencyModel model = (BuildsDiffDependencyModel) buildsDiff;
                        model.setInternalDependency(firstArtifactDiff.isInternalDependency());
                        model.setScopes(firstArtifactDiff.getScopes());
                        // For dependencies, the changed checksum is recorded as a CHECKSUM diff
                        // value.
                        model.addBuildsDiffValue(BuildsDiffValue.CHECKSUM);
                    } else {
                        buildsDiff = new BuildsDiffArtifactModel();
                    }
                    BuildRepoPath repoPath = firstArtifactDiff.getRepoPath();
                    BuildRepoPath buildRepoPath = getBuildRepoPath(repoPath);
                    buildsDiff.setName(firstArtifactDiff.getId());
                    buildsDiff.setDiffName(secondArtifactDiff.getId());
                    buildsDiff.setModule(firstArtifactDiff.getModuleId());
                    buildsDiff.setStatus(BuildsDiffStatus.UPDATED);
                    buildsDiff.setRepoPath(buildRepoPath);
                    buildsDiff.setType(firstArtifactDiff.getType());
                    buildsDiff.setSha1(firstArtifactDiff.getSha1());
                    buildsDiff.setMd5(firstArtifactDiff.getMd5());
                    buildsDiffList.add(buildsDiff);
                    alreadyAdded = true;
                    // Stops at the first match in the map's iteration order, which follows hash
                    // order when several candidates share base id and type.
                    break;
                }
            }
            // With no second-build counterpart, the item is NEW and gets no diffName. Dependencies
            // are still given UNCHANGED as their diff value.
            if (!alreadyAdded) {
                BuildsDiffBaseFileModel buildsDiff;
                if (isDependencies) {
                    buildsDiff = new BuildsDiffDependencyModel();
                    BuildsDiffDependencyModel model = (BuildsDiffDependencyModel) buildsDiff;
                    model.setInternalDependency(firstArtifactDiff.isInternalDependency());
                    model.setScopes(firstArtifactDiff.getScopes());
                    model.addBuildsDiffValue(BuildsDiffValue.UNCHANGED);
                } else {
                    buildsDiff = new BuildsDiffArtifactModel();
                }
                BuildRepoPath repoPath = firstArtifactDiff.getRepoPath();
                BuildRepoPath buildRepoPath = getBuildRepoPath(repoPath);
                buildsDiff.setName(firstArtifactDiff.getId());
                buildsDiff.setModule(firstArtifactDiff.getModuleId());
                buildsDiff.setStatus(BuildsDiffStatus.NEW);
                buildsDiff.setRepoPath(buildRepoPath);
                buildsDiff.setType(firstArtifactDiff.getType());
                buildsDiff.setSha1(firstArtifactDiff.getSha1());
                buildsDiff.setMd5(firstArtifactDiff.getMd5());
                buildsDiffList.add(buildsDiff);
            }
        }
        return buildsDiffList;
    }

    /**
     * Artifacts/Dependencies that appear in compared build with different checksum.
     *
     * @param artifactsOnlyFromSecondBuild - Contains compared build artifacts/dependencies with different checksums from the current build.
     * @param buildsDiffList               - Contains the differences collected so far.
     * @param isDependencies               - If isDependencies - add scope/internal dependency diff.
     **/
    private void addDiffsFromSecondBuild(Map<String, BuildItemDiff> artifactsOnlyFromSecondBuild,
                                         List<BuildsDiffBaseFileModel> buildsDiffList, boolean isDependencies) {
        // Each second-only item is either folded into an entry already in the list or reported as
        // REMOVED.
        for (Map.Entry<String, BuildItemDiff> diffEntry : artifactsOnlyFromSecondBuild.entrySet()) {
            String id = diffEntry.getValue().getId();
            boolean foundExisting = false;
            for (BuildsDiffBaseFileModel buildsDiff : buildsDiffList) {
                // Matches by id against both name and diffName of entries already listed, so a
                // second-build item paired as UPDATED in the first-build pass is not reported
                // again.
                if (StringUtils.equals(id, buildsDiff.getName()) || StringUtils.equals(id, buildsDiff.getDiffName())) {
                    // Checking for any diff in optional fields (for any type of build file).
                    if (isDependencies) {
                        // The cast holds because, with isDependencies set, every model in the list
                        // was created as a dependency model.
                        BuildsDiffDependencyModel buildsDiffDependencyModel = (BuildsDiffDependencyModel) buildsDiff;
                        // Compares against the scopes stored on the listed entry, which come from
                        // the first build's item for entries created earlier in this merge.
                        if (!Objects.equals(diffEntry.getValue().getScopes(), buildsDiffDependencyModel.getScopes())) {
                            buildsDiffDependencyModel.addBuildsDiffValue(BuildsDiffValue.SCOPE);
                        }
                    }
                    foundExisting = true;
                    break;
                }
            }
            // REMOVED models carry only diffName and module; name, type, checksums and repo path
            // stay unset.
            if (!foundExisting) {
                BuildsDiffBaseFileModel buildsDiff;
                if (isDependencies) {
                    buildsDiff = new BuildsDiffDependencyModel();
                    BuildsDiffDependencyModel model = (BuildsDiffDependencyModel) buildsDiff;
                    model.setInternalDependency(diffEntry.getValue().isInternalDependency());
                    model.setScopes(diffEntry.getValue().getScopes());
                    // Dependencies still get UNCHANGED as their diff value, as in the NEW case.
                    model.addBuildsDiffValue(BuildsDiffValue.UNCHANGED);
                } else {
                    buildsDiff = new BuildsDiffArtifactModel();
                }
                buildsDiff.setDiffName(id);
                buildsDiff.setModule(diffEntry.getValue().getModuleId());
                buildsDiff.setStatus(BuildsDiffStatus.REMOVED);
                buildsDiffList.add(buildsDiff);
            }
        }
    }

    /**
     * Add artifacts/dependencies with the same checksum in their builds to the merged Diff list.
     *
     * @param artifactsDiffSameHash - Contains current and compared builds artifacts/dependencies with the same checksum.
     * @param buildsDiffList        - Contains the differences collected so far.
     * @param isDependencies        - If isDependencies - add scope diff.
     **/
    private void addDiffsSameHash(Map<String, MapDifference.ValueDifference<BuildItemDiff>> artifactsDiffSameHash,
                                  List<BuildsDiffBaseFileModel> buildsDiffList, boolean isDependencies) {
        // Each entry has the same sha1 in both builds but holds items that BUILD_EQUIVALENCE
        // treats as different, and it is reported as UPDATED.
        for (Map.Entry<String, MapDifference.ValueDifference<BuildItemDiff>> diffEntry : artifactsDiffSameHash.entrySet()) {
            BuildsDiffBaseFileModel buildsDiff;
            if (isDependencies) {
                buildsDiff = new BuildsDiffDependencyModel();
                BuildsDiffDependencyModel model = (BuildsDiffDependencyModel) buildsDiff;
                model.setInternalDependency(diffEntry.getValue().rightValue().isInternalDependency());
                model.setScopes(diffEntry.getValue().rightValue().getScopes());
                // Wraps the single entry in a one-element map so checkDependencyDiffFields can add
                // SCOPE when the scopes differ.
                checkDependencyDiffFields(Map.of(diffEntry.getKey(), diffEntry.getValue()), model);
            } else {
                buildsDiff = new BuildsDiffArtifactModel();
            }
            // Unlike the other passes, every field here except name comes from the second build's
            // item.
            BuildRepoPath repoPath = diffEntry.getValue().rightValue().getRepoPath();
            BuildRepoPath buildRepoPath = getBuildRepoPath(repoPath);
            buildsDiff.setName(diffEntry.getValue().leftValue().getId());
            buildsDiff.setDiffName(diffEntry.getValue().rightValue().getId());
            buildsDiff.setModule(diffEntry.getValue().rightValue().getModuleId());
            buildsDiff.setStatus(BuildsDiffStatus.UPDATED);
            buildsDiff.setRepoPath(buildRepoPath);
            buildsDiff.setType(diffEntry.getValue().rightValue().getType());
            buildsDiff.setSha1(diffEntry.getValue().rightValue().getSha1());
            buildsDiff.setMd5(diffEntry.getValue().rightValue().getMd5());
            buildsDiffList.add(buildsDiff);
        }
    }

    /**
     * Check for differences in optional fields for dependencies files with the same sha1.
     *
     * @param diffSameHash - Contains current and compared builds artifacts with the same sha1 checksums.
     * @param model        - Compared dependency object that might have changes from the current dependency object.
     **/
    private void checkDependencyDiffFields(Map<String, MapDifference.ValueDifference<BuildItemDiff>> diffSameHash,
                                           BuildsDiffDependencyModel model) {
        // Objects.equals treats two null scope sets as equal but a null set and an empty set as
        // different, so that case also adds SCOPE.
        for (Map.Entry<String, MapDifference.ValueDifference<BuildItemDiff>> diffEntry : diffSameHash.entrySet()) {
            Set<String> rightScopes = diffEntry.getValue().rightValue().getScopes();
            Set<String> leftScopes = diffEntry.getValue().leftValue().getScopes();
            if (!Objects.equals(rightScopes, leftScopes)) {
                model.addBuildsDiffValue(BuildsDiffValue.SCOPE);
            }
        }
    }

    /**
     * Pairs one-sided items whose checksums differ by requiring equal base id and equal type. Each
     * is compared null-safely, so two nulls count as equal.
     */
    private boolean artifactDiffAreTheSame(BuildItemDiff firstArtifactDiff, BuildItemDiff secondArtifactDiff) {
        return StringUtils.equals(firstArtifactDiff.getBaseId(), secondArtifactDiff.getBaseId()) &&
                StringUtils.equals(firstArtifactDiff.getType(), secondArtifactDiff.getType());
    }

    /**
     * Copy an original BuildRepoPath to a new BuildRepoPath
     *
     * @param repoPath - The original BuildRepoPath
     * @return - A copy of the BuildRepoPath or null if repoPath is null
     */
    @Nullable
    private static BuildRepoPath getBuildRepoPath(@Nullable BuildRepoPath repoPath) {
        // Gives each model its own instance built from repo key and relative path instead of the
        // one held in the lookup map; a null path stays null.
        return Objects.isNull(repoPath) ? null : new BuildRepoPath(repoPath.getRepoKey(), repoPath.getRelativePath());
    }
}
