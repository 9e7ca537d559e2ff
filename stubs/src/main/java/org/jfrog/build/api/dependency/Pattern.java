// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api.dependency;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One pattern of a build pattern-artifacts request, e.g. {@code repo:path/**}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Pattern {
    private String pattern;
}
