package com.jalrenor.build.model.api;

/**
 * A release bundle that contains a build, as shown by the UI build search.
 */
public record BuildIdReleaseBundle(String repoKey, String name) {}
