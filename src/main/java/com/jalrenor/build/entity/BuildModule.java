package com.jalrenor.build.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A row of the {@code build_modules} table.
 */
@Getter
@AllArgsConstructor
public class BuildModule {

    private final long moduleId;
    private final long buildId;
    private final String moduleNameId;
    private final String moduleType;

}
