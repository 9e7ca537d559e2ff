package com.jalrenor.build;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.build.StandInServer.User;
import com.jalrenor.build.acl.util.BuildInfoUtils;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Publishing a build over HTTP ({@code PUT /api/build}) and reading it back.
 */
class PublishBuildTest {

    /**
     * Shared across the tests in the class, which use different build names.
     */
    @RegisterExtension
    static final StandInServer server = new StandInServer();

    private static final String STARTED = "2024-05-01T10:15:30.123+0000";

    @Test
    void publishStoresTheBuildJsonAndAnswersItsSha256() {
        HttpResponse<String> response = server.put(User.ADMIN, "/api/build", buildJson("publish-app", "7"));

        assertEquals(204, response.statusCode(), response.body());
        // A missing header becomes "", so the check below fails with a mismatch rather than an
        // exception.
        String sha256 = response.headers().firstValue("X-Checksum-Sha256").orElse("");
        // Where the JSON is stored follows from the name, number, start time and repository.
        String jsonPath = BuildInfoUtils.generateBuildJsonRepoPath("publish-app", "7", STARTED,
                "artifactory-build-info").toString();
        HttpResponse<String> stored = server.get(User.ADMIN, "/" + jsonPath);
        assertEquals(200, stored.statusCode(), stored.body());
        // The header must be the SHA-256 of the stored bytes, read back as UTF-8.
        assertEquals(DigestUtils.sha256Hex(stored.body().getBytes(StandardCharsets.UTF_8)), sha256);
        // The stored JSON records the publishing user.
        assertEquals("admin", StandInServer.json(stored).path("artifactoryPrincipal").asText());
    }

    @Test
    void publishedBuildIsListedAndReadable() {
        assertEquals(204, server.put(User.ADMIN, "/api/build", buildJson("listed-app", "1")).statusCode());

        HttpResponse<String> all = server.get(User.ADMIN, "/api/build");
        assertEquals(200, all.statusCode(), all.body());
        List<String> uris = new ArrayList<>();
        StandInServer.json(all).path("builds").forEach(build -> uris.add(build.path("uri").asText()));
        // Builds are listed by the uri "/" plus the name.
        assertTrue(uris.contains("/listed-app"), all.body());

        HttpResponse<String> one = server.get(User.ADMIN, "/api/build/listed-app/1");
        assertEquals(200, one.statusCode(), one.body());
        JsonNode buildInfo = StandInServer.json(one).path("buildInfo");
        assertEquals("listed-app", buildInfo.path("name").asText());
        assertEquals("1", buildInfo.path("number").asText());
        // The start time comes back in the same string form it was sent in.
        assertEquals(STARTED, buildInfo.path("started").asText());
        JsonNode modules = buildInfo.path("modules");
        // The modules keep the order of the published JSON.
        assertEquals(2, modules.size());
        assertEquals("org.example:core:1.0", modules.get(0).path("id").asText());
        assertEquals(2, modules.get(0).path("artifacts").size());
        assertEquals(1, modules.get(0).path("dependencies").size());
        assertEquals("org.example:cli:1.0", modules.get(1).path("id").asText());
    }

    @Test
    void buildNameStartingWithDotIsRejected() {
        HttpResponse<String> response = server.put(User.ADMIN, "/api/build", buildJson(".hidden-app", "1"));

        // A build name starting with "." is refused with 400.
        assertEquals(400, response.statusCode(), response.body());
    }

    @Test
    void publishingToAnUnknownProjectOrANonBuildInfoRepositoryIsRejected() {
        // An unknown project and a target that is not a build-info repository must both give 400
        // and store nothing.
        for (String target : List.of("project=nosuch", "buildRepo=libs-release-local")) {
            HttpResponse<String> response = server.put(User.ADMIN, "/api/build?" + target, buildJson("lost-app", "1"));
            assertEquals(400, response.statusCode(), response.body());
        }
        assertEquals(404, server.get(User.ADMIN, "/api/build/lost-app").statusCode());
    }

    @Test
    void publishingWithoutCredentialsIsRefused() {
        HttpResponse<String> response = server.put(User.ANONYMOUS, "/api/build", buildJson("anonymous-app", "1"));

        int status = response.statusCode();
        // Any 4xx is accepted, e.g. 401 or 403.
        assertTrue(status >= 400 && status < 500, status + " " + response.body());
        assertEquals(404, server.get(User.ADMIN, "/api/build/anonymous-app/1").statusCode());
        HttpResponse<String> all = server.get(User.ADMIN, "/api/build");
        // A plain text search of the listing for the build's uri.
        assertFalse(all.body().contains("/anonymous-app"), all.body());
    }

    /**
     * Every build shares STARTED and nothing is deployed. The checksums are of short labels, and
     * cli's dependency on core reuses the core-jar checksums of core's jar.
     */
    private static String buildJson(String name, String number) {
        return """
                {
                  "version": "1.0.1",
                  "name": "%s",
                  "number": "%s",
                  "started": "%s",
                  "durationMillis": 1500,
                  "url": "https://ci.example.org/job/%s/%s",
                  "agent": {"name": "Jenkins", "version": "2.440"},
                  "buildAgent": {"name": "Maven", "version": "3.9.6"},
                  "properties": {"buildInfo.env.JAVA_HOME": "/opt/java", "os.name": "Linux"},
                  "modules": [
                    {
                      "id": "org.example:core:1.0",
                      "type": "maven",
                      "artifacts": [
                        {"type": "jar", "name": "core-1.0.jar", "sha1": "%s", "md5": "%s"},
                        {"type": "pom", "name": "core-1.0.pom", "sha1": "%s", "md5": "%s"}
                      ],
                      "dependencies": [
                        {"type": "jar", "id": "org.slf4j:slf4j-api:2.0.17", "scopes": ["compile"],
                         "sha1": "%s", "md5": "%s"}
                      ]
                    },
                    {
                      "id": "org.example:cli:1.0",
                      "type": "maven",
                      "artifacts": [
                        {"type": "jar", "name": "cli-1.0.jar", "sha1": "%s", "md5": "%s"}
                      ],
                      "dependencies": [
                        {"type": "jar", "id": "org.example:core:1.0", "scopes": ["compile", "runtime"],
                         "sha1": "%s", "md5": "%s"}
                      ]
                    }
                  ]
                }
                """.formatted(name, number, STARTED, name, number,
                sha1("core-jar"), md5("core-jar"), sha1("core-pom"), md5("core-pom"),
                sha1("slf4j"), md5("slf4j"), sha1("cli-jar"), md5("cli-jar"), sha1("core-jar"), md5("core-jar"));
    }

    private static String sha1(String content) {
        return DigestUtils.sha1Hex(content);
    }

    private static String md5(String content) {
        return DigestUtils.md5Hex(content);
    }
}
