package com.jalrenor.build.acl.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

/**
 * A file stored in the host, with its checksums and audit data. Times are epoch millis.
 */
@Value
@Builder
@AllArgsConstructor
public class BuildFileInfo {
    /** Id of the host's node, null when unknown. */
    Long nodeId;
    BuildRepoPath repoPath;
    String createdBy;
    String modifiedBy;
    String originalMd5;
    String actualMd5;
    String originalSha1;
    String actualSha1;
    String sha2;
    long size;
    long created;
    long modified;
    long updated;
    /** Name id of the build dependency this file was matched to, when read from {@code build_dependencies}. */
    String buildDependencyName;

    public String getRepoKey() {
        return repoPath == null ? null : repoPath.getRepoKey();
    }

    public String getRelativePath() {
        return repoPath == null ? null : repoPath.getRelativePath();
    }

    /**
     * @return the file name (last segment of the relative path)
     */
    public String getName() {
        String relativePath = getRelativePath();
        return relativePath == null ? null : StringUtils.substringAfterLast("/" + relativePath, "/");
    }
}
