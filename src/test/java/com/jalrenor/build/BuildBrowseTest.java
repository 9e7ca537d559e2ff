/*
 * Publishes five runs, alpha 1 to 3 and beta 10 and 11, from one JSON template; the runs differ
 * only in start day, the scope of one dependency, the md5 of another and a JAVA_HOME property.
 * Each test then calls the listing, history, search, project, build-info, diff or detail-tab
 * endpoints, mostly as the admin user, and compares fields with what the template produced. get()
 * requires status 200 and parses the body; values() reduces a JSON array to one text field per
 * element.
 */
package com.jalrenor.build;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.build.StandInServer.User;
import com.jalrenor.build.acl.util.BuildInfoUtils;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Listing, browsing, searching and showing published builds, their diffs and the UI detail tabs.
 */
class BuildBrowseTest {

    /**
     * One server is shared by all tests, which only read the builds published once in
     * publishBuilds.
     */
    @RegisterExtension
    static final StandInServer server = new StandInServer();

    /**
     * The module id of every run, also used as a path segment in the module detail URLs.
     */
    private static final String MODULE = "org.example:core:1.0";
    /**
     * It is deployed with content "slf4j", whose sha1 is the sha1 of the slf4j dependency in every
     * run, so that dependency resolves to this path.
     */
    private static final String SLF4J_PATH = "libs-release-local/org/slf4j/slf4j-api.jar";

    @BeforeAll
    static void publishBuilds() {
        // Deploys accept any status below 300 here.
        deploy(SLF4J_PATH, "slf4j");
        // The content "core-1.jar" has the sha1 the template gives alpha 1's jar, and the
        // properties tie the file to that run.
        deploy("libs-release-local/org/example/core-1.jar;build.name=alpha;build.number=1;build.timestamp="
                + time("05-01"), "core-1.jar");
        // Arguments: name, number, start day, slf4j scope, text hashed into the commons-io md5,
        // and JAVA_HOME; alpha 1 differs from alpha 2 in all three variable values, and alpha 2
        // and 3 differ only in number and day.
        publish("alpha", "1", "05-01", "compile", "io-old", "/jdk17");
        publish("alpha", "2", "05-02", "runtime", "io", "/jdk21");
        publish("alpha", "3", "05-03", "runtime", "io", "/jdk21");
        // beta 10 starts before every alpha run and beta 11 after them, which orders the name
        // lists below.
        publish("beta", "10", "04-01", "compile", "io", "/jdk21");
        publish("beta", "11", "06-01", "compile", "io", "/jdk21");
    }

    @Test
    void listsBuildNamesAndTheirRuns() {
        JsonNode all = get("/api/build");
        // Names come in name order, each with the start of its latest run.
        assertEquals(List.of("/alpha", "/beta"), values(all.path("builds"), "uri"));
        assertEquals(List.of(started("05-03"), started("06-01")), values(all.path("builds"), "lastStarted"));
        assertEquals(List.of("/3", "/2", "/1"), values(get("/api/build/alpha").path("buildsNumbers"), "uri"));
        assertEquals(List.of("alpha", "beta"), values(get("/ui/builds/names"), null));

        // UI list: the latest run of each name, newest first, one per page
        JsonNode first = get("/ui/builds?limit=1");
        // Two names are counted; the first page holds beta, whose latest run is the newest, and
        // its continueState is sent back to get alpha's latest run, 3.
        assertEquals(2, first.path("totalRequiredDataAmount").asInt());
        assertEquals(List.of("beta"), values(first.path("data"), "buildName"));
        JsonNode second = get("/ui/builds?limit=1&continueState=" + first.path("continueState").asText());
        assertEquals(List.of("3"), values(second.path("data"), "buildNumber"));

        // The paged name list is in name order, one name per page.
        JsonNode names = get("/ui/builds/namesPaged?limit=1");
        assertEquals(List.of("alpha"), values(names.path("data"), null));
        names = get("/ui/builds/namesPaged?limit=1&continueState=" + names.path("continueState").asText());
        assertEquals(List.of("beta"), values(names.path("data"), null));
    }

    @Test
    void showsHistoryAndPreviousBuilds() {
        // Newest runs come first, two per page, and the continueState of that page gives run 1.
        JsonNode page = get("/ui/builds/history/alpha?limit=2");
        assertEquals(List.of("3", "2"), values(page.path("data"), "buildNumber"));
        JsonNode latest = page.path("data").get(0);
        // Counts come from the template: one module with two artifacts and two dependencies.
        assertEquals("Modules-1, Artifacts-2, Dependencies-2", latest.path("buildStat").asText());
        assertEquals("staged", latest.path("releaseStatus").asText());
        assertEquals("https://ci.example.org/alpha/3", latest.path("ciUrl").asText());
        page = get("/ui/builds/history/alpha?limit=2&continueState=" + page.path("continueState").asText());
        assertEquals(List.of("1"), values(page.path("data"), "buildNumber"));

        // The runs of alpha that started before run 3, newest first.
        JsonNode previous = get("/ui/builds/prevBuild/alpha/3/" + time("05-03"));
        assertEquals(List.of("2", "1"), values(previous, "buildNumber"));
    }

    @Test
    void searchesBuildsByNameAndVersions() {
        // "ALP" matches alpha regardless of case, and its last build number is 3.
        JsonNode found = get("/ui/builds/search?name=ALP");
        assertEquals(List.of("alpha"), values(found.path("builds"), "buildName"));
        assertEquals("3", found.path("builds").get(0).path("lastBuildNumber").asText());
        // "a" occurs in both names; beta is listed first.
        assertEquals(List.of("beta", "alpha"), values(get("/ui/builds/search?name=a").path("builds"), "buildName"));

        // Ascending build number with offset 1 skips run 1, and two rows leave 2 and 3.
        JsonNode versions = get("/ui/builds/search/alpha?order_by=build_number&direction=asc&num_of_rows=2&offset=1");
        assertEquals(List.of("2", "3"), values(versions.path("versions"), "buildNumber"));
        // This endpoint answers a negative offset with 400.
        assertEquals(400, server.get(User.ADMIN, "/ui/builds/search?name=a&offset=-1").statusCode());
    }

    @Test
    void answersTheBuildInfoRepositoryOfAProject() {
        // The default project uses artifactory-build-info and project demo uses demo-build-info;
        // an unknown project gives 404 here and 400 from projectInfo.
        assertEquals("artifactory-build-info", get("/ui/builds/repository").path("buildInfoRepo").asText());
        assertEquals("demo-build-info", get("/ui/builds/repository?projectKey=demo").path("buildInfoRepo").asText());
        assertEquals(404, server.get(User.ADMIN, "/ui/builds/repository?projectKey=missing").statusCode());
        assertEquals(400, server.get(User.ADMIN, "/ui/builds/projectInfo/missing").statusCode());

        JsonNode info = get("/ui/builds/projectInfo/default");
        assertEquals("artifactory-build-info", info.path("buildInfoRepo").asText());
        // All five published runs are counted.
        assertEquals(5, info.path("buildsCount").asInt());
        assertEquals(403, server.get(User.DEVELOPER, "/ui/builds/projectInfo/default").statusCode());
    }

    @Test
    void showsBuildInfoFullAndSlim() throws Exception {
        // The full build info holds the modules; with slim=true the modules array is empty.
        JsonNode buildInfo = get("/api/build/alpha/2").path("buildInfo");
        assertEquals(started("05-02"), buildInfo.path("started").asText());
        assertEquals("core-2.jar", buildInfo.path("modules").get(0).path("artifacts").get(0).path("name").asText());
        assertEquals(0, get("/api/build/alpha/2?slim=true").path("buildInfo").path("modules").size());

        // fileContent is the stored JSON as text; both sides are parsed into trees, so formatting
        // and field order do not affect the check.
        String json = get("/ui/builds/buildJson/alpha/2/" + time("05-02")).path("fileContent").asText();
        JsonNode stored = StandInServer.json(server.get(User.ADMIN, "/" + jsonPath("alpha", "2", "05-02")));
        assertEquals(stored, new ObjectMapper().readTree(json));

        assertEquals(404, server.get(User.ADMIN, "/api/build/alpha/99").statusCode());
        assertEquals(404, server.get(User.ADMIN, "/api/build/gamma").statusCode());
        assertEquals(404, server.get(User.ADMIN, "/ui/builds/buildInfo/alpha/99").statusCode());
    }

    @Test
    void comparesTwoBuilds() {
        // diff=1 compares run 2 with run 1: the jar name and the JAVA_HOME value come out as
        // updated pairs.
        JsonNode diff = get("/api/build/alpha/2?diff=1");
        JsonNode updatedArtifact = diff.path("artifacts").path("updated").get(0);
        assertEquals("core-2.jar", updatedArtifact.path("name").asText());
        assertEquals("core-1.jar", updatedArtifact.path("diffName").asText());
        JsonNode updatedProperty = diff.path("properties").path("updated").get(0);
        assertEquals("/jdk21", updatedProperty.path("value").asText());
        assertEquals("/jdk17", updatedProperty.path("diffValue").asText());
        // only the dependency whose scope changed is marked so; commons-io differs in its md5 only
        for (JsonNode dependency : diff.path("dependencies").path("updated")) {
            boolean slf4j = dependency.path("name").asText().startsWith("org.slf4j");
            assertEquals(slf4j ? "[\"SCOPE\"]" : "[]", dependency.path("buildsDiffValue").toString());
            assertEquals(slf4j ? "org/slf4j/slf4j-api.jar" : "", dependency.path("repoPath").path("relativePath").asText());
        }
        // Exactly two updated dependencies, so both entries are counted even though only one has a
        // listed difference.
        assertEquals(2, diff.path("dependencies").path("updated").size());

        // otherNumber and otherDate pick run 1 as the other side of the UI diffs.
        String other = "?otherNumber=1&otherDate=" + time("05-01");
        JsonNode ui = get("/ui/builds/buildDiff/alpha/2/" + time("05-02") + "/" + other);
        // core.pom has the same sha1 in both runs and is Unchanged; the jar is Updated.
        assertEquals(List.of("Unchanged", "Updated"), values(ui.path("artifacts"), "status"));
        assertTrue(values(ui.path("dependencies"), "repoPath").contains("libs-release-local:org/slf4j/slf4j-api.jar"));
        JsonNode artifacts = get("/ui/builds/artifactDiff/alpha/2/" + time("05-02") + "/" + MODULE + other).path("data");
        // Per module, the differently named jars appear as one new and one removed entry, not as
        // an update.
        assertEquals(List.of("core.pom", "core-2.jar", "core-1.jar"), values(artifacts, "name"));
        assertEquals(List.of("Unchanged", "New", "Removed"), values(artifacts, "status"));
        JsonNode dependencies = get("/ui/builds/dependencyDiff/alpha/2/" + time("05-02") + "/" + MODULE + other);
        // In this view slf4j is Updated by its scope, and commons-io is reported Unchanged.
        assertEquals(List.of("org.slf4j:slf4j-api:2.0", "commons-io:commons-io:2.16"),
                values(dependencies.path("data"), "name"));
        assertEquals(List.of("Updated", "Unchanged"), values(dependencies.path("data"), "status"));
    }

    @Test
    void showsTheBuildDetailTabs() {
        // A run is addressed as name/number/start millis.
        String run = "alpha/1/" + time("05-01");
        JsonNode general = get("/ui/builds/buildInfo/" + run);
        assertEquals("Jenkins/2.440", general.path("agent").asText());
        // The template's duration of 1500 ms is shown as "1.5 seconds".
        assertEquals("1.5 seconds", general.path("duration").asText());
        String stored = server.get(User.ADMIN, "/" + jsonPath("alpha", "1", "05-01")).body();
        // The sha256 is that of the stored build-info file, fetched by its repository path.
        assertEquals(DigestUtils.sha256Hex(stored.getBytes(StandardCharsets.UTF_8)), general.path("sha256").asText());

        JsonNode modules = get("/ui/builds/publishedModules/" + run).path("data");
        assertEquals(2, modules.get(0).path("numOfArtifacts").asInt());
        JsonNode artifacts = get("/ui/builds/modulesArtifact/" + run + "/" + MODULE).path("data");
        // The jar resolves to the file deployed with alpha 1's properties; core.pom was never
        // deployed, so its path is "".
        assertEquals(List.of("libs-release-local:org/example/core-1.jar", ""), values(artifacts, "repoPath"));
        JsonNode dependencies = get("/ui/builds/modulesDependency/" + run + "/" + MODULE).path("data");
        // The UI path is "repo:path", so the first '/' of the constant becomes ':'.
        assertTrue(values(dependencies, "repoPath").contains(SLF4J_PATH.replaceFirst("/", ":")));
        // The env tab lists the buildInfo.env.* property and the system tab the other one,
        // os.name.
        assertEquals(List.of("/jdk17"), values(get("/ui/builds/buildProps/env/" + run).path("data"), "value"));
        assertEquals(List.of("os.name"), values(get("/ui/builds/buildProps/system/" + run).path("data"), "key"));
        // The issue key is built in the template from the upper-cased name and the number.
        assertEquals(List.of("ALPHA-1"), values(get("/ui/builds/buildIssues/" + run), "key"));
        assertEquals(List.of("staged"), values(get("/ui/builds/releaseHistory/" + run), "status"));
        // A non-numeric start time is rejected with 400.
        assertEquals(400, server.get(User.ADMIN, "/ui/builds/modulesArtifact/alpha/1/yesterday/" + MODULE).statusCode());
    }

    private static void publish(String name, String number, String day, String slf4jScope, String ioMd5, String jdk) {
        // Fifteen placeholders are filled in order; the commons-io sha1 is the same in every run,
        // so ioMd5 changes only its md5.
        String json = """
                {"name": "%s", "number": "%s", "started": "%s", "durationMillis": 1500,
                 "url": "https://ci.example.org/%s/%s", "agent": {"name": "Jenkins", "version": "2.440"},
                 "properties": {"buildInfo.env.JAVA_HOME": "%s", "os.name": "Linux"},
                 "issues": {"affectedIssues": [{"key": "%s-%s", "summary": "a fix"}]},
                 "statuses": [{"status": "staged", "repository": "libs-staging-local", "timestamp": "%s"}],
                 "modules": [{"id": "%s", "type": "maven",
                   "artifacts": [{"type": "jar", "name": "core-%s.jar", "sha1": "%s"},
                                 {"type": "pom", "name": "core.pom", "sha1": "%s"}],
                   "dependencies": [
                     {"type": "jar", "id": "org.slf4j:slf4j-api:2.0", "scopes": ["%s"], "sha1": "%s"},
                     {"type": "jar", "id": "commons-io:commons-io:2.16", "scopes": ["compile"], "sha1": "%s",
                      "md5": "%s"}]}]}
                """.formatted(name, number, started(day), name, number, jdk, name.toUpperCase(), number,
                started(day), MODULE, number, DigestUtils.sha1Hex("core-" + number + ".jar"),
                DigestUtils.sha1Hex("core.pom"), slf4jScope, DigestUtils.sha1Hex("slf4j"),
                DigestUtils.sha1Hex("io"), DigestUtils.md5Hex(ioMd5));
        HttpResponse<String> response = server.put(User.ADMIN, "/api/build", json);
        assertEquals(204, response.statusCode(), response.body());
    }

    private static void deploy(String repoPath, String content) {
        HttpResponse<String> response = server.deploy(User.ADMIN, repoPath, content.getBytes(StandardCharsets.UTF_8));
        assertTrue(response.statusCode() < 300, response.body());
    }

    private static JsonNode get(String path) {
        HttpResponse<String> response = server.get(User.ADMIN, path);
        // The path is added to the failure message so a failing call can be identified.
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return StandInServer.json(response);
    }

    /**
     * @return the field of each element (the element itself when no field is given), "" for a missing or null one
     */
    private static List<String> values(JsonNode array, String field) {
        List<String> values = new ArrayList<>();
        array.forEach(node -> values.add((field == null ? node : node.path(field)).asText("")));
        return values;
    }

    private static String started(String monthDay) {
        // Only month and day vary, so runs are ordered by the day passed in.
        return "2024-" + monthDay + "T10:15:30.123+0000";
    }

    private static long time(String monthDay) {
        // Start time in epoch millis, as used in the UI paths.
        return BuildInfoUtils.parseBuildTime(started(monthDay));
    }

    private static String jsonPath(String name, String number, String monthDay) {
        // The repository path of a run's stored build-info JSON, fetched by prefixing '/'.
        return BuildInfoUtils.generateBuildJsonRepoPath(name, number, started(monthDay), "artifactory-build-info")
                .toString();
    }
}
