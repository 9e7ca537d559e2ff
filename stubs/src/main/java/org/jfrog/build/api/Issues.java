// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Getter;
import lombok.Setter;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The issues a build touches. Fields the model does not name are kept as they came.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Issues extends OtherPropertiesBean {
    /** When true, the issues of the latest build of the same name are copied in. */
    private boolean aggregateBuildIssues;
    /** Copying stops at a build that carries this release status. */
    private String aggregationBuildStatus;
    private Set<Issue> affectedIssues;

    /** Adds an issue to the affected issues, creating the set when there is none. */
    public void addIssue(Issue issue) {
        if (affectedIssues == null) {
            affectedIssues = new LinkedHashSet<>();
        }
        affectedIssues.add(issue);
    }

}
