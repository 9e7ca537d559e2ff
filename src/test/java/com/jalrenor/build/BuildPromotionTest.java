package com.jalrenor.build;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.build.StandInServer.User;
import com.jalrenor.build.acl.util.BuildInfoUtils;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.artifactory.standin.StandInStorage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Promoting a published build ({@code POST /api/build/promote/{name}/{number}}): its deployed files are copied or
 * moved in the host's storage, and the new status is recorded in the build.
 */
class BuildPromotionTest {

    /**
     * One server serves every test in the class, so each test publishes under its own build name.
     */
    @RegisterExtension
    static final StandInServer server = new StandInServer();

    private static final String STARTED = "2024-06-03T08:00:00.000+0000";
    private static final String STAGING = "libs-staging-local";
    private static final String RELEASE = "libs-release-local";

    @Test
    void promotionMovesArtifactsAndScopedDependenciesSetsPropertiesAndRecordsTheStatus() {
        // Both artifacts carry the build's matrix properties. The compile and test dependencies
        // are deployed without them, so only the build JSON links them to the run.
        publish("move-app", List.of(STAGING + "/org/example/move-app/1.0/move-app-1.0.jar",
                        STAGING + "/org/example/move-app/1.0/move-app-1.0.pom"),
                Map.of(STAGING + "/org/slf4j/slf4j-api/2.0.17/slf4j-api-2.0.17.jar", "compile",
                        STAGING + "/junit/junit/4.13.2/junit-4.13.2.jar", "test"));

        // Without "copy" the files are moved. "scopes" limits the moved dependencies to compile,
        // so the test-scoped junit jar must stay in staging.
        HttpResponse<String> response = server.post(User.ADMIN, "/api/build/promote/move-app/1", Map.of(
                "status", "released", "comment", "Ready to ship", "targetRepo", RELEASE,
                "dependencies", true, "scopes", List.of("compile"),
                "properties", Map.of("release.state", List.of("final"))));

        assertEquals(200, response.statusCode(), response.body());
        for (String path : List.of("org/example/move-app/1.0/move-app-1.0.jar",
                "org/example/move-app/1.0/move-app-1.0.pom", "org/slf4j/slf4j-api/2.0.17/slf4j-api-2.0.17.jar")) {
            // Each moved file must exist in the target and be gone from the source.
            assertEquals(200, server.get(User.ADMIN, "/" + RELEASE + "/" + path).statusCode(), path);
            assertEquals(404, server.get(User.ADMIN, "/" + STAGING + "/" + path).statusCode(), path);
        }
        assertEquals(200, server.get(User.ADMIN, "/" + STAGING + "/junit/junit/4.13.2/junit-4.13.2.jar").statusCode());
        // Read straight from the database behind the server, not over HTTP, so the check sees
        // exactly what the promotion stored.
        Map<String, List<String>> properties = properties(RELEASE, "org/example/move-app/1.0/move-app-1.0.jar");
        assertEquals(List.of("final"), properties.get("release.state"));
        // Set by the matrix parameters at deploy time; the moved file keeps its earlier properties
        // alongside the new one.
        assertEquals(List.of("move-app"), properties.get("build.name"));

        JsonNode statuses = StandInServer.json(server.get(User.ADMIN, "/api/build/move-app/1"))
                .path("buildInfo").path("statuses");
        assertEquals(1, statuses.size(), statuses.toString());
        assertEquals("released", statuses.get(0).path("status").asText());
        assertEquals("Ready to ship", statuses.get(0).path("comment").asText());
        assertEquals(RELEASE, statuses.get(0).path("repository").asText());
        // The status records the calling user, which the request body does not name.
        assertEquals("admin", statuses.get(0).path("user").asText());
        // The release history is addressed by the run's start time in epoch milliseconds.
        JsonNode history = StandInServer.json(server.get(User.ADMIN,
                "/ui/builds/releaseHistory/move-app/1/" + BuildInfoUtils.parseBuildTime(STARTED)));
        assertEquals(1, history.size(), history.toString());
        assertEquals("released", history.get(0).path("status").asText());
    }

    @Test
    void dryRunChangesNothingAndCopyFromSourceRepoKeepsTheOriginals() {
        publish("copy-app", List.of(STAGING + "/org/example/copy-app/1.0/copy-app-1.0.jar"), Map.of());
        String jar = "org/example/copy-app/1.0/copy-app-1.0.jar";
        // The same path in a third repository, holding the bytes of the staging jar so its
        // checksums equal the ones the build lists.
        assertEquals(201, server.deploy(User.ADMIN, "generic-local/" + jar + matrix("copy-app"),
                content("copy-app", STAGING + "/" + jar)).statusCode());

        // A dry run must answer 200 yet copy no file and record no status.
        HttpResponse<String> dryRun = server.post(User.ADMIN, "/api/build/promote/copy-app/1",
                Map.of("status", "tested", "targetRepo", RELEASE, "copy", true, "dryRun", true));
        assertEquals(200, dryRun.statusCode(), dryRun.body());
        assertEquals(404, server.get(User.ADMIN, "/" + RELEASE + "/" + jar).statusCode());
        assertTrue(StandInServer.json(server.get(User.ADMIN, "/api/build/copy-app/1"))
                .path("buildInfo").path("statuses").isEmpty());

        // "sourceRepo" names the repository the build's files are taken from.
        HttpResponse<String> copy = server.post(User.ADMIN, "/api/build/promote/copy-app/1",
                Map.of("status", "staged", "targetRepo", RELEASE, "copy", true, "sourceRepo", "generic-local",
                        "properties", Map.of("copied.from", List.of("generic"))));
        assertEquals(200, copy.statusCode(), copy.body());
        // A copy leaves both the staging file and the generic-local source in place.
        for (String repo : List.of(RELEASE, STAGING, "generic-local")) {
            assertEquals(200, server.get(User.ADMIN, "/" + repo + "/" + jar).statusCode(), repo);
        }
        assertEquals(List.of("generic"), properties(RELEASE, jar).get("copied.from"));
        // The requested properties go to the promoted copy only.
        assertNull(properties(STAGING, jar).get("copied.from"));
        JsonNode statuses = StandInServer.json(server.get(User.ADMIN, "/api/build/copy-app/1"))
                .path("buildInfo").path("statuses");
        assertEquals(1, statuses.size(), statuses.toString());
        assertEquals("staged", statuses.get(0).path("status").asText());
    }

    @Test
    void unknownTargetGives404AndAFailingItemWithFailFastGives400() {
        publish("fail-app", List.of(STAGING + "/org/example/fail-app/1.0/fail-app-1.0.jar"), Map.of());

        HttpResponse<String> unknown = server.post(User.ADMIN, "/api/build/promote/fail-app/1",
                Map.of("status", "released", "targetRepo", "no-such-local"));
        assertEquals(404, unknown.statusCode(), unknown.body());
        // The error must name the missing repository.
        assertTrue(unknown.body().contains("no-such-local"), unknown.body());

        // The developer may write to the target but not delete from the source, so the move fails
        HttpResponse<String> refused = server.post(User.DEVELOPER, "/api/build/promote/fail-app/1",
                Map.of("status", "released", "targetRepo", RELEASE));
        assertEquals(400, refused.statusCode(), refused.body());
        // The failure shows as an ERROR-level entry in "messages", not only as the status code.
        List<String> levels = new ArrayList<>();
        StandInServer.json(refused).path("messages").forEach(message -> levels.add(message.path("level").asText()));
        assertTrue(levels.contains("ERROR"), refused.body());
        // A failed move leaves the source file where it was and records no status.
        assertEquals(200, server.get(User.ADMIN, "/" + STAGING + "/org/example/fail-app/1.0/fail-app-1.0.jar")
                .statusCode());
        assertTrue(StandInServer.json(server.get(User.ADMIN, "/api/build/fail-app/1"))
                .path("buildInfo").path("statuses").isEmpty());
    }

    /**
     * Deploys the artifacts ({@code repo/path}) with the build's properties and the dependencies
     * ({@code repo/path} to scope) without, then publishes build number 1 listing them in one module.
     */
    private static void publish(String name, List<String> artifacts, Map<String, String> dependencies) {
        List<Map<String, Object>> artifactJson = new ArrayList<>();
        for (String repoPath : artifacts) {
            byte[] content = content(name, repoPath);
            // The matrix parameters give each artifact its build.name, build.number and
            // build.timestamp properties.
            assertEquals(201, server.deploy(User.ADMIN, repoPath + matrix(name), content).statusCode());
            Map<String, Object> artifact = file(repoPath, content);
            // For "libs-staging-local/org/x.jar" this gives "libs-staging-local" here and
            // "org/x.jar" as the path.
            artifact.put("originalDeploymentRepo", repoPath.substring(0, repoPath.indexOf('/')));
            artifact.put("path", repoPath.substring(repoPath.indexOf('/') + 1));
            artifactJson.add(artifact);
        }
        List<Map<String, Object>> dependencyJson = new ArrayList<>();
        dependencies.forEach((repoPath, scope) -> {
            byte[] content = content(name, repoPath);
            // No matrix parameters, so dependencies get no build properties and are found only
            // through the build JSON.
            assertEquals(201, server.deploy(User.ADMIN, repoPath, content).statusCode());
            Map<String, Object> dependency = file(repoPath, content);
            // The id is the bare file name, e.g. "junit-4.13.2.jar".
            dependency.put("id", repoPath.substring(repoPath.lastIndexOf('/') + 1));
            dependency.put("scopes", List.of(scope));
            dependencyJson.add(dependency);
        });
        // The number is always "1", matching build.number in matrix().
        Map<String, Object> build = Map.of("version", "1.0.1", "name", name, "number", "1", "started", STARTED,
                "modules", List.of(Map.of("id", "org.example:" + name + ":1.0", "type", "maven",
                        "artifacts", artifactJson, "dependencies", dependencyJson)));
        HttpResponse<String> published = server.put(User.ADMIN, "/api/build", build);
        assertEquals(204, published.statusCode(), published.body());
    }

    private static Map<String, Object> file(String repoPath, byte[] content) {
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("name", repoPath.substring(repoPath.lastIndexOf('/') + 1));
        // The text after the last dot, e.g. "jar" or "pom".
        file.put("type", repoPath.substring(repoPath.lastIndexOf('.') + 1));
        // Checksums of the exact bytes deployed, so the listed file and the stored one agree.
        file.put("sha1", DigestUtils.sha1Hex(content));
        file.put("md5", DigestUtils.md5Hex(content));
        return file;
    }

    private static Map<String, List<String>> properties(String repo, String path) {
        StandInStorage storage = new StandInStorage(server.bean(DataSource.class));
        // orElseThrow fails the test when no file exists at that path.
        return storage.findFile(repo, path).map(node -> storage.properties(node.getId())).orElseThrow();
    }

    private static byte[] content(String buildName, String repoPath) {
        // For example "move-app:libs-staging-local/org/…", which is distinct for each build and
        // path, so no two files share a checksum.
        return (buildName + ":" + repoPath).getBytes(StandardCharsets.UTF_8);
    }

    private static String matrix(String buildName) {
        // build.timestamp is STARTED in epoch milliseconds, the same instant the build JSON's
        // "started" gives.
        return ";build.name=" + buildName + ";build.number=1;build.timestamp=" + BuildInfoUtils.parseBuildTime(STARTED);
    }
}
