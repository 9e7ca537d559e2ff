/*
 * Resolves the artifacts of a stored build into file infos, per-pattern match results,
 * repo-filtered output-path maps and temporary downloadable archives. Public entry points first
 * look up the build by number, by the LATEST or LAST_RELEASE keywords, or by status, and check
 * build read permission. They then gather the artifact file infos, filter them by artifact read
 * permission and repo key, and map or archive them. Gathering first tries the build's module
 * manifest: each artifact's original deployment repo is rewritten in place to its default
 * deployment repo key, and each file info is fetched directly. AQL queries are used instead when
 * repo filters are given, when an artifact lacks a repo or path, when a key cannot be resolved, or
 * when a file is missing or replaced.
 */
package com.jalrenor.build.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.ArtifactoryBuildArtifact;
import com.jalrenor.build.acl.model.BuildArtifactChecksums;
import com.jalrenor.build.acl.model.BuildFileInfo;
import com.jalrenor.build.acl.model.BuildNode;
import com.jalrenor.build.acl.model.BuildPatternArtifactsRequestWithRepo;
import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.model.api.BuildArtifactsRequest;
import com.jalrenor.build.mapper.BuildArtifactMapper;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.artifactory.exception.factory.ExceptionFactory;
import org.artifactory.exception.http.BadRequestException;
import org.artifactory.exception.http.NotFoundException;
import org.jfrog.build.api.Artifact;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.builder.dependency.PatternArtifactBuilder;
import org.jfrog.build.api.dependency.BuildPatternArtifacts;
import org.jfrog.build.api.dependency.Pattern;
import org.jfrog.build.api.dependency.PatternArtifact;
import org.jfrog.build.api.dependency.PatternResult;
import org.jfrog.common.ArchiveUtils;
import org.jfrog.common.StreamSupportUtils;
import org.jfrog.common.archive.ArchiveType;
import org.jfrog.storage.binstore.utils.TmpFileHelper;
import org.springframework.util.AntPathMatcher;

/**
 * Lombok builds a constructor taking the six service collaborators in declaration order;
 * pathMatcher is initialized inline, so it is not a constructor parameter.
 */
@Slf4j
@RequiredArgsConstructor
public class BuildArtifactService {

    private final BuildBridgeToArtifactory bridgeToArtifactory;

    private final BuildAqlService aqlService;

    private final BuildPermissionService permissionService;

    private final BuildReadService readService;

    private final BuildRepoService repoService;

    private final BuildSysConfigService sysConfigService;

    /**
     * One matcher is shared by every call; it is configured once in the instance initializer below
     * and is only read afterwards.
     */
    private final AntPathMatcher pathMatcher = new AntPathMatcher();

    /**
     * Compared case-sensitively with String.equals against the requested build number.
     */
    private static final String LATEST_BUILD = "LATEST";
    /**
     * Requests for this keyword are served by the latest build whose status is "Released".
     */
    private static final String LAST_RELEASED_BUILD = "LAST_RELEASE";
    {
        // The instance initializer runs during construction, so every match trims whitespace
        // around pattern and path tokens.
        pathMatcher.setTrimTokens(true);
    }

    /**
     * Returns {@link ArtifactoryBuildArtifact} instances based on a given {@link BuildWrapper} instance.
     *
     * @param buildWrapper {@link BuildWrapper} instance.
     * @return Set of {@link ArtifactoryBuildArtifact}
     */
    @NonNull
    public Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfos(@NonNull BuildWrapper buildWrapper,
                                                                    @Nullable List<String> sourceRepos,
                                                                    @Nullable List<String> excludedRepos,
                                                                    boolean useFallBack) {
        Build build = buildWrapper.getBuild();

        // A missing build or modules section yields the immutable empty Set.of(), so callers must
        // not add to this result.
        if (Objects.isNull(build) || Objects.isNull(build.getModules())) {
            return Set.of();
        }

        // The insertion-ordered set keeps manifest order; if the manifest attempt fails it may
        // hold a partial fill, which is discarded in favour of the AQL result.
        Set<ArtifactoryBuildArtifact> buildArtifacts = new LinkedHashSet<>();

        // First try to collect build artifacts by build manifest information
        if (collectBuildArtifactFileInfosByManifest(build, sourceRepos, excludedRepos, buildArtifacts)) {
            return buildArtifacts;
        }

        // Fall back to AQL-performed fetching of all build artifacts
        return aqlService.getDistinctBuildArtifactsByAQL(buildWrapper, sourceRepos, excludedRepos, useFallBack);
    }

    /**
     * Returns the checksums of the build artifact.
     *
     * @param repoKey Artifact repository key.
     * @param path    Artifact relative path.
     */
    @NonNull
    public Optional<BuildArtifactChecksums> getArtifactChecksums(@NonNull String repoKey, @NonNull String path) {
        return bridgeToArtifactory.getArtifactChecksums(repoKey, path);
    }

    /**
     * Returns distinct artifacts by default deployment repository key,
     * using the modules section of the build info file, while the default deployment repo key is not necessarily
     * the repo, in which the artifact resides.
     *
     * @param buildWrapper {@link BuildWrapper}
     * @return distinct set of artifact
     */
    @NonNull
    public Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfos(@NonNull BuildWrapper buildWrapper) {
        // Unlike the four-argument overload, this path does not compare checksums, and a missing
        // file is skipped rather than triggering the AQL fallback.
        Build build = buildWrapper.getBuild();
        if (Objects.isNull(build) || Objects.isNull(build.getModules())) {
            return Set.of();
        }

        List<Artifact> artifacts = collectArtifactsFromModules(build);
        // The blank check runs first, so no repo-key lookups happen for an incomplete manifest; on
        // success every artifact now carries its default deployment repo key.
        if (!haveMissingOriginalRepoKeyOrPath(artifacts) && populateDefaultDeploymentRepoKeys(artifacts)) {
            Set<ArtifactoryBuildArtifact> buildArtifacts = new LinkedHashSet<>();
            for (Artifact artifact : artifacts) {
                // The direct file lookup takes a slash-joined path, e.g. key libs-local and remote
                // path org/a.jar give libs-local/org/a.jar.
                String repoPath = artifact.getOriginalDeploymentRepo() + "/" + artifact.getRemotePath();
                try {
                    BuildFileInfo fileInfo = bridgeToArtifactory.getFileInfo(repoPath);
                    buildArtifacts.add(new ArtifactoryBuildArtifact(artifact, fileInfo));
                } catch (NotFoundException e) {
                    // Only NotFoundException and BadRequestException are skipped per artifact; any
                    // other exception propagates and ends the whole call.
                    log.info("Failed to load build info item: {}. Skipping...", repoPath, e);
                } catch (BadRequestException e) {
                    log.warn("Incorrect build artifact reference: {}. Skipping...", repoPath, e);
                }
            }
            return buildArtifacts;
        }

        log.warn("Missing full artifacts path in modules of build {},{},{}. Falling back to fetching all by AQL...",
                buildWrapper.getName(), build.getNumber(), build.getStarted());
        // Reached when any artifact lacks a repo or path, or when a default repo key cannot be
        // resolved.
        return aqlService.getAllBuildArtifactsByAql(buildWrapper);
    }

    /**
     * Returns null both when the build is not found and when the caller lacks read access, whereas
     * getBuildArtifacts throws forbidden for the latter.
     */
    public BuildPatternArtifacts getBuildPatternArtifacts(@NonNull BuildPatternArtifactsRequestWithRepo buildPatternArtifactsRequest,
                                                          String servletContextUrl) {
        String buildName = buildPatternArtifactsRequest.getBuildName();
        String buildNumber = buildPatternArtifactsRequest.getBuildNumber();
        String buildRepo = repoService.getPreferredBuildRepo(buildPatternArtifactsRequest.getBuildRepo(),
                buildPatternArtifactsRequest.getProject());
        BuildWrapper buildWrapper = getBuildByNameAndNumber(buildName, buildNumber, null, buildRepo);
        if ((buildWrapper == null) || !buildWrapper.isBuildExist()) {
            return null;
        }

        Build build = buildWrapper.getBuild();
        // check if has read access for that build
        if (!permissionService.isBuildBasicRead(buildName, build.getNumber(), build.getStarted(), buildWrapper.getBuildRepo())) {
            return null;
        }
        BuildPatternArtifacts buildPatternArtifacts =
                new BuildPatternArtifacts(buildName, build.getNumber(), build.getStarted(), build.getUrl());

        // No repo filter is passed, so the manifest path stays eligible and AQL is used only when
        // it fails.
        Set<BuildFileInfo> fileInfos = Sets.newHashSet(toFileInfoList(
                getBuildArtifactsFileInfosWithFallback(buildWrapper, null)));
        for (Pattern pattern : buildPatternArtifactsRequest.getPatterns()) {
            String patternStr = pattern.getPattern().replaceFirst(":", "/");
            buildPatternArtifacts.addPatternResult(
                    getPatternResult(servletContextUrl, fileInfos, patternStr));
        }

        return buildPatternArtifacts;
    }

    /**
     * Returns null when the build is missing, or when both the number and the status are blank,
     * since no lookup happens then.
     */
    public Map<BuildFileInfo, String> getBuildArtifacts(BuildArtifactsRequest request) {
        String buildName = request.getBuildName();
        String buildNumber = request.getBuildNumber();
        String buildStatus = request.getBuildStatus();
        String buildRepo = repoService.getPreferredBuildRepo(request.getBuildRepo(), request.getProject());
        BuildWrapper buildWrapper = null;

        // A non-blank number takes precedence; status is used only when the number is blank.
        if (StringUtils.isNotBlank(buildNumber)) {
            buildWrapper = getBuildByNameAndNumber(buildName, buildNumber, null, buildRepo);

        } else if (StringUtils.isNotBlank(buildStatus)) {
            // The status is passed as both the number and the status argument, so a status equal
            // to LATEST or LAST_RELEASE takes the keyword branches.
            buildWrapper = getBuildByNameAndNumber(buildName, buildStatus, buildStatus, buildRepo);
        }

        if ((buildWrapper == null) || !buildWrapper.isBuildExist()) {
            log.debug("Couldn't find build {} from {} repo", buildName, buildRepo);
            return null;
        }

        Build build = buildWrapper.getBuild();
        // Check if current user has read access for the build
        if (!permissionService.isBuildBasicRead(build.getName(), build.getNumber(), build.getStarted(), buildWrapper.getBuildRepo())) {
            // Unlike getBuildPatternArtifacts, a permission failure here raises a forbidden error
            // instead of returning null.
            throw ExceptionFactory.forbiddenException("User is not authorized to access build %s:%s artifacts", build.getName(), build.getNumber());
        }

        // Filter initially by included repos.
        Set<BuildFileInfo> fileInfos = Sets.newHashSet(toFileInfoList(
                getBuildArtifactsFileInfosWithFallback(buildWrapper, request.getRepos())));

        // Filter out resources that current user has no permission to read them.
        fileInfos = filterByReadPermissions(fileInfos);

        // Keep only resources from the requested repos.
        fileInfos = filterByRepoKeys(fileInfos, request.getRepos());

        // The values of the returned map are the relative output paths that
        // getBuildArtifactsArchive writes each file to.
        return BuildArtifactMapper.resolve(fileInfos, request.getMappings());
    }

    /**
     * Creates a temporary archive of build artifacts based on a given request.<br/>
     * An existing temporary folder(workTmpDir) is provided for creating the archive directory.<br/>
     * After the archive is created, the temporary archive directory is deleted.
     *
     * @param buildArtifactsRequest build info request parameters
     * @return temporary archive {@link File}
     * @throws IOException in case of failure to write the artifacts or the archive.
     */
    public File getBuildArtifactsArchive(BuildArtifactsRequest buildArtifactsRequest) throws IOException {
        // Returns null, not an empty archive, when the build is missing or no artifact survives
        // the filters.
        Map<BuildFileInfo, String> buildArtifacts = getBuildArtifacts(buildArtifactsRequest);
        if (buildArtifacts == null || buildArtifacts.isEmpty()) {
            log.debug("Skipping build artifacts archive, no results found.");
            return null;
        }

        File workTmpDir = bridgeToArtifactory.getTempWorkDir();
        String archiveDirName = getUniqueBuildArtifactsArchiveDirName(buildArtifactsRequest);
        // The unique name reserved here is reused as the staging directory; deleting first lets
        // forceMkdir create a fresh, empty directory at that path.
        File archiveTmpDir = TmpFileHelper.createTempFile(
                workTmpDir, archiveDirName + "_", null, null);

        // Delete archive directory if it already exists
        FileUtils.deleteDirectory(archiveTmpDir);
        log.info("Creating build artifacts temp archive directory: {}", archiveTmpDir.getAbsolutePath());
        FileUtils.forceMkdir(archiveTmpDir);
        try {
            log.info("Creating build artifacts archive...");
            // Each artifact is streamed from storage into its mapped location; try-with-resources
            // closes the stream even if the copy fails.
            for (Map.Entry<BuildFileInfo, String> entry : buildArtifacts.entrySet()) {
                BuildFileInfo fileInfo = entry.getKey();
                String repoPath = fileInfo.getRepoPath().toString();
                try (InputStream inputStream = bridgeToArtifactory.getResourceStream(repoPath)) {
                    // A mapped path that escapes the staging directory throws, which aborts the
                    // whole archive; the finally block still removes the staging files.
                    File file = resolveArchiveEntryFile(archiveTmpDir, entry.getValue());
                    FileUtils.copyInputStreamToFile(inputStream, file);
                }
            }
            ArchiveType archiveType = buildArtifactsRequest.getType();
            // The archive file sits directly in the work directory, outside the staging directory,
            // so it survives the cleanup below and the caller owns it.
            File archiveFile = TmpFileHelper.createTempFile(
                    workTmpDir, archiveDirName + "_", null, "." + archiveType.value());
            ArchiveUtils.archive(archiveTmpDir, archiveFile, true, archiveType);
            log.info("Finished archiving build artifacts: '{}'", archiveFile.getAbsolutePath());
            return archiveFile;
        } finally {
            log.info("Deleting build artifacts temp archive directory.");
            FileUtils.deleteDirectory(archiveTmpDir);
        }
    }

    /**
     * Resolve the build artifact archive entry relative to the temporary archive folder and ensure it cannot escape it.
     */
    @VisibleForTesting
    @NonNull
    static File resolveArchiveEntryFile(@NonNull File archiveTmpDir, @NonNull String relativePath) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links before the prefix check, e.g.
        // base /tmp/a with "../b/x" resolves to /tmp/b/x and is rejected.
        File baseDir = archiveTmpDir.getCanonicalFile();
        File resolvedFile = new File(baseDir, relativePath).getCanonicalFile();
        // The trailing separator stops a sibling such as /tmp/ab/x from passing as inside /tmp/a;
        // it also rejects "" or ".", which resolve to the base directory itself.
        String basePathString = baseDir.getPath() + File.separator;
        if (!resolvedFile.getPath().startsWith(basePathString)) {
            throw new BadRequestException("Invalid output path included: " + relativePath);
        }
        return resolvedFile;
    }

    /**
     * Pure delegation to getFileNodesBySha1 with the same list.
     */
    public Map<String, BuildRepoPath> mapSha1ToRepoPathOfFileNodes(List<String> buildFileBeanSha1List) {
        return getFileNodesBySha1(buildFileBeanSha1List);
    }

    public Map<String, BuildRepoPath> getFileNodesBySha1(List<String> sha1List) {
        List<BuildNode> nodes = bridgeToArtifactory.getNodesBySha1(sha1List);
        // Keys are actual SHA-1 values; when several nodes share a checksum, the first one
        // returned by the bridge wins, and checksums with no node are absent from the map.
        return StreamSupportUtils.stream(nodes).collect(Collectors.toMap(
                BuildNode::getSha1Actual,
                node -> new BuildRepoPath(node.getRepo(), node.getPath()),
                (repoPathA, repoPathB) -> repoPathA));
    }

    @NonNull
    public static Iterable<BuildFileInfo> toFileInfoList(Set<ArtifactoryBuildArtifact> artifacts) {
        // Null artifacts are skipped, but a null file info inside an artifact is kept; later
        // filters drop null entries, and callers collapse duplicates by copying into a HashSet.
        return artifacts.stream()
                .filter(Objects::nonNull)
                .map(ArtifactoryBuildArtifact::getFileInfo)
                .collect(Collectors.toList());
    }

    // Internal Helpers

    private Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfosWithFallback(BuildWrapper buildWrapper, List<String> reposToSearch) {
        // The AQL fallback flag is always true here, and there are no excluded repos.
        Set<ArtifactoryBuildArtifact> infos = getBuildArtifactsFileInfos(buildWrapper, reposToSearch, null, true);
        if (infos.isEmpty()) {
            // An empty result is replaced with a new mutable HashSet, so callers never receive the
            // immutable Set.of() from the overload.
            return Sets.newHashSet();
        }
        return infos;
    }

    /**
     * buildNumber must be non-null because String.equals is called on it; the branch order is
     * LATEST, LAST_RELEASE, explicit status, then exact number.
     */
    private BuildWrapper getBuildByNameAndNumber(String buildName, String buildNumber, String buildStatus, String buildRepo) {
        BuildWrapper build;

        if (buildNumber.equals(LATEST_BUILD)) {
            build = readService.getLatestBuildByNameAndStatus(buildName, buildRepo, buildNumber);
        } else if (buildNumber.equals(LAST_RELEASED_BUILD)) {
            build = readService.getLatestBuildByNameAndStatus(buildName, buildRepo, "Released");
        } else if (StringUtils.isNotBlank(buildStatus)) {
            build = readService.getLatestBuildByNameAndStatus(buildName, buildRepo, buildStatus);
        } else {
            build = readService.getLatestBuildByNameAndNumberInternally(buildName, buildNumber, buildRepo);
        }

        // A failed lookup only logs a warning; callers turn the null into either a null result or
        // a forbidden-free miss.
        if (build == null) {
            log.warn("Build [{}], number [{}], repo [{}] - no results found, check correctness of build name and build number.", buildName, buildNumber, buildRepo);
            return null;
        }
        return build;
    }

    /**
     * Each non-null file whose whole repo path string matches the Ant-style pattern becomes one
     * PatternArtifact; the order follows the hash set's iteration order.
     */
    private PatternResult getPatternResult(String servletContextUrl, Set<BuildFileInfo> fileInfos, String patternStr) {
        return new PatternResult(
                fileInfos.stream()
                        .filter(Objects::nonNull)
                        .filter(fileInfo -> pathMatcher.match(patternStr, fileInfo.getRepoPath().toString()))
                        .map(fileInfo -> toPatternArtifact(servletContextUrl, fileInfo))
                        .collect(Collectors.toList()));
    }

    private PatternArtifact toPatternArtifact(String servletContextUrl, BuildFileInfo fileInfo) {
        return new PatternArtifactBuilder()
                .artifactoryUrl(servletContextUrl)
                .uri(fileInfo.getRepoPath().toString())
                .sha1(fileInfo.getActualSha1())
                .size(fileInfo.getSize())
                .lastModifiedDate(new Date(fileInfo.getModified()))
                .build();
    }

    /**
     * For example, name "my build" with number "1.2" gives "my build-1.2", then "my_build_1_2"; a
     * blank number falls back to the status.
     */
    private String getUniqueBuildArtifactsArchiveDirName(BuildArtifactsRequest buildArtifactsRequest) {
        StringBuilder builder = new StringBuilder(buildArtifactsRequest.getBuildName()).append("-");
        String buildNumber = buildArtifactsRequest.getBuildNumber();
        if (StringUtils.isBlank(buildNumber)) {
            builder.append(buildArtifactsRequest.getBuildStatus());
        } else {
            builder.append(buildNumber);
        }
        String dirName = builder.toString();

        // The build name or/and status may contain non-word characters, which cannot be used as
        // a directory name. So replace them with '_'.
        return dirName.replaceAll("\\W+", "_");
    }

    private Set<BuildFileInfo> filterByReadPermissions(Set<BuildFileInfo> fileInfos) {
        // Iterables.filter is lazy, so the permission check runs once per element while the new
        // HashSet is being filled.
        return Sets.newHashSet(Iterables.filter(
                fileInfos,
                (fileInfo) -> fileInfo != null && permissionService.canReadArtifact(fileInfo.getRepoPath().toString())
        ));
    }

    private Set<BuildFileInfo> filterByRepoKeys(Set<BuildFileInfo> fileInfos, List<String> reposToSearch) {
        // A null or empty list returns the same set instance unchanged.
        if (reposToSearch == null || reposToSearch.isEmpty()) {
            return fileInfos;
        }

        // Repo keys are matched exactly with List.contains.
        return Sets.newHashSet(Iterables.filter(
                fileInfos,
                (fileInfo) -> fileInfo != null && reposToSearch.contains(fileInfo.getRepoKey())
        ));
    }

    /**
     * Returns true only when the manifest fully accounts for the build; on false, buildArtifacts
     * may be partly filled and the caller ignores it.
     */
    private boolean collectBuildArtifactFileInfosByManifest(@NonNull Build build,
                                                            @Nullable List<String> sourceRepos,
                                                            @Nullable List<String> excludedRepos,
                                                            @NonNull Set<ArtifactoryBuildArtifact> buildArtifacts) {
        // When filtering by repos, fetching is left to AQL
        if (CollectionUtils.isNotEmpty(sourceRepos) || CollectionUtils.isNotEmpty(excludedRepos)) {
            return false;
        }

        List<Artifact> artifacts = collectArtifactsFromModules(build);
        // Short-circuit order means default keys are resolved, and artifacts rewritten, only when
        // every artifact has a repo and a path.
        if (haveMissingOriginalRepoKeyOrPath(artifacts) || !populateDefaultDeploymentRepoKeys(artifacts)) {
            return false;
        }

        // Without deduplication, any REPLACED or ERROR result for a single artifact abandons the
        // manifest path.
        if (!sysConfigService.isBuildArtifactsQueryDeduplicationEnabled()) {
            for (Artifact artifact : artifacts) {
                ArtifactsCollectionResult result = collectBuildArtifactFileInfoByManifest(artifact, buildArtifacts);
                if (result != ArtifactsCollectionResult.VALID) {
                    return false;
                }
            }
            return true;
        }

        log.info("Collecting build artifacts with deduplication by repository path");
        return collectDeduplicatedBuildArtifactFileInfosByManifest(artifacts, buildArtifacts);
    }

    /**
     * A repo path counts as resolved when any artifact listed at it matches the stored checksum;
     * for example, artifacts A (sha x) and B (sha y) both at libs:a.jar with a stored sha y give
     * REPLACED for A and VALID for B, so the path is cleared and the result is true.
     */
    private boolean collectDeduplicatedBuildArtifactFileInfosByManifest(@NonNull List<Artifact> artifacts,
                                                                        @NonNull Set<ArtifactoryBuildArtifact> buildArtifacts) {
        Map<String, List<Artifact>> artifactsByRepoPath = groupDuplicatedArtifacts(artifacts);
        for (Artifact artifact : artifacts) {
            ArtifactsCollectionResult result = collectBuildArtifactFileInfoByManifest(artifact, buildArtifacts);
            if (result == ArtifactsCollectionResult.VALID) {
                artifactsByRepoPath.remove(getRepoPath(artifact));
            }
            // ERROR stops at once, whereas REPLACED only leaves that path's key in place for the
            // final check.
            if (result == ArtifactsCollectionResult.ERROR) {
                return false;
            }
        }
        // True only when every grouped repo path saw at least one VALID artifact.
        return artifactsByRepoPath.isEmpty();
    }

    @NonNull
    private Map<String, List<Artifact>> groupDuplicatedArtifacts(@NonNull List<Artifact> artifacts) {
        // The insertion-ordered map groups artifacts under their repo path key; only the keys are
        // read by the caller.
        Map<String, List<Artifact>> groupedArtifacts = new LinkedHashMap<>();
        for (Artifact artifact : artifacts) {
            groupedArtifacts
                    .computeIfAbsent(getRepoPath(artifact), key -> new LinkedList<>())
                    .add(artifact);
        }
        return groupedArtifacts;
    }

    @NonNull
    private String getRepoPath(@NonNull Artifact artifact) {
        // The colon form serves only as a grouping key and differs from the slash form used for
        // file lookups.
        return artifact.getOriginalDeploymentRepo() + ":" + artifact.getRemotePath();
    }

    @NonNull
    private ArtifactsCollectionResult collectBuildArtifactFileInfoByManifest(@NonNull Artifact artifact,
                                                                             @NonNull Set<ArtifactoryBuildArtifact> buildArtifacts) {
        // The lookup path uses the default key written earlier by
        // populateDefaultDeploymentRepoKeys.
        String repoPath = artifact.getOriginalDeploymentRepo() + "/" + artifact.getRemotePath();
        try {
            BuildFileInfo fileInfo = bridgeToArtifactory.getFileInfo(repoPath);
            // Compare actual sha1 to determine if file was replaced on that specific artifactPath
            if (!Objects.equals(fileInfo.getActualSha1(), artifact.getSha1())) {
                log.info("Found replaced build info item: {}. Falling back to fetching by AQL", repoPath);
                return ArtifactsCollectionResult.REPLACED;
            }
            buildArtifacts.add(new ArtifactoryBuildArtifact(artifact, fileInfo));
        } catch (NotFoundException e) {
            log.info("Not found build info item: {}. Falling back to fetching by AQL", repoPath);
            return ArtifactsCollectionResult.ERROR;
        } catch (Exception e) {
            log.warn("Failed to load build info item: {}. Falling back to fetching by AQL", repoPath, e);
            return ArtifactsCollectionResult.ERROR;
        }
        return ArtifactsCollectionResult.VALID;
    }

    @NonNull
    private List<Artifact> collectArtifactsFromModules(@NonNull Build build) {
        // Modules with a null artifact list are skipped; the unmodifiable list still holds the
        // build's own Artifact objects, so later setters change the build itself.
        return build.getModules()
                .stream()
                .map(org.jfrog.build.api.Module::getArtifacts)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .toList();
    }

    private boolean haveMissingOriginalRepoKeyOrPath(@NonNull List<Artifact> artifacts) {
        // An empty list yields false, so a build with no artifacts passes this check.
        return artifacts.stream()
                .anyMatch(artifact -> StringUtils.isBlank(artifact.getOriginalDeploymentRepo()) ||
                        StringUtils.isBlank(artifact.getRemotePath()));
    }

    /**
     * Returns false on the first artifact whose key cannot be resolved; artifacts already
     * processed keep their rewritten keys.
     */
    private boolean populateDefaultDeploymentRepoKeys(@NonNull List<Artifact> artifacts) {
        for (Artifact artifact : artifacts) {
            String originalRepoKey = artifact.getOriginalDeploymentRepo();
            try {
                // Looked up once per artifact with no caching, so artifacts sharing a repo repeat
                // the lookup.
                Optional<String> repoKey = bridgeToArtifactory.getDefaultDeploymentRepoKey(originalRepoKey);
                if (repoKey.isEmpty()) {
                    log.warn("Missing default deployment repo key for the build artifact: repoKey: {}, path: {}",
                            artifact.getOriginalDeploymentRepo(), artifact.getRemotePath());
                    return false;
                }
                artifact.setOriginalDeploymentRepo(repoKey.get());
            } catch (Exception e) {
                log.warn("Failed get default deployment repo key for build artifact: repoKey: {}, path: {}",
                        artifact.getOriginalDeploymentRepo(), artifact.getRemotePath(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * VALID means the file was found with a matching checksum and was added; REPLACED means a
     * checksum mismatch, so nothing was added; ERROR means the lookup failed.
     */
    public enum ArtifactsCollectionResult {
        VALID, REPLACED, ERROR
    }
}
