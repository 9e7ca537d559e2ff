/*
 * Decides whether the current user may read, upload, delete or manage build info, and turns a
 * refusal into a forbidden exception. Each check builds a path, either to one run's build JSON
 * through BuildInfoUtils or to the name root "repo/name/", and asks the bridge whether a named
 * action is allowed on it. Each assert method calls its matching boolean check and throws with the
 * current username when the check fails. Basic read is looser than plain read: it also passes when
 * the security descriptor allows global basic read, which anonymous users get only if a second
 * flag is set. Apart from the bridge, the service keeps no state.
 */
package com.jalrenor.build.service;

import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.model.BuildSecurityDescriptor;
import com.jalrenor.build.acl.model.api.permission.BuildPermissionsModel;
import com.jalrenor.build.acl.util.BuildInfoUtils;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.artifactory.exception.factory.ExceptionFactory;
import org.jfrog.access.common.PermissionScopeResourceType;

@RequiredArgsConstructor
public class BuildPermissionService {

    /**
     * These action names go to the bridge's hasPermission as they are, so changing a string
     * changes which permission is checked.
     */
    public static final String PERMISSION_READ = "read";
    public static final String PERMISSION_ANNOTATE = "annotate";
    public static final String PERMISSION_WRITE = "write";
    public static final String PERMISSION_DELETE = "delete";
    public static final String PERMISSION_MANAGE = "manage";

    /**
     * All identity, security-descriptor and permission lookups go through this bridge; Lombok
     * generates the constructor that sets it.
     */
    private final BuildBridgeToArtifactory bridgeToArtifactory;

    public boolean hasBasicReadPermissionForAllBuilds() {
        // Admins pass without the descriptor being read; everyone else depends on the global basic
        // read flags.
        return bridgeToArtifactory.isAdmin() || isBuildGlobalBasicReadAllowed();
    }

    @NonNull
    public List<String> getArtifactActions(@NonNull String repoKey, @NonNull String path) {
        return bridgeToArtifactory.getArtifactActions(repoKey, path);
    }
    /**
     * Needs manage permission on the run's build JSON path; returns normally when allowed.
     */
    public void assertCanManageBuild(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted, @NonNull String buildRepo) {
        if (!canManageBuild(buildName, buildNumber, buildStarted, buildRepo)) {
            throw ExceptionFactory.forbiddenException("The user: '%s' is not authorized to manage build info. Manage permission is needed.",
                    bridgeToArtifactory.getCurrentUsername());
        }
    }

    @NonNull
    public BuildPermissionsModel getBuildEffectivePermissions(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted, @NonNull String buildRepo) {
        return bridgeToArtifactory.getBuildEffectivePermissions(buildName, buildNumber, buildStarted, buildRepo);
    }

    @NonNull
    public BuildPermissionsModel getBuildEffectivePermissionsByRepoPath(@NonNull String repoKey, @NonNull String path) {
        return bridgeToArtifactory.getBuildEffectivePermissionsByRepoPath(repoKey, path);
    }

    @NonNull
    public List<String> getBuildPermissionsByUser(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted, @NonNull String buildRepo,
            @NonNull String username) {
        return bridgeToArtifactory.getBuildPermissionsByUser(buildName, buildNumber, buildStarted, buildRepo, username);
    }

    @NonNull
    public List<String> getBuildPermissionsByGroup(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted, @NonNull String buildRepo,
            @NonNull String groupName) {
        return bridgeToArtifactory.getBuildPermissionsByGroup(buildName, buildNumber, buildStarted, buildRepo, groupName);
    }

    public boolean isBuildBasicRead(@NonNull BuildRun build) {
        // Unpacks the run's name, number, start time and repo into the four-argument overload.
        return isBuildBasicRead(build.getName(), build.getNumber(), build.getStarted(), build.getBuildRepo());
    }

    public boolean isBuildBasicRead(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted, @NonNull String buildRepo) {
        // The global flag is checked first, so when it applies no per-path permission lookup is
        // made.
        return isBuildGlobalBasicReadAllowed() || canReadBuild(buildName, buildNumber, buildStarted, buildRepo);
    }

    public boolean isBuildGlobalBasicReadAllowed() {
        BuildSecurityDescriptor security = bridgeToArtifactory.getSecurityDescriptor();
        boolean buildGlobalBasicReadAllowed = security.isBuildGlobalBasicReadAllowed();

        // Both flags are read before the anonymous check, so the descriptor is fetched once per
        // call.
        boolean buildGlobalBasicReadForAnonymous = security.isBuildGlobalBasicReadForAnonymous();
        // Example: with allowed=true and forAnonymous=false, a logged-in user gets true and an
        // anonymous one gets false; with allowed=false, everybody gets false whatever the
        // anonymous flag says.
        if (bridgeToArtifactory.isAnonymous()) {
            return buildGlobalBasicReadForAnonymous && buildGlobalBasicReadAllowed;
        }
        return buildGlobalBasicReadAllowed;
    }

    /**
     * Basic read on the build name level: allowed when global basic read is on, or when the user can read
     * the root path of the build name in the build repo, regardless of the build number.
     */
    public boolean isBuildBasicRead(@NonNull String buildName, @NonNull String buildRepo) {
        return isBuildGlobalBasicReadAllowed() || canReadBuildPath(buildRepo, buildName);
    }

    /**
     * Read on "repoKey/buildName/" covers the build name as a whole rather than a single run.
     */
    private boolean canReadBuildPath(@NonNull String repoKey, @NonNull String buildName) {
        return canReadArtifact(buildRootPathInRepo(repoKey, buildName));
    }


    /**
     * Passes on global basic read or on read of this run; compare assertReadPermissions, which
     * ignores the global flag.
     */
    public void assertBasicReadPermissions(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted, @NonNull String buildRepo) {
        if (!isBuildBasicRead(buildName, buildNumber, buildStarted, buildRepo)) {
            throw ExceptionFactory.forbiddenException("The user: '%s' is not authorized to access build info. " +
                    "'Global Basic Read' Flag turned on or read permission is needed.", bridgeToArtifactory.getCurrentUsername());
        }
    }

    /**
     * Name-level variant: passes on global basic read or on read of the name's root path in the
     * repo.
     */
    public void assertBasicReadPermissions(@NonNull String buildName, @NonNull String buildRepo) {
        if (!isBuildBasicRead(buildName, buildRepo)) {
            throw ExceptionFactory.forbiddenException("The user: '%s' is not authorized to access build info. " +
                    "'Global Basic Read' Flag turned on or read permission is needed.", bridgeToArtifactory.getCurrentUsername());
        }
    }

    /**
     * Strict read: the global basic read flag does not count here, only canReadBuild.
     */
    public void assertReadPermissions(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted, @NonNull String buildRepo) {
        if (!canReadBuild(buildName, buildNumber, buildStarted, buildRepo)) {
            throw ExceptionFactory.forbiddenException("The user: '%s' is not authorized to access build info. Read permission is needed.",
                    bridgeToArtifactory.getCurrentUsername());
        }
    }

    public void assertDeletePermissions(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted, @NonNull String buildRepo) {
        if (!canDeleteBuild(buildName, buildNumber, buildStarted, buildRepo)) {
            throw ExceptionFactory.forbiddenException("The user: '%s' is not authorized to delete build info. Delete permission is needed.",
                    bridgeToArtifactory.getCurrentUsername());
        }
    }

    /**
     * Name-level delete needs delete on "buildRepo/buildName/"; a blank name throws
     * IllegalArgumentException from buildRootPathInRepo before any permission lookup.
     */
    public void assertDeletePermissions(@NonNull String buildName, @NonNull String buildRepo) {
        if (!canDeleteBuildName(buildName, buildRepo)) {
            throw ExceptionFactory.forbiddenException("The user: '%s' is not authorized to delete build info. Delete permission is needed.",
                    bridgeToArtifactory.getCurrentUsername());
        }
    }

    public void assertUploadPermissions(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted, @NonNull String buildRepo) {
        if (!canUploadBuild(buildName, buildNumber, buildStarted, buildRepo)) {
            throw ExceptionFactory.forbiddenException("The user: '%s' is not authorized to upload build info. Upload permission is needed.",
                    bridgeToArtifactory.getCurrentUsername());
        }
    }

    /**
     * The project key matters only for the project-admin test; admins and resource managers pass
     * for any key.
     */
    public void assertCanViewBuildPermissions(@NonNull String projectKey) {
        if (!canViewBuildPermissions(projectKey)) {
            throw ExceptionFactory.forbiddenException("The user: '%s' is not authorized to view build permissions.",
                    bridgeToArtifactory.getCurrentUsername());
        }
    }

    private boolean canViewBuildPermissions(@NonNull String projectKey) {
        return bridgeToArtifactory.isAdmin()
                || bridgeToArtifactory.isProjectAdmin(projectKey)
                || bridgeToArtifactory.isResourceManager();
    }

    public boolean canReadBuild(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted, @NonNull String buildRepo) {
        BuildRepoPath repoPath = BuildInfoUtils.generateBuildJsonRepoPath(buildName, buildNumber, buildStarted, buildRepo);
        // Artifact read on the JSON path is tried first; if it is denied, the same path string is
        // checked in the BUILD scope, so either grant is enough.
        return canReadArtifact(repoPath.toString()) || canReadBuild(repoPath.toString());
    }

    public boolean canUploadBuild(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted, @NonNull String buildRepo) {
        BuildRepoPath repoPath = BuildInfoUtils.generateBuildJsonRepoPath(buildName, buildNumber, buildStarted, buildRepo);
        // Upload maps to write permission on the run's build JSON path.
        return canWriteArtifact(repoPath.toString());
    }

    public boolean canDeleteBuildName(@NonNull String buildName, @NonNull String buildRepo) {
        String repoPath = buildRootPathInRepo(buildRepo, buildName);
        return canDeleteArtifact(repoPath);
    }

    public boolean canDeleteBuild(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted, @NonNull String buildRepo) {
        BuildRepoPath repoPath = BuildInfoUtils.generateBuildJsonRepoPath(buildName, buildNumber, buildStarted, buildRepo);
        // Run-level delete, unlike canDeleteBuildName, checks only this run's JSON path and not
        // the whole name folder.
        return canDeleteArtifact(repoPath.toString());
    }

    public boolean canManageBuild(@NonNull String buildName, @NonNull String buildNumber, @NonNull String buildStarted, @NonNull String buildRepo) {
        BuildRepoPath repoPath = BuildInfoUtils.generateBuildJsonRepoPath(buildName, buildNumber, buildStarted, buildRepo);
        return canManageArtifact(repoPath.toString());
    }

    public boolean canReadArtifact(@NonNull String repoPath) {
        return bridgeToArtifactory.hasPermission(PermissionScopeResourceType.ARTIFACT, PERMISSION_READ, repoPath);
    }

    public boolean canAnnotate(@NonNull String repoPath) {
        return bridgeToArtifactory.hasPermission(PermissionScopeResourceType.ARTIFACT, PERMISSION_ANNOTATE, repoPath);
    }

    public boolean canWriteArtifact(@NonNull String repoPath) {
        return bridgeToArtifactory.hasPermission(PermissionScopeResourceType.ARTIFACT, PERMISSION_WRITE, repoPath);
    }

    public boolean canDeleteArtifact(@NonNull String repoPath) {
        return bridgeToArtifactory.hasPermission(PermissionScopeResourceType.ARTIFACT, PERMISSION_DELETE, repoPath);
    }

    public boolean canManageArtifact(@NonNull String repoPath) {
        return bridgeToArtifactory.hasPermission(PermissionScopeResourceType.ARTIFACT, PERMISSION_MANAGE, repoPath);
    }

    public boolean canReadBuild(@NonNull String repoPath) {
        // Same kind of path string as canReadArtifact, but checked in the BUILD resource scope
        // instead of ARTIFACT.
        return bridgeToArtifactory.hasPermission(PermissionScopeResourceType.BUILD, PERMISSION_READ, repoPath);
    }

    @NonNull
    private String buildRootPathInRepo(@NonNull String repoKey, @NonNull String name) {
        // Rejects null, empty or whitespace-only names so a path like "repo//" is never produced;
        // repoKey itself is not checked.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Cannot generate path - name is missing");
        }

        // Example: repoKey "builds" and name "app" give "builds/app/"; the trailing slash marks
        // the folder that holds all runs of that name.
        return repoKey + "/" + name + "/";
    }

}
