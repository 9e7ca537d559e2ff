package com.jalrenor.build.acl.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jfrog.build.api.dependency.Pattern;

/**
 * One element of a build pattern-artifacts request: the artifacts of a build that match the given patterns.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BuildPatternArtifactsRequestWithRepo {
    /**
     * The field order is the all-args constructor's parameter order, so reordering fields silently
     * swaps arguments.
     */
    private String buildName;
    /** A build number, or {@code LATEST} / {@code LAST_RELEASE}. */
    private String buildNumber;
    private String buildRepo;
    private String project;
    /** Patterns of the form {@code repoKey:ant/path/**}. */
    private List<Pattern> patterns = new ArrayList<>();
}
