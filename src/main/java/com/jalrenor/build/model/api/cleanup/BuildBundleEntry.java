package com.jalrenor.build.model.api.cleanup;

import lombok.Value;

/**
 * A release bundle version that a build number is part of.
 * The project key is taken from the release bundle repository key.
 */
@Value
public class BuildBundleEntry {
    String projectKey;
    String name;
    String version;
}
