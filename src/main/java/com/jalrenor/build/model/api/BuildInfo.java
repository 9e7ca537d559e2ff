package com.jalrenor.build.model.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;

import org.jfrog.build.api.Build;

/**
 * REST body of a single build run: its self link and the build-info document.
 */
public class BuildInfo implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    /** The self link */
    @JsonProperty("uri")
    public String slf;

    public Build buildInfo;
}
