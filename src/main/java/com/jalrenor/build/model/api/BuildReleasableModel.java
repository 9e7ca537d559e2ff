package com.jalrenor.build.model.api;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A releasable item (package or standalone file) of a build's content. Any field may be null.
 */
@Value
@Builder
@Jacksonized
public class BuildReleasableModel {
    String packageType;
    String packageId;
    String name;
    String version;
    String downloadPath;
    BuildSourceModel source;
}
