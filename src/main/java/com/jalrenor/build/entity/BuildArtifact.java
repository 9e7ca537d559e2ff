package com.jalrenor.build.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A row of {@code build_artifacts}; the fields are in INSERT column order.
 */
@Getter
@AllArgsConstructor
public class BuildArtifact {

    private final long artifactId;
    private final long moduleId;
    private final String artifactName;
    private final String artifactType;
    private final String sha1;
    private final String md5;

}
