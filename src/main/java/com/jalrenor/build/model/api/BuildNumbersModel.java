/*
 * Lombok-generated mutable holder for build-number query filters, built through its builder, an
 * all-args constructor or a no-arg constructor.
 */
package com.jalrenor.build.model.api;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BuildNumbersModel {

    private String project;
    private String buildName;
    /**
     * Boxed types let each filter stay null when never set.
     */
    private Long startedBefore;
    private Boolean excludeInReleaseBundles;
    private Long startedAfter;
    private Long limit;
    private Long releaseBundlesLimit;
}
