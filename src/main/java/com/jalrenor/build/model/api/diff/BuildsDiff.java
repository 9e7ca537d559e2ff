package com.jalrenor.build.model.api.diff;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The differences between two builds (REST body {@code application/vnd.org.jfrog.build.BuildsDiff+json}),
 * grouped by kind of item and then by {@link BuildsDiffStatus}.
 */
public class BuildsDiff implements Serializable {
    public final Diff<BuildsDiffArtifactModel> artifacts = new Diff<>();
    public final Diff<BuildsDiffDependencyModel> dependencies = new Diff<>();
    public final Diff<BuildsDiffPropertyModel> properties = new Diff<>();

    /**
     * The items of one kind, by status.
     */
    public static class Diff<T> implements Serializable {
        @JsonProperty("new")
        public final List<T> newItems = new ArrayList<>();
        public final List<T> updated = new ArrayList<>();
        public final List<T> unchanged = new ArrayList<>();
        public final List<T> removed = new ArrayList<>();
    }
}
