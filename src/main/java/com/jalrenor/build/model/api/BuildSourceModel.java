/*
 * Immutable holder of string descriptors for a build and one of its modules. Jackson builds it
 * through the Lombok builder, so JSON keys map straight onto the builder's un-prefixed methods.
 */
package com.jalrenor.build.model.api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonDeserialize(builder = BuildSourceModel.BuildSourceModelBuilder.class)
public class BuildSourceModel {
    String buildName;
    String buildNumber;
    String buildRepository;
    /**
     * Kept as raw text; no date parsing or format check is done here.
     */
    String buildStarted;
    String moduleName;
    String moduleType;
    String sourceType;

    // Completed by Lombok; declared here so Jackson reads the builder's un-prefixed setters
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class BuildSourceModelBuilder {
    }
}
