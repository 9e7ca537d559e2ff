package com.jalrenor.build.acl.model;

/**
 * Which files of a build a checksum search looks at.
 */
public enum BuildSearchCriteria {
    /** Only the artifacts the build produced. */
    ARTIFACTS,
    /** Only the dependencies the build used. */
    DEPENDENCIES,
    /** Both artifacts and dependencies. */
    ALL
}
