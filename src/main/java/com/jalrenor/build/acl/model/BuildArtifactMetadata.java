package com.jalrenor.build.acl.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Package information the host knows about a stored file. A blank {@code name} means the file belongs to no package.
 */
@Value
@Builder
@AllArgsConstructor
public class BuildArtifactMetadata {
    String name;
    String version;
    /** Lower-case package type, e.g. {@code docker}, {@code maven}. */
    String packageType;
    String packageId;
}
