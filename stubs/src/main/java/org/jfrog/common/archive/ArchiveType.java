// Small replacement of an outside library (JFrog common utilities), written from this module's callers.
package org.jfrog.common.archive;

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

    public String value() {
        return value;
    }
}
