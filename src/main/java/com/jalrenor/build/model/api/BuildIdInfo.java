package com.jalrenor.build.model.api;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The latest run of one build name, as listed by the UI build search.
 */
@Value
@Builder
@Jacksonized
public class BuildIdInfo {
    String buildName;
    /** ISO-8601 start time */
    String lastBuildTime;
    String buildRepo;
    String lastBuildNumber;
    /** start time, epoch millis */
    long time;
    List<BuildIdReleaseBundle> releaseBundles;
    boolean canDelete;
}
