package com.jalrenor.build.model.api;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * One run of a build, as listed by the UI version search.
 */
@Value
@Builder
@Jacksonized
public class BuildNumberInfo {
    String buildRepo;
    String buildNumber;
    String ciUrl;
    /** ISO-8601 start time */
    String buildTime;
    /** latest promotion status */
    String buildStat;
    /** start time, epoch millis */
    long time;
    boolean canDelete;
}
