/*
 * Stores the modules of build runs in `build_modules`, reads each module's artifacts and
 * dependencies, and looks up the host's stored files that carry given checksums. Every query runs
 * on the `JdbcHelper` taken from the bridge at call time. Id lists and checksum lists are passed
 * to `BuildsDaoUtils` with the configured bulk size and queried chunk by chunk, with results
 * merged into one collection. Module ids come from `nextModuleIds` rather than from the database,
 * since `createBuildModules` writes `module_id` from each module.
 */
package com.jalrenor.build.dao;

import com.google.common.collect.Lists;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildNode;
import com.jalrenor.build.dao.util.BuildsDaoUtils;
import com.jalrenor.build.entity.BuildModule;
import com.jalrenor.build.model.api.PublishedModule;
import com.jalrenor.build.service.BuildSysConfigService;

import java.beans.ConstructorProperties;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.jfrog.storage.JdbcHelper;
import org.springframework.stereotype.Repository;

/**
 * Access to the {@code build_modules} table, to the module content (artifacts and dependencies) read per module,
 * and to the host's file nodes that match their checksums.
 */
@Repository
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"bridgeToArtifactory", "sysConfigService"})))
public class BuildModulesDao {
    // Source of the `JdbcHelper`. It is asked on every call through `getJdbcHelper()` and never
    // cached here.
    private final BuildBridgeToArtifactory bridgeToArtifactory;
    // Its `getDbOperationsBulkSize()` sets both the insert batch size and the chunk size of every
    // `IN (#)` query.
    private final BuildSysConfigService sysConfigService;

    /**
     * One artifact or dependency of a module, as stored. {@code scope} is null for artifacts.
     */
    public record ModuleFileRow(String module, String name, String type, String scope, String sha1, String md5) {}

    // Draws `count` values from `build_modules_seq`. The insert below takes `module_id` from the
    // module, so ids must be drawn before modules are created.
    @NonNull
    public List<Long> nextModuleIds(int count) throws SQLException {
        return BuildsDaoUtils.nextIds(getJdbcHelper(), "build_modules_seq", count);
    }

    @NonNull
    public List<Long> nextArtifactIds(int count) throws SQLException {
        return BuildsDaoUtils.nextIds(getJdbcHelper(), "build_artifacts_seq", count);
    }

    @NonNull
    public List<Long> nextDependencyIds(int count) throws SQLException {
        return BuildsDaoUtils.nextIds(getJdbcHelper(), "build_dependencies_seq", count);
    }

    // An empty list returns at once, with no database call. Otherwise rows go in batches of the
    // bulk size: 2500 modules with a bulk size of 1000 give batches of 1000, 1000 and 500. Guava's
    // `Lists.partition` rejects a size of zero or less.
    public void createBuildModules(@NonNull List<BuildModule> modules) throws SQLException {
        if (modules.isEmpty()) {
            return;
        }
        for (List<BuildModule> partition : Lists.partition(modules, sysConfigService.getDbOperationsBulkSize())) {
            // Each row binds four values, in the column order of the INSERT.
            List<Object[]> params = partition.stream()
                    .map(module -> new Object[]{
                            module.getModuleId(), module.getBuildId(), module.getModuleNameId(), module.getModuleType()
                    })
                    .toList();
            getJdbcHelper().executeBulkUpdate("""
                            INSERT INTO build_modules (
                                module_id,
                                build_id,
                                module_name_id,
                                module_type
                            ) VALUES(?, ?, ?, ?)
                            """,
                    params);
        }
    }

    /**
     * @return The ids of the modules of the given builds
     */
    @NonNull
    public List<Long> getModuleIds(List<Long> buildIds) throws SQLException {
        // Results from all chunks land in one list. `ORDER BY` sorts within a chunk only, so the
        // list is ordered chunk by chunk.
        List<Long> moduleIds = new ArrayList<>();
        BuildsDaoUtils.forEachChunk(buildIds, sysConfigService.getDbOperationsBulkSize(), ids -> {
            try (ResultSet rs = getJdbcHelper().executeSelect(
                    "SELECT module_id FROM build_modules WHERE build_id IN (#) ORDER BY module_id", ids)) {
                while (rs.next()) {
                    moduleIds.add(rs.getLong("module_id"));
                }
            }
        });
        return moduleIds;
    }

    // Only `build_modules` rows are removed. Rows in `build_artifacts` and `build_dependencies`
    // that point at those modules are not touched by this statement.
    public int deleteBuildModules(List<Long> buildIds) throws SQLException {
        return BuildsDaoUtils.executeLimitedSizedQuery(getJdbcHelper(),
                "DELETE FROM build_modules WHERE build_id IN (#)",
                buildIds,
                sysConfigService.getDbOperationsBulkSize());
    }

    // Unfiltered: removes the modules of every build.
    public int deleteAllBuildModules() throws SQLException {
        return getJdbcHelper().executeUpdate("DELETE FROM build_modules");
    }

    /**
     * @return The modules of the build with their numbers of artifacts and dependencies, ordered by module id
     */
    @NonNull
    public List<PublishedModule> getPublishedModules(long buildId) throws SQLException {
        List<PublishedModule> modules = new ArrayList<>();
        // The counts are correlated subqueries, so a module with no artifacts or dependencies
        // still appears, with 0. Rows sort by `module_name_id`; `module_id` only breaks ties
        // between same-named modules.
        try (ResultSet rs = getJdbcHelper().executeSelect("""
                        SELECT
                            bm.module_name_id,
                            (SELECT COUNT(*) FROM build_artifacts ba WHERE ba.module_id = bm.module_id) AS num_artifacts,
                            (SELECT COUNT(*) FROM build_dependencies bd WHERE bd.module_id = bm.module_id) AS num_dependencies
                        FROM build_modules bm
                        WHERE bm.build_id = ?
                        ORDER BY bm.module_name_id, bm.module_id
                        """,
                buildId)) {
            while (rs.next()) {
                modules.add(new PublishedModule(rs.getString("module_name_id"), rs.getInt("num_artifacts"),
                        rs.getInt("num_dependencies")));
            }
        }
        return modules;
    }

    /**
     * @return The artifacts of the build's module(s) with that module id, in insertion order
     */
    @NonNull
    public List<ModuleFileRow> getModuleArtifacts(long buildId, @NonNull String moduleNameId) throws SQLException {
        List<ModuleFileRow> artifacts = new ArrayList<>();
        // The filter is the module name, not the id. If a build has two modules with the same
        // `module_name_id`, their artifacts come back merged, ordered by `artifact_id`.
        try (ResultSet rs = getJdbcHelper().executeSelect("""
                        SELECT bm.module_name_id, ba.artifact_name, ba.artifact_type, ba.sha1, ba.md5
                        FROM build_modules bm
                        INNER JOIN build_artifacts ba ON ba.module_id = bm.module_id
                        WHERE bm.build_id = ?
                          AND bm.module_name_id = ?
                        ORDER BY ba.artifact_id
                        """,
                buildId, moduleNameId)) {
            while (rs.next()) {
                // Artifacts have no scope, so the fourth field is null.
                artifacts.add(new ModuleFileRow(rs.getString("module_name_id"), rs.getString("artifact_name"),
                        rs.getString("artifact_type"), null, rs.getString("sha1"), rs.getString("md5")));
            }
        }
        return artifacts;
    }

    /**
     * @return The dependencies of the build's module(s) with that module id, in insertion order
     */
    @NonNull
    public List<ModuleFileRow> getModuleDependencies(long buildId, @NonNull String moduleNameId) throws SQLException {
        List<ModuleFileRow> dependencies = new ArrayList<>();
        // Same name-based matching as the artifact query. `dependency_scopes` is passed through as
        // stored text into `scope`.
        try (ResultSet rs = getJdbcHelper().executeSelect("""
                        SELECT bm.module_name_id, bd.dependency_name_id, bd.dependency_type, bd.dependency_scopes,
                               bd.sha1, bd.md5
                        FROM build_modules bm
                        INNER JOIN build_dependencies bd ON bd.module_id = bm.module_id
                        WHERE bm.build_id = ?
                          AND bm.module_name_id = ?
                        ORDER BY bd.dependency_id
                        """,
                buildId, moduleNameId)) {
            while (rs.next()) {
                dependencies.add(new ModuleFileRow(rs.getString("module_name_id"),
                        rs.getString("dependency_name_id"), rs.getString("dependency_type"),
                        rs.getString("dependency_scopes"), rs.getString("sha1"), rs.getString("md5")));
            }
        }
        return dependencies;
    }

    /**
     * @return sha1 → the files (not in the trash can) with that actual sha1, ordered by repo, folder and name
     */
    @NonNull
    public Map<String, List<BuildNode>> selectNodesBySha1(@NonNull Collection<String> sha1s) throws SQLException {
        // A `LinkedHashMap` keeps sha1 keys in the order rows arrive: chunk by chunk, and sorted
        // by sha1 within a chunk.
        Map<String, List<BuildNode>> nodes = new LinkedHashMap<>();
        // Nulls and duplicates are dropped first, so each sha1 is queried once and in exactly one
        // chunk.
        BuildsDaoUtils.forEachChunk(distinctNonNull(sha1s), sysConfigService.getDbOperationsBulkSize(), chunk -> {
            try (ResultSet rs = getJdbcHelper().executeSelect("""
                            SELECT n.repo, n.node_path, n.node_name, n.sha1_actual
                            FROM nodes n
                            WHERE n.node_type = 1
                              AND n.repo <> 'auto-trashcan'
                              AND n.sha1_actual IN (#)
                            ORDER BY n.sha1_actual, n.repo, n.node_path, n.node_name
                            """,
                    chunk)) {
                while (rs.next()) {
                    BuildNode node = toBuildNode(rs);
                    // All files sharing a sha1 are collected under it, in repo, folder and name
                    // order.
                    nodes.computeIfAbsent(node.getSha1Actual(), sha1 -> new ArrayList<>()).add(node);
                }
            }
        });
        return nodes;
    }

    /**
     * Picks one file per sha1, preferring a file whose {@code build.name} / {@code build.number} properties are the
     * build's, and then one whose {@code build.timestamp} is the build's start time too.
     *
     * @return sha1 → the preferred file; sha1s without a file have no key
     */
    @NonNull
    public Map<String, BuildNode> selectPreferredNodesBySha1(@NonNull Collection<String> sha1s,
            @NonNull String buildName, @NonNull String buildNumber, long buildStarted) throws SQLException {
        Map<String, BuildNode> nodes = new LinkedHashMap<>();
        // Best score seen so far per sha1. It decides whether a later row replaces the file in
        // `nodes`.
        Map<String, Integer> scores = new LinkedHashMap<>();
        BuildsDaoUtils.forEachChunk(distinctNonNull(sha1s), sysConfigService.getDbOperationsBulkSize(), chunk -> {
            // Parameters bind in order of appearance: build name, build number and the start time
            // as decimal millis text fill the three `?`, then the chunk fills `#`.
            try (ResultSet rs = getJdbcHelper().executeSelect("""
                            SELECT n.repo, n.node_path, n.node_name, n.sha1_actual,
                              CASE WHEN EXISTS (SELECT 1 FROM node_props np WHERE np.node_id = n.node_id
                                                  AND np.prop_key = 'build.name' AND np.prop_value = ?)
                                    AND EXISTS (SELECT 1 FROM node_props np WHERE np.node_id = n.node_id
                                                  AND np.prop_key = 'build.number' AND np.prop_value = ?)
                                   THEN 2 ELSE 0 END
                              + CASE WHEN EXISTS (SELECT 1 FROM node_props np WHERE np.node_id = n.node_id
                                                  AND np.prop_key = 'build.timestamp' AND np.prop_value = ?)
                                   THEN 1 ELSE 0 END AS score
                            FROM nodes n
                            WHERE n.node_type = 1
                              AND n.repo <> 'auto-trashcan'
                              AND n.sha1_actual IN (#)
                            ORDER BY n.sha1_actual, n.repo, n.node_path, n.node_name
                            """,
                    buildName, buildNumber, String.valueOf(buildStarted), chunk)) {
                while (rs.next()) {
                    BuildNode node = toBuildNode(rs);
                    // Score 0 to 3. It is 2 when both `build.name` and `build.number` match, plus
                    // 1 when `build.timestamp` matches, whatever the name and number. Example: a
                    // file in repo `a` with only the timestamp scores 1, and a file in repo `b`
                    // with name and number scores 2, so `b`'s file is chosen.
                    int score = rs.getInt("score");
                    Integer best = scores.get(node.getSha1Actual());
                    // Strictly greater means ties keep the first row. That is the lowest repo,
                    // folder and name under the query's `ORDER BY`.
                    if (best == null || score > best) {
                        scores.put(node.getSha1Actual(), score);
                        nodes.put(node.getSha1Actual(), node);
                    }
                }
            }
        });
        return nodes;
    }

    /**
     * @return One known md5 for each given sha1 that a stored file has
     */
    @NonNull
    public Map<String, String> getMd5BySha1(@NonNull Collection<String> sha1s) throws SQLException {
        // Only stored files with a non-null actual md5 count. A sha1 with no such file has no key.
        return selectChecksumPairs(sha1s, "sha1_actual", "md5_actual");
    }

    /**
     * @return One known sha1 for each given md5 that a stored file has
     */
    @NonNull
    public Map<String, String> getSha1ByMd5(@NonNull Collection<String> md5s) throws SQLException {
        return selectChecksumPairs(md5s, "md5_actual", "sha1_actual");
    }

    @NonNull
    private Map<String, String> selectChecksumPairs(@NonNull Collection<String> keys, @NonNull String keyColumn,
            @NonNull String valueColumn) throws SQLException {
        // Column names are formatted into the SQL text. The only callers are the two methods
        // above, which pass fixed column names.
        Map<String, String> pairs = new LinkedHashMap<>();
        BuildsDaoUtils.forEachChunk(distinctNonNull(keys), sysConfigService.getDbOperationsBulkSize(), chunk -> {
            try (ResultSet rs = getJdbcHelper().executeSelect("""
                            SELECT DISTINCT %1$s AS k, %2$s AS v
                            FROM nodes
                            WHERE node_type = 1
                              AND repo <> 'auto-trashcan'
                              AND %1$s IN (#)
                              AND %2$s IS NOT NULL
                            ORDER BY 1, 2
                            """.formatted(keyColumn, valueColumn),
                    chunk)) {
                while (rs.next()) {
                    // With `ORDER BY 1, 2` and each key confined to one chunk, `putIfAbsent` keeps
                    // the smallest value per key in the database's sort order. Example: a sha1
                    // stored with md5s `a…` and `b…` maps to `a…`.
                    pairs.putIfAbsent(rs.getString("k"), rs.getString("v"));
                }
            }
        });
        return pairs;
    }

    @NonNull
    private static BuildNode toBuildNode(@NonNull ResultSet rs) throws SQLException {
        // Reads the column names that both node queries select, so those names must stay in their
        // SELECT lists.
        return BuildNode.builder()
                .repo(rs.getString("repo"))
                .path(rs.getString("node_path"))
                .name(rs.getString("node_name"))
                .sha1Actual(rs.getString("sha1_actual"))
                .build();
    }

    @NonNull
    private static List<String> distinctNonNull(@NonNull Collection<String> values) {
        // Keeps first-seen order and drops nulls. Example: `[x, null, y, x]` becomes `[x, y]`.
        return new ArrayList<>(values.stream().filter(Objects::nonNull)
                .collect(LinkedHashSet<String>::new, LinkedHashSet::add, LinkedHashSet::addAll));
    }

    @NonNull
    private JdbcHelper getJdbcHelper() {
        return bridgeToArtifactory.getJdbcHelper();
    }
}
