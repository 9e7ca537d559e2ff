package com.jalrenor.build.acl.model;

/**
 * Build events reported to Xray.
 */
public enum BuildXrayEvent {
    CREATE_BUILD,
    DELETE_BUILD
}
