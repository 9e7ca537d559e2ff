package com.jalrenor.build;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.bh.acl.producer.model.BundleInputBuild;
import com.jalrenor.build.StandInServer.User;
import com.jalrenor.build.acl.bridge.BuildFacade;
import com.jalrenor.build.acl.model.BuildChecksumType;
import com.jalrenor.build.acl.model.BuildImportSettings;
import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.model.BuildSearchCriteria;
import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.model.ProducedBy;
import com.jalrenor.build.acl.model.UsedBy;
import com.jalrenor.build.acl.util.BuildInfoUtils;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.artifactory.common.status.MutableStatusHolder;
import org.artifactory.exception.http.ForbiddenException;
import org.artifactory.standin.ArtifactoryStandIn;
import org.artifactory.standin.StandInSecurity;
import org.jfrog.build.api.Module;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import static org.apache.commons.codec.digest.DigestUtils.md5Hex;
import static org.apache.commons.codec.digest.DigestUtils.sha1Hex;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Appending modules and redirected uploads over HTTP, and the host's in-process calls on {@link BuildFacade}.
 */
class BuildHostCallsTest {

    /**
     * A single static server holds builds published by every test in the class.
     */
    @RegisterExtension
    static final StandInServer server = new StandInServer();

    /**
     * The default build-info repository. normaliseBuildRepoName(null) is expected to return it.
     */
    private static final String REPO = "artifactory-build-info";
    /**
     * Has a non-zero millisecond part, which the redirected upload must keep in the stored started
     * value.
     */
    private static final String STARTED = "2024-05-01T10:15:30.123+0000";
    private static final String LATER = "2024-05-02T08:00:00.000+0000";

    private final BuildFacade facade = server.bean(BuildFacade.class);
    private final StandInSecurity security = server.bean(ArtifactoryStandIn.class).getSecurity();

    @BeforeEach
    void callAsAdmin() {
        // Direct facade calls have no HTTP user, so they run as whichever user this sets.
        security.setCurrentUser(User.ADMIN.getName());
    }

    @Test
    void appendedModulesAreStoredInTheJsonAndTheRows() {
        publish("append-app", "1", STARTED);
        String extra = "[" + module("org.example:extra:1.0", "extra") + "]";

        // Appending to a number that was never published gives 404, and a developer gets 403. Only
        // the admin's request succeeds.
        assertEquals(404, server.post(User.ADMIN, "/api/build/append/append-app/9", extra).statusCode());
        assertEquals(403, server.post(User.DEVELOPER, "/api/build/append/append-app/1", extra).statusCode());
        assertEquals(204, server.post(User.ADMIN, "/api/build/append/append-app/1", extra).statusCode());

        // The published module from buildJson followed by the appended one. It is checked both in
        // the stored build JSON and in the published-modules view, which is addressed by the start
        // time and repository.
        List<String> expected = List.of("org.example:append-app:1", "org.example:extra:1.0");
        assertEquals(expected, ids(get("/api/build/append-app/1").path("buildInfo").path("modules"), "id"));
        assertEquals(expected, ids(get("/ui/builds/publishedModules/append-app/1/"
                + BuildInfoUtils.parseBuildTime(STARTED) + "?buildRepo=" + REPO).path("data"), "moduleId"));
    }

    @Test
    void redirectedUploadIsStoredAndRecorded() {
        // The upload is addressed by the build-info repository path derived from the name, number,
        // start time and repository.
        String path = "/api/build/buildUploadRedirect/"
                + BuildInfoUtils.generateBuildJsonRepoPath("redirect-app", "3", STARTED, REPO);
        byte[] json = buildJson("redirect-app", "3", STARTED).getBytes(StandardCharsets.UTF_8);

        // The reader is refused, and the check that follows confirms that nothing was stored.
        assertEquals(403, server.send(User.READER, "PUT", path, "application/octet-stream", json).statusCode());
        assertEquals(404, server.get(User.ADMIN, "/api/build/redirect-app/3").statusCode());

        assertEquals(204, server.send(User.ADMIN, "PUT", path, "application/octet-stream", json).statusCode());
        JsonNode buildInfo = get("/api/build/redirect-app/3").path("buildInfo");
        assertEquals(STARTED, buildInfo.path("started").asText());
        // The stored build records the admin who uploaded it.
        assertEquals("admin", buildInfo.path("artifactoryPrincipal").asText());
    }

    @Test
    void importReadsTheExportFolderAndReportsUnreadableFiles(@TempDir Path exportDir) throws Exception {
        publish("kept-app", "1", STARTED);
        // The export folder holds two valid build exports, one truncated XML file and one file
        // that is not a build.
        Path builds = Files.createDirectories(exportDir.resolve("builds/imported-app"));
        Files.writeString(builds.resolve("build-1.xml"), exportXml("imported-app", "1", STARTED));
        Files.writeString(builds.resolve("build-2.xml"), exportXml("imported-app", "2", LATER));
        Files.writeString(builds.resolve("build-broken.xml"), "<build><buildName>broken</buildName>");
        Files.writeString(builds.resolve("notes.xml"), "not a build export");

        // With hybrid set, the existing kept-app survives beside both imported runs. The export
        // has two unreadable files, but one error is expected.
        assertEquals(1, importErrors(exportDir, true));
        assertEquals(2, facade.searchBuildsByName("imported-app", REPO).size());
        assertEquals(1, facade.searchBuildsByName("kept-app", REPO).size());

        // Without hybrid, the import replaces what was there: only imported-app is listed and
        // kept-app is gone.
        assertEquals(1, importErrors(exportDir, false));
        assertEquals(List.of("imported-app"), facade.getBuildNames(REPO));
        assertEquals(404, server.get(User.ADMIN, "/api/build/kept-app/1").statusCode());
        JsonNode imported = get("/api/build/imported-app/2").path("buildInfo");
        // The imported JSON came from the json element of exportXml, so its module id follows
        // buildJson.
        assertEquals(List.of("org.example:imported-app:2"), ids(imported.path("modules"), "id"));
    }

    @Test
    void releaseBundlesShowInSearchAndCleanupNumbers() {
        publish("bundled-app", "1", STARTED);
        publish("bundled-app", "2", LATER);

        // Only run 2 is linked to the bundle.
        facade.attachReleaseBundle(new BundleInputBuild("bundled-app", "2", LATER, REPO), "demo-release-bundles",
                "bundle", "1.0");

        JsonNode found = get("/ui/builds/search?name=bundled-app").path("builds").get(0);
        assertEquals("2", found.path("lastBuildNumber").asText());
        assertEquals(List.of("demo-release-bundles"), ids(found.path("releaseBundles"), "repoKey"));
        // Excluding bundled runs leaves run 1. Without the exclusion, numbers come oldest first,
        // so index 1 is run 2 with its bundle.
        assertEquals(List.of("1"), ids(cleanup("bundled-app", true), "buildNumber"));
        assertEquals(List.of("demo"), ids(cleanup("bundled-app", false).get(1).path("bundles"), "projectKey"));

        // After the link is removed, both runs qualify again and the search shows no bundles.
        facade.detachReleaseBundle("demo-release-bundles", "bundle", "1.0");
        assertEquals(List.of("1", "2"), ids(cleanup("bundled-app", true), "buildNumber"));
        assertEquals(0, get("/ui/builds/search?name=bundled-app").path("builds").get(0).path("releaseBundles").size());
    }

    @Test
    void lookUpsFindPublishedBuilds() {
        publish("lookup-app", "1", STARTED);
        publish("lookup-app", "2", LATER);
        // module() derives the checksums from the build name, not the number, so both runs share
        // them. That is why the checksum lookup below finds 2 builds.
        String jar = sha1Hex("lookup-app-jar");
        String dependency = sha1Hex("lookup-app-dep");

        BuildWrapper build = facade.getBuild(facade.getBuildRun("lookup-app", "1", STARTED, REPO));
        assertEquals("org.example:lookup-app:1", build.getBuild().getModules().getFirst().getId());
        assertTrue(facade.isBuildExistsInDb(build));
        // An unknown number yields null rather than an exception.
        assertNull(facade.getBuildRun("lookup-app", "3", STARTED, REPO));
        // The name search lists the newest run first, while the produced and dependant lookups
        // list run 1 first.
        assertEquals(List.of("2", "1"), numbers(facade.searchBuildsByName("lookup-app", REPO)));
        assertEquals(List.of("2"), numbers(facade.searchBuildsByNameAndNumber("lookup-app", "2", REPO)));
        assertEquals(2, facade.searchBuildsByNameInternally("lookup-app").size());
        assertTrue(facade.getBuildNames(REPO).contains("lookup-app"));
        assertEquals(2, facade.findBuildsForChecksum(BuildSearchCriteria.ARTIFACTS, BuildChecksumType.SHA1, jar, REPO)
                .size());
        // The jar checksum is not among the dependencies, so nothing is found even with no
        // checksum type.
        assertTrue(facade.findBuildsForChecksum(BuildSearchCriteria.DEPENDENCIES, null, jar, REPO).isEmpty());
        assertEquals(List.of("1", "2"), facade.retrieveProducedBuilds(jar, null).map(ProducedBy::getNumber).toList());
        assertEquals(List.of("1", "2"), facade.retrieveDependantBuilds(dependency, null).map(UsedBy::getNumber)
                .toList());
        // Anonymous sees none of the builds that use the dependency.
        assertEquals(0, as(User.ANONYMOUS, () -> facade.retrieveDependantBuilds(dependency, null).count()));
    }

    @Test
    void permissionChecksFollowTheUsersRights() {
        publish("guarded-app", "1", STARTED);

        assertTrue(as(User.READER, () -> facade.canReadBuild("guarded-app", "1", REPO)));
        assertTrue(as(User.READER, () -> facade.isBuildBasicRead("guarded-app", REPO)));
        assertFalse(as(User.READER, () -> facade.canUploadBuild("guarded-app", "1", REPO)));
        assertTrue(as(User.DEVELOPER, () -> facade.canUploadBuild("guarded-app", "1", REPO)));
        // As admin, a number that was never published reads as false.
        assertFalse(facade.canReadBuild("guarded-app", "2", REPO));
        assertFalse(as(User.ANONYMOUS, () -> facade.isBuildBasicRead("guarded-app", "1", STARTED, REPO)));
        // For anonymous, looking up an existing run throws ForbiddenException instead of returning
        // the run.
        assertThrows(ForbiddenException.class,
                () -> as(User.ANONYMOUS, () -> facade.getBuildRun("guarded-app", "1", STARTED, REPO)));
    }

    @Test
    void hostUpdatesAndDeletesBuilds() {
        publish("changed-app", "1", STARTED);
        BuildRun run = facade.getBuildRun("changed-app", "1", STARTED, REPO);
        // Modules are added to the fetched wrapper in place and saved with updateBuild. The same
        // run then has 2 modules and is still a single run.
        BuildWrapper wrapper = facade.getBuild(run);
        Module added = new Module();
        added.setId("org.example:added:1.0");
        wrapper.getBuild().getModules().add(added);
        facade.updateBuild(wrapper);

        assertEquals(2, facade.getBuild(run).getBuild().getModules().size());
        assertEquals(1, facade.searchBuildsByName("changed-app", REPO).size());

        MutableStatusHolder status = new MutableStatusHolder();
        // Afterwards the status must hold no error, the name search is empty and the build JSON
        // path returns 404.
        facade.deleteBuild(run, status, false);
        assertFalse(status.isError(), String.valueOf(status.getLastError()));
        assertTrue(facade.searchBuildsByName("changed-app", REPO).isEmpty());
        assertEquals(404, server.get(User.ADMIN, "/" + BuildInfoUtils.generateBuildJsonRepoPath(run)).statusCode());
    }

    @Test
    void buildInfoRepositoryCreatedAfterStartIsKnownAndCounted() {
        // Taken before publishing so the final check is relative to builds other tests left
        // behind.
        int total = facade.getTotalBuildsCount();
        // demo-build-info is not yet a build-info repository. The publishes to project demo below
        // are expected to make it known.
        assertFalse(facade.isBuildInfoRepo("demo-build-info"));
        assertEquals(REPO, facade.normaliseBuildRepoName(null));
        assertThrows(IllegalArgumentException.class, () -> facade.getBuildInfoRepoKeyByProject("nope", true));

        publish("demo-app", "1", STARTED, "?project=demo");
        publish("demo-app", "2", LATER, "?project=demo");

        assertTrue(facade.isBuildInfoRepo("demo-build-info"));
        assertTrue(facade.getAllBuildInfoRepos().containsAll(List.of(REPO, "demo-build-info")));
        assertEquals("demo-build-info", facade.getPreferredBuildRepo(null, "demo"));
        // Two runs but one build name, so the unique count is 1.
        assertEquals(2, facade.getBuildsCountByRepoKey("demo-build-info"));
        assertEquals(1, facade.getUniqueBuildsCountByRepoKey("demo-build-info"));
        assertEquals(total + 2, facade.getTotalBuildsCount());
        assertEquals(200, server.get(User.ADMIN, "/api/build/demo-app/2?buildRepo=demo-build-info").statusCode());
    }

    /**
     * Imports exportDir into the facade, with hybrid chosen by the caller, and returns how many
     * errors the status holder collected.
     */
    private int importErrors(Path exportDir, boolean hybrid) {
        MutableStatusHolder status = new MutableStatusHolder();
        facade.importBuilds(new BuildImportSettings(status, exportDir.toFile(), hybrid, false, false));
        return status.getErrors().size();
    }

    /**
     * Posts a cleanup query for project default, with startedBefore set to the current time so
     * every run qualifies. Returns the numbers array.
     */
    private static JsonNode cleanup(String name, boolean excludeInReleaseBundles) {
        HttpResponse<String> response = server.post(User.ADMIN, "/ui/build_cleanup/numbers", Map.of("project",
                "default", "buildName", name, "startedBefore", System.currentTimeMillis(),
                "excludeInReleaseBundles", excludeInReleaseBundles));
        assertEquals(200, response.statusCode(), response.body());
        return StandInServer.json(response).path("numbers");
    }

    /**
     * Requires a 200 response and returns the parsed body.
     */
    private static JsonNode get(String path) {
        HttpResponse<String> response = server.get(User.ADMIN, path);
        assertEquals(200, response.statusCode(), response.body());
        return StandInServer.json(response);
    }

    private static List<String> numbers(Collection<BuildRun> runs) {
        return runs.stream().map(BuildRun::getNumber).toList();
    }

    /**
     * Collects the text of one field from each array element, in order.
     */
    private static List<String> ids(JsonNode items, String field) {
        List<String> ids = new ArrayList<>();
        items.forEach(item -> ids.add(item.path(field).asText()));
        return ids;
    }

    private <T> T as(User user, Supplier<T> action) {
        // A user with no name runs as StandInSecurity.ANONYMOUS.
        return security.runAs(user.getName() == null ? StandInSecurity.ANONYMOUS : user.getName(), action);
    }

    /**
     * With no query the build goes to the default repository, and "?project=demo" sends it to that
     * project's repository.
     */
    private static void publish(String name, String number, String started, String... query) {
        HttpResponse<String> response = server.put(User.ADMIN, "/api/build" + String.join("", query),
                buildJson(name, number, started));
        assertEquals(204, response.statusCode(), response.body());
    }

    private static String exportXml(String name, String number, String started) {
        // Wraps the same build JSON as an export entry, with the name, number, start time and
        // repository alongside it.
        return ("<build><buildName>%s</buildName><buildNumber>%s</buildNumber><buildStarted>%s</buildStarted>"
                + "<buildRepo>%s</buildRepo><json>%s</json></build>")
                .formatted(name, number, started, REPO, buildJson(name, number, started));
    }

    /** A build with one module, whose checksums follow the build name. */
    private static String buildJson(String name, String number, String started) {
        // The module id is org.example:name:number, and the checksums use the name as prefix.
        return """
                {"version": "1.0.1", "name": "%s", "number": "%s", "started": "%s", "modules": [%s]}
                """.formatted(name, number, started, module("org.example:" + name + ":" + number, name));
    }

    private static String module(String id, String prefix) {
        // For prefix "lookup-app", the artifact is lookup-app.jar with the SHA-1 and MD5 of
        // "lookup-app-jar", and the dependency has those of "lookup-app-dep".
        return """
                {"id": "%s", "type": "maven",
                 "artifacts": [{"name": "%s.jar", "sha1": "%s", "md5": "%s"}],
                 "dependencies": [{"id": "org.slf4j:slf4j-api:2.0.17", "sha1": "%s", "md5": "%s"}]}
                """.formatted(id, prefix, sha1Hex(prefix + "-jar"), md5Hex(prefix + "-jar"),
                sha1Hex(prefix + "-dep"), md5Hex(prefix + "-dep"));
    }
}
