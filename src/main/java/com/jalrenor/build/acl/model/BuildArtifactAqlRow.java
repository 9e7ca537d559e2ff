package com.jalrenor.build.acl.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * One file row of the host's search for build artifacts (by the {@code build.*} properties).
 */
@Value
@Builder
@AllArgsConstructor
public class BuildArtifactAqlRow {
    Long nodeId;
    String repoKey;
    /** Folder of the file; blank or {@code "."} for the repository root. */
    String directoryPath;
    String name;
    String createdBy;
    String modifiedBy;
    String originalMd5;
    String actualMd5;
    String originalSha1;
    String actualSha1;
    String sha2;
    long size;
    Date created;
    Date modified;
    Date updated;
}
