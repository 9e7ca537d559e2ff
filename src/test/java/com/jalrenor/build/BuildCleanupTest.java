/*
 * Tests the project-scoped build cleanup endpoints under /ui/build_cleanup: listing build names,
 * listing old build numbers with their release bundles, and deleting a build run with its
 * artifacts. All builds, artifacts and the release bundle link are created once, as admin, before
 * any test runs, and each test then calls the endpoints mostly as the developer. The delete test
 * changes that shared data, because it removes the artifacts and the tidy-del run. The private
 * helpers build the request JSON and read the delete result, so each test keeps only its requests
 * and expected values.
 */
package com.jalrenor.build;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.bh.acl.producer.model.BundleInputBuild;
import com.jalrenor.build.StandInServer.User;
import com.jalrenor.build.acl.bridge.BuildFacade;
import com.jalrenor.build.acl.util.BuildInfoUtils;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Cleanup of old builds by a project admin: the developer administers project demo (not ops), whose builds are
 * published with {@code ?project=demo} into demo-build-info. Build tidy-app 1 is part of a release bundle. Build tidy-del 1 has an
 * artifact in libs-release-local, which the developer may not delete, and one in the project's demo-libs-local.
 */
class BuildCleanupTest {

    /**
     * Static, so a single server and its stored builds serve every test method in the class.
     */
    @RegisterExtension
    static final StandInServer server = new StandInServer();

    /**
     * The three runs of tidy-app start one day apart. Run i+1 gets STARTED[i], and STARTED[2] also
     * serves as the startedBefore cutoff.
     */
    private static final String[] STARTED = {"2024-03-01T08:00:00.000+0000", "2024-03-02T08:00:00.000+0000",
            "2024-03-03T08:00:00.000+0000"};
    /**
     * The first path segment is the repository key and the rest is the path inside it. artifact()
     * splits the path there.
     */
    private static final String JAR = "libs-release-local/org/example/tidy/1.0/tidy-1.0.jar";
    private static final String ZIP = "demo-libs-local/org/example/tidy/1.0/tidy-1.0.zip";
    /**
     * The lengths of the two contents give the expected byte counts: 8 for the jar and 16 for the
     * zip, so 24 for both.
     */
    private static final String JAR_CONTENT = "tidy jar";
    private static final String ZIP_CONTENT = "tidy zip content";

    @BeforeAll
    static void publishBuilds() {
        for (int i = 0; i < STARTED.length; i++) {
            // Passes an empty modules string, so these runs own no artifacts.
            publish("tidy-app", String.valueOf(i + 1), STARTED[i], "demo", "");
        }
        // A null project leaves the query off, so other-app sits outside project demo and must not
        // show in the developer's results.
        publish("other-app", "1", STARTED[0], null, "");
        // Both deploys come before tidy-del is published, and that build info names these paths
        // with checksums of the same contents.
        assertEquals(201, server.deploy(User.ADMIN, JAR, JAR_CONTENT.getBytes(StandardCharsets.UTF_8)).statusCode());
        assertEquals(201, server.deploy(User.ADMIN, ZIP, ZIP_CONTENT.getBytes(StandardCharsets.UTF_8)).statusCode());
        publish("tidy-del", "1", STARTED[0], "demo", """
                {"id": "org.example:tidy:1.0", "artifacts": [%s, %s]}""".formatted(artifact(JAR, JAR_CONTENT),
                artifact(ZIP, ZIP_CONTENT)));
        // Links only tidy-app 1 to the bundle. The numbers test expects its bundle entry to report
        // project demo.
        server.bean(BuildFacade.class).attachReleaseBundle(
                new BundleInputBuild("tidy-app", "1", STARTED[0], "demo-build-info"),
                "demo-release-bundles-v2", "tidy-bundle", "1.0");
    }

    @Test
    void namesOfTheAdministeredProjectsOnly() {
        HttpResponse<String> all = server.get(User.DEVELOPER, "/ui/build_cleanup/names?projects=demo");
        // The pattern has a trailing wildcard. A leading one, as in *app, is refused with 400 in
        // badRequestsAndUnknownProjects.
        HttpResponse<String> prefixed = server.get(User.DEVELOPER, "/ui/build_cleanup/names?projects=demo&name=tidy-a*");

        assertEquals(200, all.statusCode(), all.body());
        // other-app is missing because it does not belong to demo. Each entry carries the
        // project's key, display name and build-info repository.
        assertEquals("""
                [{"name":"tidy-app","repo":"demo-build-info","projectKey":"demo","projectName":"Demo project"},\
                {"name":"tidy-del","repo":"demo-build-info","projectKey":"demo","projectName":"Demo project"}]""",
                StandInServer.json(all).path("builds").toString());
        assertEquals(200, prefixed.statusCode(), prefixed.body());
        assertEquals("tidy-app", StandInServer.json(prefixed).path("builds").get(0).path("name").asText());
        assertEquals(1, StandInServer.json(prefixed).path("builds").size());
    }

    @Test
    void numbersStartedBeforeOldestFirstWithTheirReleaseBundles() {
        // startedBefore is exactly the start of run 3, which is left out, so the bound is strict.
        // Runs 1 and 2 come back oldest first.
        HttpResponse<String> response = server.post(User.DEVELOPER, "/ui/build_cleanup/numbers", """
                {"project": "demo", "buildName": "tidy-app", "startedBefore": %d}""".formatted(epoch(STARTED[2])));
        // One unit later than STARTED[2], so run 3 also qualifies. Run 1 is dropped for being in a
        // bundle, and limit 1 keeps only run 2.
        HttpResponse<String> notInBundles = server.post(User.DEVELOPER, "/ui/build_cleanup/numbers", """
                {"project": "demo", "buildName": "tidy-app", "startedBefore": %d, "excludeInReleaseBundles": true,
                 "limit": 1}""".formatted(epoch(STARTED[2]) + 1));

        assertEquals(200, response.statusCode(), response.body());
        JsonNode numbers = StandInServer.json(response);
        assertEquals("demo-build-info", numbers.path("repoKey").asText());
        assertEquals("""
                [{"buildNumber":"1","started":%d,"createdBy":"admin",\
                "bundles":[{"projectKey":"demo","name":"tidy-bundle","version":"1.0"}]},\
                {"buildNumber":"2","started":%d,"createdBy":"admin","bundles":[]}]""".formatted(
                epoch(STARTED[0]), epoch(STARTED[1])), numbers.path("numbers").toString());
        // The start time of the last returned number (run 2), given as the point to continue
        // paging from.
        assertEquals(epoch(STARTED[1]), numbers.path("nextStartedAfter").asLong());
        assertEquals(200, notInBundles.statusCode(), notInBundles.body());
        JsonNode unbundled = StandInServer.json(notInBundles).path("numbers");
        assertEquals(1, unbundled.size());
        assertEquals("2", unbundled.get(0).path("buildNumber").asText());
    }

    @Test
    void deleteRemovesTheArtifactsTheProjectAdminMayDeleteThenTheBuild() {
        // The start time, together with the name and number, picks the run to delete.
        String path = "/ui/build_cleanup/tidy-del/1?project=demo&started=" + epoch(STARTED[0]);

        // The dry run counts both artifacts and 8 + 16 = 24 bytes without removing anything, so
        // the zip is still served afterwards.
        HttpResponse<String> dryRun = server.delete(User.DEVELOPER, path + "&dryRun=true");
        assertEquals(200, dryRun.statusCode(), dryRun.body());
        assertResult(dryRun, "SUCCESS", 2, 2, JAR_CONTENT.length() + ZIP_CONTENT.length());
        assertEquals(200, server.get(User.ADMIN, "/" + ZIP).statusCode());

        // The developer may delete the zip in demo-libs-local but not the jar in
        // libs-release-local. The result is 206 FAILURE_ARTIFACTS with 1 of 2 deleted (16 bytes),
        // and the build itself is kept.
        HttpResponse<String> partly = server.delete(User.DEVELOPER, path);
        assertEquals(206, partly.statusCode(), partly.body());
        assertResult(partly, "FAILURE_ARTIFACTS", 2, 1, ZIP_CONTENT.length());
        assertEquals(404, server.get(User.ADMIN, "/" + ZIP).statusCode());
        assertEquals(200, server.get(User.ADMIN, "/" + JAR).statusCode());
        assertEquals(200, server.get(User.ADMIN, "/api/build/tidy-del/1?project=demo").statusCode());

        // The admin retries the same request. Only the jar is left (total 1, 8 bytes), and once it
        // is gone the build is removed too.
        HttpResponse<String> rest = server.delete(User.ADMIN, path);
        assertEquals(200, rest.statusCode(), rest.body());
        assertResult(rest, "SUCCESS", 1, 1, JAR_CONTENT.length());
        assertEquals(404, server.get(User.ADMIN, "/" + JAR).statusCode());
        assertEquals(404, server.get(User.ADMIN, "/api/build/tidy-del/1?project=demo").statusCode());
    }

    @Test
    void cleanupOutsideTheCallersProjectsIsRefused() {
        // Omitting projects is refused, and so is a list that includes ops, even though the
        // developer administers demo.
        assertEquals(403, server.get(User.DEVELOPER, "/ui/build_cleanup/names").statusCode());
        assertEquals(403, server.get(User.DEVELOPER, "/ui/build_cleanup/names?projects=demo,ops").statusCode());
        assertEquals(403, server.post(User.DEVELOPER, "/ui/build_cleanup/numbers", """
                {"project": "default", "buildName": "other-app", "startedBefore": %d}"""
                .formatted(epoch(STARTED[2]))).statusCode());
        assertEquals(403, server.delete(User.DEVELOPER, "/ui/build_cleanup/other-app/1?project=default&started="
                + epoch(STARTED[0])).statusCode());
        // The refused delete left the run in place.
        assertEquals(200, server.get(User.ADMIN, "/api/build/other-app/1").statusCode());
    }

    @Test
    void badRequestsAndUnknownProjects() {
        // Both limits, 0 and 5001, are expected to be out of range for the numbers request.
        for (int limit : new int[]{0, 5001}) {
            assertEquals(400, server.post(User.DEVELOPER, "/ui/build_cleanup/numbers", """
                    {"project": "demo", "buildName": "tidy-app", "startedBefore": %d, "limit": %d}"""
                    .formatted(epoch(STARTED[2]), limit)).statusCode());
        }
        assertEquals(400, server.get(User.DEVELOPER, "/ui/build_cleanup/names?projects=demo&name=*app").statusCode());
        for (String page : new String[]{"limit=0", "limit=5001", "offset=-1"}) {
            assertEquals(400, server.get(User.DEVELOPER, "/ui/build_cleanup/names?projects=demo&" + page).statusCode());
        }
        // An unknown project key gives 404, even for the admin.
        assertEquals(404, server.get(User.ADMIN, "/ui/build_cleanup/names?projects=nope").statusCode());
    }

    /**
     * Compares the delete result's status, artifact counts and deleted byte total.
     */
    private static void assertResult(HttpResponse<String> response, String status, int total, int deleted,
            long bytes) {
        JsonNode result = StandInServer.json(response);
        assertEquals(status, result.path("status").asText());
        assertEquals(total, result.path("totalArtifactsCount").asInt());
        assertEquals(deleted, result.path("deletedArtifactsCount").asInt());
        assertEquals(bytes, result.path("deletedArtifactsVirtualBytes").asLong());
    }

    /**
     * PUTs build info as admin, with the optional project query. The modules text is placed raw
     * inside the JSON array, and the call must return 204.
     */
    private static void publish(String name, String number, String started, String project, String modules) {
        HttpResponse<String> response = server.put(User.ADMIN, "/api/build" + (project == null ? "" : "?project="
                + project), """
                {"version": "1.0.1", "name": "%s", "number": "%s", "started": "%s", "modules": [%s]}"""
                .formatted(name, number, started, modules));
        assertEquals(204, response.statusCode(), response.body());
    }

    /**
     * For JAR this yields type "jar", name "tidy-1.0.jar", originalDeploymentRepo
     * "libs-release-local" and path "org/example/tidy/1.0/tidy-1.0.jar", with SHA-1 and MD5 taken
     * from the content string.
     */
    private static String artifact(String repoPath, String content) {
        return """
                {"type": "%s", "name": "%s", "sha1": "%s", "md5": "%s", "originalDeploymentRepo": "%s", "path": "%s"}"""
                .formatted(repoPath.substring(repoPath.lastIndexOf('.') + 1),
                        repoPath.substring(repoPath.lastIndexOf('/') + 1), DigestUtils.sha1Hex(content),
                        DigestUtils.md5Hex(content), repoPath.substring(0, repoPath.indexOf('/')),
                        repoPath.substring(repoPath.indexOf('/') + 1));
    }

    /**
     * Converts a start-time string into the long value the endpoints take and return as started.
     */
    private static long epoch(String started) {
        return BuildInfoUtils.parseBuildTime(started);
    }
}
