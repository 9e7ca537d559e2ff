/*
 * Immutable build record with bundle records; Lombok makes its fields private final and adds a
 * builder plus all-args constructor.
 */
package com.jalrenor.build.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor
public class BuildNumberRecord {
    String buildRepo;
    String buildName;
    String buildNumber;
    long started;
    String createdBy;
    List<BuildNumberBundleRecord> bundles;
}
