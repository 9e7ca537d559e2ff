// Small replacement of an outside library (Artifactory common API), written from this module's callers.
package org.artifactory.event;

/**
 * Hints the host attaches to the event log entries of the current operation.
 */
public enum EventHintType {
    DeleteBuildArtifact
}
