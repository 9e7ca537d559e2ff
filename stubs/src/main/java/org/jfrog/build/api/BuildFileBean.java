// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api;

/**
 * A file of a build: the common base of {@link Artifact} and {@link Dependency}.
 */
public class BuildFileBean extends BaseBuildFileBean {
}
