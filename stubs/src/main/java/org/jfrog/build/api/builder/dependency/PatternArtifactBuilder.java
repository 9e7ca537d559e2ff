// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api.builder.dependency;

import org.jfrog.build.api.dependency.PatternArtifact;

import java.util.Date;

/**
 * Builds a {@link PatternArtifact}. Every method changes this builder and returns it.
 */
public class PatternArtifactBuilder {
    private String artifactoryUrl;
    private String uri;
    private long size;
    private Date lastModifiedDate;
    private String sha1;

    public PatternArtifactBuilder artifactoryUrl(String artifactoryUrl) {
        this.artifactoryUrl = artifactoryUrl;
        return this;
    }

    public PatternArtifactBuilder uri(String uri) {
        this.uri = uri;
        return this;
    }

    public PatternArtifactBuilder size(long size) {
        this.size = size;
        return this;
    }

    public PatternArtifactBuilder lastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
        return this;
    }

    public PatternArtifactBuilder sha1(String sha1) {
        this.sha1 = sha1;
        return this;
    }

    public PatternArtifact build() {
        return new PatternArtifact(artifactoryUrl, uri, size, lastModifiedDate, sha1);
    }
}
