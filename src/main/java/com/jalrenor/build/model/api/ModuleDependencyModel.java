package com.jalrenor.build.model.api;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A module dependency, as shown by the UI (module view and build diff).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModuleDependencyModel {
    private String repoKey;
    private String path;
    private String name;
    private String type;
    private String scope;
    private String moduleName;
    private String status;
    /** The differing fields of an updated dependency, comma-joined */
    private String diffValue;
    /** {@code repoKey:path} */
    private String repoPath;
    private String prevName;
    private List<BaseArtifact> actions;
}
