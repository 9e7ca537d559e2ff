package com.jalrenor.build.acl.bridge;

import com.jalrenor.build.acl.model.BuildAccessLogType;
import com.jalrenor.build.acl.model.BuildArtifactAqlRow;
import com.jalrenor.build.acl.model.BuildArtifactChecksums;
import com.jalrenor.build.acl.model.BuildArtifactMetadata;
import com.jalrenor.build.acl.model.BuildFileInfo;
import com.jalrenor.build.acl.model.BuildNode;
import com.jalrenor.build.acl.model.BuildPluginType;
import com.jalrenor.build.acl.model.BuildRepoDescriptor;
import com.jalrenor.build.acl.model.BuildSecurityDescriptor;
import com.jalrenor.build.acl.model.BuildWorkerEventType;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.model.BuildXrayEvent;
import com.jalrenor.build.acl.model.ProducedBy;
import com.jalrenor.build.acl.model.UsedBy;
import com.jalrenor.build.acl.model.api.permission.BuildPermissionsModel;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.artifactory.common.status.MutableStatusHolder;
import org.artifactory.event.EventHintType;
import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.client.project.ProjectResourceEntity;
import org.jfrog.access.client.project.ProjectSlimEntity;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.access.common.ResourceType;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.release.Promotion;
import org.jfrog.build.api.release.PromotionStatus;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

/**
 * What the build module needs from its host (Artifactory). Implemented by the host and handed to every
 * service and DAO of the module.
 * <p>
 * Repository paths are plain strings of the form {@code repoKey/relative/path}. Unless stated otherwise the
 * methods throw only unchecked exceptions; "not found" is reported with
 * {@link org.artifactory.exception.http.NotFoundException}.
 */
public interface BuildBridgeToArtifactory {

    // ----- Database -----

    /**
     * @return the JDBC helper of the host database, on which the module's {@code build*} tables and the host's
     * {@code nodes}/{@code node_props} tables live.
     */
    JdbcHelper getJdbcHelper();

    /**
     * @return the vendor of the host database.
     */
    DbType getDatabaseType();

    // ----- Instance and configuration -----

    /**
     * @return true if the host is a cold-archive instance (build writes are rejected).
     */
    boolean isColdInstance();

    /**
     * @return true if the host is an Edge node (only the default project is supported).
     */
    boolean isEdgeInstance();

    /**
     * @return the host's date/time display pattern (Joda syntax); never null.
     */
    String getDateTimeFormat();

    /**
     * Typed lookup of a host system property. For every key the module reads the host falls back to a default,
     * so the result is never null.
     *
     * @param key   property key, e.g. {@code artifactory.build.retention.enabled}
     * @param clazz expected value type ({@code Boolean} or {@code Integer})
     */
    <T> T getArtifactoryProperty(String key, Class<T> clazz);

    /**
     * @return the host's system properties, for flags read with a caller-given default.
     */
    SystemProperties getSysConfig();

    // ----- Current user, security and permissions -----

    /**
     * @return the name of the current principal.
     */
    String getCurrentUsername();

    /**
     * @return true if the current user is a platform admin.
     */
    boolean isAdmin();

    /**
     * @return true if the current user is anonymous.
     */
    boolean isAnonymous();

    /**
     * @return true if the current user has the resource-manager role.
     */
    boolean isResourceManager();

    /**
     * @return true if the current user administers the project ({@code "default"} for the default project).
     */
    boolean isProjectAdmin(String projectKey);

    /**
     * Whether the current user may perform {@code action} ({@code read}, {@code annotate}, {@code write},
     * {@code delete}, {@code manage}) in the given scope on the path (a file, or a {@code repo/name/} folder).
     */
    boolean hasPermission(PermissionScopeResourceType scope, String action, String repoPath);

    /**
     * @return the host's security configuration (global basic-read flags for builds).
     */
    BuildSecurityDescriptor getSecurityDescriptor();

    /**
     * @return names of the actions the current user may perform on the artifact at {@code repoKey/path}.
     */
    List<String> getArtifactActions(String repoKey, String path);

    /**
     * @return the effective permissions (users and groups) on one build.
     */
    BuildPermissionsModel getBuildEffectivePermissions(String buildName, String buildNumber, String buildStarted,
            String buildRepo);

    /**
     * @return the effective permissions on the build whose JSON file is at {@code repoKey/path}.
     */
    BuildPermissionsModel getBuildEffectivePermissionsByRepoPath(String repoKey, String path);

    /**
     * @return the permission names the user has on the build.
     */
    List<String> getBuildPermissionsByUser(String buildName, String buildNumber, String buildStarted,
            String buildRepo, String username);

    /**
     * @return the permission names the group has on the build.
     */
    List<String> getBuildPermissionsByGroup(String buildName, String buildNumber, String buildStarted,
            String buildRepo, String groupName);

    /**
     * Runs the action synchronously with system privileges, then restores the caller's security context.
     */
    void doAsSystem(Runnable action);

    // ----- Projects -----

    /**
     * @return the project with that key, or empty if it does not exist.
     */
    Optional<ProjectSlimEntity> getProjectSpec(String projectKey);

    /**
     * @return the key of the project owning the resource; null, blank or {@code "default"} when unassigned.
     */
    String getProjectForResource(String resourceName, ResourceType type);

    /**
     * Assigns the resource to the project, or updates the existing assignment.
     *
     * @param flag always {@code true} in the module's calls
     */
    void upsertProjectResource(String projectKey, ResourceType type, ProjectResourceEntity resource, boolean flag);

    /**
     * @return every project (unique keys).
     */
    List<ProjectEntity> getAllProjects();

    /**
     * @return the project key encoded in a release-bundle repository key.
     */
    String extractProjectKeyFromReleaseBundleRepoKey(String bundleRepoKey);

    // ----- Repositories -----

    /**
     * @return the descriptor of the repository, or empty if there is no such repository.
     */
    Optional<BuildRepoDescriptor> getRepoDescriptor(String repoKey);

    /**
     * @param repoTypes   repository types, e.g. {@code LOCAL}, {@code FEDERATED}
     * @param packageType package type, e.g. {@code buildinfo}
     * @return keys of the repositories of those types and that package type
     */
    Set<String> getRepoKeys(Set<String> repoTypes, String packageType);

    /**
     * @return keys of all virtual repositories.
     */
    List<String> getVirtualRepoKeys();

    /**
     * @return for a virtual repository its default deployment repository; for a local or federated repository
     * the key itself; empty for a null/blank key or a repository without one.
     */
    Optional<String> getDefaultDeploymentRepoKey(String repoKey);

    /**
     * Creates a local repository with package type {@code buildinfo}.
     */
    void createBuildRepo(String repoKey);

    // ----- Items in repositories -----

    /**
     * Deploys text content as a file at the path.
     *
     * @return the deploy response JSON (contains {@code originalChecksums.sha256})
     */
    String upload(String repoPath, String content);

    /**
     * @return true if an item exists at the path.
     */
    boolean repoPathExists(String repoPath);

    /**
     * @return the metadata of the file; never null. Throws {@code NotFoundException} if missing and
     * {@code BadRequestException} for a malformed path.
     */
    BuildFileInfo getFileInfo(String repoPath);

    /**
     * Opens the content of the file; the caller closes it. Throws {@code NotFoundException} if missing.
     */
    InputStream getResourceStream(String repoPath) throws IOException;

    /**
     * @return the package metadata of the artifact, if known.
     */
    Optional<BuildArtifactMetadata> getArtifactMetadata(String repoPath);

    /**
     * @return the sha1/md5 of the file at {@code repoKey/path}, or empty if there is no file.
     */
    Optional<BuildArtifactChecksums> getArtifactChecksums(String repoKey, String path);

    /**
     * @return the file nodes whose actual sha1 is in the list; their path is the file's path relative to the
     * repository (folder and name), as the build diff links to it.
     */
    List<BuildNode> getNodesBySha1(List<String> sha1List);

    /**
     * Adds multi-valued properties to the item.
     */
    void addProperties(String repoPath, Map<String, Collection<String>> properties);

    /**
     * Rewrites the property {@code propertyKey=fromValue} to {@code propertyKey=toValue} on all items.
     */
    void renameProperty(String propertyKey, String fromValue, String toValue);

    /**
     * Copies each item to the same relative path in {@code targetRepo}, recording the outcome in {@code status}.
     * A dry run only validates.
     */
    void copy(Set<String> repoPaths, String targetRepo, MutableStatusHolder status, boolean failFast,
            boolean dryRun);

    /**
     * Moves each item to the same relative path in {@code targetRepo}, recording the outcome in {@code status}.
     * A dry run only validates.
     */
    void move(Set<String> repoPaths, String targetRepo, MutableStatusHolder status, boolean failFast,
            boolean dryRun);

    /**
     * Deletes the item or folder at the path, or all the content of a repository given by its bare key. Failures
     * are recorded in {@code status}, not thrown.
     *
     * @param flag4            always {@code true} in the module's calls
     * @param wholeRepository  {@code true} only when a bare repository key is given
     * @param idempotentDelete a missing item is not an error
     */
    void undeploy(String repoPath, MutableStatusHolder status, boolean triggerMetadataCalculation, boolean flag4,
            boolean skipTrashcan, boolean wholeRepository, boolean idempotentDelete);

    /**
     * @return the host's temporary working directory.
     */
    File getTempWorkDir();

    /**
     * @return false if storing {@code size} more bytes in the repository would exceed the storage quota.
     */
    boolean assertStorageQuota(String repoKey, long size);

    // ----- AQL searches -----

    /**
     * @return files whose {@code build.name}, {@code build.number} and {@code build.timestamp} properties match
     * the build, in {@code sourceRepos} (all if null/empty) and not in {@code excludedRepos}; never null.
     */
    List<BuildArtifactAqlRow> getBuildArtifactsByNameNumberTimestampByAql(BuildWrapper build,
            List<String> sourceRepos, List<String> excludedRepos);

    /**
     * Same as {@link #getBuildArtifactsByNameNumberTimestampByAql} without the timestamp.
     */
    List<BuildArtifactAqlRow> getBuildArtifactsByNameNumberByAql(BuildWrapper build, List<String> sourceRepos,
            List<String> excludedRepos);

    /**
     * @return the builds that produced artifacts with these checksums.
     */
    Stream<ProducedBy> getProducedBuildsByAql(String sha1, String md5);

    /**
     * @return the builds that use artifacts with these checksums as dependencies.
     */
    Stream<UsedBy> getDependentBuildsByAql(String sha1, String md5);

    // ----- Status, hooks and events -----

    /**
     * @return a fresh status holder.
     */
    MutableStatusHolder newStatusHolder();

    /**
     * Writes an access/audit log entry.
     */
    void logAccessEvent(BuildAccessLogType type, String details);

    /**
     * Runs the user plugins of that type; before creation a plugin may modify {@code build}.
     */
    void runPluginInterceptor(BuildPluginType type, Build build, String buildRepo);

    /**
     * Runs the host's workers for that event.
     */
    void runWorkers(BuildWorkerEventType type, BuildWrapper buildWrapper);

    /**
     * Fires the promotion hooks after a promotion.
     */
    void runBuildPromotionInterceptor(Promotion promotion, Build build, String buildRepo);

    /**
     * Notifies Xray that a build was created or deleted.
     *
     * @param buildStarted build start time in epoch millis
     */
    void runXrayInterceptor(BuildXrayEvent event, String buildName, String buildNumber, long buildStarted,
            String buildRepo);

    /**
     * Records a promotion evidence for the build (used for immutable builds instead of rewriting the JSON).
     */
    void createEvidenceForBuildPromotion(String buildRepo, String buildName, String buildNumber,
            String buildStarted, PromotionStatus promotionStatus);

    /**
     * Sets a thread-local hint that tags the following deletions in the event log.
     */
    void putEventLogHint(EventHintType type, String hint);

    /**
     * Clears the hint set by {@link #putEventLogHint}.
     */
    void removeEventLogHint(EventHintType type);

    // ----- Web -----

    /**
     * Forwards a build-info upload request to the host's deploy handler for that servlet path.
     */
    void redirectBuildUpload(HttpServletRequest request, HttpServletResponse response, String originalServletPath)
            throws IOException;

    /**
     * @return the external base URL of the host, without a trailing {@code /}.
     */
    String getServletContextUrl(HttpServletRequest request);

    /**
     * The host's system properties, as returned by {@link #getSysConfig()}.
     */
    @FunctionalInterface
    interface SystemProperties {

        /**
         * @return the boolean value of the property, or {@code defaultValue} if it is not set.
         */
        boolean getBoolean(String key, boolean defaultValue);
    }
}
