package com.jalrenor.bh.acl.producer.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * A build as a release bundle refers to it.
 */
@Value
@Builder
@AllArgsConstructor
public class BundleInputBuild {
    String buildName;
    String buildNumber;
    /**
     * The build-info "started" text of the build.
     */
    String buildStarted;
    String buildRepo;
}
