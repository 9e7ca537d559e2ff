/*
 * Mutable diff model whose @Data accessors, equals and hashCode cover all three lists.
 */
package com.jalrenor.build.model.api;

import java.util.List;

import lombok.Data;

@Data
public class BuildDiffModel {
    private List<ModuleArtifactModel> artifacts;
    private List<ModuleDependencyModel> dependencies;
    private List<BuildPropsModel> props;
}
