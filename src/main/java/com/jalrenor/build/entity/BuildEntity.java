package com.jalrenor.build.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A row of the {@code builds} table (one stored build-info JSON).
 */
@Getter
@AllArgsConstructor
public class BuildEntity {

    private final long buildId;
    private final String buildName;
    private final String buildNumber;
    private final long buildDate;
    private final String buildRepo;
    private final String ciUrl;
    private final long created;
    private final String createdBy;
    private final long modified;
    private final String modifiedBy;
    private final boolean immutable;

}
