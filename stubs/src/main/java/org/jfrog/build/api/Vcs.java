// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;


/**
 * One version-control entry of a build (JSON {@code vcs} list).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Vcs extends OtherPropertiesBean {
    private String url;
    private String revision;
    private String branch;
    private String message;

    public Vcs(String url, String revision, String branch, String message) {
        this.url = url;
        this.revision = revision;
        this.branch = branch;
        this.message = message;
    }

}
