package com.jalrenor.build.acl.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Summary of one build run for the build lists of the UI.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GeneralBuild {
    /** Database id of the build run. */
    private long buildId;
    private String buildName;
    private String buildNumber;
    /** Start time in epoch millis. */
    private long buildDate;
    private String buildRepo;
    /** Latest promotion status, null when never promoted. */
    private String status;
    private String ciUrl;
    private int numOfModules;
    private int numOfArtifacts;
    private int numOfDependencies;
}
