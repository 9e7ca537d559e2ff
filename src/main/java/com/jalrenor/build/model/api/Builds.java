package com.jalrenor.build.model.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST body listing the latest run of every build name: the self link and one entry per build.
 */
public class Builds {
    /** The self link */
    @JsonProperty("uri")
    public String slf;

    public final List<Build> builds = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Build {
        /** Relative href of the build name */
        private String uri;
        /** Start time of the latest run (build-info text) */
        private String lastStarted;
    }
}
