package com.jalrenor.build.model.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A module of a build run (database row) with its artifact and dependency counts.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PublishedModule {
    private String moduleId;
    private int numOfArtifacts;
    private int numOfDependencies;
}
