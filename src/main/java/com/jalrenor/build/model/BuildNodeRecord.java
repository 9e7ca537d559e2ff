/*
 * Immutable file entry: repository key, path, name, SHA-1 and MD5 checksums, and size.
 */
package com.jalrenor.build.model;

public record BuildNodeRecord(String repoKey, String path, String name, String sha1, String md5, long size) {
}
