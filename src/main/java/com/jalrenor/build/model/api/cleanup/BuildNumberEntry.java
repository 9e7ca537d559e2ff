package com.jalrenor.build.model.api.cleanup;

import java.util.List;

import lombok.Value;

/**
 * One build run of the cleanup numbers list.
 * {@code started} is the build start time in epoch millis; the last entry's value is the next page's cursor.
 */
@Value
public class BuildNumberEntry {
    String buildNumber;
    long started;
    String createdBy;
    List<BuildBundleEntry> bundles;
}
