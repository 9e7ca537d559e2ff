package com.jalrenor.build;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.build.StandInServer.User;
import com.jalrenor.build.acl.util.BuildInfoUtils;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs found by their start time or as LATEST, and the UI diff of run 2 against run 1 of app-a, which has an
 * artifact, a dependency and a property that run 2 lacks. The reader may read only run 2 among the build-info files.
 */
class BuildRunLookupTest {

    private static final Properties READER_OF_RUN_2 = new Properties();

    static {
        // The reader sees all of libs-release-local but, in the build-info repository, only paths
        // matching app-a/2-*.
        READER_OF_RUN_2.setProperty("permission.read-all.repos", "libs-release-local");
        READER_OF_RUN_2.setProperty("permission.run-2.repos", "artifactory-build-info");
        READER_OF_RUN_2.setProperty("permission.run-2.includes", "app-a/2-*");
        READER_OF_RUN_2.setProperty("permission.run-2.user.reader", "read");
    }

    @RegisterExtension
    static final StandInServer server = new StandInServer(READER_OF_RUN_2);

    /**
     * The two runs are exactly one day apart. The .123 checks that milliseconds survive the round
     * trip.
     */
    private static final String STARTED_1 = "2024-05-01T10:15:30.123+0000";
    private static final String STARTED_2 = "2024-05-02T10:15:30.123+0000";
    private static final String JAR_2 = "libs-release-local/org/example/a/2/a-2.jar";

    @BeforeAll
    static void publishTwoRuns() {
        // Only run 2's jar is deployed, and its content "a-2" hashes to the sha1 that jar("a-2")
        // lists.
        HttpResponse<String> deployed = server.deploy(User.ADMIN, JAR_2 + ";build.name=app-a;build.number=2"
                + ";build.timestamp=" + epoch(STARTED_2), "a-2".getBytes(StandardCharsets.UTF_8));
        assertEquals(201, deployed.statusCode(), deployed.body());
        // Run 1 carries notes.txt, the lib dependency and the OLD property, none of which run 2
        // has.
        publish("1", STARTED_1, """
                "properties": {"buildInfo.env.OLD": "old value"},
                "modules": [{"id": "org.example:a",
                  "artifacts": [%s, {"type": "txt", "name": "notes.txt", "sha1": "%s"}],
                  "dependencies": [{"id": "org.example:lib:1", "sha1": "%s", "scopes": ["compile"]}]}]"""
                .formatted(jar("a-1"), DigestUtils.sha1Hex("notes"), DigestUtils.sha1Hex("lib")));
        publish("2", STARTED_2, """
                "modules": [{"id": "org.example:a", "artifacts": [%s]}]""".formatted(jar("a-2")));
    }

    @Test
    void diffShowsWhatTheEarlierRunHadAndTheLaterLacks() {
        JsonNode diff = get("/ui/builds/buildDiff/app-a/2/" + epoch(STARTED_2) + "/?otherNumber=1&otherDate="
                + epoch(STARTED_1));
        // The rows are in the order the server returns them. notes.txt has no match in run 2,
        // while a-1.jar is paired with a-2.jar as updated.
        assertEquals(List.of("Removed:notes.txt", "Updated:a-1.jar"), rows(diff.path("artifacts"), "prevName"));
        assertEquals(List.of("Removed:org.example:lib:1"), rows(diff.path("dependencies"), "prevName"));
        assertEquals(List.of("Removed:old value"), rows(diff.path("props"), "prevValue"));
    }

    @Test
    void runFoundByItsStartTimeIsShown() {
        // Without otherNumber, the other run is found by its start time alone.
        JsonNode diff = get("/ui/builds/buildDiff/app-a/2/" + epoch(STARTED_2) + "/?otherDate=" + epoch(STARTED_1));
        assertEquals(List.of("Removed:old value"), rows(diff.path("props"), "prevValue"));
        JsonNode content = get("/ui/builds/content/app-a/2?buildStarted=" + epoch(STARTED_2));
        assertEquals(STARTED_2, content.path("releasables").get(0).path("source").path("buildStarted").asText());
        JsonNode buildInfo = get("/api/build/app-a/2?started=" + epoch(STARTED_2)).path("buildInfo");
        assertEquals(STARTED_2, buildInfo.path("started").asText());
    }

    @Test
    void latestPatternArtifactsNeedReadOnTheLatestRunOnly() {
        // LATEST resolves to run 2. The entry for run 1 is dropped because the reader cannot read
        // run 1's build info.
        HttpResponse<String> response = server.post(User.READER, "/api/build/patternArtifacts", """
                [{"buildName": "app-a", "buildNumber": "LATEST", "patterns": [{"pattern": "libs-release-local:**"}]},
                 {"buildName": "app-a", "buildNumber": "1", "patterns": [{"pattern": "libs-release-local:**"}]}]""");

        assertEquals(200, response.statusCode(), response.body());
        JsonNode results = StandInServer.json(response);
        assertEquals("2", results.get(0).path("buildNumber").asText());
        assertEquals(JAR_2, results.get(0).path("patternResults").get(0).path("patternArtifacts").get(0)
                .path("uri").asText());
        // Only the LATEST entry comes back.
        assertEquals(1, results.size(), response.body());
    }

    private static void publish(String number, String started, String content) {
        HttpResponse<String> response = server.put(User.ADMIN, "/api/build", """
                {"name": "app-a", "number": "%s", "started": "%s", %s}""".formatted(number, started, content));
        assertEquals(204, response.statusCode(), response.body());
    }

    private static String jar(String name) {
        return """
                {"type": "jar", "name": "%s.jar", "sha1": "%s"}""".formatted(name, DigestUtils.sha1Hex(name));
    }

    private static JsonNode get(String path) {
        HttpResponse<String> response = server.get(User.ADMIN, path);
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return StandInServer.json(response);
    }

    /**
     * @return "status:field" of each row
     */
    private static List<String> rows(JsonNode array, String field) {
        List<String> rows = new ArrayList<>();
        // For example "Removed:notes.txt".
        array.forEach(row -> rows.add(row.path("status").asText() + ":" + row.path(field).asText()));
        return rows;
    }

    private static long epoch(String started) {
        return BuildInfoUtils.parseBuildTime(started);
    }
}
