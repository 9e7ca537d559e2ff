package com.jalrenor.build.acl.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * The host's global security settings that concern builds.
 */
@Value
@Builder
@AllArgsConstructor
public class BuildSecurityDescriptor {
    /** Every authenticated user may see basic build information. */
    boolean buildGlobalBasicReadAllowed;
    /** Anonymous users too, when {@link #buildGlobalBasicReadAllowed} is on. */
    boolean buildGlobalBasicReadForAnonymous;
}
