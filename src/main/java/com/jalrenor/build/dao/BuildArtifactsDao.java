/*
 * Reads and writes build artifact rows and resolves a build's artifacts to storage nodes, using a
 * JDBC helper taken from a bridge on each call. Inserts and deletes on build_artifacts are split
 * into batches whose size comes from the system config service. Lookups run in two steps. First,
 * the distinct SHA-1 checksums recorded for a build are collected by joining builds, build_modules
 * and build_artifacts. Then node rows are queried and kept only when their checksum is in that
 * set. getBuildArtifacts uses a config flag to choose between matching nodes on the
 * build.timestamp property and first narrowing the checksums by build date, with a fallback to
 * name and number matching.
 */
package com.jalrenor.build.dao;

import com.google.common.collect.Lists;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildFileInfo;
import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.dao.util.BuildsDaoUtils;
import com.jalrenor.build.entity.BuildArtifact;
import com.jalrenor.build.model.BuildNodeRecord;
import com.jalrenor.build.service.BuildSysConfigService;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.springframework.stereotype.Repository;

/**
 * Lombok generates a constructor that takes both final fields, and Spring uses it to inject them
 * into this repository bean.
 */
@Repository
@Slf4j
@AllArgsConstructor
public class BuildArtifactsDao {
    /**
     * Supplies the JdbcHelper and the DbType on each call; this class caches neither.
     */
    private final BuildBridgeToArtifactory bridgeToArtifactory;
    /**
     * Supplies the batch size for inserts, deletes and checksum partitions, and the flag that
     * picks how getBuildArtifacts matches nodes.
     */
    private final BuildSysConfigService sysConfigService;

    /**
     * Insert build_artifacts records in bulk to the DB.
     *
     * @param artifacts - The artifacts to create
     * @throws SQLException in case of any SQL error
     */
    public void createBuildArtifacts(@NonNull List<BuildArtifact> artifacts) throws SQLException {
        // Returning early skips reading the bulk size and issuing any statement when the list is
        // empty.
        if (artifacts.isEmpty()) {
            return;
        }

        // Lists.partition rejects a size below 1, so the configured value must be positive.
        final int bulkSize = sysConfigService.getDbOperationsBulkSize();

        // Each partition is a consecutive view of the list, and the last one may be shorter. For
        // example, 2,500 artifacts with a bulk size of 1,000 run three batches of 1,000, 1,000 and
        // 500 rows.
        for (List<BuildArtifact> partition : Lists.partition(artifacts, bulkSize)) {
            List<Object[]> buildArtifactParams = mapBuildArtifactParams(partition);
            getJdbcHelper().executeBulkUpdate(
                    """
                            INSERT INTO build_artifacts (
                                artifact_id,
                                module_id,
                                artifact_name,
                                artifact_type,
                                sha1,
                                md5
                            ) VALUES(?, ?, ?, ?, ?, ?)
                            """,
                    buildArtifactParams
            );
        }
    }

    /**
     * Delete build artifacts for modules specified by a list of module IDs.
     *
     * @param moduleIds - The module IDs which should be deleted
     * @return Number of updated rows
     * @throws SQLException in case of any SQL error
     */
    public int deleteBuildArtifacts(List<Long> moduleIds) throws SQLException {
        // The module IDs fill the "#" placeholder, and the configured bulk size is passed to the
        // helper with them. The row count returned is whatever that helper reports.
        return BuildsDaoUtils.executeLimitedSizedQuery(
                getJdbcHelper(),
                "DELETE FROM build_artifacts WHERE module_id IN (#)",
                moduleIds,
                sysConfigService.getDbOperationsBulkSize()
        );
    }

    /**
     * Delete all build artifacts.
     *
     * @return Number of updated rows
     * @throws SQLException in case of any SQL error
     */
    public int deleteAllBuildArtifacts() throws SQLException {
        // Has no WHERE clause, so every row of build_artifacts is removed in one statement,
        // regardless of bulk size.
        return getJdbcHelper().executeUpdate("DELETE FROM build_artifacts");
    }

    /**
     * Maps each artifact to one positional parameter row in the INSERT column order: artifact id,
     * module id, name, type, sha1, md5. Reordering either side silently misplaces values.
     */
    @NonNull
    private List<Object[]> mapBuildArtifactParams(@NonNull List<BuildArtifact> artifacts) {
        return artifacts.stream()
                .map(artifact -> new Object[]{
                        artifact.getArtifactId(), artifact.getModuleId(), artifact.getArtifactName(),
                        artifact.getArtifactType(), artifact.getSha1(), artifact.getMd5()
                }).toList();
    }

    /**
     * Select build artifacts file info by build wrapper.
     *
     * @param build         - The build to search the artifacts for
     * @param sourceRepos   - If not empty, return build artifacts only from the selected repositories
     * @param excludedRepos - If not empty, return build artifacts only that doesn't appear in selected repositories
     * @throws SQLException in case of any SQL error
     */
    @NonNull
    public List<BuildFileInfo> selectBuildArtifacts(
            @NonNull BuildWrapper build, @Nullable List<String> sourceRepos,
            @Nullable List<String> excludedRepos
    ) throws SQLException {
        // Rows from all partitions are appended here in the order the queries return them.
        List<BuildFileInfo> artifacts = new ArrayList<>();
        final int bulkSize = sysConfigService.getDbOperationsBulkSize();
        // The checksums come from the three-argument lookup, so no build date filter applies. An
        // empty set means no partition runs and an empty list is returned.
        Set<String> artifactsSha1 = selectBuildArtifactsSha1(build.getName(), build.getNumber(), build.getBuildRepo());

        // Lists.partition needs a List, so the set is copied first. Each checksum falls into
        // exactly one partition, and a node has one sha1_actual, so a node is only fetched by the
        // batch holding its checksum.
        for (List<String> sha1Partition : Lists.partition(new LinkedList<>(artifactsSha1), bulkSize)) {
            // A fresh parameter list is needed per partition, because
            // formatSelectBuildArtifactsQuery appends to it in the same order as the placeholders
            // it writes.
            List<Object> params = new ArrayList<>();
            String query = formatSelectBuildArtifactsQuery(params, sha1Partition, sourceRepos, excludedRepos);

            // try-with-resources closes each partition's result set, including when reading a row
            // fails.
            try (ResultSet rs = getJdbcHelper().executeSelect(query, params.toArray())) {
                while (rs.next()) {
                    // Rows for which BuildsDaoUtils yields no repo path are skipped and produce no
                    // BuildFileInfo.
                    BuildsDaoUtils.getBuildRepoPath(rs).ifPresent(
                            buildRepoPath -> artifacts.add(buildArtifactFileInfo(rs, buildRepoPath)));
                }
            }
        }
        return artifacts;
    }

    /**
     * Builds the node query for one checksum partition and appends its list parameters to params
     * in placeholder order: included repos, excluded repos, then checksums. Each list is added as
     * a single element that stands for one "#" placeholder.
     */
    @NonNull
    private String formatSelectBuildArtifactsQuery(@NonNull List<Object> params, @NonNull List<String> artifactSha1, @Nullable List<String> includedRepos, @Nullable List<String> excludedRepos) {
        // "Distinct on" is only supported by Postgres. Other DB types can simply use "distinct" instead
        String distinctOnClause = "";
        String orderByColumns = "updated";
        // On PostgreSQL, DISTINCT ON keeps the first row of each (sha1_actual, repo, node_name)
        // group in ORDER BY order. DESC binds only to the last column, so that first row is the
        // most recently updated one. ORDER BY must begin with the DISTINCT ON columns, which is
        // why both strings change together. Elsewhere, plain DISTINCT applies to all selected
        // columns, sorted by updated descending.
        if (getDatabaseType() == DbType.POSTGRESQL) {
            distinctOnClause = "ON (sha1_actual, repo, node_name)";
            orderByColumns = "sha1_actual, repo, node_name, updated";
        }

        // Optionally add filters by included and excluded repositories
        String includeRepoFilter = "";
        String excludeRepoFilter = "";
        // Each filter ends in "AND " so it sits directly before the checksum condition. A null or
        // empty list leaves out both the clause and its parameter.
        if (CollectionUtils.isNotEmpty(includedRepos)) {
            includeRepoFilter = "repo IN (#) AND ";
            params.add(includedRepos);
        }
        if (CollectionUtils.isNotEmpty(excludedRepos)) {
            excludeRepoFilter = "repo NOT IN (#) AND ";
            params.add(excludedRepos);
        }

        // Added last because the checksum placeholder is the final one in the WHERE clause. For
        // example, with included repos and no excluded repos, params becomes [includedRepos,
        // artifactSha1] and the WHERE reads "repo IN (#) AND sha1_actual IN (#)".
        params.add(artifactSha1);

        return """
                SELECT
                  DISTINCT %s
                  node_id,
                  sha1_actual,
                  sha1_original,
                  md5_actual,
                  md5_original,
                  created,
                  created_by,
                  modified,
                  modified_by,
                  updated,
                  bin_length,
                  repo,
                  node_path,
                  node_name
                FROM nodes
                WHERE %s %s sha1_actual IN (#)
                ORDER BY %s DESC
                """.formatted(distinctOnClause, includeRepoFilter, excludeRepoFilter, orderByColumns);
    }

    /**
     * SneakyThrows lets a SQLException from the getters escape without a throws clause, which the
     * Consumer lambda in selectBuildArtifacts needs. JDBC getLong returns 0 for SQL NULL, so
     * created, modified, updated and size read as 0 in that case.
     */
    @NonNull
    @SneakyThrows
    private BuildFileInfo buildArtifactFileInfo(@NonNull ResultSet rs, @NonNull BuildRepoPath repoPath) {
        return BuildFileInfo.builder()
                .repoPath(repoPath)
                .nodeId(BuildsDaoUtils.safeGetLongOrNull(rs, "node_id"))
                .actualSha1(rs.getString("sha1_actual"))
                .originalSha1(rs.getString("sha1_original"))
                .actualMd5(rs.getString("md5_actual"))
                .originalMd5(rs.getString("md5_original"))
                .created(rs.getLong("created"))
                .createdBy(rs.getString("created_by"))
                .modified(rs.getLong("modified"))
                .modifiedBy(rs.getString("modified_by"))
                .updated(rs.getLong("updated"))
                .size(rs.getLong("bin_length"))
                .build();
    }

    /**
     * Returns the distinct sha1 values for all artifacts of all modules of builds matching repo,
     * name and number. Arguments bind as repo, name, number to follow the WHERE order, not this
     * method's parameter order.
     */
    @NonNull
    private Set<String> selectBuildArtifactsSha1(
            @NonNull String buildName, @NonNull String buildNumber, @NonNull String buildRepo
    ) throws SQLException {
        Set<String> shaValues = new HashSet<>();
        try (ResultSet rs = getJdbcHelper().executeSelect(
                """
                        SELECT DISTINCT sha1
                        FROM builds b
                        INNER JOIN build_modules bm ON bm.build_id = b.build_id
                        INNER JOIN build_artifacts ba ON ba.module_id = bm.module_id
                        WHERE b.repo = ?
                          AND b.build_name = ?
                          AND b.build_number = ?
                        """,
                buildRepo, buildName, buildNumber)) {
            while (rs.next()) {
                shaValues.add(rs.getString("sha1"));
            }
        }
        return shaValues;
    }

    /**
     * Does the same lookup, narrowed to builds whose build_date equals buildStarted exactly; any
     * other epoch value yields an empty set.
     */
    @NonNull
    private Set<String> selectBuildArtifactsSha1(
            @NonNull String buildName, @NonNull String buildNumber, @NonNull String buildRepo, long buildStarted
    ) throws SQLException {
        Set<String> shaValues = new HashSet<>();
        try (ResultSet rs = getJdbcHelper().executeSelect(
                """
                        SELECT DISTINCT sha1
                        FROM builds b
                        INNER JOIN build_modules bm ON bm.build_id = b.build_id
                        INNER JOIN build_artifacts ba ON ba.module_id = bm.module_id
                        WHERE b.repo = ?
                          AND b.build_name = ?
                          AND b.build_number = ?
                          AND b.build_date = ?
                        """,
                buildRepo, buildName, buildNumber, buildStarted)) {
            while (rs.next()) {
                shaValues.add(rs.getString("sha1"));
            }
        }
        return shaValues;
    }

    @NonNull
    public List<BuildNodeRecord> getBuildArtifacts(
            @NonNull String buildName, @NonNull String buildNumber, 
            @NonNull String buildRepo, long publishedEpoch
    ) throws SQLException {
        // The flag decides whether checksums are first narrowed by build date. Both paths return
        // BuildNodeRecords built from nodes tagged with the build name and number.
        if (sysConfigService.isBuildArtifactsQueryByBuildDateEnabled()) {
            return getBuildArtifactsByBuildDate(buildName, buildNumber, buildRepo, publishedEpoch);
        }
        return getBuildArtifactsByProperty(buildName, buildNumber, buildRepo, publishedEpoch);
    }

    @NonNull
    private List<BuildNodeRecord> getBuildArtifactsByBuildDate(
            @NonNull String buildName, @NonNull String buildNumber, 
            @NonNull String buildRepo, long publishedEpoch
    ) throws SQLException {
        log.debug(
                "Getting build artifacts by querying build_date for build {}:{}:{}:{}",
                buildName,
                buildNumber,
                buildRepo,
                publishedEpoch
        );

        // An empty set returns at once, so no node query runs.
        Set<String> shaValues = selectBuildArtifactsSha1(buildName, buildNumber, buildRepo, publishedEpoch);
        if (shaValues.isEmpty()) {
            log.debug(
                    "No artifacts found in build_artifacts table for build {}:{}:{}:{}",
                    buildName,
                    buildNumber,
                    buildRepo,
                    publishedEpoch
            );
            return new ArrayList<>();
        }

        // Always try to get artifacts with build.timestamp property first
        var buildNodes = buildNodesFromResultSetWithEpoch(buildName, buildNumber, publishedEpoch, shaValues);
        // A non-empty result is returned as is; the fallback runs only when no node matched both
        // the timestamp and the date-filtered checksums.
        if (!buildNodes.isEmpty()) {
            log.debug("Found {} artifacts using build.timestamp property", buildNodes.size());
            return buildNodes;
        }

        // If no artifacts with build.timestamp found, fall back to SHA-only query
        log.debug("No artifacts found with build.timestamp property, falling back to SHA-only query");
        // The fallback ignores build.timestamp and matches nodes on name and number only, still
        // filtered by the same checksum set. Any node with that name, number and a listed checksum
        // is included, whatever its timestamp.
        return buildNodesFromShaValues(buildName, buildNumber, shaValues);
    }

    @NonNull
    private List<BuildNodeRecord> getBuildArtifactsByProperty(
            @NonNull String buildName, @NonNull String buildNumber, 
            @NonNull String buildRepo, long publishedEpoch
    ) throws SQLException {
        log.debug(
                "Getting build artifacts by querying build.timestamp property for build {}:{}:{}:{}",
                buildName,
                buildNumber,
                buildRepo,
                publishedEpoch
        );

        // Unlike the build-date path, checksums come from every build with this repo, name and
        // number. There is no fallback, so nodes without a matching build.timestamp property are
        // never returned here.
        Set<String> shaValues = selectBuildArtifactsSha1(buildName, buildNumber, buildRepo);
        var buildNodes = buildNodesFromResultSetWithEpoch(buildName, buildNumber, publishedEpoch, shaValues);

        log.debug(
                "Found {} artifacts for build {}:{}:{}:{}",
                buildNodes.size(),
                buildName,
                buildNumber,
                buildRepo,
                publishedEpoch
        );
        return buildNodes;
    }

    /**
     * Property matching happens in SQL, and the checksum match happens here in Java. A node tagged
     * with the build whose sha1 is not in shaValues is dropped.
     */
    @NonNull
    private List<BuildNodeRecord> buildNodesFromResultSetWithEpoch(
            @NonNull String buildName, @NonNull String buildNumber, 
            @NonNull Long publishedEpoch, @NonNull Set<String> shaValues
    ) throws SQLException {
        List<BuildNodeRecord> artifacts = new ArrayList<>();

        try (ResultSet rs = getArtifactNodes(buildName, buildNumber, publishedEpoch)) {
            while (rs.next()) {
                String sha1Value = rs.getString("sha1");
                if (shaValues.contains(sha1Value)) {
                    artifacts.add(buildNodeFromResultSet(rs));
                }
            }
        }
        return artifacts;
    }

    @NonNull
    private ResultSet getArtifactNodes(
            @NonNull String buildName, @NonNull String buildNumber, @NonNull Long publishedEpoch
    ) throws SQLException {
        // This clause is spliced into the main query through %s, after the build.number check, so
        // parameters bind as name, number, published. Property values are compared as text, so the
        // epoch is passed as its decimal string; 12345L becomes "12345".
        String publishPart = """
                (exists(select 1
                            from node_props npsub
                            where npsub.node_id = n.node_id
                              and npsub.prop_key = 'build.timestamp'
                              and npsub.prop_value = ?))
                        and
                """;

        // Convert epoch time to String
        String published = publishedEpoch.toString();

        // Each property is checked by its own EXISTS subquery on node_props, so a node must carry
        // every required property. Only node_type 1 is kept, and rows in the repository named
        // auto-trashcan are excluded. Columns are aliased to repo, path, name, sha1, md5 and
        // bin_length, which buildNodeFromResultSet reads.
        var query = String.format("""
                        select  n.repo as repo , n.node_path as path ,
                        n.node_name as name, n.sha1_actual as sha1,
                        n.md5_actual as md5, n.bin_length as bin_length
                        from nodes n
                        where (
                        (
                            (exists(select 1
                                        from node_props npsub
                                        where npsub.node_id = n.node_id
                                          and npsub.prop_key = 'build.name'
                                          and npsub.prop_value = ?))
                            and
                            (exists(select 1
                                        from node_props npsub
                                        where npsub.node_id = n.node_id
                                          and npsub.prop_key = 'build.number'
                                          and npsub.prop_value = ?))
                                    and
                                    %s
                                n.node_type = 1) and (n.repo <> 'auto-trashcan')
                                )
                        """,
                publishPart
        );

        // The returned ResultSet stays open; the caller owns it and must close it.
        return getJdbcHelper().executeSelect(query, buildName, buildNumber, published);
    }

    @NonNull
    public List<BuildNodeRecord> getBuildArtifacts(
            @NonNull String buildName, @NonNull String buildNumber, @NonNull String buildRepo
    ) throws SQLException {
        // Uses no build date or timestamp. It returns every node tagged with the name and number
        // whose checksum belongs to any matching build in this repo.
        Set<String> shaValues = selectBuildArtifactsSha1(buildName, buildNumber, buildRepo);
        return buildNodesFromShaValues(buildName, buildNumber, shaValues);
    }

    @NonNull
    private List<BuildNodeRecord> buildNodesFromShaValues(
            @NonNull String buildName, @NonNull String buildNumber, @NonNull Set<String> shaValues
    ) throws SQLException {
        List<BuildNodeRecord> artifacts = new ArrayList<>();

        // Runs the node query without the build.timestamp condition, then applies the same
        // Java-side checksum filter as the timestamp variant.
        try (ResultSet rs = getArtifactNodes(buildName, buildNumber)) {
            while (rs.next()) {
                String sha1Value = rs.getString("sha1");
                if (shaValues.contains(sha1Value)) {
                    artifacts.add(buildNodeFromResultSet(rs));
                }
            }
        }

        return artifacts;
    }

    @NonNull
    private BuildNodeRecord buildNodeFromResultSet(@NonNull ResultSet rs) throws SQLException {
        // Reads the aliased column names, so it only fits result sets from the getArtifactNodes
        // queries, not the nodes query in selectBuildArtifacts. A NULL bin_length reads as 0.
        return new BuildNodeRecord(
                rs.getString("repo"),
                rs.getString("path"),
                rs.getString("name"),
                rs.getString("sha1"),
                rs.getString("md5"),
                rs.getLong("bin_length")
        );
    }

    /**
     * Like the overload taking an epoch, it returns an open ResultSet that the caller must close.
     */
    @NonNull
    private ResultSet getArtifactNodes(@NonNull String buildName, @NonNull String buildNumber) throws SQLException {
        return getJdbcHelper().executeSelect(
                """
                        SELECT
                            n.repo as repo,
                            n.node_path as path,
                            n.node_name as name,
                            n.sha1_actual as sha1,
                            n.md5_actual as md5,
                            n.bin_length as bin_length
                        FROM nodes n
                        WHERE exists (
                            SELECT 1
                            FROM node_props npsub
                            WHERE npsub.node_id = n.node_id
                              AND npsub.prop_key = 'build.name'
                              AND npsub.prop_value = ?
                        ) AND exists (
                            SELECT 1
                            FROM node_props npsub
                            WHERE npsub.node_id = n.node_id
                              AND npsub.prop_key = 'build.number'
                              AND npsub.prop_value = ?
                        ) AND n.node_type = 1
                        AND n.repo <> 'auto-trashcan'
                        """,
                buildName, buildNumber
        );
    }

    @NonNull
    private JdbcHelper getJdbcHelper() {
        // Fetched from the bridge on every call, so each statement uses whatever helper the bridge
        // returns at that moment.
        return bridgeToArtifactory.getJdbcHelper();
    }

    @NonNull
    private DbType getDatabaseType() {
        // Consulted only to decide whether the PostgreSQL DISTINCT ON form of the node query is
        // used.
        return bridgeToArtifactory.getDatabaseType();
    }
}
