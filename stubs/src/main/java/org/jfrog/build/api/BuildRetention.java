// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Which older builds of the same name to discard.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BuildRetention {
    /** Keep this many latest builds; -1 means not set. */
    private int count = -1;
    /** Builds started before this date are discarded; null means not set. */
    private Date minimumBuildDate;
    private boolean deleteBuildArtifacts;
    /** Never null. */
    private List<String> buildNumbersNotToBeDiscarded = new ArrayList<>();

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Map<String, Object> otherProperties = new LinkedHashMap<>();

    public void setBuildNumbersNotToBeDiscarded(List<String> buildNumbersNotToBeDiscarded) {
        this.buildNumbersNotToBeDiscarded =
                buildNumbersNotToBeDiscarded == null ? new ArrayList<>() : buildNumbersNotToBeDiscarded;
    }

    @JsonAnyGetter
    public Map<String, Object> getOtherProperties() {
        return otherProperties;
    }

    @JsonAnySetter
    public void setOtherProperty(String key, Object value) {
        otherProperties.put(key, value);
    }

    @Override
    public String toString() {
        return "BuildRetention{count=" + count + ", minimumBuildDate=" + minimumBuildDate
                + ", deleteBuildArtifacts=" + deleteBuildArtifacts
                + ", buildNumbersNotToBeDiscarded=" + buildNumbersNotToBeDiscarded + "}";
    }
}
