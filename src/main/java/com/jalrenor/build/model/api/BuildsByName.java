package com.jalrenor.build.model.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST body listing the runs of one build name: the self link and one entry per run.
 */
public class BuildsByName {
    /** The self link */
    @JsonProperty("uri")
    public String slf;

    public final List<Build> buildsNumbers = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Build {
        /** Relative href of the build number */
        private String uri;
        /** Start time of the run (build-info text) */
        private String started;
    }
}
