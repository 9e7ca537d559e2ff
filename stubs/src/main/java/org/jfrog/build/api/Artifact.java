// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * An artifact produced by a build module. Equality is by value over all modelled properties.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Artifact extends BuildFileBean {
    private String name;
    /** The repository the client deployed the artifact to. */
    private String originalDeploymentRepo;
}
