package com.jalrenor.build.acl.model;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BuildNameAndRepoTest {

    @Test
    void distinctAndSortedByNameThenRepo() {
        List<BuildNameAndRepo> sorted = List.of(
                        new BuildNameAndRepo("lib", "artifactory-build-info"),
                        new BuildNameAndRepo("app", "proj-build-info"),
                        new BuildNameAndRepo("app", "artifactory-build-info"),
                        new BuildNameAndRepo("lib", "artifactory-build-info"))
                .stream()
                .distinct()
                .sorted()
                .toList();

        assertEquals(List.of(
                new BuildNameAndRepo("app", "artifactory-build-info"),
                new BuildNameAndRepo("app", "proj-build-info"),
                new BuildNameAndRepo("lib", "artifactory-build-info")), sorted);
    }
}
