package com.jalrenor.build.dao.util;

import com.google.common.collect.Lists;
import com.jalrenor.build.acl.model.BuildNode;
import com.jalrenor.build.acl.model.BuildRepoPath;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.storage.JdbcHelper;

/**
 * Helpers shared by the build DAOs.
 */
@UtilityClass
public class BuildsDaoUtils {

    /**
     * Runs an update whose SQL holds one {@code IN (#)} placeholder once per chunk of {@code ids}.
     *
     * @param jdbcHelper - The JDBC helper to run the statements with
     * @param sql        - Update statement with one {@code (#)} placeholder
     * @param ids        - Values for the placeholder; nothing runs when null or empty
     * @param bulkSize   - Maximal number of values per statement
     * @return Total number of updated rows
     * @throws SQLException in case of any SQL error
     */
    public static <T> int executeLimitedSizedQuery(@NonNull JdbcHelper jdbcHelper, @NonNull String sql, List<T> ids,
            int bulkSize) throws SQLException {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        int updated = 0;
        for (List<T> partition : Lists.partition(ids, bulkSize)) {
            updated += jdbcHelper.executeUpdate(sql, new ArrayList<>(partition));
        }
        return updated;
    }

    /**
     * Reads the raw node columns {@code repo}, {@code node_path} and {@code node_name} of the current row.
     *
     * @return The repo path of the node, or empty when the row has no node (outer joins)
     */
    @NonNull
    public static Optional<BuildRepoPath> getBuildRepoPath(@NonNull ResultSet rs) throws SQLException {
        String repo = rs.getString("repo");
        String path = rs.getString("node_path");
        String name = rs.getString("node_name");
        if (repo == null || name == null) {
            return Optional.empty();
        }
        return Optional.of(new BuildRepoPath(repo, path, name));
    }

    /**
     * @return The long value of the column, or null when it is SQL NULL
     */
    public static Long safeGetLongOrNull(@NonNull ResultSet rs, @NonNull String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * @return The path of the node's file relative to its repository (the folder joined with the file name)
     */
    public static String getBuildNodePath(@NonNull BuildNode node) {
        String name = node.getName();
        String path = StringUtils.strip(node.getPath(), "/");
        if (StringUtils.isBlank(path) || ".".equals(path)) {
            return StringUtils.removeStart(name, "/");
        }
        if (StringUtils.isBlank(name)) {
            return path;
        }
        return path + "/" + StringUtils.removeStart(name, "/");
    }

    /**
     * Takes {@code count} new values of a database sequence (PostgreSQL).
     *
     * @param sequence - Name of the sequence (one of those in builds-schema.sql)
     * @param count    - Number of values to take
     * @return The new values, in ascending order
     */
    @NonNull
    public static List<Long> nextIds(@NonNull JdbcHelper jdbcHelper, @NonNull String sequence, int count)
            throws SQLException {
        List<Long> ids = new ArrayList<>(Math.max(count, 0));
        if (count <= 0) {
            return ids;
        }
        try (ResultSet rs = jdbcHelper.executeSelect(
                "SELECT nextval('" + sequence + "') AS id FROM generate_series(1, ?) ORDER BY 1", count)) {
            while (rs.next()) {
                ids.add(rs.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Escapes the LIKE wildcards ({@code %}, {@code _}) and the escape character itself; use with
     * {@code ESCAPE '\'}.
     */
    @NonNull
    public static String escapeLike(@NonNull String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Runs {@code action} once per chunk of {@code values} (for SELECTs with an {@code IN (#)} placeholder).
     */
    public static <T> void forEachChunk(List<T> values, int bulkSize, @NonNull SqlConsumer<List<T>> action)
            throws SQLException {
        if (values == null || values.isEmpty()) {
            return;
        }
        for (List<T> partition : Lists.partition(values, bulkSize)) {
            action.accept(new ArrayList<>(partition));
        }
    }

    /**
     * A consumer that may throw {@link SQLException}.
     */
    @FunctionalInterface
    public interface SqlConsumer<T> {
        void accept(T value) throws SQLException;
    }
}
