// Small replacement of an outside library (JFrog Access client), written from this module's callers.
package org.jfrog.access.client.project;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A project, by key.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProjectSlimEntity {
    private String projectKey;
}
