// Small replacement of an outside library (JFrog continuation paging), written from this module's callers.
package org.jfrog.commons.continues.util;

/**
 * Sort direction of a paged query.
 */
public enum Direction {
    ASC, DESC
}
