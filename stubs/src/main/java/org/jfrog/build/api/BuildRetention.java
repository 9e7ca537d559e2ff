// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Which older builds of the same name to discard.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BuildRetention extends OtherPropertiesBean {
    /** Keep this many latest builds; -1 means not set. */
    private int count = -1;
    /** Builds started before this date are discarded; null means not set. */
    private Date minimumBuildDate;
    private boolean deleteBuildArtifacts;
    /** Never null. */
    private List<String> buildNumbersNotToBeDiscarded = new ArrayList<>();

    public void setBuildNumbersNotToBeDiscarded(List<String> buildNumbersNotToBeDiscarded) {
        this.buildNumbersNotToBeDiscarded =
                buildNumbersNotToBeDiscarded == null ? new ArrayList<>() : buildNumbersNotToBeDiscarded;
    }

    @Override
    public String toString() {
        return "BuildRetention{count=" + count + ", minimumBuildDate=" + minimumBuildDate
                + ", deleteBuildArtifacts=" + deleteBuildArtifacts
                + ", buildNumbersNotToBeDiscarded=" + buildNumbersNotToBeDiscarded + "}";
    }
}
