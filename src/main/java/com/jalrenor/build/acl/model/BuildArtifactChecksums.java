package com.jalrenor.build.acl.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Checksums of a file stored in the host.
 */
@Value
@Builder
@AllArgsConstructor
public class BuildArtifactChecksums {
    /**
     * Filled from getArtifactChecksums, which returns empty when no file is at the path.
     */
    String sha1;
    String md5;
}
