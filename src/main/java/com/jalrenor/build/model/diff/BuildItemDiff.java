/*
 * Holds one entry of a build comparison: identity values, checksums, repository path, scopes and
 * whether it is an internal dependency. Instances are made only through the nested Builder. Its
 * constructor takes the three identity values, and build() rejects any of them that is blank
 * before calling the private constructor. equals and hashCode use every field, whereas
 * BuildEquivalence compares only checksums and scopes.
 */
package com.jalrenor.build.model.diff;

import com.jalrenor.build.acl.model.BuildRepoPath;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Model for an Item in a builds diff
 */
public class BuildItemDiff {

    private String id;
    /**
     * The full id with its last colon-separated segment removed, as derived in the Builder
     * constructor.
     */
    private String baseId;
    private String moduleId;
    private String type;
    private String sha1;
    private String md5;
    private BuildRepoPath repoPath;
    private boolean internalDependency;
    /**
     * Left null unless the Builder was given a set; the reference passed to the Builder is kept as
     * is.
     */
    private Set<String> scopes;

    private BuildItemDiff(Builder builder) {
        this.id = builder.id;
        this.baseId = builder.baseId;
        this.type = builder.type;
        this.sha1 = builder.sha1;
        this.md5 = builder.md5;
        this.moduleId = builder.moduleId;
        this.repoPath = builder.repoPath;
        this.internalDependency = builder.internalDependency;
        this.scopes = builder.scopes;
    }

    public String getId() {
        return id;
    }

    public String getBaseId() {
        return baseId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getType() {
        return type;
    }

    public String getSha1() {
        return sha1;
    }

    public String getMd5() {
        return md5;
    }

    public BuildRepoPath getRepoPath() {
        return repoPath;
    }

    public boolean isInternalDependency() {
        return internalDependency;
    }

    public Set<String> getScopes() {
        return scopes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so an instance of a subclass is never equal to a plain
        // BuildItemDiff.
        if (o == null || getClass() != o.getClass()) return false;
        BuildItemDiff that = (BuildItemDiff) o;
        return internalDependency == that.internalDependency &&
                Objects.equals(id, that.id) &&
                Objects.equals(baseId, that.baseId) &&
                Objects.equals(moduleId, that.moduleId) &&
                Objects.equals(type, that.type) &&
                Objects.equals(sha1, that.sha1) &&
                Objects.equals(md5, that.md5) &&
                Objects.equals(repoPath, that.repoPath) &&
                Objects.equals(scopes, that.scopes);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects share a hash.
        return Objects.hash(id, baseId, moduleId, type, sha1, md5, repoPath, internalDependency, scopes);
    }

    public static class Builder {
        private String id;
        private String baseId;
        private String moduleId;
        private String type;
        private String sha1;
        private String md5;
        private BuildRepoPath repoPath;
        private boolean internalDependency;
        private Set<String> scopes;

        /**
         * Only the three identity values are needed; every other field stays null, or false for
         * internalDependency, unless a setter is called.
         */
        public Builder(String id, String fullId, String moduleId) {
            this.id = id;
            // Cuts at the last colon, so "g:a:1.0" gives "g:a"; with no colon the whole value is
            // kept, and a null fullId stays null.
            this.baseId = StringUtils.substringBeforeLast(fullId, ":");
            this.moduleId = moduleId;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder sha1(String sha1) {
            this.sha1 = sha1;
            return this;
        }

        public Builder md5(String md5) {
            this.md5 = md5;
            return this;
        }

        public Builder repoPath(BuildRepoPath repoPath) {
            this.repoPath = repoPath;
            return this;
        }

        public Builder internalDependency(boolean internalDependency) {
            this.internalDependency = internalDependency;
            return this;
        }

        public Builder scopes(Set<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        public BuildItemDiff build() {
            // Checks run in the order id, base id, module id, so only the first blank value is
            // reported; blank covers null, empty and whitespace-only. A fullId of ":1.0" leaves an
            // empty base id and fails here.
            if (StringUtils.isBlank(id)) {
                throw new IllegalArgumentException("Please provide an id.");
            } else if (StringUtils.isBlank(baseId)) {
                throw new IllegalArgumentException("Please provide full id.");
            } else if (StringUtils.isBlank(moduleId)) {
                throw new IllegalArgumentException("Please provide module id.");
            }
            // The private constructor copies this builder's fields, sharing the scopes set rather
            // than copying it.
            return new BuildItemDiff(this);
        }
    }
}
