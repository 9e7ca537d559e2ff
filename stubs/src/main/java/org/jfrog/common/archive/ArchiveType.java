// Small replacement of an outside library (JFrog common utilities), written from this module's callers.
package org.jfrog.common.archive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Archive formats; {@link #value()} is the file extension without the dot.
 */
public enum ArchiveType {
    ZIP("zip"),
    TAR("tar"),
    TAR_GZ("tar.gz"),
    TGZ("tgz");

    private final String value;

    ArchiveType(String value) {
        this.value = value;
    }

    @JsonValue
    public String value() {
        return value;
    }

    /**
     * @return the type whose extension or name matches the text, ignoring case
     * @throws IllegalArgumentException when none matches
     */
    @JsonCreator
    public static ArchiveType fromString(String text) {
        if (text != null) {
            String trimmed = text.trim();
            for (ArchiveType type : values()) {
                if (type.value.equalsIgnoreCase(trimmed) || type.name().equalsIgnoreCase(trimmed)) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unsupported archive type: " + text);
    }
}
