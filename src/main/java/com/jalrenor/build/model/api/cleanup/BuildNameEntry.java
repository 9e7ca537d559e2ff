package com.jalrenor.build.model.api.cleanup;

import lombok.Value;

/**
 * One build name (in one build-info repository) of the cleanup names list, with its project.
 * <p>
 * {@code projectName} falls back to {@code projectKey} when the project no longer exists.
 */
@Value
public class BuildNameEntry {
    String name;
    String repo;
    String projectKey;
    String projectName;
}
