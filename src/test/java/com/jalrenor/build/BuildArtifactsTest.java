/*
 * Deploys a handful of files once, most of them tagged with the build properties of run 1 or run 2
 * of "shop-app", and publishes both runs. The tests then read that data through the REST pattern
 * search, the UI file, artifact-build and content endpoints, and in-process through the
 * BuildFacade bean. Every deployed file holds its own repository path as content, so checksums and
 * archive contents can be predicted from the path constants. The setup runs before any test, and
 * no test deploys or publishes anything, so the tests do not depend on one another's order.
 */
package com.jalrenor.build;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.build.StandInServer.User;
import com.jalrenor.build.acl.bridge.BuildFacade;
import com.jalrenor.build.acl.model.api.BuildArtifactsRequest;
import com.jalrenor.build.acl.util.BuildInfoUtils;

import java.io.File;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.artifactory.exception.http.ForbiddenException;
import org.artifactory.standin.ArtifactoryStandIn;
import org.jfrog.common.archive.ArchiveType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The files of a build: artifacts deployed with the host's deploy and build properties, then the build published.
 * Build 1 (released) names where its artifacts were deployed; build 2 does not, so they are found by properties.
 */
class BuildArtifactsTest {

    /**
     * A static extension gives one server for the whole class, so the files and builds from
     * deployAndPublish are seen by every test.
     */
    @RegisterExtension
    static final StandInServer server = new StandInServer();

    /**
     * These are build start times in the build-info text format; epoch() turns them into millis,
     * used both as build.timestamp and as a path segment, so a request can name one run exactly.
     */
    private static final String STARTED_1 = "2024-05-01T10:15:30.123+0000";
    private static final String STARTED_2 = "2024-05-02T08:00:00.000+0000";
    /**
     * Each path is the repository key, then the path inside it; helpers split on the first '/' to
     * get the relative path.
     */
    private static final String JAR_1 = "libs-release-local/org/example/shop/1.0/shop-1.0.jar";
    private static final String POM_1 = "libs-release-local/org/example/shop/1.0/shop-1.0.pom";
    private static final String NOTES_1 = "generic-local/shop/1/notes.txt";
    private static final String JAR_2 = "libs-release-local/org/example/shop/2.0/shop-2.0.jar";
    /**
     * Deployed with no build properties; it appears only as a dependency of both builds, matched
     * by its sha1.
     */
    private static final String SLF4J = "libs-release-local/org/slf4j/slf4j-api/2.0.17/slf4j-api-2.0.17.jar";

    @BeforeAll
    static void deployAndPublish() {
        deploy(SLF4J, "");
        for (String file : List.of(JAR_1, POM_1, NOTES_1)) {
            // The properties are appended to the deploy path after ';', tying each file to a build
            // name, number and start millis; the same started value is later published for run 1.
            deploy(file, ";build.name=shop-app;build.number=1;build.timestamp=" + epoch(STARTED_1));
        }
        deploy(JAR_2, ";build.name=shop-app;build.number=2;build.timestamp=" + epoch(STARTED_2));
        // Run 1 has two modules, its artifacts name their deployment repo and path, and its single
        // status is Released, which the LAST_RELEASE search and the status-based facade request
        // rely on.
        publish("1", STARTED_1, """
                {"id": "org.example:shop:1.0", "type": "maven", "artifacts": [%s, %s],
                 "dependencies": [%s]},
                {"id": "shop-docs", "type": "generic", "artifacts": [%s]}""".formatted(
                artifact(JAR_1, "libs-release"), artifact(POM_1, "libs-release"), dependency(SLF4J),
                artifact(NOTES_1, "generic-local")), "[{\"status\": \"Released\", \"user\": \"admin\"}]");
        // Run 2's artifact carries no location fields and no status, so its file can only be found
        // through the build properties deployed with it.
        publish("2", STARTED_2, """
                {"id": "org.example:shop:2.0", "type": "maven", "artifacts": [%s], "dependencies": [%s]}"""
                .formatted(artifact(JAR_2, null), dependency(SLF4J)), "[]");
    }

    @Test
    void patternArtifactsByNumberLatestAndLastRelease() {
        // Four searches by explicit number, LATEST, LAST_RELEASE and an unknown name; a pattern is
        // "repoKey:glob".
        HttpResponse<String> response = server.post(User.ADMIN, "/api/build/patternArtifacts", """
                [{"buildName": "shop-app", "buildNumber": "1",
                  "patterns": [{"pattern": "libs-release-local:org/example/**/*.jar"},
                               {"pattern": "generic-local:**"}]},
                 {"buildName": "shop-app", "buildNumber": "LATEST", "patterns": [{"pattern": "libs-release-local:**"}]},
                 {"buildName": "shop-app", "buildNumber": "LAST_RELEASE", "patterns": [{"pattern": "*:**/*.pom"}]},
                 {"buildName": "no-such-app", "buildNumber": "1", "patterns": [{"pattern": "*:**"}]}]""");

        assertEquals(200, response.statusCode(), response.body());
        JsonNode results = StandInServer.json(response);
        // Only three results come back, so the unknown build is left out; LATEST resolves to 2
        // (the later start) and LAST_RELEASE to 1, the only run with a Released status.
        assertEquals(List.of("1", "2", "1"), texts(results, result -> result.path("buildNumber").asText()));
        // The "*.jar" glob under org/example keeps the pom out of the first pattern, while
        // "generic-local:**" finds only the notes file.
        assertEquals(List.of(JAR_1), uris(results.get(0), 0));
        assertEquals(List.of(NOTES_1), uris(results.get(0), 1));
        assertEquals(List.of(JAR_2), uris(results.get(1), 0));
        assertEquals(List.of(POM_1), uris(results.get(2), 0));
        JsonNode jar = results.get(0).path("patternResults").get(0).path("patternArtifacts").get(0);
        // The content is the path itself, so its sha1 is sha1Hex(JAR_1).
        assertEquals(DigestUtils.sha1Hex(JAR_1), jar.path("sha1").asText());
        assertEquals(server.getBaseUrl(), jar.path("artifactoryUrl").asText());
    }

    @Test
    void uiBuildArtifactsAreTheFilesWithTheBuildProperties() {
        // The path holds name, number and build-info repository; a start time may be appended as
        // one more segment.
        String path = "/ui/builds/buildArtifacts/shop-app/1/artifactory-build-info";
        HttpResponse<String> all = server.get(User.ADMIN, path);
        assertEquals(200, all.statusCode(), all.body());
        // Joins repoKey, path and name back into the form of the path constants and sorts them, so
        // response order does not matter (generic-local sorts before libs-release-local).
        Function<HttpResponse<String>, List<String>> listed = response -> texts(StandInServer.json(response),
                file -> String.join("/", file.path("repoKey").asText(), file.path("path").asText(),
                        file.path("name").asText())).stream().sorted().toList();
        List<String> files = List.of(NOTES_1, JAR_1, POM_1);
        assertEquals(files, listed.apply(all));
        assertEquals(files, listed.apply(server.get(User.ADMIN, path + "/" + epoch(STARTED_1))));
        // No run of build 1 started at STARTED_2, so nothing is listed; a non-numeric time gives
        // 400 and the anonymous user 403.
        assertEquals(List.of(), listed.apply(server.get(User.ADMIN, path + "/" + epoch(STARTED_2))));
        assertEquals(400, server.get(User.ADMIN, path + "/yesterday").statusCode());
        assertEquals(403, server.get(User.ANONYMOUS, path).statusCode());
    }

    @Test
    void artifactBuildsNameTheProducingAndUsingBuilds() {
        // repoKey and the path inside that repository are separate parameters.
        String query = "/ui/artifactbuilds?repoKey=libs-release-local&path=";
        JsonNode jar = StandInServer.json(server.get(User.ADMIN, query + "org/example/shop/1.0/shop-1.0.jar"));
        assertEquals(0, jar.path("usedBy").size());
        // Each producing build is described by name, number, start millis and build repository.
        assertEquals(List.of("shop-app 1 " + epoch(STARTED_1) + " artifactory-build-info"),
                texts(jar.path("producedBy"), build -> build.path("name").asText() + " " + build.path("number")
                        .asText() + " " + build.path("started").asText() + " " + build.path("buildRepo").asText()));

        // The substring drops the repository key; both runs list this file as a dependency, and
        // neither produced it.
        JsonNode slf4j = StandInServer.json(server.get(User.ADMIN, query + SLF4J.substring(SLF4J.indexOf('/') + 1)));
        assertEquals(List.of("1", "2"), texts(slf4j.path("usedBy"), build -> build.path("number").asText()));
        assertEquals(0, slf4j.path("producedBy").size());
        JsonNode none = StandInServer.json(server.get(User.ADMIN, query + "no/such.jar"));
        assertEquals(0, none.path("usedBy").size() + none.path("producedBy").size());

        // The run is chosen by name, number, start millis and repository; "started" comes back in
        // the text format it was published with.
        HttpResponse<String> json = server.get(User.ADMIN, "/ui/artifactbuilds/json?buildName=shop-app&buildNumber=2"
                + "&startTime=" + epoch(STARTED_2) + "&buildRepo=artifactory-build-info");
        assertEquals(200, json.statusCode(), json.body());
        assertEquals(STARTED_2, StandInServer.json(json).path("started").asText());
    }

    @Test
    void contentListsTheReleasablesWithPagingAndSearch() {
        String path = "/ui/builds/content/shop-app/";
        // Ordered by name, the generic file comes before the maven module; the jar and pom of that
        // module form one releasable, named groupId:artifactId with its version, so the total is
        // 2.
        JsonNode content = StandInServer.json(server.get(User.ADMIN, path + "1?order_by=name"));
        assertEquals(2, content.path("total").asInt(), content.toString());
        JsonNode notes = content.path("releasables").get(0);
        assertEquals(List.of("notes.txt", "generic", NOTES_1, "shop-docs"), List.of(notes.path("name").asText(),
                notes.path("packageType").asText(), notes.path("downloadPath").asText(),
                notes.path("source").path("moduleName").asText()));
        JsonNode shop = content.path("releasables").get(1);
        assertEquals(List.of("org.example:shop", "1.0", "maven"), List.of(shop.path("name").asText(),
                shop.path("version").asText(), shop.path("packageType").asText()));

        // With offset 1 and limit 1 only the second releasable is returned, while total still
        // counts both.
        JsonNode page = StandInServer.json(server.get(User.ADMIN, path + "1?order_by=name&offset=1&limit=1"));
        assertEquals(2, page.path("total").asInt());
        assertEquals(List.of("org.example:shop"), names(page));
        assertEquals(List.of("notes.txt"), names(StandInServer.json(server.get(User.ADMIN,
                path + "1?search_term=notes"))));
        // A limit or offset that is no number, or negative, is taken as the default (10, 0)
        assertEquals(2, names(StandInServer.json(server.get(User.ADMIN, path + "1?offset=-1&limit=many"))).size());
        // Build 2 names no deployment paths: its artifacts are found by their properties
        assertEquals(List.of("org.example:shop"), names(StandInServer.json(server.get(User.ADMIN, path + "2"))));
        // Run 3 was never published.
        assertEquals(404, server.get(User.ADMIN, path + "3").statusCode());
    }

    @Test
    void facadeGivesTheBuildArtifactsAndTheirArchive() throws IOException {
        // The bean comes from the running server and is called in-process.
        BuildFacade facade = server.bean(BuildFacade.class);
        Map<String, String> paths = new TreeMap<>();
        // The map goes from each file to its path inside its repository; keying by full repo path
        // in a TreeMap makes the comparison order-free.
        asAdmin(() -> facade.getBuildArtifacts(request("1", null)))
                .forEach((file, path) -> paths.put(file.getRepoPath().toString(), path));
        assertEquals(Map.of(JAR_1, "org/example/shop/1.0/shop-1.0.jar", POM_1, "org/example/shop/1.0/shop-1.0.pom",
                NOTES_1, "shop/1/notes.txt"), paths);
        // No number is given: the Released status selects run 1, and the repos list keeps only
        // generic-local files.
        BuildArtifactsRequest released = BuildArtifactsRequest.builder().buildName("shop-app").buildStatus("Released")
                .repos(List.of("generic-local")).build();
        assertEquals(List.of(NOTES_1), asAdmin(() -> facade.getBuildArtifacts(released)).keySet().stream()
                .map(file -> file.getRepoPath().toString()).toList());
        // An empty mapping list gives the same relative paths as no mappings at all.
        BuildArtifactsRequest noMappings = BuildArtifactsRequest.builder().buildName("shop-app").buildNumber("1")
                .mappings(List.of()).build();
        assertEquals(paths.values().stream().sorted().toList(), asAdmin(() -> facade.getBuildArtifacts(noMappings))
                .values().stream().sorted().toList());
        // An unknown number yields null rather than an exception.
        assertNull(asAdmin(() -> facade.getBuildArtifacts(request("9", null))));
        // Called outside asAdmin, the same request is refused.
        assertThrows(ForbiddenException.class, () -> facade.getBuildArtifacts(request("1", null)));

        // LATEST is run 2, whose only file is the jar; the zip holds it under its path inside the
        // repository, with its repo path as content.
        File archive = asAdmin(() -> facade.getBuildArtifactsArchive(request("LATEST", ArchiveType.ZIP)));
        try (ZipFile zip = new ZipFile(archive)) {
            String jar = "org/example/shop/2.0/shop-2.0.jar";
            assertEquals(List.of(jar), zip.stream().filter(entry -> !entry.isDirectory()).map(ZipEntry::getName)
                    .toList());
            assertEquals(JAR_2, new String(zip.getInputStream(zip.getEntry(jar)).readAllBytes(),
                    StandardCharsets.UTF_8));
        } finally {
            // Deleted in finally so the temporary archive goes away even when an assertion fails.
            archive.delete();
        }
    }

    private static BuildArtifactsRequest request(String number, ArchiveType type) {
        return BuildArtifactsRequest.builder().buildName("shop-app").buildNumber(number).type(type).build();
    }

    /** Calls the module in-process on behalf of the admin, as the host does for a request. */
    private static <T> T asAdmin(Callable<T> action) {
        // Runs the action as the admin user; any exception from it is rethrown wrapped in
        // IllegalStateException, so the test fails with it as the cause.
        return server.bean(ArtifactoryStandIn.class).getSecurity().runAs(User.ADMIN.getName(), () -> {
            try {
                return action.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Deploys the file with its repository path as content. */
    private static void deploy(String repoPath, String properties) {
        HttpResponse<String> response = server.deploy(User.ADMIN, repoPath + properties,
                repoPath.getBytes(StandardCharsets.UTF_8));
        assertEquals(201, response.statusCode(), response.body());
    }

    private static void publish(String number, String started, String modules, String statuses) {
        // The modules and statuses are inserted raw, so callers pass ready-made JSON fragments.
        HttpResponse<String> response = server.put(User.ADMIN, "/api/build", """
                {"version": "1.0.1", "name": "shop-app", "number": "%s", "started": "%s", "statuses": %s,
                 "modules": [%s]}""".formatted(number, started, statuses, modules));
        assertEquals(204, response.statusCode(), response.body());
    }

    /**
     * Example: JAR_1 with "libs-release" gives type "jar", name "shop-1.0.jar" and path
     * "org/example/shop/1.0/shop-1.0.jar"; the checksums are taken from the repo path, matching
     * the deployed content, and a null repo leaves the location fields out.
     */
    private static String artifact(String repoPath, String deploymentRepo) {
        String name = repoPath.substring(repoPath.lastIndexOf('/') + 1);
        String location = deploymentRepo == null ? "" : ", \"originalDeploymentRepo\": \"%s\", \"path\": \"%s\""
                .formatted(deploymentRepo, repoPath.substring(repoPath.indexOf('/') + 1));
        return "{\"type\": \"%s\", \"name\": \"%s\", \"sha1\": \"%s\", \"md5\": \"%s\"%s}".formatted(
                name.substring(name.lastIndexOf('.') + 1), name, DigestUtils.sha1Hex(repoPath),
                DigestUtils.md5Hex(repoPath), location);
    }

    private static String dependency(String repoPath) {
        // The sha1 of the repo path is the sha1 of the deployed file's content, which lets the
        // dependency be matched to that file.
        return "{\"id\": \"org.slf4j:slf4j-api:2.0.17\", \"sha1\": \"%s\"}".formatted(DigestUtils.sha1Hex(repoPath));
    }

    private static long epoch(String started) {
        // Gives the start time in epoch millis, the form used for build.timestamp and for URL
        // segments.
        return BuildInfoUtils.parseBuildTime(started);
    }

    private static List<String> texts(JsonNode array, Function<JsonNode, String> text) {
        // forEach on a missing node visits nothing, so a missing array gives an empty list.
        List<String> texts = new ArrayList<>();
        array.forEach(item -> texts.add(text.apply(item)));
        return texts;
    }

    private static List<String> uris(JsonNode buildResult, int pattern) {
        // The URIs of one pattern's matches, sorted so response order does not matter.
        return texts(buildResult.path("patternResults").get(pattern).path("patternArtifacts"),
                artifact -> artifact.path("uri").asText()).stream().sorted().toList();
    }

    private static List<String> names(JsonNode content) {
        return texts(content.path("releasables"), item -> item.path("name").asText());
    }
}
