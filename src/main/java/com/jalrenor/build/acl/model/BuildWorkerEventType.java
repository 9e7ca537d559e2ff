package com.jalrenor.build.acl.model;

/**
 * Points of the build creation at which the host runs its workers.
 */
public enum BuildWorkerEventType {
    BEFORE_BUILD_INFO_SAVE,
    AFTER_BUILD_INFO_SAVE
}
