// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common fields of the files of a build (artifacts and dependencies). Fields the model does not name are kept as
 * they came, so that the JSON written back keeps them.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BaseBuildFileBean {
    private String type;
    private String sha1;
    private String sha256;
    private String md5;
    /** The path of the file inside its repository (JSON {@code path}, also read from {@code remotePath}). */
    @JsonProperty("path")
    @JsonAlias("remotePath")
    private String remotePath;

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Map<String, Object> otherProperties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getOtherProperties() {
        return otherProperties;
    }

    @JsonAnySetter
    public void setOtherProperty(String key, Object value) {
        otherProperties.put(key, value);
    }
}
