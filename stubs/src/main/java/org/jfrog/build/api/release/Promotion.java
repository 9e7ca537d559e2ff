// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api.release;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A build promotion request (media type {@code application/vnd.org.jfrog.artifactory.build.PromotionRequest+json}).
 * Defaults as the REST API documents them: artifacts are promoted, dependencies are not, fail fast, move.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Promotion {
    /** The new release status; when blank no status is added. */
    private String status;
    private String comment;
    private String ciUser;
    /** Optional ISO-8601 timestamp of the status. */
    private String timestamp;
    private boolean dryRun;
    private String sourceRepo;
    /** When blank, nothing is copied or moved. */
    private String targetRepo;
    /** Copy when true, otherwise move. */
    private boolean copy;
    private boolean artifacts = true;
    private boolean dependencies;
    private Set<String> scopes;
    private Map<String, Collection<String>> properties;
    private boolean failFast = true;
}
