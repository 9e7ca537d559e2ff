// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * A module of a build. A module of type {@code "build"} stands for another build, its id being
 * {@code "<buildName>/<buildNumber>"}. Fields the model does not name are kept as they came.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Module extends OtherPropertiesBean {
    private String id;
    private String type;
    private List<Artifact> artifacts;
    private List<Dependency> dependencies;

    @Override
    public String toString() {
        return "Module{id=" + id + ", type=" + type + "}";
    }
}
