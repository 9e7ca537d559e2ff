package com.jalrenor.build.acl.model;

import java.io.Serial;
import java.io.Serializable;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;

/**
 * Address of an item in a repository of the host: a repository key and a path relative to the repository root.
 * Two paths are equal when both parts are equal.
 * <p>
 * {@link #toString()} gives {@code <repoKey>/<relativePath>}, the form every host call takes.
 */
@Value
public class BuildRepoPath implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    String repoKey;
    String relativePath;

    public BuildRepoPath(String repoKey, String relativePath) {
        this.repoKey = repoKey;
        this.relativePath = relativePath;
    }

    /**
     * Path of the file {@code name} in the folder {@code directoryPath}, as the host stores them in its
     * {@code nodes} table: a blank folder or {@code "."} is the repository root.
     */
    public BuildRepoPath(String repoKey, String directoryPath, String name) {
        this(repoKey, StringUtils.isBlank(directoryPath) || ".".equals(directoryPath)
                ? name : directoryPath + "/" + name);
    }

    @Override
    public String toString() {
        return repoKey + "/" + relativePath;
    }
}
