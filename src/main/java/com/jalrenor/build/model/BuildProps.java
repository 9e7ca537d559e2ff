package com.jalrenor.build.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One build property row (a system or environment property of a build run).
 * {@code status} is only set in a diff context, otherwise it is null.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BuildProps {
    /**
     * Environment properties keep their "buildInfo.env." prefix in the key; nothing strips it.
     */
    private String key;
    private String value;
    private String status;
}
