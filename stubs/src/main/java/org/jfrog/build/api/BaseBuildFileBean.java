// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;


/**
 * Common fields of the files of a build (artifacts and dependencies). Fields the model does not name are kept as
 * they came, so that the JSON written back keeps them.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BaseBuildFileBean extends OtherPropertiesBean {
    private String type;
    private String sha1;
    private String sha256;
    private String md5;
    /** The path of the file inside its repository (JSON {@code path}, also read from {@code remotePath}). */
    @JsonProperty("path")
    @JsonAlias("remotePath")
    private String remotePath;

}
