/*
 * Checks three helpers: the conversions between epoch millis and build-time text, the repository
 * path of a run's JSON file, and the project key taken from a build-info repository key. The path
 * test depends on the time parsing, because two spellings of one instant must give one file.
 */
package com.jalrenor.build.acl.util;

import com.jalrenor.build.acl.model.BuildRepoPath;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BuildInfoUtilsTest {

    private static final long MILLIS = 1714558530123L; // 2024-05-01T10:15:30.123Z

    @Test
    void buildTimeFormatAndParse() {
        String text = BuildInfoUtils.formatBuildTime(MILLIS);
        // The text keeps the milliseconds and writes the offset as +0000, with no colon.
        assertEquals("2024-05-01T10:15:30.123+0000", text);
        // Parsing the formatted text gives back the exact millis, so formatting and parsing are
        // inverses for this value.
        assertEquals(MILLIS, BuildInfoUtils.parseBuildTime(text));
        // The String overload reads a decimal millis value and gives the same text as the long
        // overload.
        assertEquals(text, BuildInfoUtils.formatBuildTime(Long.toString(MILLIS)));

        // Forms sent by CI clients: other offsets, with or without a colon, and 'Z'.
        assertEquals(MILLIS, BuildInfoUtils.parseBuildTime("2024-05-01T13:15:30.123+0300"));
        // 13:15:30.123 at +03:00 is 10:15:30.123 UTC, so each offset spelling parses to MILLIS.
        assertEquals(MILLIS, BuildInfoUtils.parseBuildTime("2024-05-01T13:15:30.123+03:00"));
        assertEquals(MILLIS, BuildInfoUtils.parseBuildTime("2024-05-01T10:15:30.123Z"));

        // Blank passes through / gives 0; garbage fails as the callers expect.
        assertEquals("", BuildInfoUtils.formatBuildTime(""));
        // Null comes back as null, while the empty string above stays empty.
        assertNull(BuildInfoUtils.formatBuildTime((String) null));
        assertEquals(0L, BuildInfoUtils.parseBuildTime(""));
        assertEquals(0L, BuildInfoUtils.parseBuildTime(null));
        assertThrows(NumberFormatException.class, () -> BuildInfoUtils.formatBuildTime("not-a-date"));
        // NumberFormatException is a subclass of IllegalArgumentException, so this assertion also
        // passes if the parser throws the narrower type.
        assertThrows(IllegalArgumentException.class, () -> BuildInfoUtils.parseBuildTime("not-a-date"));
    }

    @Test
    void buildJsonRepoPath() {
        // The start is given at +0300. The file name uses the parsed millis, so the offset does
        // not show in the path.
        BuildRepoPath path = BuildInfoUtils.generateBuildJsonRepoPath("my-build", "7",
                "2024-05-01T13:15:30.123+0300", "artifactory-build-info");
        assertEquals("artifactory-build-info", path.getRepoKey());
        // The relative path is built as name, then a slash, then the number, a dash, the start
        // millis and ".json".
        assertEquals("my-build/7-" + MILLIS + ".json", path.getRelativePath());
        // toString joins the repository key and the relative path with a slash.
        assertEquals("artifactory-build-info/my-build/7-" + MILLIS + ".json", path.toString());

        // The same run written in another form addresses the same file.
        assertEquals(path, BuildInfoUtils.generateBuildJsonRepoPath("my-build", "7",
                BuildInfoUtils.formatBuildTime(MILLIS), "artifactory-build-info"));
    }

    @Test
    void projectKeyFromBuildInfoRepoKey() {
        // The generic build-info repository maps to the "default" project.
        assertEquals("default", BuildInfoUtils.getProjectKeyFromBuildInfoRepoKey("artifactory-build-info"));
        // The text before "-build-info" is taken as the project key.
        assertEquals("myproj", BuildInfoUtils.getProjectKeyFromBuildInfoRepoKey("myproj-build-info"));
        // A suffix after "-build-info" does not change the key.
        assertEquals("myproj", BuildInfoUtils.getProjectKeyFromBuildInfoRepoKey("myproj-build-info-2"));
        // A key without "-build-info" falls back to "default".
        assertEquals("default", BuildInfoUtils.getProjectKeyFromBuildInfoRepoKey("some-repo"));
    }
}
