/*
 * Tests BuildDatabaseService against a real PostgreSQL schema that is created once, shared through
 * static fields by the single test, and dropped at the end. Setup loads two SQL scripts and builds
 * the DAOs and the service around a proxy bridge, which answers only the calls this code needs.
 * The test moves one run through checksum filling, insert, every finder, the detail tabs, a
 * release-bundle link that must survive re-storing, and deletion. Each step relies on the rows the
 * earlier steps left, so the order of the steps matters.
 */
package com.jalrenor.build.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildChecksumType;
import com.jalrenor.build.acl.model.BuildId;
import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.model.BuildSearchCriteria;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.model.BuildsSearchFilter;
import com.jalrenor.build.acl.model.GeneralBuild;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.dao.BuildArtifactsDao;
import com.jalrenor.build.dao.BuildDependenciesDao;
import com.jalrenor.build.dao.BuildModulesDao;
import com.jalrenor.build.dao.BuildsDao;
import com.jalrenor.build.model.BuildIdImpl;
import com.jalrenor.build.model.BuildNumberRecord;
import com.jalrenor.build.model.api.ContinueBuildFilter;
import com.jalrenor.build.model.api.ModuleArtifact;
import com.jalrenor.build.model.api.PublishedModule;
import com.jalrenor.build.model.api.diff.BuildParams;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jfrog.build.api.Artifact;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.Dependency;
import org.jfrog.build.api.Module;
import org.jfrog.build.api.builder.PromotionStatusBuilder;
import org.jfrog.commons.continues.util.Direction;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Adds a build through {@link BuildDatabaseService}, finds it through the service's finders and deletes it, on
 * PostgreSQL in a fresh schema of its own (settings {@code db.url}, {@code db.user}, {@code db.password}).
 */
class BuildDatabaseServiceTest {
    private static final String REPO = "artifactory-build-info";
    private static final String NAME = "db-test";
    /**
     * This is the run's start in epoch millis. The test passes it to the service both as millis
     * and as formatted text, and both must find the same run.
     */
    private static final long STARTED = 1714558530123L;
    /**
     * These tables must all be empty once the run and its release-bundle link are deleted.
     */
    private static final List<String> TABLES = List.of("builds", "build_props", "build_promotions", "build_modules",
            "build_artifacts", "build_dependencies", "build_release_bundles");

    /**
     * The nanoTime suffix gives each test run a schema name of its own, so runs on one database do
     * not see each other's tables.
     */
    private static final String SCHEMA = "build_db_test_" + System.nanoTime();
    private static PGSimpleDataSource dataSource;
    private static BuildDatabaseService service;
    private static BuildsDao buildsDao;

    @BeforeAll
    static void setUp() throws Exception {
        // Without -Ddb.url the test uses a local database called test.
        String url = System.getProperty("db.url", "jdbc:postgresql://localhost:5432/test");
        dataSource = new PGSimpleDataSource();
        // currentSchema is added with "?" or "&", depending on whether the URL already has
        // parameters. This way each connection from this data source resolves unqualified table
        // names in the test schema.
        dataSource.setURL(url + (url.contains("?") ? "&" : "?") + "currentSchema=" + SCHEMA);
        dataSource.setUser(System.getProperty("db.user", "postgres"));
        dataSource.setPassword(System.getProperty("db.password", ""));
        // The schema is created before the scripts run, so the unqualified tables in the scripts
        // go into it. The test later writes to nodes and node_props, so the scripts must create
        // those tables.
        try (Connection con = dataSource.getConnection(); Statement st = con.createStatement()) {
            st.execute("CREATE SCHEMA " + SCHEMA);
            st.execute(resource("/builds-schema.sql"));
            st.execute(resource("/host-schema.sql"));
        }
        JdbcHelper jdbcHelper = new JdbcHelper(dataSource);
        // The proxy implements only the bridge methods handled below. Any other call throws
        // UnsupportedOperationException naming the method, so a new bridge call made by the
        // service shows up as a failure.
        BuildBridgeToArtifactory bridge = (BuildBridgeToArtifactory) Proxy.newProxyInstance(
                BuildDatabaseServiceTest.class.getClassLoader(), new Class<?>[]{BuildBridgeToArtifactory.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getJdbcHelper" -> jdbcHelper;
                    case "getDatabaseType" -> DbType.POSTGRESQL;
                    case "getCurrentUsername" -> "tester";
                    // A bulk size of 2 makes the inserts, look-ups and deletes run in several chunks
                    case "getArtifactoryProperty" -> args[1] == Boolean.class ? Boolean.FALSE : Integer.valueOf(2);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        // The DAOs share one bridge and one config service, so they all see the same answers to
        // property lookups.
        BuildSysConfigService sysConfig = new BuildSysConfigService(bridge);
        buildsDao = new BuildsDao(bridge, sysConfig);
        service = new BuildDatabaseService(bridge, buildsDao, new BuildModulesDao(bridge, sysConfig),
                new BuildArtifactsDao(bridge, sysConfig), new BuildDependenciesDao(bridge, sysConfig));
    }

    @AfterAll
    static void tearDown() throws Exception {
        // CASCADE drops the tables together with the schema. It runs after the test whether or not
        // the test passed.
        try (Connection con = dataSource.getConnection(); Statement st = con.createStatement()) {
            st.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        }
    }

    /**
     * This is one long test because each block relies on the rows the blocks before it stored,
     * changed or deleted.
     */
    @Test
    void addFindAndDeleteBuild() throws Exception {
        // A stored file carrying the build properties, whose md5 the build does not give
        update("INSERT INTO nodes (node_id, node_type, repo, node_path, node_name, created, modified, updated,"
                + " bin_length, sha1_actual, md5_actual) VALUES (1, 1, 'libs-release-local', 'org/app/1.0',"
                + " 'app-1.0.jar', 0, 0, 0, 10, 'sha1-app', 'md5-app')");
        // These three properties tie node 1 to run db-test/7 at STARTED.
        update("INSERT INTO node_props (node_id, prop_key, prop_value) VALUES (1, 'build.name', '" + NAME + "'),"
                + " (1, 'build.number', '7'), (1, 'build.timestamp', '" + STARTED + "')");

        Build build = newBuild();
        // The jar was built with a null md5. After the call it holds node 1's md5_actual.
        service.populateMissingChecksums(build);
        assertEquals("md5-app", build.getModules().getFirst().getArtifacts().getFirst().getMd5());
        BuildWrapper wrapper = new BuildWrapper(build, REPO);
        // Nothing is stored yet, so the run must not exist.
        assertFalse(service.exists(wrapper));
        service.addBuild(wrapper);

        // Existence and single runs
        String started = build.getStarted();
        assertTrue(service.exists(wrapper));
        assertEquals(REPO, service.getBuildStoringRepo(NAME, "7", started));
        BuildRun run = service.getBuildRun(NAME, "7", started);
        assertNotNull(run);
        assertEquals("Released", run.getReleaseStatus());
        assertEquals("libs-release-local", run.getReleaseRepoKey());
        // Giving the start as millis finds the same run as giving it as text.
        assertEquals(run, service.getBuildRun(NAME, "7", STARTED));
        assertEquals(run, service.getLatestBuildRun(NAME, "7", REPO));

        // Finders used by the REST, search, cleanup and UI resources
        assertEquals(Set.of(run), service.findBuildsByName(NAME, REPO));
        assertEquals(List.of(run), service.getLatestBuildsByName(REPO));
        // Numbers 5 and 6 were never stored, so only run 7 comes back.
        assertEquals(Set.of(run), service.findBuildsByNameAndNumbers(NAME, List.of("5", "6", "7"), REPO));
        // "sha1-lib" is the sha1 of dependency org.lib:c:1 in the lib module, so the search by
        // dependency checksum reaches this run.
        assertEquals(Set.of(run), service.findBuildsForChecksum(BuildSearchCriteria.DEPENDENCIES,
                BuildChecksumType.SHA1, "sha1-lib", REPO));
        assertEquals(NAME, service.getBuildNames(List.of(REPO), "db-*", 0, 10).getFirst().getName());
        // The creator comes from getCurrentUsername on the proxy bridge, and the start comes back
        // as millis.
        List<BuildNumberRecord> numbers = service.getBuildNumbers(REPO, NAME, Long.MAX_VALUE, false, 0, 1000, 20);
        assertEquals(1, numbers.size());
        assertEquals("tester", numbers.getFirst().getCreatedBy());
        assertEquals(STARTED, numbers.getFirst().getStarted());

        // The name filter "DB-T" is in upper case yet finds "db-test", so the match ignores case
        // and only needs part of the name.
        ContinueBuildFilter page = new ContinueBuildFilter(null, 10L, ContinueBuildFilter.OrderBy.BUILD_DATE,
                Direction.DESC, "DB-T", "");
        List<BuildId> latest = service.getLatestBuildIDsPaging(page);
        assertEquals(1, latest.size());
        assertInstanceOf(BuildIdImpl.class, latest.getFirst());
        assertEquals(1, service.getDistinctBuildNamesCount(page));
        // The only build on the first page becomes the continue point, so the next page is empty.
        page.setContinueBuildId(latest.getFirst());
        assertTrue(service.getLatestBuildIDsPaging(page).isEmpty());

        // The app module has 2 artifacts and 1 dependency, and the lib module has 1 artifact and 2
        // dependencies. That gives 2 modules, 3 artifacts and 3 dependencies, and the status comes
        // from the promotion added in newBuild.
        GeneralBuild history = service.getBuildForName(NAME, REPO, new ContinueBuildFilter()).getFirst();
        assertEquals(List.of("Released", 2, 3, 3), List.of(history.getStatus(), history.getNumOfModules(),
                history.getNumOfArtifacts(), history.getNumOfDependencies()));
        BuildsSearchFilter search = BuildsSearchFilter.builder().name(NAME).buildRepo(REPO).limit(10).build();
        assertEquals(STARTED, service.getBuildNumbersByBuildName(search).getFirst().getBuildDate());

        // Build detail tabs
        List<PublishedModule> modules = service.getPublishedModules(NAME, "7", String.valueOf(STARTED), REPO);
        // Each PublishedModule here holds the module id, its artifact count and its dependency
        // count, in the order the modules were set on the build.
        assertEquals(List.of(new PublishedModule("org.app:app:1.0", 2, 1), new PublishedModule("org.app:lib:1.0", 1, 2)),
                modules);
        // The jar is matched to node 1, so its repository key and its node_path/node_name come
        // back.
        ModuleArtifact artifact = service.getModuleArtifact(NAME, "7", "org.app:app:1.0", String.valueOf(STARTED),
                REPO, false).getFirst();
        assertEquals(List.of("libs-release-local", "org/app/1.0/app-1.0.jar"), List.of(artifact.getRepoKey(),
                artifact.getPath()));
        // The two scopes come back joined by a comma, in the order the LinkedHashSet kept them.
        assertEquals("compile,runtime", service.getModuleDependency(NAME, "7", "org.app:app:1.0",
                String.valueOf(STARTED), REPO).getFirst().getScope());
        // The start is passed as a millis string, and the build is looked up by name, number and
        // repository.
        BuildParams params = new BuildParams(null, "7", null, null, String.valueOf(STARTED), NAME, REPO);
        // Only java.version counts as a build property here; the buildInfo.env. entry is kept
        // apart.
        assertEquals(List.of("java.version"), service.getBuildPropsData(params).stream().map(p -> p.getKey()).toList());
        params.setIsEnvProps(true);
        // Asking for environment properties returns the entry set as buildInfo.env.HOME.
        assertEquals("/home/ci", service.getBuildPropsData(params).getFirst().getValue());

        // A release bundle link outlives a re-stored JSON; detaching removes it
        buildsDao.insertBuildRelToReleaseBundle(buildsDao.findBuildId(NAME, "7", STARTED), "rb-repo", "rb", "1");
        // The run is deleted and stored again, and the release-bundle link written just before
        // must still be reported afterwards.
        service.deleteBuild(NAME, "7", started, REPO);
        service.addBuild(wrapper);
        assertEquals("rb", service.getBuildNumbers(REPO, NAME, Long.MAX_VALUE, false, 0, 10, 20).getFirst()
                .getBundles().getFirst().getBundleName());
        // With the fourth argument set to true, the same query returns nothing for this run.
        assertTrue(service.getBuildNumbers(REPO, NAME, Long.MAX_VALUE, true, 0, 10, 20).isEmpty());
        // Exactly one link row is removed. This must happen before the final check, because
        // build_release_bundles is among TABLES.
        assertEquals(1, buildsDao.deleteBuildRelToReleaseBundle("rb-repo", "rb", "1"));

        // Deleting the run leaves no row behind
        service.deleteBuildFromBuildRun(service.getBuildRun(NAME, "7", started));
        assertNull(service.getBuildRun(NAME, "7", started));
        // Every table is checked, so leftovers in props, promotions, modules, artifacts or
        // dependencies make the test fail.
        for (String table : TABLES) {
            assertEquals(0, count(table), table);
        }
    }

    /**
     * The build has two modules. One of its artifacts lacks an md5, and one property carries the
     * buildInfo.env. prefix, which the checksum and property steps of the test rely on.
     */
    private static Build newBuild() {
        Build build = new Build();
        build.setName(NAME);
        build.setNumber("7");
        build.setStarted(BuildInfoUtils.formatBuildTime(STARTED));
        build.setUrl("https://ci.example.org/job/7");
        Properties properties = new Properties();
        properties.setProperty("java.version", "21");
        properties.setProperty("buildInfo.env.HOME", "/home/ci");
        build.setProperties(properties);
        // This promotion supplies the "Released" status and the libs-release-local release
        // repository that the run reports.
        build.addStatus(new PromotionStatusBuilder("Released").repository("libs-release-local").user("admin")
                .timestamp("2024-05-02T10:00:00.000+0000").build());
        build.setModules(List.of(
                module("org.app:app:1.0", List.of(artifact("app-1.0.jar", "sha1-app", null),
                        artifact("app-1.0.pom", "sha1-pom", "md5-pom")), List.of(dependency("org.lib:a:1", "sha1-a"))),
                module("org.app:lib:1.0", List.of(artifact("lib-1.0.jar", "sha1-lib-jar", "md5-lib-jar")),
                        List.of(dependency("org.lib:b:1", "sha1-b"), dependency("org.lib:c:1", "sha1-lib")))));
        return build;
    }

    private static Module module(String id, List<Artifact> artifacts, List<Dependency> dependencies) {
        Module module = new Module();
        module.setId(id);
        module.setArtifacts(artifacts);
        module.setDependencies(dependencies);
        return module;
    }

    private static Artifact artifact(String name, String sha1, String md5) {
        Artifact artifact = new Artifact();
        artifact.setName(name);
        // The type is the text after the last dot, for example "jar" for "app-1.0.jar". A name
        // without a dot would keep its whole name, because lastIndexOf returns -1 and the
        // substring starts at 0.
        artifact.setType(name.substring(name.lastIndexOf('.') + 1));
        artifact.setSha1(sha1);
        artifact.setMd5(md5);
        return artifact;
    }

    private static Dependency dependency(String id, String sha1) {
        Dependency dependency = new Dependency();
        dependency.setId(id);
        dependency.setType("jar");
        // The LinkedHashSet keeps compile before runtime, so the stored scope reads
        // "compile,runtime".
        dependency.setScopes(new java.util.LinkedHashSet<>(List.of("compile", "runtime")));
        dependency.setSha1(sha1);
        return dependency;
    }

    /**
     * Each statement runs on a fresh connection from the data source, which JDBC opens in
     * auto-commit mode. The inserted rows are therefore visible to the service's own connections.
     */
    private static void update(String sql) throws Exception {
        try (Connection con = dataSource.getConnection(); Statement st = con.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    private static int count(String table) throws Exception {
        try (Connection con = dataSource.getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            // COUNT(*) always returns exactly one row, so next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    private static String resource(String path) throws Exception {
        try (InputStream in = BuildDatabaseServiceTest.class.getResourceAsStream(path)) {
            // A missing resource fails here with its path, before readAllBytes would hit a null
            // stream.
            assertNotNull(in, path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
