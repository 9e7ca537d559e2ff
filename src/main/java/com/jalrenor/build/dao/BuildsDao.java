/*
 * Reads and writes build runs in the builds table and in the rows tied to a build: properties,
 * promotions and release-bundle links. Every query aliases builds as b and assembles its WHERE
 * clause through the inner Where class, which keeps each condition's parameters in placeholder
 * order. paging() appends OFFSET/FETCH parameters to that same Where, so it must run after the
 * last condition is added. The JdbcHelper and the database type are fetched from the bridge on
 * each call. Batch writes and id lists are split into chunks of the configured bulk size.
 */
package com.jalrenor.build.dao;

import com.google.common.collect.Lists;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildId;
import com.jalrenor.build.acl.model.BuildNameAndRepo;
import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.model.BuildsSearchFilter;
import com.jalrenor.build.acl.model.GeneralBuild;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.dao.util.BuildsDaoUtils;
import com.jalrenor.build.entity.BuildEntity;
import com.jalrenor.build.entity.BuildIdEntity;
import com.jalrenor.build.entity.BuildPromotion;
import com.jalrenor.build.entity.BuildProperty;
import com.jalrenor.build.model.BuildIdImpl;
import com.jalrenor.build.model.BuildNumberBundleRecord;
import com.jalrenor.build.model.BuildReleaseBundle;
import com.jalrenor.build.model.api.ContinueBuildFilter;
import com.jalrenor.build.service.BuildSysConfigService;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.commons.continues.util.Direction;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.springframework.stereotype.Repository;

/**
 * Access to the {@code builds} table and to the tables hanging on a build id: {@code build_props},
 * {@code build_promotions} and {@code build_release_bundles}.
 */
@Repository
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"bridgeToArtifactory", "sysConfigService"})))
public class BuildsDao {
    // The five columns that toBuildIdEntity, selectBuildIds and BuildEntity mapping read by name;
    // every query that uses them must alias builds as b.
    private static final String BUILD_COLUMNS = "b.build_id, b.build_name, b.build_number, b.build_date, b.repo";

    // Correlated subquery that yields one column (%1$s) of the newest promotion of b, by created
    // time with promotion_id as tie-break; e.g. two promotions created at 100 with ids 3 and 4
    // resolve to id 4. It yields NULL when the build has no promotion.
    private static final String LATEST_PROMOTION = """
            (SELECT p.%1$s FROM build_promotions p WHERE p.build_id = b.build_id
              ORDER BY p.created DESC, p.promotion_id DESC FETCH FIRST 1 ROWS ONLY)""";

    // Both subqueries share the same ORDER BY, so release_status and release_repo are read from
    // the same newest promotion row.
    private static final String BUILD_RUN_COLUMNS = BUILD_COLUMNS + ",\n"
            + LATEST_PROMOTION.formatted("status") + " AS release_status,\n"
            + LATEST_PROMOTION.formatted("repo") + " AS release_repo";

    // Adds ci_url, the newest promotion status and three counts from correlated subqueries:
    // modules of the build, and artifacts and dependencies reached through those modules.
    private static final String GENERAL_BUILD_COLUMNS = BUILD_COLUMNS + ", b.ci_url,\n"
            + LATEST_PROMOTION.formatted("status") + " AS release_status,\n"
            + """
            (SELECT COUNT(*) FROM build_modules m WHERE m.build_id = b.build_id) AS num_modules,
            (SELECT COUNT(*) FROM build_modules m INNER JOIN build_artifacts a ON a.module_id = m.module_id
              WHERE m.build_id = b.build_id) AS num_artifacts,
            (SELECT COUNT(*) FROM build_modules m INNER JOIN build_dependencies d ON d.module_id = m.module_id
              WHERE m.build_id = b.build_id) AS num_dependencies""";

    /**
     * Release bundle links of the builds {@code b}; a link names its build run by (name, number, start time).
     */
    private static final String RELEASE_BUNDLE_JOIN = """
            FROM builds b
            INNER JOIN build_release_bundles r ON r.build_name = b.build_name
              AND r.build_number = b.build_number AND r.build_date = b.build_date""";

    /**
     * Keeps only the latest run (greatest build_date, then build_id) of each (build_name, repo).
     */
    private static final String IS_LATEST_OF_NAME_AND_REPO = """
            NOT EXISTS (SELECT 1 FROM builds nb
              WHERE nb.build_name = b.build_name AND nb.repo = b.repo
                AND (nb.build_date > b.build_date OR (nb.build_date = b.build_date AND nb.build_id > b.build_id)))""";

    // Supplies the JdbcHelper and the database type; getJdbcHelper() and getDatabaseType() call it
    // each time instead of caching.
    private final BuildBridgeToArtifactory bridgeToArtifactory;
    // Source of the bulk size used to partition batch inserts and to chunk id and number lists.
    private final BuildSysConfigService sysConfigService;

    // ---------------------------------------------------------------- writes

    /**
     * @return {@code count} new build ids
     */
    @NonNull
    public List<Long> nextBuildIds(int count) throws SQLException {
        // Ids come from the builds_seq sequence through BuildsDaoUtils; the caller sets them on
        // each BuildEntity before createBuild.
        return BuildsDaoUtils.nextIds(getJdbcHelper(), "builds_seq", count);
    }

    public void createBuild(@NonNull BuildEntity build) throws SQLException {
        // Parameters follow the column list one for one; reordering either side silently swaps
        // values between columns.
        getJdbcHelper().executeUpdate("""
                        INSERT INTO builds (
                            build_id,
                            build_name,
                            build_number,
                            build_date,
                            repo,
                            ci_url,
                            created,
                            created_by,
                            modified,
                            modified_by,
                            immutable
                        ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                        """,
                build.getBuildId(), build.getBuildName(), build.getBuildNumber(), build.getBuildDate(),
                build.getBuildRepo(), build.getCiUrl(), build.getCreated(), build.getCreatedBy(),
                build.getModified(), build.getModifiedBy(), build.isImmutable());
    }

    public void createBuildProps(@NonNull List<BuildProperty> props) throws SQLException {
        // Returns before reading the bulk size, so an empty list issues no statement.
        if (props.isEmpty()) {
            return;
        }
        // Each partition is one bulk statement; Guava's Lists.partition rejects a size below 1, so
        // the configured bulk size must be positive. E.g. 250 props with a bulk size of 100 give
        // batches of 100, 100 and 50.
        for (List<BuildProperty> partition : Lists.partition(props, sysConfigService.getDbOperationsBulkSize())) {
            List<Object[]> params = partition.stream()
                    .map(prop -> new Object[]{prop.getBuildId(), prop.getPropKey(), prop.getPropValue()})
                    .toList();
            getJdbcHelper().executeBulkUpdate("""
                            INSERT INTO build_props (
                                build_id,
                                prop_key,
                                prop_value
                            ) VALUES(?, ?, ?)
                            """,
                    params);
        }
    }

    // The created value stored here is what LATEST_PROMOTION orders by, so it decides which
    // promotion later counts as the current status.
    public void createBuildPromotions(@NonNull List<BuildPromotion> promotions) throws SQLException {
        if (promotions.isEmpty()) {
            return;
        }
        for (List<BuildPromotion> partition : Lists.partition(promotions, sysConfigService.getDbOperationsBulkSize())) {
            List<Object[]> params = partition.stream()
                    .map(promotion -> new Object[]{
                            promotion.getBuildId(), promotion.getCreated(), promotion.getCreatedBy(),
                            promotion.getCiUser(), promotion.getStatus(), promotion.getRepo(), promotion.getComment()
                    })
                    .toList();
            getJdbcHelper().executeBulkUpdate("""
                            INSERT INTO build_promotions (
                                build_id,
                                created,
                                created_by,
                                ci_user,
                                status,
                                repo,
                                promotion_comment
                            ) VALUES(?, ?, ?, ?, ?, ?, ?)
                            """,
                    params);
        }
    }

    // Returns the updated row count, 0 when no build has that id; user may be null and is stored
    // as given.
    public int touchModified(long buildId, long time, @Nullable String user) throws SQLException {
        return getJdbcHelper().executeUpdate("UPDATE builds SET modified = ?, modified_by = ? WHERE build_id = ?",
                time, user, buildId);
    }

    // ---------------------------------------------------------------- single build look-ups

    /**
     * @return The id of the build run, or 0 when there is none (in any repository)
     */
    public long findBuildId(@NonNull String buildName, @NonNull String buildNumber, long buildStarted)
            throws SQLException {
        // Name, number and start time can match rows in several repositories; ORDER BY build_id
        // makes the lowest id win, and 0 stands for no match because the first rs.next() fails.
        try (ResultSet rs = getJdbcHelper().executeSelect("""
                        SELECT build_id FROM builds
                        WHERE build_name = ? AND build_number = ? AND build_date = ?
                        ORDER BY build_id
                        """,
                buildName, buildNumber, buildStarted)) {
            return rs.next() ? rs.getLong("build_id") : 0;
        }
    }

    /**
     * @return Whether the build run is marked immutable; false when there is no such run
     */
    public boolean isImmutable(@NonNull String buildName, @NonNull String buildNumber, long buildStarted)
            throws SQLException {
        try (ResultSet rs = getJdbcHelper().executeSelect("""
                        SELECT immutable FROM builds
                        WHERE build_name = ? AND build_number = ? AND build_date = ?
                        """,
                buildName, buildNumber, buildStarted)) {
            // Scans every repository's run with these coordinates and answers true as soon as any
            // one is immutable.
            while (rs.next()) {
                if (rs.getBoolean("immutable")) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Finds build rows; every null argument matches anything.
     */
    @NonNull
    public List<BuildIdEntity> findBuilds(@Nullable String buildName, @Nullable String buildNumber,
            @Nullable Long buildStarted, @Nullable String buildRepo) throws SQLException {
        // Only non-null arguments become equality conditions, so all nulls returns every build,
        // ordered by id.
        Where where = buildCoordinates(buildName, buildNumber, buildStarted, buildRepo);
        List<BuildIdEntity> builds = new ArrayList<>();
        try (ResultSet rs = getJdbcHelper().executeSelect(
                "SELECT " + BUILD_COLUMNS + " FROM builds b " + where.sql() + " ORDER BY b.build_id",
                where.params())) {
            while (rs.next()) {
                builds.add(toBuildIdEntity(rs));
            }
        }
        return builds;
    }

    /**
     * Finds build runs, with their latest promotion; every null argument matches anything.
     */
    @NonNull
    public List<BuildRun> findBuildRuns(@Nullable String buildName, @Nullable String buildNumber,
            @Nullable Long buildStarted, @Nullable String buildRepo) throws SQLException {
        // Newest first, with build_id DESC keeping runs that share a start time in a stable order.
        Where where = buildCoordinates(buildName, buildNumber, buildStarted, buildRepo);
        return selectBuildRuns(where, "b.build_date DESC, b.build_id DESC", null);
    }

    @NonNull
    public List<BuildRun> findBuildRunsByNumbers(@NonNull String buildName, @NonNull List<String> buildNumbers,
            @NonNull String buildRepo) throws SQLException {
        List<BuildRun> runs = new ArrayList<>();
        // Numbers are queried in chunks of the bulk size; each chunk's result is ordered newest
        // first, but the concatenated list is ordered only within each chunk.
        BuildsDaoUtils.forEachChunk(buildNumbers, sysConfigService.getDbOperationsBulkSize(), numbers -> {
            Where where = new Where()
                    .and("b.build_name = ?", buildName)
                    .and("b.repo = ?", buildRepo)
                    .and("b.build_number IN (#)", numbers);
            runs.addAll(selectBuildRuns(where, "b.build_date DESC, b.build_id DESC", null));
        });
        return runs;
    }

    /**
     * @return The run of that number with the greatest start time in the repository, or null
     */
    @Nullable
    public BuildRun findLatestBuildRun(@NonNull String buildName, @NonNull String buildNumber,
            @NonNull String buildRepo) throws SQLException {
        // Start time is passed as null so every run of that number in the repository matches;
        // limit 1 after newest-first ordering keeps the latest.
        Where where = buildCoordinates(buildName, buildNumber, null, buildRepo);
        List<BuildRun> runs = selectBuildRuns(where, "b.build_date DESC, b.build_id DESC", 1L);
        // An empty result maps to null rather than an exception.
        return runs.isEmpty() ? null : runs.getFirst();
    }

    /**
     * @return The latest run of each build name of the repository, ordered by name
     */
    @NonNull
    public List<BuildRun> findLatestBuildRunsByName(@NonNull String buildRepo) throws SQLException {
        // The anti-join keeps one row per (name, repo); with the repo fixed that is one row per
        // name, which the ORDER BY sorts.
        Where where = new Where().and("b.repo = ?", buildRepo).and(IS_LATEST_OF_NAME_AND_REPO);
        return selectBuildRuns(where, "b.build_name, b.build_id", null);
    }

    /**
     * @return The runs of the repository with an artifact and/or a dependency (as asked) whose checksum is the given one
     */
    @NonNull
    public List<BuildRun> findBuildRunsForChecksum(boolean inArtifacts, boolean inDependencies, boolean md5,
            @NonNull String checksum, @NonNull String buildRepo) throws SQLException {
        // The column name comes from two fixed literals, so the formatted SQL never takes caller
        // text.
        String column = md5 ? "md5" : "sha1";
        List<String> conditions = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if (inArtifacts) {
            conditions.add("""
                    EXISTS (SELECT 1 FROM build_modules m INNER JOIN build_artifacts a ON a.module_id = m.module_id
                      WHERE m.build_id = b.build_id AND a.%s = ?)""".formatted(column));
            // Each EXISTS has its own placeholder, so asking for both kinds adds the checksum
            // twice, in the order the conditions are joined.
            params.add(checksum);
        }
        if (inDependencies) {
            conditions.add("""
                    EXISTS (SELECT 1 FROM build_modules m INNER JOIN build_dependencies d ON d.module_id = m.module_id
                      WHERE m.build_id = b.build_id AND d.%s = ?)""".formatted(column));
            params.add(checksum);
        }
        // Neither flag set means nothing to match, so no query is run.
        if (conditions.isEmpty()) {
            return List.of();
        }
        // The OR group is parenthesised so it stays bound to the repo condition; params.toArray()
        // spreads into the varargs in placeholder order.
        Where where = new Where().and("b.repo = ?", buildRepo)
                .and("(" + String.join(" OR ", conditions) + ")", params.toArray());
        return selectBuildRuns(where, "b.build_date DESC, b.build_id DESC", null);
    }

    public boolean buildNameExists(@NonNull String buildName, @NonNull String buildRepo) throws SQLException {
        // Only existence matters, so one row is fetched at most.
        try (ResultSet rs = getJdbcHelper().executeSelect("""
                        SELECT 1 FROM builds WHERE build_name = ? AND repo = ? FETCH FIRST 1 ROWS ONLY
                        """,
                buildName, buildRepo)) {
            return rs.next();
        }
    }

    /**
     * @return The other repositories that hold a run of this build number
     */
    @NonNull
    public List<String> getBuildReposExcept(@NonNull String buildName, @NonNull String buildNumber,
            @NonNull String excludedRepo) throws SQLException {
        List<String> repos = new ArrayList<>();
        // DISTINCT collapses the many runs that share the number in a repository into one repo
        // entry each, sorted by repo key.
        try (ResultSet rs = getJdbcHelper().executeSelect("""
                        SELECT DISTINCT repo FROM builds
                        WHERE build_name = ? AND build_number = ? AND repo <> ?
                        ORDER BY repo
                        """,
                buildName, buildNumber, excludedRepo)) {
            while (rs.next()) {
                repos.add(rs.getString("repo"));
            }
        }
        return repos;
    }

    // ---------------------------------------------------------------- names and counts

    /**
     * @return The distinct (name, repo) pairs of the repository, or of all repositories when it is blank
     */
    @NonNull
    public List<BuildNameAndRepo> getBuildNamesAndRepos(@Nullable String buildRepo) throws SQLException {
        Where where = new Where();
        // Blank, not just null, means all repositories here; countBuilds by contrast filters on
        // any non-null value, even an empty one.
        if (StringUtils.isNotBlank(buildRepo)) {
            where.and("b.repo = ?", buildRepo);
        }
        // An empty paging string leaves the full distinct list.
        return selectNamesAndRepos(where, "");
    }

    /**
     * Pages the distinct (name, repo) pairs of the given repositories (all when the list is empty).
     *
     * @param buildName - Blank for all names, {@code prefix*} for a prefix, otherwise the exact name
     */
    @NonNull
    public List<BuildNameAndRepo> getBuildNamesAndRepos(@NonNull List<String> buildRepos, @Nullable String buildName,
            long offset, long limit) throws SQLException {
        Where where = new Where();
        // The list is copied and passed as the single value for the (#) placeholder; an empty list
        // adds no condition and so means all repositories.
        if (!buildRepos.isEmpty()) {
            where.and("b.repo IN (#)", new ArrayList<>(buildRepos));
        }
        if (StringUtils.isNotBlank(buildName)) {
            // Only a trailing star turns into a prefix search: "app*" becomes LIKE 'app%', with
            // LIKE wildcards in "app" escaped so they match literally; a star anywhere else stays
            // part of an exact name.
            if (buildName.endsWith("*")) {
                where.and("b.build_name LIKE ? ESCAPE '\\'",
                        BuildsDaoUtils.escapeLike(StringUtils.removeEnd(buildName, "*")) + "%");
            } else {
                where.and("b.build_name = ?", buildName);
            }
        }
        // Paging is built after both conditions, so offset and limit follow their parameters.
        return selectNamesAndRepos(where, paging(where, offset, limit));
    }

    public int countBuilds(@Nullable String buildRepo) throws SQLException {
        Where where = new Where();
        // A null repo counts every build; the COUNT is read under the alias cnt that selectInt
        // expects.
        if (buildRepo != null) {
            where.and("b.repo = ?", buildRepo);
        }
        return selectInt("SELECT COUNT(*) AS cnt FROM builds b " + where.sql(), where);
    }

    public int countDistinctBuildNames(@NonNull String buildRepo) throws SQLException {
        // Counts names, not runs: ten runs of one name count as 1.
        Where where = new Where().and("b.repo = ?", buildRepo);
        return selectInt("SELECT COUNT(DISTINCT b.build_name) AS cnt FROM builds b " + where.sql(), where);
    }

    // ---------------------------------------------------------------- cleanup

    /**
     * @return Up to {@code limit} runs of the name in the repository, started strictly between the two times,
     * oldest first; optionally only those not linked to a release bundle
     */
    @NonNull
    public List<BuildEntity> findBuildsStartedBetween(@NonNull String buildRepo, @NonNull String buildName,
            long startedAfter, long startedBefore, boolean excludeInReleaseBundles, long limit) throws SQLException {
        // Both time bounds are strict, so runs started exactly at either bound are left out.
        Where where = new Where()
                .and("b.repo = ?", buildRepo)
                .and("b.build_name = ?", buildName)
                .and("b.build_date < ?", startedBefore)
                .and("b.build_date > ?", startedAfter);
        // The link check matches by name, number and start time in any repo, since release-bundle
        // links carry no repo or build id.
        if (excludeInReleaseBundles) {
            where.and("""
                    NOT EXISTS (SELECT 1 FROM build_release_bundles r WHERE r.build_name = b.build_name
                      AND r.build_number = b.build_number AND r.build_date = b.build_date)""");
        }
        // where.sql() is formatted in before paging() adds its limit parameter, but both run
        // before where.params() is read, so the limit follows the condition parameters; a limit of
        // 0 or less reads all matches.
        String sql = """
                SELECT %s, b.ci_url, b.created, b.created_by, b.modified, b.modified_by, b.immutable
                FROM builds b
                %s
                ORDER BY b.build_date ASC, b.build_id ASC
                %s
                """.formatted(BUILD_COLUMNS, where.sql(), paging(where, 0, limit));
        List<BuildEntity> builds = new ArrayList<>();
        try (ResultSet rs = getJdbcHelper().executeSelect(sql, where.params())) {
            while (rs.next()) {
                // Unlike the other look-ups this maps every builds column, including audit fields
                // and the immutable flag.
                builds.add(new BuildEntity(rs.getLong("build_id"), rs.getString("build_name"),
                        rs.getString("build_number"), rs.getLong("build_date"), rs.getString("repo"),
                        rs.getString("ci_url"), rs.getLong("created"), rs.getString("created_by"),
                        rs.getLong("modified"), rs.getString("modified_by"), rs.getBoolean("immutable")));
            }
        }
        return builds;
    }

    // ---------------------------------------------------------------- searches and pages

    /**
     * Runs of {@code filter.name} (exact) in {@code filter.buildRepo} (all repos when null), in the filter's date
     * window, order, offset and limit.
     */
    @NonNull
    public List<GeneralBuild> findGeneralBuilds(@NonNull BuildsSearchFilter filter) throws SQLException {
        // The name always filters exactly, even when null; no wildcard handling is applied here.
        Where where = new Where().and("b.build_name = ?", filter.getName());
        if (filter.getBuildRepo() != null) {
            where.and("b.repo = ?", filter.getBuildRepo());
        }
        // A before or after of 0 or less adds no bound, so the window can be open on either side.
        addDateWindow(where, filter);
        // searchOrder only emits whitelisted columns, which keeps the filter's ordering text out
        // of the SQL.
        String sql = "SELECT " + GENERAL_BUILD_COLUMNS + "\nFROM builds b\n" + where.sql()
                + "\nORDER BY " + searchOrder(filter) + "\n" + paging(where, filter.getOffset(), filter.getLimit());
        return selectGeneralBuilds(sql, where);
    }

    /**
     * The latest run of each (name, repo) whose name contains {@code filter.name} ignoring case (all when null), in
     * {@code filter.buildRepo} (all repos when null), in the filter's date window, order, offset and limit.
     */
    @NonNull
    public List<BuildId> findLatestBuildIds(@NonNull BuildsSearchFilter filter) throws SQLException {
        // Starts from the latest run of each (name, repo) pair; the remaining filters then narrow
        // those rows, so a pair whose latest run falls outside the date window is dropped rather
        // than replaced by an older run.
        Where where = new Where().and(IS_LATEST_OF_NAME_AND_REPO);
        // The name is lowered and escaped into %name% and compared with LOWER(build_name), making
        // the search a case-insensitive substring match.
        if (filter.getName() != null) {
            where.and("LOWER(b.build_name) LIKE ? ESCAPE '\\'", containsPattern(filter.getName()));
        }
        if (filter.getBuildRepo() != null) {
            where.and("b.repo = ?", filter.getBuildRepo());
        }
        addDateWindow(where, filter);
        String sql = "SELECT " + BUILD_COLUMNS + "\nFROM builds b\n" + where.sql()
                + "\nORDER BY " + searchOrder(filter) + "\n" + paging(where, filter.getOffset(), filter.getLimit());
        return selectBuildIds(sql, where);
    }

    /**
     * The latest run of each (name, repo) in {@code filter.buildRepo} (all repos when blank), whose name contains
     * {@code filter.searchStr} ignoring case, after the continue build in the filter's order, up to the limit.
     */
    @NonNull
    public List<BuildId> findLatestBuildIds(@NonNull ContinueBuildFilter filter) throws SQLException {
        Where where = new Where().and(IS_LATEST_OF_NAME_AND_REPO);
        addRepoAndSearchStr(where, filter);
        // With no direction given, name order defaults to ascending while number and date orders
        // default to descending.
        boolean asc = isAscending(filter);
        BuildId last = filter.getContinueBuildId();
        List<String> columns;
        List<Object> lastValues;
        // Each order gets its sort key plus name and repo as tie-breakers, since the latest-run
        // condition leaves exactly one row per (name, repo).
        switch (orderByName(filter)) {
            case "BUILD_NAME" -> {
                columns = List.of("b.build_name", "b.repo");
                // The continue build's values are listed in the same order as the columns, as
                // addKeyset pairs them by index.
                lastValues = last == null ? null : Arrays.<Object>asList(last.getName(), last.getBuildRepo());
            }
            case "BUILD_NUMBER" -> {
                columns = List.of("b.build_number", "b.build_name", "b.repo");
                lastValues = last == null ? null
                        : Arrays.<Object>asList(last.getNumber(), last.getName(), last.getBuildRepo());
            }
            // Any order other than name or number, including a null one, falls back to start-date
            // order.
            default -> {
                columns = List.of("b.build_date", "b.build_name", "b.repo");
                lastValues = last == null ? null
                        : Arrays.<Object>asList(startedMillis(last), last.getName(), last.getBuildRepo());
            }
        }
        if (lastValues != null) {
            // Without a continue build the first page is returned; otherwise only rows strictly
            // after it in the chosen order remain.
            addKeyset(where, columns, lastValues, asc);
        }
        String sql = "SELECT " + BUILD_COLUMNS + "\nFROM builds b\n" + where.sql()
                + "\nORDER BY " + orderBy(columns, asc) + ", b.build_id\n" + paging(where, 0, limitOf(filter));
        return selectBuildIds(sql, where);
    }

    /**
     * Distinct build names in {@code filter.buildRepo} (all repos when blank) containing {@code filter.searchStr},
     * after the continue build's name, up to the limit.
     */
    @NonNull
    public List<String> findDistinctBuildNames(@NonNull ContinueBuildFilter filter) throws SQLException {
        Where where = new Where();
        addRepoAndSearchStr(where, filter);
        // Unlike the other continue-style searches, a null direction here always means ascending.
        boolean asc = filter.getDirection() == null || filter.getDirection() == Direction.ASC;
        BuildId last = filter.getContinueBuildId();
        // The keyset is the name alone, which suffices because names are distinct in the result.
        if (last != null && last.getName() != null) {
            where.and("b.build_name " + (asc ? ">" : "<") + " ?", last.getName());
        }
        // DISTINCT with ORDER BY on the same single column; the FETCH parameter is added last,
        // after the repo and search parameters.
        String sql = "SELECT DISTINCT b.build_name FROM builds b " + where.sql()
                + " ORDER BY b.build_name " + (asc ? "ASC" : "DESC") + " " + paging(where, 0, limitOf(filter));
        List<String> names = new ArrayList<>();
        try (ResultSet rs = getJdbcHelper().executeSelect(sql, where.params())) {
            while (rs.next()) {
                names.add(rs.getString("build_name"));
            }
        }
        return names;
    }

    public int countDistinctBuildNames(@NonNull ContinueBuildFilter filter) throws SQLException {
        Where where = new Where();
        addRepoAndSearchStr(where, filter);
        // Uses the same repo and search conditions as findDistinctBuildNames without keyset or
        // paging, so it counts every page.
        return selectInt("SELECT COUNT(DISTINCT b.build_name) AS cnt FROM builds b " + where.sql(), where);
    }

    /**
     * Runs of the name in the repository after the continue build (its number and start time) in the filter's order
     * (default: newest first), up to the limit.
     */
    @NonNull
    public List<GeneralBuild> findGeneralBuilds(@NonNull String buildName, @NonNull String buildRepo,
            @NonNull ContinueBuildFilter filter) throws SQLException {
        Where where = new Where().and("b.build_name = ?", buildName).and("b.repo = ?", buildRepo);
        // Only an explicit ASC ascends; a null direction means newest first.
        boolean asc = filter.getDirection() == Direction.ASC;
        BuildId last = filter.getContinueBuildId();
        List<String> columns;
        List<Object> lastValues;
        // Number order uses start time as tie-break and date order uses number; both end with
        // build_id in the ORDER BY.
        if ("BUILD_NUMBER".equals(orderByName(filter))) {
            columns = List.of("b.build_number", "b.build_date");
            // A missing started date makes the second value null, so the keyset is cut to the
            // number alone; with number order after the continue build, runs sharing its number
            // are then skipped.
            lastValues = last == null ? null : Arrays.<Object>asList(last.getNumber(), startedMillis(last));
        } else {
            columns = List.of("b.build_date", "b.build_number");
            // In date order a missing started date nulls the first value and no keyset condition
            // is added.
            lastValues = last == null ? null : Arrays.<Object>asList(startedMillis(last), last.getNumber());
        }
        if (lastValues != null) {
            addKeyset(where, columns, lastValues, asc);
        }
        // The general columns run three count subqueries per row, so the limit keeps this cost
        // bounded per page.
        String sql = "SELECT " + GENERAL_BUILD_COLUMNS + "\nFROM builds b\n" + where.sql()
                + "\nORDER BY " + orderBy(columns, asc) + ", b.build_id\n" + paging(where, 0, limitOf(filter));
        return selectGeneralBuilds(sql, where);
    }

    /**
     * @return The runs of the name in the repository started before the given time, newest first
     */
    @NonNull
    public List<GeneralBuild> findGeneralBuildsStartedBefore(@NonNull String buildName, long startedBefore,
            @NonNull String buildRepo) throws SQLException {
        // The bound is strict and there is no limit, so every earlier run in the repository is
        // returned.
        Where where = new Where()
                .and("b.build_name = ?", buildName)
                .and("b.repo = ?", buildRepo)
                .and("b.build_date < ?", startedBefore);
        String sql = "SELECT " + GENERAL_BUILD_COLUMNS + "\nFROM builds b\n" + where.sql()
                + "\nORDER BY b.build_date DESC, b.build_id DESC";
        return selectGeneralBuilds(sql, where);
    }

    // ---------------------------------------------------------------- promotions, release bundles, properties

    /**
     * @return build id → status of its latest promotion; builds without promotion have no key
     */
    @NonNull
    public Map<Long, String> getLatestPromotionStatuses(@NonNull List<Long> buildIds) throws SQLException {
        Map<Long, String> statuses = new LinkedHashMap<>();
        // Ids are de-duplicated in first-seen order, then queried in chunks of the bulk size,
        // passed as the single (#) value.
        BuildsDaoUtils.forEachChunk(distinct(buildIds), sysConfigService.getDbOperationsBulkSize(), ids -> {
            try (ResultSet rs = getJdbcHelper().executeSelect("""
                            SELECT b.build_id, %s AS release_status
                            FROM builds b
                            WHERE b.build_id IN (#)
                            """.formatted(LATEST_PROMOTION.formatted("status")),
                    ids)) {
                while (rs.next()) {
                    String status = rs.getString("release_status");
                    // Builds without promotions yield NULL from the subquery and are left out of
                    // the map rather than mapped to null.
                    if (status != null) {
                        statuses.put(rs.getLong("build_id"), status);
                    }
                }
            }
        });
        return statuses;
    }

    /**
     * @return build id → the distinct (repo, name) of the release bundles it belongs to
     */
    @NonNull
    public Map<Long, Set<BuildReleaseBundle>> getReleaseBundleNames(@NonNull List<Long> buildIds)
            throws SQLException {
        // Keys keep the order in which rows arrive: by build id within each chunk, chunks in
        // order.
        Map<Long, Set<BuildReleaseBundle>> bundles = new LinkedHashMap<>();
        BuildsDaoUtils.forEachChunk(distinct(buildIds), sysConfigService.getDbOperationsBulkSize(), ids -> {
            // A link matches every build row sharing its name, number and start time, so runs with
            // those coordinates in several repos all receive it.
            try (ResultSet rs = getJdbcHelper().executeSelect("""
                            SELECT DISTINCT b.build_id, r.bundle_repo, r.bundle_name
                            %s
                            WHERE b.build_id IN (#)
                            ORDER BY b.build_id, r.bundle_repo, r.bundle_name
                            """.formatted(RELEASE_BUNDLE_JOIN),
                    ids)) {
                while (rs.next()) {
                    // DISTINCT plus the LinkedHashSet keep each (repo, name) once per build even
                    // when it has several versions.
                    bundles.computeIfAbsent(rs.getLong("build_id"), id -> new LinkedHashSet<>())
                            .add(new BuildReleaseBundle(rs.getString("bundle_repo"), rs.getString("bundle_name")));
                }
            }
        });
        return bundles;
    }

    /**
     * @return build id → up to {@code perBuildLimit} release bundle versions it belongs to
     */
    @NonNull
    public Map<Long, List<BuildNumberBundleRecord>> getReleaseBundles(@NonNull List<Long> buildIds,
            long perBuildLimit) throws SQLException {
        Map<Long, List<BuildNumberBundleRecord>> bundles = new LinkedHashMap<>();
        BuildsDaoUtils.forEachChunk(distinct(buildIds), sysConfigService.getDbOperationsBulkSize(), ids -> {
            try (ResultSet rs = getJdbcHelper().executeSelect("""
                            SELECT b.build_id, r.bundle_repo, r.bundle_name, r.bundle_version
                            %s
                            WHERE b.build_id IN (#)
                            ORDER BY b.build_id, r.bundle_repo, r.bundle_name, r.bundle_version
                            """.formatted(RELEASE_BUNDLE_JOIN),
                    ids)) {
                while (rs.next()) {
                    // The map entry is created before the limit check, so with a perBuildLimit of
                    // 0 or less a linked build still appears, with an empty list.
                    List<BuildNumberBundleRecord> list =
                            bundles.computeIfAbsent(rs.getLong("build_id"), id -> new ArrayList<>());
                    // The cap is applied while reading: with a limit of 2 and versions 1.0, 1.1
                    // and 2.0 ordered by repo, name and version, only the first two are kept; the
                    // rest are still fetched.
                    if (list.size() < perBuildLimit) {
                        list.add(new BuildNumberBundleRecord(rs.getString("bundle_repo"),
                                rs.getString("bundle_name"), rs.getString("bundle_version")));
                    }
                }
            }
        });
        return bundles;
    }

    /**
     * Links a build run to a release bundle version; linking twice keeps one link. The link names the run by its
     * coordinates, so it survives the host re-storing the build JSON (delete and add under a new build id).
     */
    public void insertBuildRelToReleaseBundle(long buildId, @NonNull String repoKey, @NonNull String name,
            @NonNull String version) throws SQLException {
        // The row copies the run's coordinates from builds; if the build id does not exist the
        // SELECT yields no row and nothing is inserted.
        String insert = """
                INSERT INTO build_release_bundles (
                    build_name,
                    build_number,
                    build_date,
                    bundle_repo,
                    bundle_name,
                    bundle_version
                )
                SELECT b.build_name, b.build_number, b.build_date, ?, ?, ?
                FROM builds b
                WHERE b.build_id = ?
                """;
        // On PostgreSQL a row conflicting with a unique constraint on the table is skipped by ON
        // CONFLICT DO NOTHING, in a single statement.
        if (getDatabaseType() == DbType.POSTGRESQL) {
            // Parameter order is repo, name, version and then build id, matching the three
            // select-list placeholders before the WHERE one.
            getJdbcHelper().executeUpdate(insert + "ON CONFLICT DO NOTHING", repoKey, name, version, buildId);
            return;
        }
        // On other databases the link is first looked up through the join with builds and the
        // insert is skipped when it exists; lookup and insert are two separate statements.
        try (ResultSet rs = getJdbcHelper().executeSelect("""
                        SELECT 1
                        %s
                        WHERE b.build_id = ? AND r.bundle_repo = ? AND r.bundle_name = ? AND r.bundle_version = ?
                        """.formatted(RELEASE_BUNDLE_JOIN),
                buildId, repoKey, name, version)) {
            if (rs.next()) {
                return;
            }
        }
        getJdbcHelper().executeUpdate(insert, repoKey, name, version, buildId);
    }

    /**
     * Unlinks a release bundle version from all builds.
     *
     * @return Number of removed links
     */
    public int deleteBuildRelToReleaseBundle(@NonNull String repoKey, @NonNull String name, @NonNull String version)
            throws SQLException {
        // Matches on bundle coordinates only, so the link is removed for every build run at once.
        return getJdbcHelper().executeUpdate("""
                        DELETE FROM build_release_bundles
                        WHERE bundle_repo = ? AND bundle_name = ? AND bundle_version = ?
                        """,
                repoKey, name, version);
    }

    /**
     * @return The properties of the build, ordered by key
     */
    @NonNull
    public List<BuildProperty> getBuildProps(long buildId) throws SQLException {
        List<BuildProperty> props = new ArrayList<>();
        // prop_id breaks ties between repeated keys, giving a stable order for multi-valued
        // properties.
        try (ResultSet rs = getJdbcHelper().executeSelect("""
                        SELECT build_id, prop_key, prop_value FROM build_props
                        WHERE build_id = ?
                        ORDER BY prop_key, prop_id
                        """,
                buildId)) {
            while (rs.next()) {
                props.add(new BuildProperty(rs.getLong("build_id"), rs.getString("prop_key"),
                        rs.getString("prop_value")));
            }
        }
        return props;
    }

    // ---------------------------------------------------------------- deletes

    public int deleteBuildProps(List<Long> buildIds) throws SQLException {
        // Release-bundle links are keyed by coordinates, not by build id, so none of these
        // id-based deletes remove them.
        return deleteByBuildIds("build_props", buildIds);
    }

    public int deleteBuildPromotions(List<Long> buildIds) throws SQLException {
        return deleteByBuildIds("build_promotions", buildIds);
    }

    public int deleteBuilds(List<Long> buildIds) throws SQLException {
        return deleteByBuildIds("builds", buildIds);
    }

    public int deleteAllBuildProps() throws SQLException {
        // The deleteAll methods run unconditional deletes with no chunking; the count returned is
        // whatever executeUpdate reports.
        return getJdbcHelper().executeUpdate("DELETE FROM build_props");
    }

    public int deleteAllBuildPromotions() throws SQLException {
        return getJdbcHelper().executeUpdate("DELETE FROM build_promotions");
    }

    public int deleteAllReleaseBundleLinks() throws SQLException {
        return getJdbcHelper().executeUpdate("DELETE FROM build_release_bundles");
    }

    public int deleteAllBuilds() throws SQLException {
        return getJdbcHelper().executeUpdate("DELETE FROM builds");
    }

    // Only the fixed table names of the methods above reach the table argument; the id list is
    // handed to BuildsDaoUtils with the bulk size so the IN list is split into bounded statements.
    private int deleteByBuildIds(@NonNull String table, List<Long> buildIds) throws SQLException {
        return BuildsDaoUtils.executeLimitedSizedQuery(getJdbcHelper(),
                "DELETE FROM " + table + " WHERE build_id IN (#)",
                buildIds,
                sysConfigService.getDbOperationsBulkSize());
    }

    // ---------------------------------------------------------------- helpers

    @NonNull
    private List<BuildRun> selectBuildRuns(@NonNull Where where, @NonNull String orderBy, @Nullable Long limit)
            throws SQLException {
        // A null limit leaves paging out entirely, so it adds no parameter to the Where.
        String sql = "SELECT " + BUILD_RUN_COLUMNS + "\nFROM builds b\n" + where.sql() + "\nORDER BY " + orderBy
                + "\n" + (limit == null ? "" : paging(where, 0, limit));
        List<BuildRun> runs = new ArrayList<>();
        try (ResultSet rs = getJdbcHelper().executeSelect(sql, where.params())) {
            while (rs.next()) {
                runs.add(toBuildRun(rs));
            }
        }
        return runs;
    }

    @NonNull
    private List<GeneralBuild> selectGeneralBuilds(@NonNull String sql, @NonNull Where where) throws SQLException {
        List<GeneralBuild> builds = new ArrayList<>();
        try (ResultSet rs = getJdbcHelper().executeSelect(sql, where.params())) {
            while (rs.next()) {
                // Reads the three counts and release_status by alias, so it only fits SQL built on
                // GENERAL_BUILD_COLUMNS.
                builds.add(GeneralBuild.builder()
                        .buildId(rs.getLong("build_id"))
                        .buildName(rs.getString("build_name"))
                        .buildNumber(rs.getString("build_number"))
                        .buildDate(rs.getLong("build_date"))
                        .buildRepo(rs.getString("repo"))
                        .ciUrl(rs.getString("ci_url"))
                        .status(rs.getString("release_status"))
                        .numOfModules(rs.getInt("num_modules"))
                        .numOfArtifacts(rs.getInt("num_artifacts"))
                        .numOfDependencies(rs.getInt("num_dependencies"))
                        .build());
            }
        }
        return builds;
    }

    @NonNull
    private List<BuildId> selectBuildIds(@NonNull String sql, @NonNull Where where) throws SQLException {
        List<BuildId> buildIds = new ArrayList<>();
        try (ResultSet rs = getJdbcHelper().executeSelect(sql, where.params())) {
            while (rs.next()) {
                // Maps the five BUILD_COLUMNS in their fixed order for the BuildIdImpl
                // constructor.
                buildIds.add(new BuildIdImpl(rs.getLong("build_id"), rs.getString("build_name"),
                        rs.getString("build_number"), rs.getLong("build_date"), rs.getString("repo")));
            }
        }
        return buildIds;
    }

    @NonNull
    private List<BuildNameAndRepo> selectNamesAndRepos(@NonNull Where where, @NonNull String paging)
            throws SQLException {
        // The paging string goes after ORDER BY, and its parameters were already appended to the
        // Where by the caller.
        String sql = "SELECT DISTINCT b.build_name, b.repo FROM builds b " + where.sql()
                + " ORDER BY b.build_name, b.repo " + paging;
        List<BuildNameAndRepo> names = new ArrayList<>();
        try (ResultSet rs = getJdbcHelper().executeSelect(sql, where.params())) {
            while (rs.next()) {
                names.add(new BuildNameAndRepo(rs.getString("build_name"), rs.getString("repo")));
            }
        }
        return names;
    }

    private int selectInt(@NonNull String sql, @NonNull Where where) throws SQLException {
        try (ResultSet rs = getJdbcHelper().executeSelect(sql, where.params())) {
            // Expects the selected value under the alias cnt; no row yields 0.
            return rs.next() ? rs.getInt("cnt") : 0;
        }
    }

    @NonNull
    private static BuildIdEntity toBuildIdEntity(@NonNull ResultSet rs) throws SQLException {
        // Same mapping as selectBuildIds but into the persistence entity type.
        return new BuildIdEntity(rs.getLong("build_id"), rs.getString("build_name"), rs.getString("build_number"),
                rs.getLong("build_date"), rs.getString("repo"));
    }

    @NonNull
    private static BuildRun toBuildRun(@NonNull ResultSet rs) throws SQLException {
        // The start time is turned from stored milliseconds into the text form of
        // BuildInfoUtils.formatBuildTime; the build id is not carried into BuildRun.
        return BuildRun.builder()
                .name(rs.getString("build_name"))
                .number(rs.getString("build_number"))
                .started(BuildInfoUtils.formatBuildTime(rs.getLong("build_date")))
                .buildRepo(rs.getString("repo"))
                .releaseStatus(rs.getString("release_status"))
                .releaseRepoKey(rs.getString("release_repo"))
                .build();
    }

    @NonNull
    private static Where buildCoordinates(@Nullable String buildName, @Nullable String buildNumber,
            @Nullable Long buildStarted, @Nullable String buildRepo) {
        // Each given value adds one equality condition in this fixed order, so the parameters line
        // up with the placeholders.
        Where where = new Where();
        if (buildName != null) {
            where.and("b.build_name = ?", buildName);
        }
        if (buildNumber != null) {
            where.and("b.build_number = ?", buildNumber);
        }
        if (buildStarted != null) {
            where.and("b.build_date = ?", buildStarted);
        }
        if (buildRepo != null) {
            where.and("b.repo = ?", buildRepo);
        }
        return where;
    }

    private static void addDateWindow(@NonNull Where where, @NonNull BuildsSearchFilter filter) {
        // Strictly before and after, so the window excludes both bounds.
        if (filter.getBefore() > 0) {
            where.and("b.build_date < ?", filter.getBefore());
        }
        if (filter.getAfter() > 0) {
            where.and("b.build_date > ?", filter.getAfter());
        }
    }

    private static void addRepoAndSearchStr(@NonNull Where where, @NonNull ContinueBuildFilter filter) {
        // Blank repo or search text adds no condition, so both default to all.
        if (StringUtils.isNotBlank(filter.getBuildRepo())) {
            where.and("b.repo = ?", filter.getBuildRepo());
        }
        // The search text goes through the same lowering and escaping as in
        // findLatestBuildIds(BuildsSearchFilter).
        if (StringUtils.isNotBlank(filter.getSearchStr())) {
            where.and("LOWER(b.build_name) LIKE ? ESCAPE '\\'", containsPattern(filter.getSearchStr()));
        }
    }

    /**
     * Adds "row after {@code values} in the order of {@code columns}", written out for portability. Keys from the
     * first null value on are left out.
     */
    private static void addKeyset(@NonNull Where where, @NonNull List<String> columns, @NonNull List<Object> values,
            boolean asc) {
        // Counts the leading non-null values; e.g. (100, null, "r") gives a size of 1, so only the
        // first column takes part.
        int size = 0;
        while (size < columns.size() && values.get(size) != null) {
            size++;
        }
        // No usable leading value means no keyset condition at all, so paging restarts from the
        // first row.
        if (size == 0) {
            return;
        }
        String op = asc ? ">" : "<";
        List<String> alternatives = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        // Builds the lexicographic "greater than" as an OR of prefixes: columns (date, name,
        // repo), values (100, "x", "r"), ascending give (date > ?) OR (date = ? AND name > ?) OR
        // (date = ? AND name = ? AND repo > ?), with parameters 100, 100, x, 100, x, r.
        for (int i = 0; i < size; i++) {
            List<String> parts = new ArrayList<>();
            for (int j = 0; j < i; j++) {
                parts.add(columns.get(j) + " = ?");
                params.add(values.get(j));
            }
            parts.add(columns.get(i) + " " + op + " ?");
            params.add(values.get(i));
            alternatives.add("(" + String.join(" AND ", parts) + ")");
        }
        where.and("(" + String.join(" OR ", alternatives) + ")", params.toArray());
    }

    @NonNull
    private static String orderBy(@NonNull List<String> columns, boolean asc) {
        // The same direction is applied to every column, matching the single comparison operator
        // that addKeyset uses.
        String direction = asc ? " ASC" : " DESC";
        return String.join(", ", columns.stream().map(column -> column + direction).toList());
    }

    /**
     * ORDER BY of the search filters: whitelisted column, then direction (default newest first), then build id.
     */
    @NonNull
    private static String searchOrder(@NonNull BuildsSearchFilter filter) {
        // Matched case-insensitively against fixed aliases; null or any other value sorts by start
        // date, so caller text never reaches the SQL.
        String column = switch (StringUtils.defaultString(filter.getOrderBy()).toLowerCase(Locale.ROOT)) {
            case "name", "build_name", "buildname" -> "b.build_name";
            case "number", "build_number", "buildnumber" -> "b.build_number";
            default -> "b.build_date";
        };
        // Only "asc", after trimming and ignoring case, ascends; null or anything else is DESC,
        // and build_id follows the same direction.
        String direction = "asc".equalsIgnoreCase(StringUtils.trim(filter.getSortOrder())) ? "ASC" : "DESC";
        return column + " " + direction + ", b.build_id " + direction;
    }

    private static boolean isAscending(@NonNull ContinueBuildFilter filter) {
        // A null direction ascends only for name order, so dates and numbers default to newest or
        // highest first.
        if (filter.getDirection() == null) {
            return "BUILD_NAME".equals(orderByName(filter));
        }
        return filter.getDirection() == Direction.ASC;
    }

    @NonNull
    private static String orderByName(@NonNull ContinueBuildFilter filter) {
        // A null order is reported as BUILD_DATE, which the callers' switch and if also treat as
        // the default.
        return filter.getOrderBy() == null ? "BUILD_DATE" : filter.getOrderBy().name();
    }

    private static long limitOf(@NonNull ContinueBuildFilter filter) {
        // A null limit becomes 0, which paging() treats as no limit.
        return filter.getLimit() == null ? 0 : filter.getLimit();
    }

    @Nullable
    private static Long startedMillis(@NonNull BuildId buildId) {
        // Converts to epoch milliseconds, the unit of build_date; null when the build carries no
        // date.
        Date startedDate = buildId.getStartedDate();
        return startedDate == null ? null : startedDate.getTime();
    }

    /**
     * OFFSET / FETCH clause; a limit of 0 or less means no limit.
     */
    @NonNull
    private static String paging(@NonNull Where where, long offset, long limit) {
        // Writes straight into the Where's parameter list, so it must run after every condition is
        // added and its text must be placed after the WHERE clause. E.g. offset 20 and limit 10
        // give "OFFSET ? ROWS FETCH FIRST ? ROWS ONLY" with 20 then 10 appended; offset 0 and
        // limit 0 give an empty string and no parameters.
        StringBuilder sql = new StringBuilder();
        if (offset > 0) {
            sql.append("OFFSET ? ROWS ");
            where.params.add(offset);
        }
        if (limit > 0) {
            sql.append("FETCH FIRST ? ROWS ONLY");
            where.params.add(limit);
        }
        return sql.toString();
    }

    @NonNull
    private static String containsPattern(@NonNull String text) {
        // Lowers with Locale.ROOT so the result does not depend on the default locale, escapes
        // LIKE wildcards in the text and wraps it for a substring match.
        return "%" + BuildsDaoUtils.escapeLike(text.toLowerCase(Locale.ROOT)) + "%";
    }

    @NonNull
    private static List<Long> distinct(@NonNull List<Long> ids) {
        // Removes repeated ids while keeping first-seen order; a null or empty list becomes an
        // empty list.
        return CollectionUtils.isEmpty(ids) ? List.of() : new ArrayList<>(new LinkedHashSet<>(ids));
    }

    @NonNull
    private JdbcHelper getJdbcHelper() {
        // Fetched on every call rather than cached in a field.
        return bridgeToArtifactory.getJdbcHelper();
    }

    @NonNull
    private DbType getDatabaseType() {
        // Only insertBuildRelToReleaseBundle reads it, to choose between the PostgreSQL upsert and
        // the lookup-then-insert path.
        return bridgeToArtifactory.getDatabaseType();
    }

    /**
     * AND-ed conditions of a WHERE clause with their parameters, in placeholder order.
     */
    private static final class Where {
        /**
         * Conditions and parameters grow together, so the parameter order must match the order of
         * the ? placeholders across all added conditions and any paging clause.
         */
        private final List<String> conditions = new ArrayList<>();
        private final List<Object> params = new ArrayList<>();

        /**
         * A condition may carry no parameters, as the fixed anti-join does, or several, as a
         * keyset group does; a list passed for a (#) placeholder stays one parameter.
         */
        @NonNull
        Where and(@NonNull String condition, Object... conditionParams) {
            conditions.add(condition);
            params.addAll(Arrays.asList(conditionParams));
            return this;
        }

        @NonNull
        String sql() {
            // An empty Where renders as an empty string, so callers can concatenate it without
            // checking.
            return conditions.isEmpty() ? "" : "WHERE " + String.join("\n  AND ", conditions);
        }

        @NonNull
        Object[] params() {
            // Returns a fresh array, so later additions by paging() only show up if this is called
            // after them.
            return params.toArray();
        }
    }
}
