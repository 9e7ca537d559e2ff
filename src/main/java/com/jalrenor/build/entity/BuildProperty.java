package com.jalrenor.build.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A row of the {@code build_props} table (one entry of the build's properties); its id comes from the column default.
 */
@Getter
@AllArgsConstructor
public class BuildProperty {

    private final long buildId;
    private final String propKey;
    private final String propValue;

}
