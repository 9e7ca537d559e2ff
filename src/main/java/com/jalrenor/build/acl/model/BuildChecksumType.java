package com.jalrenor.build.acl.model;

/**
 * Checksum column searched when looking up the builds that contain a file.
 */
public enum BuildChecksumType {
    /**
     * Chooses whether findBuildsForChecksum compares the given checksum as sha1 or md5.
     */
    SHA1,
    MD5
}
