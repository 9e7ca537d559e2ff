/*
 * Immutable holder of one file-content string, which Jackson builds through the Lombok builder.
 */
package com.jalrenor.build.model.api;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class ViewArtifactModel {
    String fileContent;
}
