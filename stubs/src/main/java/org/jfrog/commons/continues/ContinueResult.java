// Small replacement of an outside library (JFrog continuation paging), written from this module's callers.
package org.jfrog.commons.continues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * One page of results and the token that continues after it (null on the last page).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContinueResult<T> {
    /** The token to ask for the next page with; null when there is none. */
    private String continueState;
    private List<T> data;
    /** The total amount of data, when known (first page only). */
    private Long totalRequiredDataAmount;

    public ContinueResult(String continueState, List<T> data) {
        this.continueState = continueState;
        this.data = data;
    }
}
