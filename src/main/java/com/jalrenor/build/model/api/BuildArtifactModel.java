/*
 * Holds one file a build published, for the UI; the second constructor fills every field from the
 * same-named accessor of a BuildNodeRecord.
 */
package com.jalrenor.build.model.api;

import com.jalrenor.build.model.BuildNodeRecord;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

/**
 * A file published by a build, as shown by the UI.
 */
@Data
@NoArgsConstructor
public class BuildArtifactModel {
    private String repoKey;
    private String path;
    private String name;
    private String sha1;
    private String md5;
    private long size;

    /**
     * A null node throws NullPointerException from Lombok's check before any field is set.
     */
    public BuildArtifactModel(@NonNull BuildNodeRecord node) {
        this.repoKey = node.repoKey();
        this.path = node.path();
        this.name = node.name();
        this.sha1 = node.sha1();
        this.md5 = node.md5();
        this.size = node.size();
    }
}
