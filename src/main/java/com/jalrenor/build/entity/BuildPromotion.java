package com.jalrenor.build.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A row of the {@code build_promotions} table (one promotion status of a build); its id comes from the column default.
 */
@Getter
@AllArgsConstructor
public class BuildPromotion {

    private final long buildId;
    private final long created;
    private final String createdBy;
    private final String ciUser;
    private final String status;
    private final String repo;
    private final String comment;

}
