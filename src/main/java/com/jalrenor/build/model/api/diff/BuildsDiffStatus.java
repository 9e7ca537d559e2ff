package com.jalrenor.build.model.api.diff;

/**
 * Status of one item (artifact, dependency or property) of a builds diff, seen from the current build.
 * {@link #toString()} is the text shown to the UI.
 */
public enum BuildsDiffStatus {

    NEW("New"),
    UPDATED("Updated"),
    UNCHANGED("Unchanged"),
    REMOVED("Removed");

    private final String description;

    BuildsDiffStatus(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
