// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Objects;

/**
 * One issue of an issue tracker. Two issues are equal when their keys are, so that an issue copied from an earlier
 * build does not duplicate one the build already names.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Issue extends OtherPropertiesBean {
    private String key;
    private String url;
    private String summary;
    /** True for an issue copied from an earlier build. */
    private boolean aggregated;

    public Issue(String key, String url, String summary) {
        this.key = key;
        this.url = url;
        this.summary = summary;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Issue other && Objects.equals(key, other.key));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return "Issue{key=" + key + ", url=" + url + ", summary=" + summary + ", aggregated=" + aggregated + "}";
    }
}
