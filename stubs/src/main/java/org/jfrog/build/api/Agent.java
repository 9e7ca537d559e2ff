// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;


/**
 * The CI server that ran the build (JSON {@code agent}: name and version).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Agent extends OtherPropertiesBean {
    private String name;
    private String version;

    public Agent(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /** @return {@code name/version}, or the name alone when there is no version */
    @Override
    public String toString() {
        return version == null || version.isBlank() ? String.valueOf(name) : name + "/" + version;
    }
}
