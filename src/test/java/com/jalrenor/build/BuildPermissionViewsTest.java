package com.jalrenor.build;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.build.StandInServer.User;
import com.jalrenor.build.acl.util.BuildInfoUtils;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Who may do what on a published build, as the UI shows it to the users who manage the build.
 */
class BuildPermissionViewsTest {

    /**
     * The single build published in publish() serves every test here.
     */
    @RegisterExtension
    static final StandInServer server = new StandInServer();

    private static final String STARTED = "2024-05-01T10:15:30.123+0000";
    /**
     * The parsed start time identifies the build, in the path of one endpoint and as buildDate of
     * the other.
     */
    private static final long DATE = BuildInfoUtils.parseBuildTime(STARTED);
    private static final String ENTITY_QUERY = "?buildName=perm-app&buildNumber=1&buildDate=" + DATE;

    @BeforeAll
    static void publish() {
        HttpResponse<String> response = server.put(User.ADMIN, "/api/build", """
                {"version": "1.0.1", "name": "perm-app", "number": "1", "started": "%s", "modules": []}"""
                .formatted(STARTED));
        assertEquals(204, response.statusCode(), response.body());
    }

    @Test
    void effectivePermissionsOfEveryUserAndGroup() {
        HttpResponse<String> response = server.get(User.ADMIN, "/ui/builds/buildEffectivePermission/perm-app/1/"
                + DATE);

        assertEquals(200, response.statusCode(), response.body());
        JsonNode permissions = StandInServer.json(response);
        // The admin holds all five rights, developer three, reader only read. Among groups only
        // developers appears.
        assertEquals("""
                {"admin":["read","annotate","write","delete","manage"],"developer":["read","annotate","write"],\
                "reader":["read"]}""", permissions.path("users").toString());
        assertEquals("{\"developers\":[\"read\",\"annotate\",\"write\"]}", permissions.path("groups").toString());
    }

    @Test
    void permissionsOfOneUserAndOneGroup() {
        HttpResponse<String> reader = server.get(User.ADMIN,
                "/ui/builds/buildEffectivePermissionByEntity/users/reader" + ENTITY_QUERY);
        HttpResponse<String> developers = server.get(User.ADMIN,
                "/ui/builds/buildEffectivePermissionByEntity/groups/developers" + ENTITY_QUERY);

        assertEquals(200, reader.statusCode(), reader.body());
        assertEquals("[\"read\"]", reader.body());
        assertEquals(200, developers.statusCode(), developers.body());
        assertEquals("[\"read\",\"annotate\",\"write\"]", developers.body());
    }

    @Test
    void callerWithoutManagePermissionIsRefused() {
        // Without manage the developer is refused, even when asking about themself.
        assertEquals(403, server.get(User.DEVELOPER, "/ui/builds/buildEffectivePermission/perm-app/1/" + DATE)
                .statusCode());
        assertEquals(403, server.get(User.DEVELOPER,
                "/ui/builds/buildEffectivePermissionByEntity/users/developer" + ENTITY_QUERY).statusCode());
    }

    @Test
    void missingOrInvalidBuildDateIsABadRequest() {
        // Leaving out buildDate is rejected.
        assertEquals(400, server.get(User.ADMIN,
                "/ui/builds/buildEffectivePermissionByEntity/groups/developers?buildName=perm-app&buildNumber=1")
                .statusCode());
        // A date that is not a number is rejected.
        assertEquals(400, server.get(User.ADMIN, "/ui/builds/buildEffectivePermission/perm-app/1/yesterday")
                .statusCode());
    }
}
