/*
 * Lists the kinds of difference a build comparison reports; each constant carries a display label
 * that toString returns in place of the constant name.
 */
package com.jalrenor.build.model.api.diff;

/**
 * Holds the difference type
 */
public enum BuildsDiffValue {

    UNCHANGED("Unchanged"),
    CHECKSUM("Checksum"),
    SCOPE("Scope");

    private final String description;

    BuildsDiffValue(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
