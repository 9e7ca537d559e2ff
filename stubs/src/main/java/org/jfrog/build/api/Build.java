// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Getter;
import lombok.Setter;
import org.jfrog.build.api.release.PromotionStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The build-info document of one build run, as CI tools publish it. Fields the model does not name are kept as
 * they came, so that the JSON written back keeps what the CI tool sent.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Build extends OtherPropertiesBean {
    private String name;
    private String number;
    /** The build start time as text, e.g. {@code 2026-12-10T10:00:00.000+0000}. */
    private String started;
    /** The CI job URL. */
    private String url;
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private long durationMillis;
    /** The CI user. */
    private String principal;
    /** The repository user that published the build. */
    private String artifactoryPrincipal;
    private Agent agent;
    private BuildAgent buildAgent;
    private List<Vcs> vcs;
    private List<Module> modules;
    private Properties properties;
    private Issues issues;
    private BuildRetention buildRetention;
    /** The release history. */
    private List<PromotionStatus> statuses;

    /** Appends a release status, creating the list when there is none. */
    public void addStatus(PromotionStatus status) {
        if (statuses == null) {
            statuses = new ArrayList<>();
        }
        statuses.add(status);
    }

    @Override
    public String toString() {
        return "Build{name=" + name + ", number=" + number + ", started=" + started + "}";
    }
}
