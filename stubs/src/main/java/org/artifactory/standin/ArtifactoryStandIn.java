// A plain stand-in for the host (Artifactory), not part of the module: what the module asks of its host.
package org.artifactory.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrenor.build.acl.bridge.BuildBridgeFromArtifactory;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.bridge.BuildFacade;
import com.jalrenor.build.acl.model.BuildAccessLogType;
import com.jalrenor.build.acl.model.BuildArtifactAqlRow;
import com.jalrenor.build.acl.model.BuildArtifactChecksums;
import com.jalrenor.build.acl.model.BuildArtifactMetadata;
import com.jalrenor.build.acl.model.BuildFileInfo;
import com.jalrenor.build.acl.model.BuildNode;
import com.jalrenor.build.acl.model.BuildPluginType;
import com.jalrenor.build.acl.model.BuildRepoDescriptor;
import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.acl.model.BuildSecurityDescriptor;
import com.jalrenor.build.acl.model.BuildWorkerEventType;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.model.BuildXrayEvent;
import com.jalrenor.build.acl.model.ProducedBy;
import com.jalrenor.build.acl.model.UsedBy;
import com.jalrenor.build.acl.model.api.permission.BuildPermissionsModel;
import com.jalrenor.build.acl.util.BuildInfoUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.artifactory.common.status.MutableStatusHolder;
import org.artifactory.event.EventHintType;
import org.artifactory.exception.http.BadRequestException;
import org.artifactory.exception.http.ForbiddenException;
import org.artifactory.exception.http.NotFoundException;
import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.client.project.ProjectResourceEntity;
import org.jfrog.access.client.project.ProjectSlimEntity;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.access.common.ResourceType;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.release.Promotion;
import org.jfrog.build.api.release.PromotionStatus;
import org.jfrog.common.JsonUtils;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The host as the build module sees it: repositories and projects in memory, users and permissions from the
 * settings, files in the {@code nodes}/{@code node_props} tables. Like the host's deploy interceptor, storing a build
 * JSON file in a build-info repository records the build in the module, and replacing or removing one removes it.
 * Plugins, workers, Xray, evidence, quotas and event hints do nothing.
 */
@Slf4j
public class ArtifactoryStandIn implements BuildBridgeToArtifactory, ApplicationContextAware {
    public static final String DEFAULT_BUILD_REPO = "artifactory-build-info";
    private static final Map<String, String> PROPERTY_DEFAULTS = Map.of(
            "artifactory.db.operations.bulk.size", "100",
            "artifactory.build.search.maxBatchSize", "1000",
            "artifactory.search.userQueryLimit", "1000",
            "artifactory.build.retention.enabled", "true");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Getter
    private final StandInSecurity security;
    private final StandInSettings settings;
    private final StandInStorage storage;
    private final JdbcHelper jdbcHelper;
    private final Map<String, StandInSettings.Repo> repos = new ConcurrentSkipListMap<>();
    private final Map<String, String> repoProjects = new ConcurrentHashMap<>();
    private ApplicationContext context;
    private File tempWorkDir;

    public ArtifactoryStandIn(@NonNull DataSource dataSource, @NonNull StandInSettings settings) {
        this.settings = settings;
        this.security = new StandInSecurity(settings);
        this.storage = new StandInStorage(dataSource);
        this.jdbcHelper = new JdbcHelper(dataSource);
        repos.put(DEFAULT_BUILD_REPO, new StandInSettings.Repo(DEFAULT_BUILD_REPO, "LOCAL", "buildinfo", null));
        if (settings.isTrashcanEnabled()) {
            repos.put(StandInStorage.TRASHCAN, new StandInSettings.Repo(StandInStorage.TRASHCAN, "LOCAL", "trash",
                    null));
        }
        settings.getRepos().forEach(repo -> repos.put(repo.getKey(), repo));
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) {
        this.context = applicationContext;
    }

    // ----- The host's own web entry points -----

    /**
     * Deploys a file as a user does with {@code PUT /artifactory/<repoKey>/<path>;key=value;...}: the matrix
     * parameters become the file's properties, a virtual repository deploys to its default deployment repository.
     *
     * @param rawPath {@code <repoKey>/<path>} as sent (URL-encoded, with matrix parameters)
     * @return the deploy response JSON
     */
    public String deploy(@NonNull String rawPath, @NonNull byte[] content) {
        Map<String, List<String>> properties = new LinkedHashMap<>();
        String[] repoPath = splitPath(decodePath(rawPath, properties));
        StandInSettings.Repo repo = repos.get(repoPath[0]);
        if (repo != null && "VIRTUAL".equals(repo.getType())) {
            repo = repo.getDefaultDeploymentRepo() == null ? null : repos.get(repo.getDefaultDeploymentRepo());
        }
        if (repo == null || !isLocal(repo)) {
            throw new NotFoundException("No local repository to deploy to: " + repoPath[0]);
        }
        String relativePath = repoPath[1];
        if (relativePath.isEmpty() || StringUtils.substringBefore(rawPath, ";").endsWith("/")) {
            throw new BadRequestException("A file path is needed to deploy: " + rawPath);
        }
        String target = repo.getKey() + "/" + relativePath;
        boolean exists = storage.findFile(repo.getKey(), relativePath).isPresent();
        if (!security.hasPermission("ARTIFACT", "write", target)
                || exists && !security.hasPermission("ARTIFACT", "delete", target)) {
            throw new ForbiddenException("User '" + security.getCurrentUsername() + "' may not deploy to " + target);
        }
        return store(repo.getKey(), relativePath, content, properties, true);
    }

    /**
     * @param rawPath {@code <repoKey>/<path>} as sent (URL-encoded)
     * @return the content of the file, if the current user may read it
     */
    public byte[] download(@NonNull String rawPath) {
        String repoPath = decodePath(rawPath, new LinkedHashMap<>());
        StandInStorage.Node node = file(repoPath);
        if (!security.hasPermission("ARTIFACT", "read", node.toString())) {
            throw new ForbiddenException("User '" + security.getCurrentUsername() + "' may not read " + repoPath);
        }
        return storage.content(node.getId());
    }

    /**
     * Deletes the file or folder as a user does with {@code DELETE /artifactory/<repoKey>/<path>}.
     */
    public void delete(@NonNull String rawPath) {
        String[] path = splitPath(decodePath(rawPath, new LinkedHashMap<>()));
        remove(path[0], path[1], false, false);
    }

    // ----- Database -----

    @Override
    public JdbcHelper getJdbcHelper() {
        return jdbcHelper;
    }

    @Override
    public DbType getDatabaseType() {
        // Always reports PostgreSQL, whatever database the data source reaches; the host instead
        // reports the type of the database it was configured with, which can be another supported
        // vendor.
        return DbType.POSTGRESQL;
    }

    // ----- Instance and configuration -----

    @Override
    public boolean isColdInstance() {
        // Fixed to false here, as isEdgeInstance below is; the host answers from its own
        // deployment, so an Edge node or a cold-storage instance answers true.
        return false;
    }

    @Override
    public boolean isEdgeInstance() {
        return false;
    }

    @Override
    public String getDateTimeFormat() {
        return settings.getDateFormat();
    }

    @Override
    public <T> T getArtifactoryProperty(String key, Class<T> clazz) {
        String value = StringUtils.trimToNull(Optional.ofNullable(settings.property(key))
                .orElse(PROPERTY_DEFAULTS.get(key)));
        if (clazz == Boolean.class) {
            return clazz.cast(Boolean.parseBoolean(value));
        }
        if (value == null) {
            return null;
        }
        if (clazz == Integer.class) {
            return clazz.cast(Integer.valueOf(value));
        }
        if (clazz == Long.class) {
            return clazz.cast(Long.valueOf(value));
        }
        return clazz.cast(value);
    }

    @Override
    public SystemProperties getSysConfig() {
        return (key, defaultValue) -> Optional.ofNullable(StringUtils.trimToNull(settings.property(key)))
                .map(Boolean::parseBoolean).orElse(defaultValue);
    }

    // ----- Current user, security and permissions -----

    @Override
    public String getCurrentUsername() {
        return security.getCurrentUsername();
    }

    @Override
    public boolean isAdmin() {
        return security.isAdmin();
    }

    @Override
    public boolean isAnonymous() {
        return security.isAnonymous();
    }

    @Override
    public boolean isResourceManager() {
        return security.isResourceManager();
    }

    @Override
    public boolean isProjectAdmin(String projectKey) {
        return security.isAdmin() || settings.getProjects().stream()
                .anyMatch(project -> project.getKey().equals(projectKey)
                        && project.getAdmins().contains(security.getCurrentUsername()));
    }

    @Override
    public boolean hasPermission(PermissionScopeResourceType scope, String action, String repoPath) {
        return security.hasPermission(scope.name(), action, repoPath);
    }

    @Override
    public BuildSecurityDescriptor getSecurityDescriptor() {
        return new BuildSecurityDescriptor(settings.isBuildGlobalBasicRead(),
                settings.isBuildGlobalBasicReadForAnonymous());
    }

    @Override
    public List<String> getArtifactActions(String repoKey, String path) {
        return List.copyOf(security.userActions(security.getCurrentUsername(), "ARTIFACT", repoKey + "/" + path));
    }

    @Override
    public BuildPermissionsModel getBuildEffectivePermissions(String buildName, String buildNumber,
            String buildStarted, String buildRepo) {
        return effectivePermissions(buildJsonPath(buildName, buildNumber, buildStarted, buildRepo));
    }

    @Override
    public BuildPermissionsModel getBuildEffectivePermissionsByRepoPath(String repoKey, String path) {
        return effectivePermissions(repoKey + "/" + StringUtils.stripStart(path, "/"));
    }

    @Override
    public List<String> getBuildPermissionsByUser(String buildName, String buildNumber, String buildStarted,
            String buildRepo, String username) {
        return List.copyOf(security.userActions(username, null,
                buildJsonPath(buildName, buildNumber, buildStarted, buildRepo)));
    }

    @Override
    public List<String> getBuildPermissionsByGroup(String buildName, String buildNumber, String buildStarted,
            String buildRepo, String groupName) {
        return List.copyOf(security.groupActions(groupName, null,
                buildJsonPath(buildName, buildNumber, buildStarted, buildRepo)));
    }

    @Override
    public void doAsSystem(Runnable action) {
        security.doAsSystem(action);
    }

    // ----- Projects -----

    @Override
    public Optional<ProjectSlimEntity> getProjectSpec(String projectKey) {
        return settings.getProjects().stream().filter(project -> project.getKey().equals(projectKey)).findFirst()
                .map(project -> new ProjectSlimEntity(project.getKey()));
    }

    @Override
    public String getProjectForResource(String resourceName, ResourceType type) {
        return resourceName == null ? null : repoProjects.get(resourceName);
    }

    @Override
    public void upsertProjectResource(String projectKey, ResourceType type, ProjectResourceEntity resource,
            boolean flag) {
        // The type and the flag are ignored, and the link lives only in this in-memory map keyed
        // by resource name, so it is lost on restart; the host keeps project resources
        // persistently.
        repoProjects.put(resource.getResourceName(), projectKey);
    }

    @Override
    public List<ProjectEntity> getAllProjects() {
        return settings.getProjects().stream()
                .map(project -> new ProjectEntity(project.getKey(), project.getName()))
                .toList();
    }

    @Override
    public String extractProjectKeyFromReleaseBundleRepoKey(String bundleRepoKey) {
        String prefix = StringUtils.substringBefore(StringUtils.defaultString(bundleRepoKey), "release-bundles");
        return StringUtils.isBlank(prefix) ? "default" : Strings.CS.removeEnd(prefix, "-");
    }

    // ----- Repositories -----

    @Override
    public Optional<BuildRepoDescriptor> getRepoDescriptor(String repoKey) {
        return Optional.ofNullable(repoKey == null ? null : repos.get(repoKey))
                .map(repo -> new BuildRepoDescriptor(repo.getKey(), repo.getPackageType(), isLocal(repo),
                        "REMOTE".equals(repo.getType())));
    }

    @Override
    public Set<String> getRepoKeys(Set<String> repoTypes, String packageType) {
        Set<String> keys = new TreeSet<>();
        repos.values().stream()
                .filter(repo -> repoTypes.contains(repo.getType()))
                .filter(repo -> packageType == null || packageType.equalsIgnoreCase(repo.getPackageType()))
                .forEach(repo -> keys.add(repo.getKey()));
        return keys;
    }

    @Override
    public List<String> getVirtualRepoKeys() {
        return repos.values().stream().filter(repo -> "VIRTUAL".equals(repo.getType()))
                .map(StandInSettings.Repo::getKey).toList();
    }

    @Override
    public Optional<String> getDefaultDeploymentRepoKey(String repoKey) {
        StandInSettings.Repo repo = StringUtils.isBlank(repoKey) ? null : repos.get(repoKey);
        if (repo == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(isLocal(repo) ? repo.getKey() : repo.getDefaultDeploymentRepo());
    }

    @Override
    public void createBuildRepo(String repoKey) {
        // Only a key that is not yet known adds a repository and triggers the module's reload. The
        // new repository exists only in the in-memory map and is gone after a restart, whereas the
        // host stores repository configuration persistently.
        if (repos.putIfAbsent(repoKey, new StandInSettings.Repo(repoKey, "LOCAL", "buildinfo", null)) == null) {
            log.info("Created the build-info repository {}", repoKey);
            context.getBean(BuildBridgeFromArtifactory.class).onRepoConfigReload();
        }
    }

    // ----- Items in repositories -----

    @Override
    public String upload(String repoPath, String content) {
        String[] path = splitPath(repoPath);
        if (!repos.containsKey(path[0])) {
            throw new NotFoundException("No repository " + path[0]);
        }
        return store(path[0], path[1], content.getBytes(StandardCharsets.UTF_8), null, false);
    }

    @Override
    public boolean repoPathExists(String repoPath) {
        String[] path = splitPath(repoPath);
        return repos.containsKey(path[0]) && (path[1].isEmpty() || !storage.findUnder(path[0], path[1]).isEmpty());
    }

    @Override
    public BuildFileInfo getFileInfo(String repoPath) {
        StandInStorage.Node node = file(repoPath);
        return BuildFileInfo.builder()
                .nodeId(node.getId())
                .repoPath(new BuildRepoPath(node.getRepo(), node.getRelativePath()))
                .createdBy(node.getCreatedBy())
                .modifiedBy(node.getModifiedBy())
                .originalMd5(node.getMd5Original())
                .actualMd5(node.getMd5())
                .originalSha1(node.getSha1Original())
                .actualSha1(node.getSha1())
                .sha2(node.getSha256())
                .size(node.getSize())
                .created(node.getCreated())
                .modified(node.getModified())
                .updated(node.getUpdated())
                .build();
    }

    @Override
    public InputStream getResourceStream(String repoPath) {
        return new ByteArrayInputStream(storage.content(file(repoPath).getId()));
    }

    @Override
    public Optional<BuildArtifactMetadata> getArtifactMetadata(String repoPath) {
        String[] path = splitPath(repoPath);
        StandInSettings.Repo repo = repos.get(path[0]);
        if (repo == null || storage.findFile(path[0], path[1]).isEmpty()) {
            return Optional.empty();
        }
        String[] segments = path[1].split("/");
        if ("maven".equals(repo.getPackageType()) && segments.length >= 4) {
            String group = String.join(".", Arrays.copyOf(segments, segments.length - 3));
            String name = group + ":" + segments[segments.length - 3];
            return Optional.of(BuildArtifactMetadata.builder().packageType("maven").name(name)
                    .version(segments[segments.length - 2]).packageId("gav://" + name).build());
        }
        return Optional.of(BuildArtifactMetadata.builder().packageType(repo.getPackageType()).build());
    }

    @Override
    public Optional<BuildArtifactChecksums> getArtifactChecksums(String repoKey, String path) {
        return storage.findFile(repoKey, StringUtils.defaultString(path))
                .map(node -> new BuildArtifactChecksums(node.getSha1(), node.getMd5()));
    }

    @Override
    public List<BuildNode> getNodesBySha1(List<String> sha1List) {
        return storage.findBySha1(sha1List).stream()
                .map(node -> new BuildNode(node.getRepo(), node.getRelativePath(), node.getName(), node.getSha1()))
                .toList();
    }

    @Override
    public void addProperties(String repoPath, Map<String, Collection<String>> properties) {
        String[] path = splitPath(repoPath);
        List<StandInStorage.Node> nodes = storage.findUnder(path[0], path[1]);
        if (nodes.isEmpty()) {
            log.warn("No item at {} to add properties to", repoPath);
        }
        inTransaction(() -> {
            nodes.forEach(node -> properties.forEach((key, values) -> storage.addProperty(node.getId(), key,
                    values)));
            return null;
        });
    }

    @Override
    public void renameProperty(String propertyKey, String fromValue, String toValue) {
        int count = storage.renameProperty(propertyKey, fromValue, toValue);
        log.info("Renamed property {}={} to {} on {} items", propertyKey, fromValue, toValue, count);
    }

    @Override
    public void copy(Set<String> repoPaths, String targetRepo, MutableStatusHolder status, boolean failFast,
            boolean dryRun) {
        relocate(repoPaths, targetRepo, status, failFast, dryRun, true);
    }

    @Override
    public void move(Set<String> repoPaths, String targetRepo, MutableStatusHolder status, boolean failFast,
            boolean dryRun) {
        relocate(repoPaths, targetRepo, status, failFast, dryRun, false);
    }

    @Override
    public void undeploy(String repoPath, MutableStatusHolder status, boolean triggerMetadataCalculation,
            boolean flag4, boolean skipTrashcan, boolean wholeRepository, boolean idempotentDelete) {
        try {
            String[] path = splitPath(repoPath);
            // triggerMetadataCalculation, flag4 and wholeRepository are ignored, so no package
            // metadata is recalculated after the delete, unlike the host, which recalculates it
            // when asked.
            remove(path[0], path[1], skipTrashcan, idempotentDelete);
        } catch (RuntimeException e) {
            status.error("Could not delete " + repoPath + ": " + e.getMessage(), e, log);
        }
    }

    @Override
    public synchronized File getTempWorkDir() {
        if (tempWorkDir == null) {
            try {
                tempWorkDir = Files.createTempDirectory("standin-work").toFile();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return tempWorkDir;
    }

    @Override
    public boolean assertStorageQuota(String repoKey, long size) {
        return true;
    }

    // ----- AQL searches -----

    @Override
    public List<BuildArtifactAqlRow> getBuildArtifactsByNameNumberTimestampByAql(BuildWrapper build,
            List<String> sourceRepos, List<String> excludedRepos) {
        return findBuildArtifacts(build, sourceRepos, excludedRepos, true);
    }

    @Override
    public List<BuildArtifactAqlRow> getBuildArtifactsByNameNumberByAql(BuildWrapper build, List<String> sourceRepos,
            List<String> excludedRepos) {
        return findBuildArtifacts(build, sourceRepos, excludedRepos, false);
    }

    @Override
    public Stream<ProducedBy> getProducedBuildsByAql(String sha1, String md5) {
        return storage.findBuildsByChecksum("build_artifacts", sha1, md5).stream()
                .map(row -> new ProducedBy((String) row[0], (String) row[1], (Long) row[2], (String) row[3]));
    }

    @Override
    public Stream<UsedBy> getDependentBuildsByAql(String sha1, String md5) {
        return storage.findBuildsByChecksum("build_dependencies", sha1, md5).stream()
                .map(row -> new UsedBy((String) row[0], (String) row[1], (Long) row[2], (String) row[3]));
    }

    // ----- Status, hooks and events -----

    @Override
    public MutableStatusHolder newStatusHolder() {
        return new MutableStatusHolder();
    }

    @Override
    public void logAccessEvent(BuildAccessLogType type, String details) {
        log.info("Access: {} {} by {}", type, details, security.getCurrentUsername());
    }

    @Override
    public void runPluginInterceptor(BuildPluginType type, Build build, String buildRepo) {
    }

    @Override
    public void runWorkers(BuildWorkerEventType type, BuildWrapper buildWrapper) {
    }

    @Override
    public void runBuildPromotionInterceptor(Promotion promotion, Build build, String buildRepo) {
    }

    @Override
    public void runXrayInterceptor(BuildXrayEvent event, String buildName, String buildNumber, long buildStarted,
            String buildRepo) {
    }

    @Override
    public void createEvidenceForBuildPromotion(String buildRepo, String buildName, String buildNumber,
            String buildStarted, PromotionStatus promotionStatus) {
    }

    @Override
    public void putEventLogHint(EventHintType type, String hint) {
    }

    @Override
    public void removeEventLogHint(EventHintType type) {
    }

    // ----- Web -----

    @Override
    public void redirectBuildUpload(HttpServletRequest request, HttpServletResponse response,
            String originalServletPath) throws IOException {
        deploy(originalServletPath, request.getInputStream().readAllBytes());
    }

    @Override
    public String getServletContextUrl(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
                + request.getContextPath();
    }

    // ----- Internals -----

    /**
     * Stores the file. For a build JSON in a build-info repository, a replaced build is removed from the module
     * first, and the new one is added after (a direct deploy also runs the module's pre-add step), all in one
     * transaction: if the module refuses the build, the file is not stored.
     */
    private String store(String repoKey, String relativePath, byte[] content, Map<String, List<String>> properties,
            boolean direct) {
        return inTransaction(() -> {
            byte[] bytes = content;
            Build build = null;
            if (isBuildJson(repoKey, relativePath)) {
                build = parseBuild(bytes, repoKey + "/" + relativePath);
                if (direct) {
                    facade().preAddBuild(build, repoKey);
                    bytes = JsonUtils.getInstance().valueToString(build, true).getBytes(StandardCharsets.UTF_8);
                }
                storage.findFile(repoKey, relativePath).ifPresent(this::removeBuild);
            }
            StandInStorage.Node node = storage.store(repoKey, relativePath, bytes, security.getCurrentUsername(),
                    properties);
            if (build != null) {
                facade().addBuildInternal(new BuildWrapper(build, repoKey));
            }
            return deployResponse(node);
        });
    }

    /**
     * Deletes the file or the files below the path (the whole repository for an empty path), or moves them to the
     * trashcan. Build JSON files are removed from the module first.
     */
    private void remove(String repoKey, String relativePath, boolean skipTrashcan, boolean idempotentDelete) {
        if (!repos.containsKey(repoKey)) {
            throw new NotFoundException("No repository " + repoKey);
        }
        List<StandInStorage.Node> nodes = storage.findUnder(repoKey, relativePath);
        if (nodes.isEmpty()) {
            if (idempotentDelete || relativePath.isEmpty()) {
                return;
            }
            throw new NotFoundException("Could not find " + repoKey + "/" + relativePath);
        }
        nodes.stream().filter(node -> !security.hasPermission("ARTIFACT", "delete", node.toString())).findFirst()
                .ifPresent(node -> {
                    throw new ForbiddenException("User '" + security.getCurrentUsername() + "' may not delete "
                            + node);
                });
        boolean toTrashcan = settings.isTrashcanEnabled() && !skipTrashcan
                && !StandInStorage.TRASHCAN.equals(repoKey);
        inTransaction(() -> {
            for (StandInStorage.Node node : nodes) {
                if (isBuildJson(repoKey, node.getRelativePath())) {
                    removeBuild(node);
                }
                if (toTrashcan) {
                    storage.relocate(node, StandInStorage.TRASHCAN, node.toString(), false,
                            security.getCurrentUsername());
                } else {
                    storage.delete(node.getId());
                }
            }
            return null;
        });
    }

    private void removeBuild(StandInStorage.Node node) {
        Build build;
        try {
            build = parseBuild(storage.content(node.getId()), node.toString());
        } catch (BadRequestException e) {
            log.warn("Stored build JSON {} cannot be read, only the file is removed", node, e);
            return;
        }
        MutableStatusHolder status = newStatusHolder();
        facade().deleteBuildInternal(build, node.getRepo(), status);
        if (status.isError()) {
            throw new IllegalStateException("Could not remove build " + node + ": "
                    + status.getLastError().getMessage());
        }
    }

    private void relocate(Set<String> repoPaths, String targetRepo, MutableStatusHolder status, boolean failFast,
            boolean dryRun, boolean copy) {
        String verb = copy ? "copy" : "move";
        StandInSettings.Repo target = targetRepo == null ? null : repos.get(targetRepo);
        if (target == null || !isLocal(target)) {
            status.error("Cannot " + verb + " to '" + targetRepo + "': no such local repository", null, log);
            return;
        }
        String user = security.getCurrentUsername();
        for (String repoPath : new TreeSet<>(repoPaths)) {
            try {
                String[] path = splitPath(repoPath);
                List<StandInStorage.Node> nodes = storage.findUnder(path[0], path[1]);
                if (nodes.isEmpty()) {
                    throw new NotFoundException("Could not find " + repoPath);
                }
                for (StandInStorage.Node node : nodes) {
                    String targetPath = targetRepo + "/" + node.getRelativePath();
                    if (node.getRepo().equals(targetRepo)) {
                        throw new BadRequestException("Cannot " + verb + " " + node + " onto itself");
                    }
                    if (!security.hasPermission("ARTIFACT", "read", node.toString())
                            || !copy && !security.hasPermission("ARTIFACT", "delete", node.toString())
                            || !security.hasPermission("ARTIFACT", "write", targetPath)) {
                        throw new ForbiddenException("User '" + user + "' may not " + verb + " " + node + " to "
                                + targetPath);
                    }
                }
                if (dryRun) {
                    status.status("Dry run: would " + verb + " " + repoPath + " to " + targetRepo, log);
                    continue;
                }
                inTransaction(() -> {
                    nodes.forEach(node -> storage.relocate(node, targetRepo, node.getRelativePath(), copy, user));
                    return null;
                });
                status.status((copy ? "Copied " : "Moved ") + repoPath + " to " + targetRepo, log);
            } catch (RuntimeException e) {
                status.error("Failed to " + verb + " " + repoPath + ": " + e.getMessage(), e, log);
                if (failFast) {
                    return;
                }
            }
        }
    }

    private List<BuildArtifactAqlRow> findBuildArtifacts(BuildWrapper build, List<String> sourceRepos,
            List<String> excludedRepos, boolean withTimestamp) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("build.name", build.getName());
        properties.put("build.number", build.getNumber());
        if (withTimestamp) {
            properties.put("build.timestamp", Long.toString(BuildInfoUtils.parseBuildTime(build.getStarted())));
        }
        return storage.findByProperties(properties, sourceRepos == null ? List.of() : sourceRepos,
                        excludedRepos == null ? List.of() : excludedRepos).stream()
                .map(node -> BuildArtifactAqlRow.builder()
                        .nodeId(node.getId())
                        .repoKey(node.getRepo())
                        .directoryPath(node.getPath())
                        .name(node.getName())
                        .createdBy(node.getCreatedBy())
                        .modifiedBy(node.getModifiedBy())
                        .originalMd5(node.getMd5Original())
                        .actualMd5(node.getMd5())
                        .originalSha1(node.getSha1Original())
                        .actualSha1(node.getSha1())
                        .sha2(node.getSha256())
                        .size(node.getSize())
                        .created(new Date(node.getCreated()))
                        .modified(new Date(node.getModified()))
                        .updated(new Date(node.getUpdated()))
                        .build())
                .toList();
    }

    private BuildPermissionsModel effectivePermissions(String repoPath) {
        return new BuildPermissionsModel(security.allUserActions(null, repoPath),
                security.allGroupActions(null, repoPath));
    }

    private static String buildJsonPath(String buildName, String buildNumber, String buildStarted,
            String buildRepo) {
        return BuildInfoUtils.generateBuildJsonRepoPath(buildName, buildNumber, buildStarted, buildRepo).toString();
    }

    private boolean isBuildJson(String repoKey, String relativePath) {
        return relativePath.endsWith(".json") && facade().isBuildInfoRepo(repoKey);
    }

    private static Build parseBuild(byte[] content, String repoPath) {
        try {
            Build build = JsonUtils.getInstance().readValue(new String(content, StandardCharsets.UTF_8),
                    Build.class);
            if (build == null || StringUtils.isAnyBlank(build.getName(), build.getNumber(), build.getStarted())) {
                throw new BadRequestException("Not a build-info JSON (name, number and started are needed): "
                        + repoPath);
            }
            return build;
        } catch (IOException e) {
            throw new BadRequestException("Invalid build-info JSON at " + repoPath + ": " + e.getMessage(), e);
        }
    }

    private String deployResponse(StandInStorage.Node node) {
        ObjectNode response = MAPPER.createObjectNode()
                .put("repo", node.getRepo())
                .put("path", "/" + node.getRelativePath())
                .put("created", Instant.ofEpochMilli(node.getCreated()).toString())
                .put("createdBy", node.getCreatedBy())
                .put("size", Long.toString(node.getSize()));
        response.putObject("checksums").put("sha1", node.getSha1()).put("md5", node.getMd5())
                .put("sha256", node.getSha256());
        response.putObject("originalChecksums").put("sha1", node.getSha1Original())
                .put("md5", node.getMd5Original()).put("sha256", node.getSha256());
        return response.toString();
    }

    private StandInStorage.Node file(String repoPath) {
        String[] path = splitPath(repoPath);
        return storage.findFile(path[0], path[1])
                .orElseThrow(() -> new NotFoundException("Could not find file " + repoPath));
    }

    private <T> T inTransaction(Supplier<T> action) {
        return new TransactionTemplate(context.getBean(PlatformTransactionManager.class))
                .execute(transaction -> action.get());
    }

    private BuildFacade facade() {
        return context.getBean(BuildFacade.class);
    }

    private static boolean isLocal(StandInSettings.Repo repo) {
        return "LOCAL".equals(repo.getType()) || "FEDERATED".equals(repo.getType());
    }

    /**
     * @return the repository key and the relative path (without surrounding slashes, empty for the root)
     */
    private static String[] splitPath(String repoPath) {
        String path = StringUtils.stripStart(StringUtils.defaultString(repoPath), "/");
        String repoKey = StringUtils.substringBefore(path, "/");
        if (StringUtils.isBlank(repoKey)) {
            throw new BadRequestException("Invalid repository path '" + repoPath + "'");
        }
        return new String[]{repoKey, StringUtils.strip(StringUtils.substringAfter(path, "/"), "/")};
    }

    /**
     * @param properties receives the matrix parameters ({@code ;key=value1,value2})
     * @return the URL-decoded path without its matrix parameters
     */
    private static String decodePath(String rawPath, Map<String, List<String>> properties) {
        List<String> segments = new ArrayList<>();
        for (String segment : StringUtils.strip(rawPath, "/").split("/")) {
            String[] parts = segment.split(";");
            if (!parts[0].isEmpty()) {
                segments.add(decode(parts[0]));
            }
            for (int i = 1; i < parts.length; i++) {
                String key = decode(StringUtils.substringBefore(parts[i], "="));
                String values = StringUtils.substringAfter(parts[i], "=");
                Arrays.stream(values.split(",")).map(ArtifactoryStandIn::decode)
                        .forEach(value -> properties.computeIfAbsent(key, k -> new ArrayList<>()).add(value));
            }
        }
        return String.join("/", segments);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
