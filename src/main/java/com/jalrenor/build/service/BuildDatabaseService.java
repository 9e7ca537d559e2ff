package com.jalrenor.build.service;

import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildChecksumType;
import com.jalrenor.build.acl.model.BuildFileInfo;
import com.jalrenor.build.acl.model.BuildId;
import com.jalrenor.build.acl.model.BuildNameAndRepo;
import com.jalrenor.build.acl.model.BuildNode;
import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.model.BuildSearchCriteria;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.model.BuildsSearchFilter;
import com.jalrenor.build.acl.model.GeneralBuild;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.dao.BuildArtifactsDao;
import com.jalrenor.build.dao.BuildDependenciesDao;
import com.jalrenor.build.dao.BuildModulesDao;
import com.jalrenor.build.dao.BuildModulesDao.ModuleFileRow;
import com.jalrenor.build.dao.BuildsDao;
import com.jalrenor.build.dao.util.BuildsDaoUtils;
import com.jalrenor.build.entity.BuildArtifact;
import com.jalrenor.build.entity.BuildDependency;
import com.jalrenor.build.entity.BuildEntity;
import com.jalrenor.build.entity.BuildIdEntity;
import com.jalrenor.build.entity.BuildModule;
import com.jalrenor.build.entity.BuildPromotion;
import com.jalrenor.build.entity.BuildProperty;
import com.jalrenor.build.model.BuildIdImpl;
import com.jalrenor.build.model.BuildNodeRecord;
import com.jalrenor.build.model.BuildNumberBundleRecord;
import com.jalrenor.build.model.BuildNumberRecord;
import com.jalrenor.build.model.BuildProps;
import com.jalrenor.build.model.BuildReleaseBundle;
import com.jalrenor.build.model.api.ContinueBuildFilter;
import com.jalrenor.build.model.api.ModuleArtifact;
import com.jalrenor.build.model.api.ModuleDependency;
import com.jalrenor.build.model.api.PublishedModule;
import com.jalrenor.build.model.api.diff.BuildParams;
import com.jalrenor.build.model.api.diff.BuildsDiffStatus;

import jakarta.annotation.Nullable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.artifactory.exception.factory.ExceptionFactory;
import org.jfrog.build.api.Artifact;
import org.jfrog.build.api.BaseBuildFileBean;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.Dependency;
import org.jfrog.build.api.Module;
import org.jfrog.build.api.release.PromotionStatus;

/**
 * The build database: indexes the stored build-info JSON files in the module's tables (builds, their properties,
 * promotions, modules, artifacts and dependencies) and answers the look-ups, searches and pages of the other
 * services. It never rebuilds a {@link Build}: the JSON file stays the source of a build's full content.
 * <p>
 * Two forms of a build's start time reach this service as text: the build-info "started" time
 * ({@code Build#getStarted()}) and epoch milliseconds as digits (UI paths); both are accepted wherever a start time is
 * given as a String. No method throws a checked exception; database errors become internal server errors.
 */
@Slf4j
@RequiredArgsConstructor
public class BuildDatabaseService {
    /**
     * Prefix of the build properties that hold the CI environment (the others are system properties).
     */
    public static final String ENV_PROPERTY_PREFIX = "buildInfo.env.";

    /**
     * An optional minus sign and digits are read as epoch millis, so "123456" gives 123456. Any
     * other text goes to the build-info time parser.
     */
    private static final Pattern MILLIS = Pattern.compile("-?\\d+");

    private final BuildBridgeToArtifactory bridgeToArtifactory;
    private final BuildsDao buildsDao;
    private final BuildModulesDao modulesDao;
    private final BuildArtifactsDao artifactsDao;
    private final BuildDependenciesDao dependenciesDao;

    // ================================================================ writes and existence

    /**
     * Indexes the build: one builds row, its properties and promotion statuses, its modules with their artifacts
     * and dependencies.
     */
    public void addBuild(@NonNull BuildWrapper buildWrapper) {
        // A wrapper without a build is a bad request and never reaches the database.
        Build build = buildWrapper.getBuild();
        if (build == null) {
            throw ExceptionFactory.badRequestException("No build to add");
        }
        // Everything below runs in execute, so an SQLException becomes an internal server error
        // carrying this message.
        execute("Failed to add build " + build.getName() + ":" + build.getNumber(), () -> {
            long now = System.currentTimeMillis();
            // The build's own principal wins. The current user is used only when the principal is
            // blank. This user is stored as creator, as modifier and as the default promotion
            // user.
            String user = StringUtils.defaultIfBlank(build.getArtifactoryPrincipal(),
                    bridgeToArtifactory.getCurrentUsername());
            // One id is reserved from the DAO's sequence for the builds row. Its child rows are
            // keyed by it.
            long buildId = buildsDao.nextBuildIds(1).getFirst();
            // Created and modified take the same time and user.
            buildsDao.createBuild(new BuildEntity(buildId, build.getName(), build.getNumber(),
                    BuildInfoUtils.parseBuildTime(build.getStarted()), buildWrapper.getBuildRepo(), build.getUrl(),
                    now, user, now, user, false));
            // Properties with a null key are dropped, and the rest are sorted by key.
            buildsDao.createBuildProps(toBuildProperties(buildId, build.getProperties()));
            // Statuses without a status value are not stored.
            buildsDao.createBuildPromotions(toBuildPromotions(buildId, build.getStatuses(), user, now));
            // Null modules are dropped before ids are counted.
            addModules(buildId, nonNull(build.getModules()));
            return null;
        });
    }

    private void addModules(long buildId, @NonNull List<Module> modules) throws SQLException {
        if (modules.isEmpty()) {
            return;
        }
        // All ids are reserved before any row is built. The counts use nonNull exactly as the
        // loops below do, so each iterator holds exactly as many ids as are consumed. Counting
        // differently would make next() throw NoSuchElementException or leave ids unused.
        Iterator<Long> moduleIds = modulesDao.nextModuleIds(modules.size()).iterator();
        Iterator<Long> artifactIds = modulesDao.nextArtifactIds(
                modules.stream().mapToInt(module -> nonNull(module.getArtifacts()).size()).sum()).iterator();
        Iterator<Long> dependencyIds = modulesDao.nextDependencyIds(
                modules.stream().mapToInt(module -> nonNull(module.getDependencies()).size()).sum()).iterator();
        List<BuildModule> moduleRows = new ArrayList<>();
        List<BuildArtifact> artifactRows = new ArrayList<>();
        List<BuildDependency> dependencyRows = new ArrayList<>();
        for (Module module : modules) {
            long moduleId = moduleIds.next();
            // A null module id is stored as "".
            moduleRows.add(new BuildModule(moduleId, buildId, StringUtils.defaultString(module.getId()),
                    module.getType()));
            for (Artifact artifact : nonNull(module.getArtifacts())) {
                artifactRows.add(new BuildArtifact(artifactIds.next(), moduleId, artifact.getName(),
                        artifact.getType(), artifact.getSha1(), artifact.getMd5()));
            }
            for (Dependency dependency : nonNull(module.getDependencies())) {
                // Scopes are stored as one comma-joined string, so ["compile", "runtime"] becomes
                // "compile,runtime". A null or empty list is stored as null.
                String scopes = dependency.getScopes() == null || dependency.getScopes().isEmpty() ? null
                        : String.join(",", dependency.getScopes());
                dependencyRows.add(new BuildDependency(dependencyIds.next(), moduleId, dependency.getId(), scopes,
                        dependency.getType(), dependency.getSha1(), dependency.getMd5()));
            }
        }
        // Modules are inserted before the artifacts and dependencies that carry their module ids.
        modulesDao.createBuildModules(moduleRows);
        artifactsDao.createBuildArtifacts(artifactRows);
        dependenciesDao.createBuildDependencies(dependencyRows);
    }

    /**
     * Where exactly one of sha1 / md5 of an artifact or dependency is missing, takes it from a stored file that has
     * the other one.
     */
    public void populateMissingChecksums(@NonNull Build build) {
        // Collects the beans of every module. Their checksums are changed in place, so the
        // caller's Build is modified.
        List<BaseBuildFileBean> files = new ArrayList<>();
        for (Module module : nonNull(build.getModules())) {
            files.addAll(nonNull(module.getArtifacts()));
            files.addAll(nonNull(module.getDependencies()));
        }
        // The sets remove duplicate checksums, so each is looked up once. Files with both
        // checksums, or with neither, are not collected.
        Set<String> sha1sWithoutMd5 = new LinkedHashSet<>();
        Set<String> md5sWithoutSha1 = new LinkedHashSet<>();
        for (BaseBuildFileBean file : files) {
            if (StringUtils.isNotBlank(file.getSha1()) && StringUtils.isBlank(file.getMd5())) {
                sha1sWithoutMd5.add(file.getSha1());
            } else if (StringUtils.isBlank(file.getSha1()) && StringUtils.isNotBlank(file.getMd5())) {
                md5sWithoutSha1.add(file.getMd5());
            }
        }
        // When nothing is missing, no database query is made.
        if (sha1sWithoutMd5.isEmpty() && md5sWithoutSha1.isEmpty()) {
            return;
        }
        execute("Failed to populate missing checksums", () -> {
            Map<String, String> md5BySha1 = modulesDao.getMd5BySha1(sha1sWithoutMd5);
            Map<String, String> sha1ByMd5 = modulesDao.getSha1ByMd5(md5sWithoutSha1);
            // The same conditions as the collecting loop decide which files are patched. A
            // checksum with no stored match leaves its file unchanged.
            for (BaseBuildFileBean file : files) {
                if (StringUtils.isNotBlank(file.getSha1()) && StringUtils.isBlank(file.getMd5())) {
                    String md5 = md5BySha1.get(file.getSha1());
                    if (md5 != null) {
                        file.setMd5(md5);
                    }
                } else if (StringUtils.isBlank(file.getSha1()) && StringUtils.isNotBlank(file.getMd5())) {
                    String sha1 = sha1ByMd5.get(file.getMd5());
                    if (sha1 != null) {
                        file.setSha1(sha1);
                    }
                }
            }
            return null;
        });
    }

    /**
     * @return Whether a run with the build's name, number and start time exists, in any repository
     */
    public boolean exists(@NonNull BuildWrapper buildWrapper) {
        // No repository is passed, so a run in any repository counts. The DAO's 0 means that no
        // run was found.
        return execute("Failed to check if build exists", () -> buildsDao.findBuildId(buildWrapper.getName(),
                buildWrapper.getNumber(), toMillis(buildWrapper.getStarted())) != 0);
    }

    /**
     * @return The repository that holds the run, or null
     */
    @Nullable
    public String getBuildStoringRepo(String buildName, String buildNumber, String buildStarted) {
        List<BuildIdEntity> builds = execute("Failed to find build repository",
                () -> buildsDao.findBuilds(buildName, buildNumber, toMillis(buildStarted), null));
        // When several repositories hold the run, the first row returned wins.
        return builds.isEmpty() ? null : builds.getFirst().getBuildRepo();
    }

    /**
     * Removes the run's rows (a missing run is no error).
     */
    public void deleteBuild(String buildName, String buildNumber, String buildStarted, String buildRepo) {
        execute("Failed to delete build " + buildName + ":" + buildNumber, () -> {
            deleteBuilds(buildsDao.findBuilds(buildName, buildNumber, toMillis(buildStarted), buildRepo));
            return null;
        });
    }

    public void deleteBuildFromBuildRun(@NonNull BuildRun buildRun) {
        deleteBuild(buildRun.getName(), buildRun.getNumber(), buildRun.getStarted(), buildRun.getBuildRepo());
    }

    /**
     * Removes every row of the module's tables, release bundle links included.
     */
    public void deleteAllBuilds() {
        // Child tables are emptied first: artifacts and dependencies before modules, and modules,
        // properties, promotions and links before the builds rows.
        execute("Failed to delete all builds", () -> {
            artifactsDao.deleteAllBuildArtifacts();
            dependenciesDao.deleteAllBuildDependencies();
            modulesDao.deleteAllBuildModules();
            buildsDao.deleteAllBuildProps();
            buildsDao.deleteAllBuildPromotions();
            buildsDao.deleteAllReleaseBundleLinks();
            buildsDao.deleteAllBuilds();
            return null;
        });
    }

    /**
     * An empty list returns early, so the DAO never receives an empty id list.
     */
    private void deleteBuilds(@NonNull List<BuildIdEntity> builds) throws SQLException {
        if (builds.isEmpty()) {
            return;
        }
        List<Long> buildIds = builds.stream().map(BuildIdEntity::getBuildId).toList();
        // Module ids must be read while the modules still exist, because artifacts and
        // dependencies are deleted by module id.
        List<Long> moduleIds = modulesDao.getModuleIds(buildIds);
        artifactsDao.deleteBuildArtifacts(moduleIds);
        dependenciesDao.deleteBuildDependencies(moduleIds);
        modulesDao.deleteBuildModules(buildIds);
        buildsDao.deleteBuildProps(buildIds);
        buildsDao.deleteBuildPromotions(buildIds);
        // Release bundle links name the run by its coordinates and stay: the host re-stores a build JSON as a
        // delete and an add, and detaching a bundle removes them.
        buildsDao.deleteBuilds(buildIds);
    }

    /**
     * Records a promotion status of a stored build in the database only (immutable builds keep their JSON).
     */
    public void addPromotionStatus(@NonNull BuildWrapper buildWrapper, @NonNull PromotionStatus promotion,
            @Nullable String currentUser) {
        String name = buildWrapper.getName();
        String number = buildWrapper.getNumber();
        String started = buildWrapper.getStarted();
        // The wrapper's repository is searched first. Only when it has no such run is any
        // repository searched.
        List<BuildIdEntity> builds = execute("Failed to find build", () -> {
            List<BuildIdEntity> found = buildsDao.findBuilds(name, number, toMillis(started),
                    buildWrapper.getBuildRepo());
            return found.isEmpty() ? buildsDao.findBuilds(name, number, toMillis(started), null) : found;
        });
        if (builds.isEmpty()) {
            throw ExceptionFactory.notFoundException("Build %s:%s-%s was not found", name, number, started);
        }
        // When several runs match, only the first one gets the promotion.
        long buildId = builds.getFirst().getBuildId();
        long now = System.currentTimeMillis();
        execute("Failed to add promotion status to build " + name + ":" + number, () -> {
            // A promotion without a timestamp gets now, and a blank user falls back to
            // currentUser. A promotion with a null status is skipped.
            buildsDao.createBuildPromotions(toBuildPromotions(buildId, List.of(promotion), currentUser, now));
            // The build's modification time and user follow the new promotion.
            buildsDao.touchModified(buildId, now, currentUser);
            return null;
        });
    }

    // ================================================================ single runs

    /**
     * @return The run with this name, number and start time (in any repository), or null
     */
    @Nullable
    public BuildRun getBuildRun(String buildName, String buildNumber, String buildStarted) {
        return getBuildRun(buildName, buildNumber, toMillis(buildStarted));
    }

    @Nullable
    public BuildRun getBuildRun(String buildName, String buildNumber, long buildStarted) {
        List<BuildRun> runs = execute("Failed to get build run",
                () -> buildsDao.findBuildRuns(buildName, buildNumber, buildStarted, null));
        return runs.isEmpty() ? null : runs.getFirst();
    }

    /**
     * @return The run of that number with the greatest start time in the repository, or null
     */
    @Nullable
    public BuildRun getLatestBuildRun(String buildName, String buildNumber, String buildRepo) {
        return execute("Failed to get latest build run",
                () -> buildsDao.findLatestBuildRun(buildName, buildNumber, buildRepo));
    }

    // ================================================================ sets, lists, names, counts

    @NonNull
    public Set<BuildRun> findBuildsByName(@Nullable String buildName, @NonNull String buildRepo) {
        // A blank name returns a new empty set without a query.
        if (StringUtils.isBlank(buildName)) {
            return new LinkedHashSet<>();
        }
        // The LinkedHashSet keeps the DAO's order and drops runs that compare equal.
        return new LinkedHashSet<>(execute("Failed to find builds by name",
                () -> buildsDao.findBuildRuns(buildName, null, null, buildRepo)));
    }

    @NonNull
    public Set<BuildRun> findBuildsByName(@Nullable String buildName) {
        if (StringUtils.isBlank(buildName)) {
            return new LinkedHashSet<>();
        }
        return new LinkedHashSet<>(execute("Failed to find builds by name",
                () -> buildsDao.findBuildRuns(buildName, null, null, null)));
    }

    @NonNull
    public Set<BuildRun> findBuildsByNameAndNumber(String buildName, String buildNumber, String buildRepo) {
        return new LinkedHashSet<>(execute("Failed to find builds by name and number",
                () -> buildsDao.findBuildRuns(buildName, buildNumber, null, buildRepo)));
    }

    @NonNull
    public Set<BuildRun> findBuildsByNameAndNumbers(@NonNull String buildName,
            @NonNull Collection<String> buildNumbers, @NonNull String buildRepo) {
        return new LinkedHashSet<>(execute("Failed to find builds by name and numbers",
                () -> buildsDao.findBuildRunsByNumbers(buildName, new ArrayList<>(buildNumbers), buildRepo)));
    }

    public boolean buildNameExists(@NonNull String buildName, @NonNull String buildRepo) {
        return execute("Failed to check if build name exists", () -> buildsDao.buildNameExists(buildName, buildRepo));
    }

    /**
     * @return The latest run of each build name of the repository, ordered by name
     */
    @NonNull
    public List<BuildRun> getLatestBuildsByName(@NonNull String buildRepo) {
        return execute("Failed to get latest builds", () -> buildsDao.findLatestBuildRunsByName(buildRepo));
    }

    /**
     * @return The distinct (name, repo) pairs of the repository, of all repositories when it is blank
     */
    @NonNull
    public List<BuildNameAndRepo> getAllBuildsInfo(@Nullable String buildRepo) {
        return execute("Failed to get build names", () -> buildsDao.getBuildNamesAndRepos(buildRepo));
    }

    /**
     * A page of the distinct (name, repo) pairs of the repositories (all when empty), optionally for one name or a
     * name prefix ({@code prefix*}).
     */
    @NonNull
    public List<BuildNameAndRepo> getBuildNames(@NonNull List<String> repoKeys, @Nullable String buildName,
            long offset, long limit) {
        return execute("Failed to get build names",
                () -> buildsDao.getBuildNamesAndRepos(repoKeys, buildName, offset, limit));
    }

    /**
     * The runs of the name in the repository started strictly between {@code startedAfter} and
     * {@code startedBefore}, oldest first, each with up to {@code bundlesLimit} of its release bundle versions.
     */
    @NonNull
    public List<BuildNumberRecord> getBuildNumbers(@NonNull String repoKey, @NonNull String buildName,
            long startedBefore, boolean excludeInReleaseBundles, long startedAfter, long limit, long bundlesLimit) {
        return execute("Failed to get build numbers", () -> {
            List<BuildEntity> builds = buildsDao.findBuildsStartedBetween(repoKey, buildName, startedAfter,
                    startedBefore, excludeInReleaseBundles, limit);
            Map<Long, List<BuildNumberBundleRecord>> bundles = buildsDao.getReleaseBundles(
                    builds.stream().map(BuildEntity::getBuildId).toList(), bundlesLimit);
            return builds.stream()
                    .map(build -> new BuildNumberRecord(build.getBuildRepo(), build.getBuildName(),
                            build.getBuildNumber(), build.getBuildDate(), build.getCreatedBy(),
                            bundles.getOrDefault(build.getBuildId(), new ArrayList<>())))
                    .toList();
        });
    }

    /**
     * @return The other repositories that hold a run of this number (empty: only this repository has it)
     */
    @NonNull
    public List<String> getBuildReposExcept(String buildName, String buildNumber, String buildRepo) {
        return execute("Failed to get build repositories",
                () -> buildsDao.getBuildReposExcept(buildName, buildNumber, buildRepo));
    }

    /**
     * @return The runs of the repository with an artifact and/or a dependency (per {@code criteria}, both when null)
     * whose sha1 or md5 (per {@code type}, sha1 when null) is the checksum
     */
    @NonNull
    public Set<BuildRun> findBuildsForChecksum(@Nullable BuildSearchCriteria criteria,
            @Nullable BuildChecksumType type, String checksum, @NonNull String buildRepo) {
        if (StringUtils.isBlank(checksum)) {
            return new LinkedHashSet<>();
        }
        // A null criteria searches both artifacts and dependencies.
        boolean inArtifacts = criteria != BuildSearchCriteria.DEPENDENCIES;
        boolean inDependencies = criteria != BuildSearchCriteria.ARTIFACTS;
        // Any type other than MD5, including null, searches sha1.
        boolean md5 = type == BuildChecksumType.MD5;
        return new LinkedHashSet<>(execute("Failed to find builds for checksum",
                () -> buildsDao.findBuildRunsForChecksum(inArtifacts, inDependencies, md5, checksum, buildRepo)));
    }

    public int getBuildsCountFromSpecificRepo(@NonNull String buildRepo) {
        return execute("Failed to count builds", () -> buildsDao.countBuilds(buildRepo));
    }

    public int getTotalBuildsCount() {
        return execute("Failed to count builds", () -> buildsDao.countBuilds(null));
    }

    public int getUniqueBuildsCountFromSpecificRepo(@NonNull String buildRepo) {
        return execute("Failed to count build names", () -> buildsDao.countDistinctBuildNames(buildRepo));
    }

    // ================================================================ search and paging

    /**
     * Runs of {@code filter.name} in the filter's repository, date window, order, offset and limit.
     */
    @NonNull
    public List<GeneralBuild> getBuildNumbersByBuildName(@NonNull BuildsSearchFilter filter) {
        return execute("Failed to search build numbers", () -> buildsDao.findGeneralBuilds(filter));
    }

    /**
     * The latest run of each (name, repo) whose name contains {@code filter.name} ignoring case, in the filter's
     * repository, date window, order, offset and limit.
     */
    @NonNull
    public List<BuildId> getLatestBuildIDsByNameCaseInsensitive(@NonNull BuildsSearchFilter filter) {
        return execute("Failed to search builds", () -> buildsDao.findLatestBuildIds(filter));
    }

    /**
     * Adds to each {@link BuildIdImpl} the release bundles (repo, name) its run belongs to.
     */
    public void populateReleaseBundleNames(@NonNull List<BuildId> builds) {
        // Only BuildIdImpl entries with a positive id are looked up. Other BuildId types are left
        // untouched.
        List<BuildIdImpl> buildIds = builds.stream()
                .filter(BuildIdImpl.class::isInstance)
                .map(BuildIdImpl.class::cast)
                .filter(build -> build.getBuildId() > 0)
                .toList();
        if (buildIds.isEmpty()) {
            return;
        }
        Map<Long, Set<BuildReleaseBundle>> bundles = execute("Failed to get release bundles of builds",
                () -> buildsDao.getReleaseBundleNames(buildIds.stream().map(BuildIdImpl::getBuildId).toList()));
        // The bundles are added to each build's own set, so that set must be mutable. Builds
        // without bundles are left as they are.
        buildIds.forEach(build -> build.getReleaseBundles().addAll(bundles.getOrDefault(build.getBuildId(), Set.of())));
    }

    /**
     * @return build id → status of its latest promotion; builds without promotion have no key
     */
    @NonNull
    public Map<Long, String> getLatestPromotionStatusForBuildIds(@NonNull List<Long> buildIds) {
        // An empty id list returns a new mutable map without a query.
        if (buildIds.isEmpty()) {
            return new HashMap<>();
        }
        return execute("Failed to get promotion statuses", () -> buildsDao.getLatestPromotionStatuses(buildIds));
    }

    /**
     * A page of the latest run of each (name, repo), after the filter's continue build in its order.
     */
    @NonNull
    public List<BuildId> getLatestBuildIDsPaging(@NonNull ContinueBuildFilter filter) {
        return execute("Failed to get latest builds", () -> buildsDao.findLatestBuildIds(filter));
    }

    /**
     * A page of distinct build names, after the filter's continue build name.
     */
    @NonNull
    public List<String> getDistinctBuildNamesPaging(@NonNull ContinueBuildFilter filter) {
        return execute("Failed to get build names", () -> buildsDao.findDistinctBuildNames(filter));
    }

    public int getDistinctBuildNamesCount(@NonNull ContinueBuildFilter filter) {
        return execute("Failed to count build names", () -> buildsDao.countDistinctBuildNames(filter));
    }

    /**
     * A page of the runs of the name in the repository, after the filter's continue build (its number and start
     * time; its name is ignored).
     */
    @NonNull
    public List<GeneralBuild> getBuildForName(@NonNull String buildName, @NonNull String buildRepo,
            @NonNull ContinueBuildFilter filter) {
        return execute("Failed to get build history", () -> buildsDao.findGeneralBuilds(buildName, buildRepo, filter));
    }

    /**
     * @return The runs of the name in the repository started before {@code buildDate}, newest first
     */
    @NonNull
    public List<GeneralBuild> getPrevBuildsList(@NonNull String buildName, @NonNull String buildDate,
            @NonNull String buildRepo) {
        long before = toMillis(buildDate);
        return execute("Failed to get previous builds",
                () -> buildsDao.findGeneralBuildsStartedBefore(buildName, before, buildRepo));
    }

    // ================================================================ modules, artifacts, dependencies, properties

    /**
     * @return The modules of the run with their numbers of artifacts and dependencies; empty when there is no run
     */
    @NonNull
    public List<PublishedModule> getPublishedModules(String buildName, String buildNumber, String buildStarted,
            String buildRepo) {
        return execute("Failed to get published modules", () -> {
            // A null name or number finds no run, which gives an empty list.
            BuildIdEntity build = findBuild(buildName, buildNumber, buildStarted, buildRepo);
            return build == null ? new ArrayList<>() : modulesDao.getPublishedModules(build.getBuildId());
        });
    }

    /**
     * @param onlyDefaultBuildRepoExists - When true the run is looked up in any repository
     * @return The artifacts of the run's module, each with a stored file of the same sha1 (repoKey / path null when
     * there is none)
     */
    @NonNull
    public List<ModuleArtifact> getModuleArtifact(String buildName, String buildNumber, String moduleId,
            String buildStarted, String buildRepo, boolean onlyDefaultBuildRepoExists) {
        return execute("Failed to get module artifacts", () -> {
            // A null repository means the run is looked up in any repository.
            BuildIdEntity build = findBuild(buildName, buildNumber, buildStarted,
                    onlyDefaultBuildRepoExists ? null : buildRepo);
            if (build == null) {
                return new ArrayList<>();
            }
            List<ModuleFileRow> rows = modulesDao.getModuleArtifacts(build.getBuildId(), moduleId);
            // Maps each sha1 to one stored file chosen by the DAO for this run. Rows whose sha1 is
            // not in it get no repoKey or path.
            Map<String, BuildNode> nodes = preferredNodes(rows, build);
            return rows.stream().map(row -> toModuleArtifact(row, nodes, null)).toList();
        });
    }

    /**
     * Compares the artifacts of module {@code moduleId} of the current run with those of the same module of the
     * compared run (both in {@code buildRepo}, or anywhere when only the default repository exists): same sha1 →
     * unchanged; a current-only artifact with a compared-only one of the same name and type → updated; other
     * current-only ones → new; compared-only leftovers → removed. No paging: returns all.
     */
    @NonNull
    public List<ModuleArtifact> getModuleArtifactsForDiffWithPaging(@NonNull BuildParams params,
            boolean onlyDefaultBuildRepoExists) {
        // A null repository lets both runs be found in any repository.
        String repo = onlyDefaultBuildRepoExists ? null : params.getBuildRepo();
        return execute("Failed to compare module artifacts", () -> {
            BuildIdEntity current = findBuild(params.getBuildName(), params.getCurrBuildNum(),
                    params.getCurrBuildDate(), repo);
            BuildIdEntity compared = findBuild(params.getBuildName(), params.getComparedBuildNum(),
                    params.getComparedBuildDate(), repo);
            // The compared rows are a mutable copy because removeFirst takes each matched row out.
            // That way a compared row is matched at most once, and whatever is left is reported as
            // removed.
            List<ModuleFileRow> currentRows = current == null ? List.of()
                    : modulesDao.getModuleArtifacts(current.getBuildId(), params.getModuleId());
            List<ModuleFileRow> comparedRows = compared == null ? new ArrayList<>()
                    : new ArrayList<>(modulesDao.getModuleArtifacts(compared.getBuildId(), params.getModuleId()));
            Map<String, BuildNode> currentNodes = preferredNodes(currentRows, current);
            Map<String, BuildNode> comparedNodes = preferredNodes(comparedRows, compared);

            List<ModuleArtifact> result = new ArrayList<>();
            List<ModuleFileRow> currentOnly = new ArrayList<>();
            for (ModuleFileRow row : currentRows) {
                // The first pass matches by sha1 only. A null sha1 never matches, so such a row
                // can only be updated or new.
                ModuleFileRow same = removeFirst(comparedRows,
                        other -> row.sha1() != null && row.sha1().equals(other.sha1()));
                if (same != null) {
                    result.add(toModuleArtifact(row, currentNodes, BuildsDiffStatus.UNCHANGED));
                } else {
                    currentOnly.add(row);
                }
            }
            // The second pass sees only rows that no sha1 matched, so a same-content match is
            // never consumed by a name and type match. For example, current a.jar with sha1 X and
            // compared a.jar with sha1 Y give one UPDATED row, and no REMOVED row.
            for (ModuleFileRow row : currentOnly) {
                ModuleFileRow previous = removeFirst(comparedRows, other -> Objects.equals(row.name(), other.name())
                        && Objects.equals(row.type(), other.type()));
                // Updated rows show the current run's file.
                result.add(toModuleArtifact(row, currentNodes,
                        previous != null ? BuildsDiffStatus.UPDATED : BuildsDiffStatus.NEW));
            }
            // Leftovers exist only in the compared run, so they are resolved against its files.
            comparedRows.forEach(row -> result.add(toModuleArtifact(row, comparedNodes, BuildsDiffStatus.REMOVED)));
            return result;
        });
    }

    /**
     * @return The dependencies of the run's module; repoKey and path stay null (the caller resolves them)
     */
    @NonNull
    public List<ModuleDependency> getModuleDependency(String buildName, String buildNumber, String moduleId,
            String buildStarted, String buildRepo) {
        return execute("Failed to get module dependencies", () -> {
            BuildIdEntity build = findBuild(buildName, buildNumber, buildStarted, buildRepo);
            if (build == null) {
                return new ArrayList<>();
            }
            return modulesDao.getModuleDependencies(build.getBuildId(), moduleId).stream()
                    .map(row -> toModuleDependency(row, null))
                    .toList();
        });
    }

    /**
     * Compares the dependencies of module {@code moduleId} of the current run with those of the compared run, by
     * dependency id: same sha1, type and scopes → unchanged, otherwise updated; current-only → new; compared-only
     * → removed. No paging: returns all.
     */
    @NonNull
    public List<ModuleDependency> getModuleDependencyForDiffWithPaging(@NonNull BuildParams params) {
        return execute("Failed to compare module dependencies", () -> {
            BuildIdEntity current = findBuild(params.getBuildName(), params.getCurrBuildNum(),
                    params.getCurrBuildDate(), params.getBuildRepo());
            BuildIdEntity compared = findBuild(params.getBuildName(), params.getComparedBuildNum(),
                    params.getComparedBuildDate(), params.getBuildRepo());
            List<ModuleFileRow> currentRows = current == null ? List.of()
                    : modulesDao.getModuleDependencies(current.getBuildId(), params.getModuleId());
            List<ModuleFileRow> comparedRows = compared == null ? new ArrayList<>()
                    : new ArrayList<>(modulesDao.getModuleDependencies(compared.getBuildId(), params.getModuleId()));

            List<ModuleDependency> result = new ArrayList<>();
            for (ModuleFileRow row : currentRows) {
                // Dependencies pair by id in list order, so duplicate ids pair first with first.
                ModuleFileRow previous = removeFirst(comparedRows, other -> Objects.equals(row.name(), other.name()));
                BuildsDiffStatus status;
                if (previous == null) {
                    status = BuildsDiffStatus.NEW;
                } else if (Objects.equals(row.sha1(), previous.sha1()) && Objects.equals(row.type(), previous.type())
                        && Objects.equals(row.scope(), previous.scope())) {
                    // Scopes are compared as the stored joined string, so "compile,test" against
                    // "test,compile" counts as UPDATED.
                    status = BuildsDiffStatus.UNCHANGED;
                } else {
                    status = BuildsDiffStatus.UPDATED;
                }
                result.add(toModuleDependency(row, status));
            }
            comparedRows.forEach(row -> result.add(toModuleDependency(row, BuildsDiffStatus.REMOVED)));
            return result;
        });
    }

    /**
     * @return sha1 → the stored files with that sha1 (null sha1s are skipped), in a stable order
     */
    @NonNull
    public Map<String, List<BuildNode>> selectDependencyNodesBySha1(@NonNull List<String> sha1s) {
        return execute("Failed to find dependency files", () -> modulesDao.selectNodesBySha1(sha1s));
    }

    @NonNull
    public List<BuildFileInfo> getBuildDependencies(@NonNull String buildName, @NonNull String buildNumber,
            @NonNull String buildRepo) {
        return execute("Failed to get build dependencies",
                () -> dependenciesDao.selectBuildDependencies(buildName, buildNumber, buildRepo));
    }

    @NonNull
    public List<BuildFileInfo> getBuildArtifacts(@NonNull BuildWrapper buildWrapper,
            @Nullable List<String> sourceRepos, @Nullable List<String> excludedRepos) {
        return execute("Failed to get build artifacts",
                () -> artifactsDao.selectBuildArtifacts(buildWrapper, sourceRepos, excludedRepos));
    }

    @NonNull
    public List<BuildNodeRecord> getBuildArtifacts(@NonNull String buildName, @NonNull String buildNumber,
            @NonNull String buildRepo) {
        return execute("Failed to get build artifacts",
                () -> artifactsDao.getBuildArtifacts(buildName, buildNumber, buildRepo));
    }

    @NonNull
    public List<BuildNodeRecord> getBuildArtifacts(@NonNull String buildName, @NonNull String buildNumber,
            @NonNull String buildRepo, long publishedEpoch) {
        return execute("Failed to get build artifacts",
                () -> artifactsDao.getBuildArtifacts(buildName, buildNumber, buildRepo, publishedEpoch));
    }

    /**
     * @return The environment properties ({@value #ENV_PROPERTY_PREFIX}*) of the current run when
     * {@code params.isEnvProps} is true, its other (system) properties otherwise; ordered by key
     */
    @NonNull
    public List<BuildProps> getBuildPropsData(@NonNull BuildParams params) {
        // A null isEnvProps selects the system properties.
        boolean env = Boolean.TRUE.equals(params.getIsEnvProps());
        return execute("Failed to get build properties", () -> {
            BuildIdEntity build = findBuild(params.getBuildName(), params.getCurrBuildNum(),
                    params.getCurrBuildDate(), params.getBuildRepo());
            if (build == null) {
                return new ArrayList<>();
            }
            // A null key does not start with the prefix, so it is listed among the system
            // properties.
            return buildsDao.getBuildProps(build.getBuildId()).stream()
                    .filter(prop -> StringUtils.startsWith(prop.getPropKey(), ENV_PROPERTY_PREFIX) == env)
                    .map(prop -> new BuildProps(prop.getPropKey(), prop.getPropValue(), null))
                    .toList();
        });
    }

    // ================================================================ helpers

    @Nullable
    private BuildIdEntity findBuild(String buildName, String buildNumber, String buildStarted,
            @Nullable String buildRepo) throws SQLException {
        // A null name or number gives null without a query. A blank start time is passed as 0.
        if (buildName == null || buildNumber == null) {
            return null;
        }
        List<BuildIdEntity> builds = buildsDao.findBuilds(buildName, buildNumber, toMillis(buildStarted), buildRepo);
        // When several rows match, the first one is used.
        return builds.isEmpty() ? null : builds.getFirst();
    }

    @NonNull
    private Map<String, BuildNode> preferredNodes(@NonNull List<ModuleFileRow> rows, @Nullable BuildIdEntity build)
            throws SQLException {
        // No query is made without rows or without a run. The empty map this returns is immutable.
        if (rows.isEmpty() || build == null) {
            return Map.of();
        }
        // Null sha1s are passed along unchanged. toModuleArtifact never looks them up.
        return modulesDao.selectPreferredNodesBySha1(rows.stream().map(ModuleFileRow::sha1).toList(),
                build.getBuildName(), build.getBuildNumber(), build.getBuildDate());
    }

    @NonNull
    private static ModuleArtifact toModuleArtifact(@NonNull ModuleFileRow row, @NonNull Map<String, BuildNode> nodes,
            @Nullable BuildsDiffStatus status) {
        ModuleArtifact artifact = new ModuleArtifact();
        artifact.setName(row.name());
        artifact.setType(row.type());
        artifact.setModule(row.module());
        artifact.setStatus(status == null ? null : status.toString());
        // Without a sha1, or without a file for it, repoKey and path stay null.
        BuildNode node = row.sha1() == null ? null : nodes.get(row.sha1());
        if (node != null) {
            artifact.setRepoKey(node.getRepo());
            artifact.setPath(BuildsDaoUtils.getBuildNodePath(node));
        }
        return artifact;
    }

    @NonNull
    private static ModuleDependency toModuleDependency(@NonNull ModuleFileRow row, @Nullable BuildsDiffStatus status) {
        ModuleDependency dependency = new ModuleDependency();
        dependency.setName(row.name());
        dependency.setType(row.type());
        dependency.setScope(row.scope());
        dependency.setModule(row.module());
        dependency.setSha1(row.sha1());
        dependency.setStatus(status == null ? null : status.toString());
        return dependency;
    }

    /**
     * Removes and returns the first match, so the list must be mutable. Returns null when nothing
     * matches, and the list is then left unchanged.
     */
    @Nullable
    private static <T> T removeFirst(@NonNull List<T> list, @NonNull Predicate<T> matcher) {
        Iterator<T> iterator = list.iterator();
        while (iterator.hasNext()) {
            T item = iterator.next();
            if (matcher.test(item)) {
                iterator.remove();
                return item;
            }
        }
        return null;
    }

    @NonNull
    private static List<BuildProperty> toBuildProperties(long buildId, @Nullable Properties properties) {
        // Null properties give no rows. A null value is stored as null.
        if (properties == null) {
            return List.of();
        }
        // Keys are unique within Properties and non-null after the filter, so sorting by key is
        // total and never sees null.
        return properties.entrySet().stream()
                .filter(entry -> entry.getKey() != null)
                .map(entry -> new BuildProperty(buildId, entry.getKey().toString(),
                        entry.getValue() == null ? null : entry.getValue().toString()))
                .sorted((a, b) -> a.getPropKey().compareTo(b.getPropKey()))
                .toList();
    }

    @NonNull
    private static List<BuildPromotion> toBuildPromotions(long buildId, @Nullable List<PromotionStatus> statuses,
            @Nullable String defaultUser, long defaultTime) {
        List<BuildPromotion> promotions = new ArrayList<>();
        for (PromotionStatus status : nonNull(statuses)) {
            // A status with no status value is skipped, not stored.
            if (status.getStatus() == null) {
                continue;
            }
            Date timestamp = status.getTimestampDate();
            // A missing timestamp takes defaultTime, and a blank user takes defaultUser. The CI
            // user, repository and comment are copied as given.
            promotions.add(new BuildPromotion(buildId, timestamp == null ? defaultTime : timestamp.getTime(),
                    StringUtils.defaultIfBlank(status.getUser(), defaultUser), status.getCiUser(),
                    status.getStatus(), status.getRepository(), status.getComment()));
        }
        return promotions;
    }

    /**
     * Start time given as text: epoch millis digits (UI paths) or build-info time ({@code Build#getStarted()});
     * blank is 0.
     */
    private static long toMillis(@Nullable String started) {
        // Blank text, including null, means 0.
        if (StringUtils.isBlank(started)) {
            return 0;
        }
        String text = started.trim();
        // Digits beyond the long range make parseLong throw NumberFormatException here, outside
        // the try below.
        if (MILLIS.matcher(text).matches()) {
            return Long.parseLong(text);
        }
        // Text the build-info parser rejects becomes a bad request that quotes the original input.
        try {
            return BuildInfoUtils.parseBuildTime(text);
        } catch (IllegalArgumentException e) {
            throw ExceptionFactory.badRequestException("Invalid build start time: %s", started);
        }
    }

    @NonNull
    private static <T> List<T> nonNull(@Nullable List<T> list) {
        // Null elements are dropped. The result is never modified, and a null list gives an empty
        // one.
        return list == null ? List.of() : list.stream().filter(Objects::nonNull).toList();
    }

    /**
     * Only SQLException is converted, logged at debug with its cause and rethrown with the same
     * message. Runtime exceptions, such as the bad requests from toMillis, pass through as they
     * are.
     */
    private static <T> T execute(@NonNull String errorMessage, @NonNull SqlCall<T> call) {
        try {
            return call.call();
        } catch (SQLException e) {
            log.debug(errorMessage, e);
            throw ExceptionFactory.internalServerException(errorMessage, e);
        }
    }

    /**
     * Lets the lambdas above throw SQLException, which a Supplier cannot.
     */
    @FunctionalInterface
    private interface SqlCall<T> {
        T call() throws SQLException;
    }
}
