/*
 * Serves build-module data such as published modules, module artifacts, build nodes, diff rows,
 * property rows and a general build summary. Each public query first runs a permission check
 * through the permission service and then hands the work to the database service. The general-info
 * path is longer: it looks up the run through the read service, checks permissions against the
 * build it found, reads the build JSON checksum through the Artifactory bridge and asks for
 * several permission flags. The two converters turn module artifacts and dependencies into view
 * models with a display path, a repo path and the actions the caller may take.
 */
package com.jalrenor.build.service;

import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildFileInfo;
import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.model.GeneralBuild;
import com.jalrenor.build.acl.model.api.BuildGeneralInfo;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.model.BuildNodeRecord;
import com.jalrenor.build.model.BuildProps;
import com.jalrenor.build.model.api.BaseArtifact;
import com.jalrenor.build.model.api.ModuleArtifact;
import com.jalrenor.build.model.api.ModuleArtifactModel;
import com.jalrenor.build.model.api.ModuleDependency;
import com.jalrenor.build.model.api.ModuleDependencyModel;
import com.jalrenor.build.model.api.PublishedModule;
import com.jalrenor.build.model.api.diff.BuildParams;

import jakarta.annotation.Nullable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.build.api.Build;

/**
 * Holds only the five collaborators passed to the generated all-args constructor, in declared
 * field order, so the service keeps no request state between calls.
 */
@Slf4j
@AllArgsConstructor
public class BuildModuleService {
    private final BuildBridgeToArtifactory bridgeToArtifactory;
    private final BuildDatabaseService databaseService;
    private final BuildPermissionService permissionService;
    private final BuildReadService readService;
    private final BuildRepoService repoService;

    @Nullable
    public List<PublishedModule> getPublishedModules(String buildNumber, String buildStarted, String buildName, String buildRepo) {
        // The permission check gets the start time formatted by BuildInfoUtils, while the database
        // query gets the raw buildStarted string.
        permissionService.assertBasicReadPermissions(buildName, buildNumber, BuildInfoUtils.formatBuildTime(buildStarted), buildRepo);
        return databaseService.getPublishedModules(buildName, buildNumber, buildStarted, buildRepo);
    }

    /**
     * Find specific artifact module by its name, to which it belongs.
     *
     * @param moduleId - Module id
     * @return - List of found artifacts, if any.
     */
    @Nullable
    public List<ModuleArtifact> getModuleArtifact(String buildName, String buildNumber, String moduleId, String buildStarted, String buildRepo) {
        permissionService.assertBasicReadPermissions(buildName, buildNumber, BuildInfoUtils.formatBuildTime(buildStarted), buildRepo);
        // This flag is read before each query and passed through unchanged, so the database
        // service sees the current repository setup.
        boolean onlyDefaultBuildRepoExists = repoService.isOnlyDefaultBuildRepoExists();
        return databaseService.getModuleArtifact(buildName, buildNumber, moduleId, buildStarted, buildRepo, onlyDefaultBuildRepoExists);
    }

    /**
     * Returns the build-nodes associated with the given build.
     * BuildNode is a single record representing a file that was published as part of the build (artifacts and dependencies).
     */
    @NonNull
    public List<BuildNodeRecord> getBuildArtifacts(String buildName, String buildNumber, String buildRepo) {
        // Unlike the other lookups, this check covers only the build name and repo, not the number
        // or start time.
        permissionService.assertBasicReadPermissions(buildName, buildRepo);
        return databaseService.getBuildArtifacts(buildName, buildNumber, buildRepo);
    }

    @NonNull
    public List<BuildNodeRecord> getBuildArtifacts(String buildName, String buildNumber, String buildRepo, long publishedEpoch) {
        permissionService.assertBasicReadPermissions(buildName, buildRepo);
        return databaseService.getBuildArtifacts(buildName, buildNumber, buildRepo, publishedEpoch);
    }

    /**
     * Gets a list of the module artifacts for diff view.
     *
     * @param buildParams - Holds the parameters for a build diff
     * @return List<ModuleArtifact> - List with build artifacts returned by the executed query
     */
    public List<ModuleArtifact> getModuleArtifactsForDiffWithPaging(BuildParams buildParams) {
        // The current build's number and date are what get checked; the build being compared
        // against is not checked here.
        permissionService.assertBasicReadPermissions(buildParams.getBuildName(), buildParams.getCurrBuildNum(), BuildInfoUtils.formatBuildTime(buildParams.getCurrBuildDate()), buildParams.getBuildRepo());
        return databaseService.getModuleArtifactsForDiffWithPaging(buildParams, repoService.isOnlyDefaultBuildRepoExists());
    }

    /**
     * Get a list of the previous builds with the specified build name and repository (according to retrieved build date)
     */
    public List<GeneralBuild> getPrevBuildsList(String buildName, String buildDate, String buildRepo) {
        // Nothing is asserted for the requested build; instead each previous build is kept only
        // when isBuildBasicRead returns true for its own name, number, formatted date and repo, so
        // unreadable builds are dropped silently.
        return databaseService.getPrevBuildsList(buildName, buildDate, buildRepo)
                .stream().filter(generalBuild -> permissionService.isBuildBasicRead(generalBuild.getBuildName(), generalBuild.getBuildNumber(), BuildInfoUtils.formatBuildTime(generalBuild.getBuildDate()), generalBuild.getBuildRepo()))
                .collect(Collectors.toList());
    }

    /**
     * Retrieve build Props data according to build parameters
     */
    public List<BuildProps> getBuildPropsData(BuildParams buildParams) {
        String name = buildParams.getBuildName();
        String number = buildParams.getCurrBuildNum();
        String started = BuildInfoUtils.formatBuildTime(buildParams.getCurrBuildDate());
        String buildRepo = buildParams.getBuildRepo();
        // This uses assertReadPermissions rather than the basic-read variant used by the other
        // queries in this class.
        permissionService.assertReadPermissions(name, number, started, buildRepo);
        return databaseService.getBuildPropsData(buildParams);
    }

    /**
     * @return {@link BuildGeneralInfo} for the builds which found.
     */
    public BuildGeneralInfo getBuildGeneralInfo(String buildName, String buildNumber, String buildStarted, @NonNull String buildRepo) {
        // The non-strict lookup may return null; in that case the wrapper stays null, the warning
        // below is logged and the method returns null.
        BuildRun buildRun = readService.getBuildRunNonStrict(buildName, buildNumber, buildStarted, buildRepo);
        BuildWrapper buildWrapper = null;
        if (buildRun != null) {
            buildWrapper = readService.getBuildInternally(buildRun);
        }

        if (null != buildWrapper && buildWrapper.isBuildExist()) {
            // The check uses the name, number and start time of the build that was found, not the
            // caller's arguments.
            permissionService.assertBasicReadPermissions(buildWrapper.getBuild().getName(),
                    buildWrapper.getBuild().getNumber(), buildWrapper.getBuild().getStarted(),
                    buildWrapper.getBuildRepo());
            Build build = buildWrapper.getBuild();
            // The agent fields are turned into strings only when present, so a missing agent
            // becomes null instead of failing.
            String buildAgent = build.getBuildAgent() == null ? null : build.getBuildAgent().toString();
            String agent = build.getAgent() == null ? null : build.getAgent().toString();
            String foundBuildName = build.getName();
            String foundBuildNumber = build.getNumber();
            String foundBuildStarted = build.getStarted();
            // The sha256 field is null when the build JSON file info has no sha2 value, and the
            // duration is text built by getDuration.
            return BuildGeneralInfo.builder().
                    buildName(foundBuildName).lastBuildTime(foundBuildStarted).
                    agent(agent).buildAgent(buildAgent).
                    artifactoryPrincipal(build.getArtifactoryPrincipal()).
                    principal(build.getPrincipal()).duration(getDuration(build.getDurationMillis())).
                    buildNumber(buildNumber).time(BuildInfoUtils.parseBuildTime(build.getStarted())).
                    url(build.getUrl()).
                    isBuildFullView(permissionService.canReadBuild(foundBuildName, foundBuildNumber, foundBuildStarted, buildRepo)).
                    canManage(permissionService.canManageBuild(foundBuildName, foundBuildNumber, foundBuildStarted, buildRepo)).
                    canDelete(permissionService.canDeleteBuild(foundBuildName, foundBuildNumber, foundBuildStarted, buildRepo)).
                    buildRepo(buildWrapper.getBuildRepo()).
                    sha256(getBuildSha256(buildRun, buildRepo).orElse(null)).
                    vcs(build.getVcs()).build();
        } else {
            log.warn("Build {}:{}-{} from {} repo was not found.", buildName, buildNumber, buildStarted, buildRepo);
        }
        // Null is returned both when no run matches and when the wrapper reports that the build
        // does not exist.
        return null;
    }

    /**
     * @return Build json file sha-2 value
     */
    @NonNull
    private Optional<String> getBuildSha256(@NonNull BuildRun buildRun, @NonNull String buildRepo) {
        //Get build json file details and return the sha-2 only.
        String name = buildRun.getName();
        String number = buildRun.getNumber();
        String started = buildRun.getStarted();
        // The build JSON location is derived from the run's own name, number and start time plus
        // the given repo, and its string form is the key passed to the bridge.
        BuildRepoPath repoPath = BuildInfoUtils.generateBuildJsonRepoPath(name, number, started, buildRepo);
        BuildFileInfo fileInfo = bridgeToArtifactory.getFileInfo(repoPath.toString());
        return Optional.ofNullable(fileInfo.getSha2());
    }

    @NonNull
    private String getDuration(long durationMillis) {
        // Minutes are taken modulo 60 but are used only when hours is 0, where they equal the
        // total whole minutes.
        int minutes = (int) ((durationMillis / (1000 * 60)) % 60);
        int hours = (int) (durationMillis / (1000 * 60 * 60));
        // The largest nonzero unit is picked: 5,400,000 ms gives hours 1 and "1.5 hours", 150,000
        // ms gives minutes 2 and "2.5 minutes", 12,340 ms gives "12.4 seconds", and 0 ms gives
        // "0.0 seconds".
        if (hours > 0) {
            // RoundingMode.UP rounds any remainder away from zero at one decimal, so 3,660,000 ms
            // (about 1.0167 hours) shows as "1.1 hours".
            BigDecimal duration = BigDecimal.valueOf((double) durationMillis / (1000 * 60 * 60)).setScale(1, RoundingMode.UP);
            return duration + " hours";
        } else if (minutes > 0) {
            BigDecimal duration = BigDecimal.valueOf((double) durationMillis / (1000 * 60)).setScale(1, RoundingMode.UP);
            return duration + " minutes";
        } else {
            BigDecimal duration = BigDecimal.valueOf((double) durationMillis / (1000)).setScale(1, RoundingMode.UP);
            return duration + " seconds";
        }
    }

    /**
     * Convert ModuleArtifact to ModuleArtifactModel.
     * Returned path is the repo path.
     */
    @NonNull
    public ModuleArtifactModel convertToModuleArtifactModel(@NonNull ModuleArtifact artifact) {
        // The same repoKey and path feed all three resolvers, so a blank repo key gives the
        // fallback path text, a null repo path and no actions together.
        String repoKey = artifact.getRepoKey();
        String path = artifact.getPath();
        return ModuleArtifactModel.builder().
                repoKey(repoKey).
                path(resolveRelativePath(repoKey, path)).
                name(artifact.getName()).
                type(artifact.getType()).
                moduleName(artifact.getModule()).
                status(artifact.getStatus()).
                repoPath(resolveRepoPath(repoKey, path)).
                actions(resolveArtifactActions(repoKey, path)).
                build();
    }

    /**
     * Convert ModuleDependency to ModuleDependencyModel.
     * Returned path is the repo path.
     */
    @NonNull
    public ModuleDependencyModel convertToModuleDependencyModel(@NonNull ModuleDependency dependency) {
        // This mirrors the artifact conversion and also copies the dependency scope.
        String repoKey = dependency.getRepoKey();
        String path = dependency.getPath();
        return ModuleDependencyModel.builder().
                repoKey(repoKey).
                path(resolveRelativePath(repoKey, path)).
                name(dependency.getName()).
                type(dependency.getType()).
                scope(dependency.getScope()).
                moduleName(dependency.getModule()).
                status(dependency.getStatus()).
                repoPath(resolveRepoPath(repoKey, path)).
                actions(resolveArtifactActions(repoKey, path)).
                build();
    }

    @Nullable
    private String resolveRepoPath(@Nullable String repoKey, @Nullable String relativePath) {
        // A non-blank key is joined to the path with a colon, so "libs-release" and "a/b.jar" give
        // "libs-release:a/b.jar"; a null or blank key gives null.
        return StringUtils.isNotBlank(repoKey) ? repoKey + ":" + relativePath : null;
    }

    @Nullable
    private String resolveRelativePath(@Nullable String repoKey, @Nullable String relativePath) {
        // A blank repo key means the file has no repository location here, so fixed explanatory
        // text replaces the path shown to the user.
        return StringUtils.isNotBlank(repoKey) ? relativePath : "No path found (externally resolved or deleted/overwritten)";
    }

    @NonNull
    private List<BaseArtifact> resolveArtifactActions(@Nullable String repoKey, @Nullable String relativePath) {
        // The permission service is asked only when both key and path are present; otherwise the
        // result is an empty immutable list. Each returned action is wrapped in a new
        // BaseArtifact, and toList gives an unmodifiable list.
        return (StringUtils.isBlank(repoKey) || Objects.isNull(relativePath))
                ? List.of() : permissionService.getArtifactActions(repoKey, relativePath)
                .stream().map(BaseArtifact::new).toList();
    }
}
