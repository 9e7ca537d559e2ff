package com.jalrenor.build.model.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An artifact of a build module (database row). {@code repoKey} and {@code path} are null when no stored file
 * matches it; {@code status} is only set by diff queries ({@code BuildsDiffStatus#toString()}).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModuleArtifact {
    private String repoKey;
    private String path;
    private String name;
    private String type;
    private String module;
    private String status;
}
