package com.jalrenor.build.acl.model.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One mapping of a build artifacts request: artifacts whose relative path matches {@link #input} get the path
 * {@link #output}, in which {@code $1..$n} are replaced by the groups of the match.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BuildArtifactsMapping {
    /**
     * Regular expression matched against the whole relative path of an artifact; blank skips the mapping.
     */
    private String input;
    /**
     * Target path with {@code $1..$n} placeholders; blank keeps the relative path.
     */
    private String output;
}
