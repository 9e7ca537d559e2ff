/*
 * Resolves the artifacts listed in a build manifest to concrete repository files found by AQL
 * queries, using the SHA1 checksum as the common key. Both public methods first query by build
 * name, number and timestamp, then retry without the timestamp when nothing comes back. The
 * all-artifacts path retries only when the build number exists in no other repo. Manifest
 * artifacts are indexed in a SHA1 multimap. The all-artifacts path pairs each valid row with the
 * first artifact for its checksum, while the distinct path consumes artifacts from the multimap,
 * optionally tops up from the database, and returns leftovers without file info. Rows from blank,
 * virtual or restricted repositories are skipped on both paths.
 */
package com.jalrenor.build.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.ArtifactoryBuildArtifact;
import com.jalrenor.build.acl.model.BuildArtifactAqlRow;
import com.jalrenor.build.acl.model.BuildFileInfo;
import com.jalrenor.build.acl.model.BuildRepoDescriptor;
import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.util.BuildServiceUtils;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.build.api.Artifact;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.Module;

/**
 * Holds no state besides its two collaborators; each multimap, lookup list and result set is built
 * fresh within a single call.
 */
@Slf4j
@RequiredArgsConstructor
public class BuildAqlService {
    /**
     * Source of the AQL queries, the list of virtual repo keys and the repository descriptors used
     * for the restriction check.
     */
    private final BuildBridgeToArtifactory bridgeToArtifactory;
    /**
     * Consulted for other repos holding the same build name and number, and for the file infos
     * used by the weak match.
     */
    private final BuildDatabaseService databaseService;

    /**
     * Leverages AQL to match buildArtifacts and fileInfos rows
     *
     * @param buildWrapper - Wrapper containing the build manifest and other metadata
     * @return a Set of ArtifactoryBuildArtifact
     */
    @NonNull
    public Set<ArtifactoryBuildArtifact> getAllBuildArtifactsByAql(@NonNull BuildWrapper buildWrapper) {
        // Exact search by name, number and timestamp, passing empty source and excluded repo
        // lists.
        List<BuildArtifactAqlRow> aqlRows =
                bridgeToArtifactory.getBuildArtifactsByNameNumberTimestampByAql(buildWrapper, List.of(), List.of());
        // Only an empty exact result triggers the fallback, and the fallback may itself return an
        // empty list.
        if (aqlRows.isEmpty()) {
            aqlRows = getAllBuildArtifactsByAqlFallback(buildWrapper);
        }
        // Artifacts lacking a SHA1 never enter this map, so they never appear in the returned set.
        Multimap<String, Artifact> sha1ToArtifacts = mapBuildArtifactsToSha1(buildWrapper.getBuild());
        // Unlike the distinct path, this matching never removes entries from the multimap, so
        // several rows sharing one checksum each pair with the same artifact.
        Set<ArtifactoryBuildArtifact> matchedArtifacts = matchAllArtifactsToFileInfos(aqlRows, sha1ToArtifacts);
        log.debug("Matched {} build artifacts to repo paths", matchedArtifacts.size());
        return matchedArtifacts;
    }

    /**
     * Executes a fallback search using only the build's name and its build.number.
     * We got here since no results were found in our initial search part.
     * The fallback is only used when the build number exists in no repo other than the build repo;
     * otherwise an empty list is returned.
     *
     * @param buildWrapper - Wrapper containing the build manifest and other metadata
     * @return List Of BuildArtifactAqlRows
     */
    @NonNull
    private List<BuildArtifactAqlRow> getAllBuildArtifactsByAqlFallback(@NonNull BuildWrapper buildWrapper) {
        Build build = buildWrapper.getBuild();
        String buildName = build.getName();
        String buildNumber = build.getNumber();
        String buildRepo = buildWrapper.getBuildRepo();
        log.info("No artifacts found for build {}:{}:{}", buildName, buildNumber, build.getStarted());
        // Asks which repos other than the build repo also hold a build with this name and number.
        List<String> repoKeys = databaseService.getBuildReposExcept(buildName, buildNumber, buildRepo);
        if (repoKeys.isEmpty()) {
            log.info("Builds {}:{} exist only in repo {} - will use the fallback to search for  its artifacts without using build.timestamp", buildName, buildNumber, buildRepo);
            return bridgeToArtifactory.getBuildArtifactsByNameNumberByAql(buildWrapper, List.of(), List.of());
        }
        log.info("Builds {}:{} exist in repo {}, and also in other repos {} - will not use the fallback search for its artifacts without using build.timestamp", buildName, buildNumber, buildRepo, repoKeys);
        // An empty row list produces no matches, so the public method then returns an empty set.
        return List.of();
    }

    /**
     * Matches the valid AQL rows to the build artifacts by their SHA1 checksum.
     *
     * @param aqlRows         List of AQL results from Artifactory.
     * @param sha1ToArtifacts Map of SHA1 -> possible artifacts for matching.
     * @return Set of matched ArtifactoryBuildArtifact.
     */
    @NonNull
    private Set<ArtifactoryBuildArtifact> matchAllArtifactsToFileInfos(@NonNull List<BuildArtifactAqlRow> aqlRows,
                                                                       @NonNull Multimap<String, Artifact> sha1ToArtifacts) {
        Set<ArtifactoryBuildArtifact> matchedArtifacts = new HashSet<>();
        // Fetched once per call rather than once per row, because every row is checked against the
        // same list.
        List<String> virtualRepoKeys = bridgeToArtifactory.getVirtualRepoKeys();

        for (BuildArtifactAqlRow aqlRow : aqlRows) {
            // The row's file name is passed as the path argument, so a blank name fails the check
            // just as a blank repo key does.
            if (isValidBuildArtifact(aqlRow.getRepoKey(), aqlRow.getName(), virtualRepoKeys)) {
                matchArtifactToFileInfo(aqlRow, sha1ToArtifacts, matchedArtifacts);
            }
        }
        return matchedArtifacts;
    }

    /**
     * Pairs one AQL row with a manifest artifact of the same actual SHA1 and leaves the multimap
     * untouched.
     */
    private void matchArtifactToFileInfo(
            @NonNull BuildArtifactAqlRow aqlRow,
            @NonNull Multimap<String, Artifact> sha1ToArtifacts,
            @NonNull Set<ArtifactoryBuildArtifact> matchedArtifacts
    ) {
        BuildRepoPath repoPath = buildRepoPathFromAqlRow(aqlRow);
        // A row with a null actual SHA1 never matches, because null checksums are never inserted
        // into the multimap.
        if (sha1ToArtifacts.containsKey(aqlRow.getActualSha1())) {
            BuildFileInfo fileInfo = convertAqlRowToFileInfo(aqlRow);
            // Takes the first artifact stored for the checksum. If a.jar and b.jar both have SHA1
            // S and a.jar was inserted first, every S row pairs with a.jar.
            matchedArtifacts.add(new ArtifactoryBuildArtifact(sha1ToArtifacts.get(aqlRow.getActualSha1()).iterator().next(), fileInfo));
            log.debug("Artifact {} is matched by SHA1", repoPath);
        } else {
            log.warn("Artifact {} is not matched by SHA1", repoPath);
        }
    }

    /**
     * Sends out two attempts to get the distinct repo paths that correspond to the current build.
     * An exact match is attempted first.
     * If no results are returned, a fallback search is attempted (without specifying build.timestamp).
     * <p>
     *
     * @param buildWrapper        - Wrapper containing the build manifest and other metadata
     * @param sourceRepos         - Whitelist for repositories to search
     * @param excludedRepos       - Black list for repositories to be excluded from the search result
     * @param useWeakMatchFallBack - whether or not to attempt an alternative search method if not enough possible artifacts are
     *                             returned after the AQL.
     * @return Set Of matched BuildArtifact
     */
    @NonNull
    public Set<ArtifactoryBuildArtifact> getDistinctBuildArtifactsByAQL(@NonNull BuildWrapper buildWrapper,
                                                                        @Nullable List<String> sourceRepos,
                                                                        @Nullable List<String> excludedRepos,
                                                                        boolean useWeakMatchFallBack) {
        List<BuildArtifactAqlRow> aqlRows =
                bridgeToArtifactory.getBuildArtifactsByNameNumberTimestampByAql(buildWrapper, sourceRepos, excludedRepos);
        // Retries without the timestamp whenever the exact search is empty; unlike the
        // all-artifacts path, no other-repo check guards this retry.
        if (aqlRows.isEmpty()) {
            aqlRows = bridgeToArtifactory.getBuildArtifactsByNameNumberByAql(buildWrapper, sourceRepos, excludedRepos);
        }
        // Shared by the AQL matching and the weak match below.
        List<String> virtualRepoKeys = bridgeToArtifactory.getVirtualRepoKeys();
        // This multimap is consumed: each match removes its artifact, so after matching it holds
        // only unmatched artifacts.
        Multimap<String, Artifact> sha1ToArtifacts = mapBuildArtifactsToSha1(buildWrapper.getBuild());
        List<BuildFileInfo> fileInfos = convertAqlRowToFileInfos(aqlRows);
        Set<ArtifactoryBuildArtifact> matchedArtifacts = matchDistinctArtifactsToFileInfos(fileInfos, sha1ToArtifacts, virtualRepoKeys);
        log.debug("Matched {} distinct build artifacts to actual paths returned by AQL", matchedArtifacts.size());
        // The weak match runs only while unmatched artifacts remain; an empty multimap means every
        // artifact with a SHA1 is already paired.
        if (useWeakMatchFallBack && !sha1ToArtifacts.isEmpty()) {
            matchRemainingArtifactsBySha1(buildWrapper, virtualRepoKeys, sha1ToArtifacts, matchedArtifacts, sourceRepos, excludedRepos);
        }
        log.debug("Remaining artifacts not matched to actual paths: {}", sha1ToArtifacts.size());
        // Must run last: whatever the matching steps left in the multimap is returned with a null
        // file info, so every manifest artifact with a SHA1 reaches the result, matched or not.
        matchedArtifacts.addAll(collectEmptyRemainingArtifacts(sha1ToArtifacts));
        return matchedArtifacts;
    }

    /**
     * Mutates the given multimap, and each valid file info consumes at most one artifact. Example:
     * a.jar and b.jar share SHA1 S. A file info for b.jar takes b.jar exactly, a second S file
     * info at another path takes a.jar by checksum, and a third S file info finds an empty
     * collection and stays unmatched.
     */
    @NonNull
    @VisibleForTesting
    Set<ArtifactoryBuildArtifact> matchDistinctArtifactsToFileInfos(@NonNull List<BuildFileInfo> fileInfos,
                                                                    @NonNull Multimap<String, Artifact> sha1ToArtifacts,
                                                                    @NonNull List<String> virtualRepoKeys) {
        Set<ArtifactoryBuildArtifact> matchedArtifacts = new HashSet<>();
        for (BuildFileInfo fileInfo : fileInfos) {
            if (isValidBuildArtifact(fileInfo.getRepoKey(), fileInfo.getRelativePath(), virtualRepoKeys)) {
                // get returns a live view, so removals made through it by the helpers shrink the
                // multimap itself; an absent key gives an empty view.
                Collection<Artifact> buildArtifacts = sha1ToArtifacts.get(fileInfo.getActualSha1());
                // Also skips checksums whose artifacts were all consumed by earlier file infos.
                if (CollectionUtils.isNotEmpty(buildArtifacts)) {
                    matchArtifactToFileInfo(fileInfo, buildArtifacts, matchedArtifacts);
                }
            }
        }
        return matchedArtifacts;
    }

    /**
     * Prefers the artifact whose remote path and name both equal the file's, and otherwise takes
     * any artifact that shares the checksum.
     */
    private void matchArtifactToFileInfo(
            @NonNull BuildFileInfo fileInfo,
            @NonNull Collection<Artifact> buildArtifacts,
            @NonNull Set<ArtifactoryBuildArtifact> matchedArtifacts
    ) {
        if (!matchExactArtifact(fileInfo, buildArtifacts, matchedArtifacts)) {
            log.debug("Exact match for {} not found, trying to match by checksum", fileInfo.getRepoPath().toString());
            matchAnyArtifactToFileInfo(fileInfo, buildArtifacts, matchedArtifacts);
        }
    }

    /**
     * Returns whether an exact match was found. On success the artifact is removed from the view,
     * so later file infos cannot claim it.
     */
    private boolean matchExactArtifact(
            @NonNull BuildFileInfo fileInfo,
            @NonNull Collection<Artifact> buildArtifacts,
            @NonNull Set<ArtifactoryBuildArtifact> matchedArtifacts
    ) {
        Artifact matchedArtifact = findExactlyMatchedArtifact(fileInfo, buildArtifacts).orElse(null);
        if (Objects.nonNull(matchedArtifact)) {
            matchedArtifacts.add(new ArtifactoryBuildArtifact(matchedArtifact, fileInfo));
            log.debug("Matched (exactly) artifact: {} to path: {}", matchedArtifact.getName(), fileInfo.getRepoPath());
            // Removal through the view also deletes the artifact from the multimap.
            buildArtifacts.remove(matchedArtifact);
        }
        return Objects.nonNull(matchedArtifact);
    }

    @NonNull
    private Optional<Artifact> findExactlyMatchedArtifact(
            @NonNull BuildFileInfo fileInfo,
            @NonNull Collection<Artifact> buildArtifacts
    ) {
        // Null entries are skipped, and the first artifact in insertion order whose remote path
        // and name both equal the file info's wins.
        return buildArtifacts.stream()
                .filter(Objects::nonNull)
                .filter(artifact -> matchArtifactByRelativePath(fileInfo, artifact))
                .filter(artifact -> matchArtifactByName(fileInfo, artifact))
                .findFirst();
    }

    private boolean matchArtifactByRelativePath(@NonNull BuildFileInfo fileInfo, @NonNull Artifact artifact) {
        String relativePath = artifact.getRemotePath();
        // A null remote path never matches, even when the file info's relative path is also null.
        return Objects.nonNull(relativePath) && relativePath.equals(fileInfo.getRelativePath());
    }

    private boolean matchArtifactByName(@NonNull BuildFileInfo fileInfo, @NonNull Artifact artifact) {
        // A null artifact name never matches, whatever the file info's name is.
        return Objects.nonNull(artifact.getName()) && artifact.getName().equals(fileInfo.getName());
    }

    /**
     * Precondition: the collection is non-empty, which the caller's isNotEmpty check ensures; on
     * an empty collection next() would throw NoSuchElementException.
     */
    private void matchAnyArtifactToFileInfo(
            @NonNull BuildFileInfo fileInfo,
            @NonNull Collection<Artifact> buildArtifacts,
            @NonNull Set<ArtifactoryBuildArtifact> matchedArtifacts
    ) {
        Iterator<Artifact> artifactsIterator = buildArtifacts.iterator();
        Artifact matchedArtifact = artifactsIterator.next();
        matchedArtifacts.add(new ArtifactoryBuildArtifact(matchedArtifact, fileInfo));
        log.debug("Matched (by checksum) artifact: {} to path: {}", matchedArtifact.getName(), fileInfo.getRepoPath());
        // Removing through the iterator deletes the artifact from the live view and therefore from
        // the multimap.
        artifactsIterator.remove();
    }

    /**
     * Feeds the database file infos for the build through the same distinct matcher, so it can
     * only pair artifacts still left in the multimap.
     */
    private void matchRemainingArtifactsBySha1(
            @NonNull BuildWrapper buildWrapper,
            @NonNull List<String> virtualRepoKeys,
            @NonNull Multimap<String, Artifact> sha1ToArtifacts,
            @NonNull Set<ArtifactoryBuildArtifact> matchedArtifacts,
            @Nullable List<String> sourceRepos,
            @Nullable List<String> excludedRepos) {
        log.debug("Unmatched artifacts exist and 'use weak match fallback' flag is set - executing weak match");

        // Applies the same source and excluded repo filters as the AQL queries.
        List<BuildFileInfo> fileInfos = databaseService.getBuildArtifacts(buildWrapper, sourceRepos, excludedRepos);
        Set<ArtifactoryBuildArtifact> weaklyMatchedArtifacts = matchDistinctArtifactsToFileInfos(fileInfos, sha1ToArtifacts, virtualRepoKeys);

        log.debug("Weakly matched {} additional artifacts", weaklyMatchedArtifacts.size());
        // Weak matches join the caller's set, which the caller then returns.
        matchedArtifacts.addAll(weaklyMatchedArtifacts);
    }

    /**
     * Create a Multimap (allows duplicate keys) matching the Artifact SHA1 values to the artifacts
     *
     * @param build - Contains the build definition and its associated content
     * @return Multimap
     */
    @NonNull
    private Multimap<String, Artifact> mapBuildArtifactsToSha1(@NonNull Build build) {
        List<Module> modules = build.getModules();
        // A manifest without modules yields an empty map, so nothing matches and the distinct path
        // returns an empty set.
        if (Objects.isNull(modules)) {
            return ArrayListMultimap.create();
        }

        Multimap<String, Artifact> sha1ToArtifacts = mapBuildArtifactsToSha1(build, modules);
        // size counts every checksum-artifact pair, so artifacts sharing one SHA1 are each
        // counted.
        log.debug("This build manifest contains {} unique artifacts ", sha1ToArtifacts.size());
        return sha1ToArtifacts;
    }

    @NonNull
    private Multimap<String, Artifact> mapBuildArtifactsToSha1(@NonNull Build build, @NonNull List<Module> modules) {
        Multimap<String, Artifact> sha1ToArtifacts = ArrayListMultimap.create();
        // Modules with a null artifact list are skipped. The rest are flattened in module order,
        // which sets the per-checksum order used when the first artifact is picked.
        modules.stream()
                .map(Module::getArtifacts)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .forEach(artifact -> mapBuildArtifactToSha1(build, artifact, sha1ToArtifacts));
        return sha1ToArtifacts;
    }

    private void mapBuildArtifactToSha1(
            @NonNull Build build,
            @NonNull Artifact artifact,
            @NonNull Multimap<String, Artifact> sha1ToArtifacts
    ) {
        // Artifacts without a SHA1 are logged and left out, so neither public method ever returns
        // them.
        if (Objects.nonNull(artifact.getSha1())) {
            sha1ToArtifacts.put(artifact.getSha1(), artifact);
        } else {
            String buildId = build.getName() + "/" + build.getNumber();
            log.warn("Missing SHA1 for artifact: {} in build: {}", artifact.getName(), buildId);
        }
    }

    /**
     * Reads the values the matchers left behind; on the distinct path it runs after all matching,
     * so the multimap holds only unmatched artifacts.
     */
    @NonNull
    private List<ArtifactoryBuildArtifact> collectEmptyRemainingArtifacts(@NonNull Multimap<String, Artifact> sha1ToArtifacts) {
        // All remaining unmatched artifacts are added without a file info
        return sha1ToArtifacts.values().stream()
                .map(artifact -> new ArtifactoryBuildArtifact(artifact, null))
                .toList();
    }

    private boolean isValidBuildArtifact(
            @Nullable String repoKey,
            @Nullable String relativePath,
            @NonNull List<String> virtualRepoKeys) {
        // The blank checks run first, so the descriptor lookup in the restriction check happens
        // only for non-blank repo keys.
        return StringUtils.isNotBlank(repoKey)
                && StringUtils.isNotBlank(relativePath)
                && !isFromRestrictedRepository(repoKey)
                && !virtualRepoKeys.contains(repoKey);
    }

    private boolean isFromRestrictedRepository(@NonNull String repoKey) {
        Optional<BuildRepoDescriptor> repoDescriptor = bridgeToArtifactory.getRepoDescriptor(repoKey);
        // A repo key with no descriptor counts as unrestricted.
        return repoDescriptor.isPresent() && BuildServiceUtils.isRestrictedRepository(repoDescriptor.get());
    }

    /**
     * Convenience mapper method; Maps a List Of BuildArtifactAqlRow to List Of BuildFileInfo.
     *
     * @param aqlRows List Of BuildArtifactAqlRow
     * @return List Of BuildFileInfo
     */
    @NonNull
    private List<BuildFileInfo> convertAqlRowToFileInfos(@NonNull List<BuildArtifactAqlRow> aqlRows) {
        // Keeps the row order, so file infos are matched in the order AQL returned them.
        return aqlRows.stream()
                .map(this::convertAqlRowToFileInfo)
                .toList();
    }

    @NonNull
    private BuildFileInfo convertAqlRowToFileInfo(@NonNull BuildArtifactAqlRow aqlRow) {
        // Null created, modified or updated dates become 0 milliseconds rather than null; for
        // example, a row with no updated date gets 0L for that field.
        return new BuildFileInfo(aqlRow.getNodeId(),
                buildRepoPathFromAqlRow(aqlRow),
                aqlRow.getCreatedBy(),
                aqlRow.getModifiedBy(),
                aqlRow.getOriginalMd5(),
                aqlRow.getActualMd5(),
                aqlRow.getOriginalSha1(),
                aqlRow.getActualSha1(),
                aqlRow.getSha2(),
                aqlRow.getSize(),
                Optional.ofNullable(aqlRow.getCreated()).map(Date::getTime).orElse(0L),
                Optional.ofNullable(aqlRow.getModified()).map(Date::getTime).orElse(0L),
                Optional.ofNullable(aqlRow.getUpdated()).map(Date::getTime).orElse(0L),
                null);
    }

    @NonNull
    private BuildRepoPath buildRepoPathFromAqlRow(@NonNull BuildArtifactAqlRow aqlRow) {
        // The path parts come straight from the row: repo key, directory path and file name.
        return new BuildRepoPath(aqlRow.getRepoKey(), aqlRow.getDirectoryPath(), aqlRow.getName());
    }
}
