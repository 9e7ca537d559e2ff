// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api.dependency;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * One artifact that matched a pattern.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PatternArtifact {
    /** The base URL of the repository server. */
    private String artifactoryUrl;
    /** {@code repoKey/relativePath} */
    private String uri;
    private long size;
    private Date lastModifiedDate;
    private String sha1;
}
