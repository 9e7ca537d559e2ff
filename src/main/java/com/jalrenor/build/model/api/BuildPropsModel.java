/*
 * Carries one build property as a Lombok-built API model created from a BuildProps.
 */
package com.jalrenor.build.model.api;

import com.jalrenor.build.model.BuildProps;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class BuildPropsModel {
    private String key;
    private String value;
    private String status;
    private String prevValue;
    private String prevKey;

    /**
     * Copies only key, value and status, so prevKey and prevValue stay null unless set afterwards.
     */
    public static BuildPropsModel from(BuildProps buildProps) {
        return BuildPropsModel.builder()
                .key(buildProps.getKey())
                .value(buildProps.getValue())
                .status(buildProps.getStatus())
                .build();
    }
}
