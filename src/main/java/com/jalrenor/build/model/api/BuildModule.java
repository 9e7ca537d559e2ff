package com.jalrenor.build.model.api;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

/**
 * A module published by a build, as shown by the UI.
 */
@Data
@NoArgsConstructor
public class BuildModule {
    private String moduleId;
    private int numOfArtifacts;
    private int numOfDependencies;

    public BuildModule(@NonNull PublishedModule module) {
        this.moduleId = module.getModuleId();
        this.numOfArtifacts = module.getNumOfArtifacts();
        this.numOfDependencies = module.getNumOfDependencies();
    }
}
