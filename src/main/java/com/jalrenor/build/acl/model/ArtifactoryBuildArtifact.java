package com.jalrenor.build.acl.model;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.jfrog.build.api.Artifact;

/**
 * A build-info artifact paired with the stored file it was matched to; no {@code fileInfo} when the artifact was not
 * found in storage.
 */
@Value
@AllArgsConstructor
public class ArtifactoryBuildArtifact {
    Artifact artifact;
    BuildFileInfo fileInfo;
}
