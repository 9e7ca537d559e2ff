package com.jalrenor.build.acl.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BuildRepoPathTest {

    @Test
    void folderAndNameJoinIntoTheRelativePathAndPrintAsRepoSlashPath() {
        BuildRepoPath nested = new BuildRepoPath("libs-release", "org/acme/1.0", "acme-1.0.jar");
        BuildRepoPath atRoot = new BuildRepoPath("libs-release", ".", "acme-1.0.jar");

        assertEquals(new BuildRepoPath("libs-release", "org/acme/1.0/acme-1.0.jar"), nested);
        assertEquals("libs-release/org/acme/1.0/acme-1.0.jar", nested.toString());
        assertEquals("acme-1.0.jar", atRoot.getRelativePath());
        assertEquals("libs-release/acme-1.0.jar", atRoot.toString());
    }
}
