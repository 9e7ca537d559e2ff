// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api.dependency;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * The pattern results of one build (media type {@code …BuildPatternArtifactsResult+json}).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BuildPatternArtifacts {
    private String buildName;
    private String buildNumber;
    private String started;
    private String url;
    private List<PatternResult> patternResults;

    public BuildPatternArtifacts(String buildName, String buildNumber, String started, String url) {
        this.buildName = buildName;
        this.buildNumber = buildNumber;
        this.started = started;
        this.url = url;
    }

    /** Appends a result, creating the list when there is none. */
    public void addPatternResult(PatternResult patternResult) {
        if (patternResults == null) {
            patternResults = new ArrayList<>();
        }
        patternResults.add(patternResult);
    }
}
