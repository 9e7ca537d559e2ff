package com.jalrenor.build.acl.model;

/**
 * Kinds of build events written to the host's access log.
 */
public enum BuildAccessLogType {
    /**
     * Each constant is passed to logAccessEvent together with free-text details.
     */
    BUILD_CREATE,
    BUILD_CREATE_DENIED,
    BUILD_DELETE,
    BUILD_PROMOTE
}
