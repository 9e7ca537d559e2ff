// Small replacement of an outside library (JFrog storage), written from this module's callers.
package org.jfrog.storage.binstore.ifc.model;

/**
 * HTTP headers that describe a stored binary.
 */
public enum BinaryElementHeaders {
    CHECKSUM_SHA256("X-Checksum-Sha256");

    private final String headerName;

    BinaryElementHeaders(String headerName) {
        this.headerName = headerName;
    }

    public String getHeaderName() {
        return headerName;
    }
}
