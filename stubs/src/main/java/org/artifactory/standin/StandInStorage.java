// A plain stand-in for the host (Artifactory), not part of the module: file storage in nodes/node_props.
package org.artifactory.standin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.NonNull;
import lombok.Value;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Files of the host: one {@code nodes} row per file (type 1, content and checksums included) and its properties in
 * {@code node_props}. Folders are not stored; a folder is the set of files below its path. A file in the root of a
 * repository has the {@code node_path} {@code "."}. Runs on Spring's JDBC support, so it joins the current
 * transaction.
 */
public class StandInStorage {
    public static final String TRASHCAN = "auto-trashcan";
    private static final String COLUMNS = "node_id, repo, node_path, node_name, bin_length, sha1_actual, "
            + "sha1_original, md5_actual, md5_original, sha256, created, created_by, modified, modified_by, updated";

    private final JdbcTemplate jdbc;
    private final NamedParameterJdbcTemplate named;

    /** A stored file ({@code nodes} row without its content). */
    @Value
    public static class Node {
        long id;
        String repo;
        String path;
        String name;
        long size;
        String sha1;
        String sha1Original;
        String md5;
        String md5Original;
        String sha256;
        long created;
        String createdBy;
        long modified;
        String modifiedBy;
        long updated;

        /** Path of the file inside its repository. */
        public String getRelativePath() {
            return ".".equals(path) ? name : path + "/" + name;
        }

        @Override
        public String toString() {
            return repo + "/" + getRelativePath();
        }
    }

    public StandInStorage(@NonNull DataSource dataSource) {
        jdbc = new JdbcTemplate(dataSource);
        named = new NamedParameterJdbcTemplate(jdbc);
    }

    public Optional<Node> findFile(@NonNull String repo, @NonNull String relativePath) {
        List<Node> nodes = jdbc.query("SELECT " + COLUMNS + " FROM nodes WHERE repo = ? AND node_path = ? "
                + "AND node_name = ?", StandInStorage::node, repo, folderOf(relativePath), nameOf(relativePath));
        return nodes.stream().findFirst();
    }

    /**
     * @return the file at the path, or else all the files below it (the whole repository for an empty path)
     */
    public List<Node> findUnder(@NonNull String repo, @NonNull String relativePath) {
        String path = StringUtils.strip(relativePath, "/");
        if (path.isEmpty()) {
            return jdbc.query("SELECT " + COLUMNS + " FROM nodes WHERE repo = ? ORDER BY node_path, node_name",
                    StandInStorage::node, repo);
        }
        Optional<Node> file = findFile(repo, path);
        if (file.isPresent()) {
            return List.of(file.get());
        }
        String like = path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%";
        return jdbc.query("SELECT " + COLUMNS + " FROM nodes WHERE repo = ? AND (node_path = ? OR node_path LIKE ?) "
                + "ORDER BY node_path, node_name", StandInStorage::node, repo, path, like);
    }

    public byte[] content(long nodeId) {
        return jdbc.queryForObject("SELECT content FROM nodes WHERE node_id = ?", byte[].class, nodeId);
    }

    /**
     * Stores the content as the file at the path, replacing an existing one, with checksums computed here.
     *
     * @param properties the file's new properties; null keeps those of a replaced file
     */
    public Node store(@NonNull String repo, @NonNull String relativePath, @NonNull byte[] content, String user,
            Map<String, List<String>> properties) {
        long now = System.currentTimeMillis();
        String sha1 = DigestUtils.sha1Hex(content);
        String md5 = DigestUtils.md5Hex(content);
        String sha256 = DigestUtils.sha256Hex(content);
        Optional<Node> existing = findFile(repo, relativePath);
        long nodeId;
        if (existing.isPresent()) {
            nodeId = existing.get().getId();
            jdbc.update("UPDATE nodes SET content = ?, bin_length = ?, sha1_actual = ?, sha1_original = ?, "
                    + "md5_actual = ?, md5_original = ?, sha256 = ?, modified = ?, modified_by = ?, updated = ? "
                    + "WHERE node_id = ?", content, content.length, sha1, sha1, md5, md5, sha256, now, user, now,
                    nodeId);
        } else {
            nodeId = jdbc.queryForObject("INSERT INTO nodes (node_type, repo, node_path, node_name, created, "
                    + "created_by, modified, modified_by, updated, bin_length, sha1_actual, sha1_original, "
                    + "md5_actual, md5_original, sha256, content) VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                    + "?, ?) RETURNING node_id", Long.class, repo, folderOf(relativePath), nameOf(relativePath), now,
                    user, now, user, now, content.length, sha1, sha1, md5, md5, sha256, content);
        }
        if (properties != null) {
            jdbc.update("DELETE FROM node_props WHERE node_id = ?", nodeId);
            properties.forEach((key, values) -> addProperty(nodeId, key, values));
        }
        return jdbc.queryForObject("SELECT " + COLUMNS + " FROM nodes WHERE node_id = ?", StandInStorage::node,
                nodeId);
    }

    public void delete(long nodeId) {
        jdbc.update("DELETE FROM node_props WHERE node_id = ?", nodeId);
        jdbc.update("DELETE FROM nodes WHERE node_id = ?", nodeId);
    }

    /**
     * Copies or moves the file, with its properties, to the path in the target repository, replacing a file there.
     */
    public void relocate(@NonNull Node node, @NonNull String targetRepo, @NonNull String targetPath, boolean copy,
            String user) {
        findFile(targetRepo, targetPath).ifPresent(existing -> delete(existing.getId()));
        long now = System.currentTimeMillis();
        if (copy) {
            Long copyId = jdbc.queryForObject("INSERT INTO nodes (node_type, repo, node_path, node_name, created, "
                    + "created_by, modified, modified_by, updated, bin_length, sha1_actual, sha1_original, "
                    + "md5_actual, md5_original, sha256, content) SELECT node_type, ?, ?, ?, ?, ?, modified, "
                    + "modified_by, ?, bin_length, sha1_actual, sha1_original, md5_actual, md5_original, sha256, "
                    + "content FROM nodes WHERE node_id = ? RETURNING node_id", Long.class, targetRepo,
                    folderOf(targetPath), nameOf(targetPath), now, user, now, node.getId());
            jdbc.update("INSERT INTO node_props (node_id, prop_key, prop_value) SELECT ?, prop_key, prop_value "
                    + "FROM node_props WHERE node_id = ? ORDER BY prop_id", copyId, node.getId());
        } else {
            jdbc.update("UPDATE nodes SET repo = ?, node_path = ?, node_name = ?, updated = ? WHERE node_id = ?",
                    targetRepo, folderOf(targetPath), nameOf(targetPath), now, node.getId());
        }
    }

    public Map<String, List<String>> properties(long nodeId) {
        Map<String, List<String>> properties = new LinkedHashMap<>();
        jdbc.query("SELECT prop_key, prop_value FROM node_props WHERE node_id = ? ORDER BY prop_id",
                (ResultSet rs) -> {
                    properties.computeIfAbsent(rs.getString(1), key -> new ArrayList<>()).add(rs.getString(2));
                }, nodeId);
        return properties;
    }

    /**
     * Adds the values the file does not have yet under the key.
     */
    public void addProperty(long nodeId, @NonNull String key, @NonNull Collection<String> values) {
        List<String> present = properties(nodeId).getOrDefault(key, List.of());
        values.stream().distinct().filter(value -> !present.contains(value)).forEach(value -> jdbc.update(
                "INSERT INTO node_props (node_id, prop_key, prop_value) VALUES (?, ?, ?)", nodeId, key, value));
    }

    public int renameProperty(@NonNull String key, @NonNull String fromValue, @NonNull String toValue) {
        return jdbc.update("UPDATE node_props SET prop_value = ? WHERE prop_key = ? AND prop_value = ?", toValue,
                key, fromValue);
    }

    /**
     * @param properties property values the files must all have
     * @param repos      repositories to search, all if empty
     * @param excluded   repositories to skip
     * @return the files outside the trashcan that carry those properties
     */
    public List<Node> findByProperties(@NonNull Map<String, String> properties, @NonNull Collection<String> repos,
            @NonNull Collection<String> excluded) {
        MapSqlParameterSource params = new MapSqlParameterSource("trashcan", TRASHCAN);
        StringBuilder sql = new StringBuilder("SELECT " + COLUMNS + " FROM nodes n WHERE n.node_type = 1 "
                + "AND n.repo <> :trashcan");
        int i = 0;
        for (Map.Entry<String, String> property : properties.entrySet()) {
            sql.append(" AND EXISTS (SELECT 1 FROM node_props p WHERE p.node_id = n.node_id AND p.prop_key = :k")
                    .append(i).append(" AND p.prop_value = :v").append(i).append(')');
            params.addValue("k" + i, property.getKey()).addValue("v" + i, property.getValue());
            i++;
        }
        if (!repos.isEmpty()) {
            sql.append(" AND n.repo IN (:repos)");
            params.addValue("repos", repos);
        }
        if (!excluded.isEmpty()) {
            sql.append(" AND n.repo NOT IN (:excluded)");
            params.addValue("excluded", excluded);
        }
        return named.query(sql.append(" ORDER BY n.node_id").toString(), params, StandInStorage::node);
    }

    /**
     * @return the files outside the trashcan whose actual sha1 is in the list
     */
    public List<Node> findBySha1(@NonNull Collection<String> sha1s) {
        if (sha1s.isEmpty()) {
            return List.of();
        }
        return named.query("SELECT " + COLUMNS + " FROM nodes WHERE node_type = 1 AND repo <> :trashcan "
                + "AND sha1_actual IN (:sha1s) ORDER BY node_id", new MapSqlParameterSource("trashcan", TRASHCAN)
                .addValue("sha1s", sha1s), StandInStorage::node);
    }

    /**
     * @param table {@code build_artifacts} or {@code build_dependencies}
     * @return name, number, start (epoch millis) and repository of the builds whose artifacts or dependencies have
     * the sha1, or else (no sha1 given) the md5
     */
    public List<Object[]> findBuildsByChecksum(@NonNull String table, String sha1, String md5) {
        boolean bySha1 = StringUtils.isNotBlank(sha1);
        if (!bySha1 && StringUtils.isBlank(md5)) {
            return Collections.emptyList();
        }
        return jdbc.query("SELECT DISTINCT b.build_name, b.build_number, b.build_date, b.repo FROM builds b "
                        + "JOIN build_modules m ON m.build_id = b.build_id JOIN " + table + " f "
                        + "ON f.module_id = m.module_id WHERE f." + (bySha1 ? "sha1" : "md5") + " = ? "
                        + "ORDER BY b.build_name, b.build_date",
                (rs, row) -> new Object[]{rs.getString(1), rs.getString(2), rs.getLong(3), rs.getString(4)},
                bySha1 ? sha1 : md5);
    }

    private static Node node(ResultSet rs, int row) throws SQLException {
        return new Node(rs.getLong("node_id"), rs.getString("repo"), rs.getString("node_path"),
                rs.getString("node_name"), rs.getLong("bin_length"), rs.getString("sha1_actual"),
                rs.getString("sha1_original"), rs.getString("md5_actual"),
                rs.getString("md5_original"), rs.getString("sha256"), rs.getLong("created"),
                rs.getString("created_by"), rs.getLong("modified"), rs.getString("modified_by"),
                rs.getLong("updated"));
    }

    private static String folderOf(String relativePath) {
        String path = StringUtils.strip(relativePath, "/");
        return path.contains("/") ? StringUtils.substringBeforeLast(path, "/") : ".";
    }

    private static String nameOf(String relativePath) {
        return StringUtils.substringAfterLast("/" + StringUtils.strip(relativePath, "/"), "/");
    }
}
