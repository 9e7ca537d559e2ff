// Small replacement of an outside library (Artifactory common API), written from this module's callers.
package org.artifactory.common.status;

/**
 * The level of a {@link StatusEntry}.
 */
public enum StatusEntryLevel {
    DEBUG, INFO, WARNING, ERROR
}
