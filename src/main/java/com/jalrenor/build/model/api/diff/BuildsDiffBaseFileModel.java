package com.jalrenor.build.model.api.diff;

import com.jalrenor.build.acl.model.BuildRepoPath;

import java.io.Serializable;

import lombok.Data;

/**
 * Common part of an artifact or dependency in a builds diff.
 * {@code name} is the item in the current build, {@code diffName} the one in the compared build.
 */
@Data
public abstract class BuildsDiffBaseFileModel implements Serializable {
    private String name;
    private String diffName;
    private String module;
    private String type;
    private String sha1;
    private String md5;
    private BuildsDiffStatus status;
    private BuildRepoPath repoPath;
}
