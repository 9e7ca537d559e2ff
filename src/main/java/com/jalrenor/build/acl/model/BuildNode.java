package com.jalrenor.build.acl.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * A file node of the host ({@code nodes} row).
 */
@Value
@Builder
@AllArgsConstructor
public class BuildNode {
    String repo;
    /** Folder of the file inside the repository ({@code node_path}). */
    String path;
    String name;
    String sha1Actual;
}
