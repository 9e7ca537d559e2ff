// Small replacement of an outside library (JFrog storage), written from this module's callers.
package org.jfrog.storage;

/**
 * The database vendor, for vendor-specific SQL.
 */
public enum DbType {
    POSTGRESQL
}
