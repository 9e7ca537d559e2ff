// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CI server that ran the build (JSON {@code agent}: name and version).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Agent {
    private String name;
    private String version;

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Map<String, Object> otherProperties = new LinkedHashMap<>();

    public Agent(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @JsonAnyGetter
    public Map<String, Object> getOtherProperties() {
        return otherProperties;
    }

    @JsonAnySetter
    public void setOtherProperty(String key, Object value) {
        otherProperties.put(key, value);
    }

    /** @return {@code name/version}, or the name alone when there is no version */
    @Override
    public String toString() {
        return version == null || version.isBlank() ? String.valueOf(name) : name + "/" + version;
    }
}
