package com.jalrenor.build.acl.model;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.jfrog.build.api.Artifact;

/**
 * A build-info artifact paired with the stored file it was matched to. Either side may be null: no
 * {@code artifact} when the file was found by its checksum only, no {@code fileInfo} when the artifact was not
 * found in storage.
 */
@Value
@AllArgsConstructor
public class ArtifactoryBuildArtifact {
    Artifact artifact;
    BuildFileInfo fileInfo;
}
