package com.jalrenor.build.model.api;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A module artifact, as shown by the UI (module view and build diff).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModuleArtifactModel {
    private String repoKey;
    private String path;
    private String name;
    private String type;
    private String moduleName;
    private String status;
    /** {@code repoKey:path} */
    private String repoPath;
    private String prevName;
    private List<BaseArtifact> actions;
}
