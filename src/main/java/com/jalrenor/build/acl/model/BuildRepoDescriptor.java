package com.jalrenor.build.acl.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Description of a repository of the host.
 */
@Value
@Builder
@AllArgsConstructor
public class BuildRepoDescriptor {
    String key;
    /** Lower-case package type, e.g. {@code buildinfo}, {@code releasebundles}, {@code maven}. */
    String type;
    /** The repository is local or federated. */
    boolean localOrFederated;
    /** The repository is the cache of a remote repository. */
    boolean cache;
}
