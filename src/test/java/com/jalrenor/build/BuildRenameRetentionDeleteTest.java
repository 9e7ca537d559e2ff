package com.jalrenor.build;

import com.jalrenor.build.StandInServer.User;
import com.jalrenor.build.acl.util.BuildInfoUtils;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Renaming, retention and deletion of published builds over HTTP.
 */
class BuildRenameRetentionDeleteTest {

    /**
     * Shared by every test in the class; each test uses its own build names.
     */
    @RegisterExtension
    static final StandInServer server = new StandInServer();

    private static final String REPO = "artifactory-build-info";

    @Test
    void renameMovesEveryRunItsJsonAndTheArtifactProperties() {
        publish("rename-app", 1, "");
        publish("rename-app", 2, "");

        // The new name travels as a query parameter; the body is empty.
        HttpResponse<String> response = server.post(User.ADMIN, "/api/build/rename/rename-app?to=renamed-app", "");

        assertEquals(200, response.statusCode(), response.body());
        assertEquals(Set.of("1", "2"), numbers("renamed-app"));
        assertEquals(Set.of(), numbers("rename-app"));
        // The JSON stored under the old name is removed, not left behind as a copy.
        assertEquals(404, server.get(User.ADMIN, "/" + jsonPath("rename-app", 1)).statusCode());
        HttpResponse<String> json = server.get(User.ADMIN, "/" + jsonPath("renamed-app", 1));
        assertEquals("renamed-app", StandInServer.json(json).path("name").asText(), json.body());
        // The run's artifact is still listed under the new name.
        HttpResponse<String> artifacts = server.get(User.ADMIN, "/ui/builds/buildArtifacts/renamed-app/1/" + REPO);
        assertEquals("rename-app-1.bin", StandInServer.json(artifacts).path(0).path("name").asText(),
                artifacts.body());
    }

    @Test
    void renameRefusesTheSameNameAnUnknownBuildAndAUserWhoCannotDelete() {
        publish("keep-name", 1, "");

        assertEquals(400, server.post(User.ADMIN, "/api/build/rename/keep-name?to=keep-name", "").statusCode());
        assertEquals(404, server.post(User.ADMIN, "/api/build/rename/no-such-app?to=other", "").statusCode());
        // A user who may not delete is refused with 403.
        assertEquals(403, server.post(User.DEVELOPER, "/api/build/rename/keep-name?to=other", "").statusCode());
        // None of the refused renames touched the build.
        assertEquals(Set.of("1"), numbers("keep-name"));
    }

    @Test
    void retentionKeepsTheNewestRunsAndThePinnedOnesAndDeletesTheArtifactsOfTheOthers() {
        // Indexed by build number; slot 0 stays unused.
        String[] artifacts = new String[5];
        for (int number = 1; number <= 4; number++) {
            artifacts[number] = publish("retain-app", number, "");
        }

        // With a count of 2, runs 3 and 4 are kept and run 1 is pinned, so only run 2 is
        // discarded, along with its artifact.
        HttpResponse<String> response = server.post(User.ADMIN, "/api/build/retention/retain-app",
                Map.of("count", 2, "deleteBuildArtifacts", true, "buildNumbersNotToBeDiscarded", Set.of("1")));

        assertEquals(204, response.statusCode(), response.body());
        assertEquals(Set.of("1", "3", "4"), numbers("retain-app"));
        assertEquals(404, server.get(User.ADMIN, "/" + artifacts[2]).statusCode());
        assertEquals(200, server.get(User.ADMIN, "/" + artifacts[1]).statusCode());
        // A count of 0 is refused with 400.
        assertEquals(400, server.post(User.ADMIN, "/api/build/retention/retain-app", Map.of("count", 0))
                .statusCode());

        // The cut-off falls between run 3 (May 3) and run 4 (May 4, 10:00). Run 1 is not pinned
        // this time, so runs 1 and 3 go.
        assertEquals(204, server.post(User.ADMIN, "/api/build/retention/retain-app",
                Map.of("minimumBuildDate", "2024-05-04T00:00:00.000+0000")).statusCode());
        assertEquals(Set.of("4"), numbers("retain-app"));
        // The artifacts stay because deleteBuildArtifacts is not set in this request.
        assertEquals(200, server.get(User.ADMIN, "/" + artifacts[1]).statusCode());
    }

    @Test
    void aPublishedBuildRetentionDiscardsOlderRuns() {
        publish("publish-retain", 1, "");
        publish("publish-retain", 2, "");

        // Publishing run 3 with a retention count of 2 discards run 1 during the publish itself.
        publish("publish-retain", 3, "\"buildRetention\": {\"count\": 2},");

        assertEquals(Set.of("2", "3"), numbers("publish-retain"));
    }

    @Test
    void deleteByNumbersRemovesTheRunsAndTheirArtifacts() {
        String first = publish("delete-app", 1, "");
        publish("delete-app", 2, "");
        publish("delete-app", 3, "");

        // buildNumbers takes a comma-separated list, and artifacts=1 also deletes the runs'
        // deployed files.
        HttpResponse<String> response = server.delete(User.ADMIN, "/api/build/delete-app?buildNumbers=1,2&artifacts=1");

        assertEquals(200, response.statusCode(), response.body());
        assertEquals(Set.of("3"), numbers("delete-app"));
        assertEquals(404, server.get(User.ADMIN, "/" + first).statusCode());
        assertEquals(404, server.get(User.ADMIN, "/" + jsonPath("delete-app", 1)).statusCode());
        // An unknown number or build name gives 404. Naming neither buildNumbers nor deleteAll
        // gives 400.
        assertEquals(404, server.delete(User.ADMIN, "/api/build/delete-app?buildNumbers=9").statusCode());
        assertEquals(404, server.delete(User.ADMIN, "/api/build/no-such-app?buildNumbers=1").statusCode());
        assertEquals(400, server.delete(User.ADMIN, "/api/build/delete-app").statusCode());
    }

    @Test
    void deleteAllAndBulkDeleteKeepTheArtifactsUnlessAsked() {
        String artifact = publish("delete-all", 1, "");
        publish("delete-all", 2, "");
        publish("bulk-delete", 1, "");
        publish("bulk-delete", 2, "");

        assertEquals(200, server.delete(User.ADMIN, "/api/build/delete-all?deleteAll=1").statusCode());
        assertEquals(Set.of(), numbers("delete-all"));
        // Without artifacts=1 the deployed file survives.
        assertEquals(200, server.get(User.ADMIN, "/" + artifact).statusCode());

        HttpResponse<String> bulk = server.post(User.ADMIN, "/api/build/delete",
                Map.of("buildName", "bulk-delete", "buildNumbers", Set.of("2")));
        assertEquals(200, bulk.statusCode(), bulk.body());
        assertEquals(Set.of("1"), numbers("bulk-delete"));
    }

    @Test
    void uiDeletesOneRunAWholeBuildAndAllBuildsOfNames() {
        publish("ui-delete", 1, "");
        publish("ui-delete", 2, "");
        publish("ui-whole", 1, "");
        publish("ui-all", 1, "");

        // date is the run's start in epoch milliseconds, sent as a string.
        HttpResponse<String> one = server.post(User.ADMIN, "/ui/builds/buildsDelete", Map.of("buildsCoordinates",
                Set.of(Map.of("buildName", "ui-delete", "buildNumber", "1", "date", epoch(1) + ""))));
        assertEquals(200, one.statusCode(), one.body());
        assertEquals(Set.of("2"), numbers("ui-delete"));

        // Coordinates with only buildName delete every run of that build.
        HttpResponse<String> whole = server.post(User.ADMIN, "/ui/builds/buildsDelete",
                Map.of("buildsCoordinates", Set.of(Map.of("buildName", "ui-whole"))));
        assertEquals(200, whole.statusCode(), whole.body());
        assertEquals(Set.of(), numbers("ui-whole"));

        HttpResponse<String> all = server.post(User.ADMIN, "/ui/builds/deleteAllBuilds",
                Map.of("buildsCoordinates", Set.of(Map.of("buildName", "ui-all"), Map.of("buildName", "ui-delete"))));
        assertEquals(200, all.statusCode(), all.body());
        assertEquals(Set.of(), numbers("ui-all"));
        assertEquals(Set.of(), numbers("ui-delete"));
    }

    /**
     * Deploys the run's artifact with its build properties and publishes the run.
     *
     * @param extra JSON members put at the top of the build JSON (with a trailing comma)
     * @return the artifact's repository path
     */
    private static String publish(String name, int number, String extra) {
        String file = name + "-" + number + ".bin";
        String artifact = "generic-local/" + name + "/" + number + "/" + file;
        // Deployed with the platform charset but hashed below as UTF-8; the two agree only while
        // names stay ASCII.
        String content = artifact + " content";
        HttpResponse<String> deployed = server.deploy(User.ADMIN, artifact + ";build.name=" + name
                + ";build.number=" + number + ";build.timestamp=" + epoch(number), content.getBytes());
        assertEquals(201, deployed.statusCode(), deployed.body());
        String json = """
                {%s
                  "version": "1.0.1", "name": "%s", "number": "%s", "started": "%s",
                  "modules": [{"id": "org.example:%s:%s", "type": "generic",
                    "artifacts": [{"type": "bin", "name": "%s", "sha1": "%s", "md5": "%s"}]}]
                }
                """.formatted(extra, name, number, started(number), name, number, file,
                DigestUtils.sha1Hex(content), DigestUtils.md5Hex(content));
        HttpResponse<String> published = server.put(User.ADMIN, "/api/build", json);
        assertEquals(204, published.statusCode(), published.body());
        return artifact;
    }

    private static Set<String> numbers(String name) {
        HttpResponse<String> response = server.get(User.ADMIN, "/api/build/" + name);
        Set<String> numbers = new TreeSet<>();
        // A 404 means no run of that name exists, which is returned as an empty set.
        if (response.statusCode() != 404) {
            assertEquals(200, response.statusCode(), response.body());
            // Each uri is "/" plus the number, so "/3" becomes "3".
            StandInServer.json(response).path("buildsNumbers")
                    .forEach(run -> numbers.add(run.path("uri").asText().substring(1)));
        }
        return numbers;
    }

    private static String jsonPath(String name, int number) {
        return BuildInfoUtils.generateBuildJsonRepoPath(name, String.valueOf(number), started(number), REPO).toString();
    }

    private static String started(int number) {
        // Valid only for numbers 1 to 9: 3 gives "2024-05-03T10:00:00.000+0000", while 10 would
        // give the day "010".
        return "2024-05-0" + number + "T10:00:00.000+0000";
    }

    private static long epoch(int number) {
        return BuildInfoUtils.parseBuildTime(started(number));
    }
}
