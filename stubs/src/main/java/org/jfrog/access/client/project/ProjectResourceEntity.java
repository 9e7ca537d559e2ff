// Small replacement of an outside library (JFrog Access client), written from this module's callers.
package org.jfrog.access.client.project;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource (e.g. a repository) assigned to a project, with its environment.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProjectResourceEntity {
    private String resourceName;
    private String environment;
}
