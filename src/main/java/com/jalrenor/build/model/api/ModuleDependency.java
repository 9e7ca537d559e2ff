package com.jalrenor.build.model.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A dependency of a build module (database row). {@code repoKey} and {@code path} are filled afterwards from the
 * stored file with the same sha1, if any; {@code status} is only set by diff queries.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModuleDependency {
    private String repoKey;
    private String path;
    private String name;
    private String type;
    private String scope;
    private String module;
    private String status;
    private String sha1;
}
