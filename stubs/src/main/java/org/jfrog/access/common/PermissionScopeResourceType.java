// Small replacement of an outside library (JFrog Access client), written from this module's callers.
package org.jfrog.access.common;

/**
 * Kinds of resources a permission applies to.
 */
public enum PermissionScopeResourceType {
    ARTIFACT, BUILD
}
