package com.jalrenor.build.model.api.diff;

import java.io.Serializable;

import lombok.Data;

/**
 * A build property in a builds diff: {@code value} in the current build, {@code diffValue} in the compared one
 * (either may be null).
 */
@Data
public class BuildsDiffPropertyModel implements Serializable {
    private String key;
    private String value;
    private String diffValue;
    private BuildsDiffStatus status;
}
