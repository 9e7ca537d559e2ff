package com.jalrenor.build.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A row of {@code build_dependencies}; the fields are in INSERT column order.
 * {@code dependencyNameId} is the full dependency id, {@code dependencyScopes} the scopes joined with ",".
 */
@Getter
@AllArgsConstructor
public class BuildDependency {

    private final long dependencyId;
    private final long moduleId;
    private final String dependencyNameId;
    private final String dependencyScopes;
    private final String dependencyType;
    private final String sha1;
    private final String md5;

}
