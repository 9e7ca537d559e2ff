/*
 * Writes and reads build dependency rows through a JDBC helper and database type that it asks the
 * Artifactory bridge for on every use. Inserts are split into batches sized by the system
 * configuration, and each batch is sent as one bulk statement with positional parameters. Deletes
 * by module go through a utility that receives the same bulk size as its limit. The select joins a
 * build's modules and dependencies to nodes by sha1 and maps each row that yields a repo path to a
 * file info record, using PostgreSQL's DISTINCT ON form only when the bridge reports that
 * database.
 */
package com.jalrenor.build.dao;

import com.google.common.collect.Lists;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildFileInfo;
import com.jalrenor.build.acl.model.BuildRepoPath;
import com.jalrenor.build.dao.util.BuildsDaoUtils;
import com.jalrenor.build.entity.BuildDependency;
import com.jalrenor.build.service.BuildSysConfigService;

import java.beans.ConstructorProperties;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"bridgeToArtifactory", "sysConfigService"})))
public class BuildDependenciesDao {
    private final BuildBridgeToArtifactory bridgeToArtifactory;
    private final BuildSysConfigService sysConfigService;

    public void createBuildDependencies(@NonNull List<BuildDependency> dependencies) throws SQLException {
        // An empty list returns before the bulk size is read, so no statement is run.
        if (dependencies.isEmpty()) {
            return;
        }
        int bulkSize = sysConfigService.getDbOperationsBulkSize();
        // Guava partition gives consecutive sublists, for example 2,500 dependencies with a bulk
        // size of 1,000 become batches of 1,000, 1,000 and 500, each sent as one bulk update; a
        // bulk size below 1 makes partition throw IllegalArgumentException.
        for (List<BuildDependency> depsBulk : Lists.partition(dependencies, bulkSize)) {
            List<Object[]> depsParams = mapBuildDependencyParams(depsBulk);
            getJdbcHelper().executeBulkUpdate("""
                            INSERT INTO build_dependencies (
                                dependency_id,
                                module_id,
                                dependency_name_id,
                                dependency_scopes,
                                dependency_type,
                                sha1,
                                md5
                            ) VALUES(?, ?, ?, ?, ?, ?, ?)
                            """,
                    depsParams);
        }
    }

    public int deleteBuildDependencies(List<Long> moduleIds) throws SQLException {
        // The # marker is left for the utility to fill with the module id parameters, and the
        // configured bulk size is passed to it as the size limit.
        return BuildsDaoUtils.executeLimitedSizedQuery(getJdbcHelper(),
                "DELETE FROM build_dependencies WHERE module_id IN (#)",
                moduleIds,
                sysConfigService.getDbOperationsBulkSize());
    }

    public int deleteAllBuildDependencies() throws SQLException {
        // No WHERE clause, so every dependency row of every build is removed.
        return getJdbcHelper().executeUpdate("DELETE FROM build_dependencies");
    }

    @NonNull
    private List<Object[]> mapBuildDependencyParams(@NonNull List<BuildDependency> depsBulk) {
        // Element order must match the INSERT column list exactly; swapping either side would
        // store values in the wrong columns without any error.
        return depsBulk.stream()
                .map(dep -> new Object[]{
                        dep.getDependencyId(),
                        dep.getModuleId(),
                        dep.getDependencyNameId(),
                        dep.getDependencyScopes(),
                        dep.getDependencyType(),
                        dep.getSha1(),
                        dep.getMd5(),
                })
                .toList();
    }

    @NonNull
    public List<BuildFileInfo> selectBuildDependencies(
            @NonNull String buildName,
            @NonNull String buildNumber,
            @NonNull String buildRepo) throws SQLException {
        // On other databases a plain DISTINCT over all selected columns is used, ordered by update
        // time.
        String orderBy = "n.updated";
        String distinctBy = "";
        // PostgreSQL requires the DISTINCT ON columns to lead the ORDER BY clause
        if (getDatabaseType() == DbType.POSTGRESQL) {
            // DISTINCT ON keeps the first row of each sha1, repo and name group in ORDER BY order,
            // and since updated sorts ascending inside the group, the earliest updated node is the
            // one kept.
            orderBy = "n.sha1_actual, n.repo, n.node_name, n.updated";
            distinctBy = "ON (n.sha1_actual, n.repo, n.node_name)";
        }
        List<BuildFileInfo> result = new ArrayList<>();
        // Only the two fixed strings above are formatted into the SQL; the build name, number and
        // repo are bound as parameters.
        try (ResultSet rs = getJdbcHelper().executeSelect(String.format("""
                        SELECT DISTINCT %s
                            n.node_id,
                            n.sha256,
                            n.sha1_actual,
                            n.sha1_original,
                            n.md5_actual,
                            n.md5_original,
                            n.created,
                            n.created_by,
                            n.modified,
                            n.modified_by,
                            n.updated,
                            n.bin_length,
                            n.repo,
                            n.node_path,
                            n.node_name,
                            bd.dependency_name_id
                        FROM builds b
                        LEFT OUTER JOIN build_modules bm ON bm.build_id = b.build_id
                        LEFT OUTER JOIN build_dependencies bd ON bd.module_id = bm.module_id
                        LEFT OUTER JOIN nodes n ON n.sha1_actual = bd.sha1
                        WHERE b.build_name = ?
                          AND b.build_number = ?
                          AND b.repo = ?
                        ORDER BY %s ASC
                        """, distinctBy, orderBy),
                buildName, buildNumber, buildRepo)) {
            while (rs.next()) {
                // Because of the outer joins, a dependency whose sha1 matches no node comes back
                // with null node columns; any row for which getBuildRepoPath returns an empty
                // Optional is skipped rather than added.
                BuildsDaoUtils.getBuildRepoPath(rs).ifPresent(
                        buildRepoPath -> result.add(buildDependencyFileInfo(rs, buildRepoPath)));
            }
        }
        return result;
    }

    @NonNull
    @SneakyThrows
    private BuildFileInfo buildDependencyFileInfo(@NonNull ResultSet rs, @NonNull BuildRepoPath repoPath) {
        // node_id goes through the null-safe helper, while getLong returns 0 for SQL NULL, so a
        // missing created, modified, updated or size reads as 0.
        return BuildFileInfo.builder()
                .repoPath(repoPath)
                .nodeId(BuildsDaoUtils.safeGetLongOrNull(rs, "node_id"))
                .sha2(rs.getString("sha256"))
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
                .buildDependencyName(rs.getString("dependency_name_id"))
                .build();
    }

    @NonNull
    private JdbcHelper getJdbcHelper() {
        return bridgeToArtifactory.getJdbcHelper();
    }

    @NonNull
    private DbType getDatabaseType() {
        return bridgeToArtifactory.getDatabaseType();
    }
}
