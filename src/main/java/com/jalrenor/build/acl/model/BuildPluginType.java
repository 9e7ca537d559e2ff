package com.jalrenor.build.acl.model;

/**
 * Points of the build creation at which the host runs its user plugins.
 */
public enum BuildPluginType {
    BEFORE_CREATE,
    AFTER_CREATE
}
