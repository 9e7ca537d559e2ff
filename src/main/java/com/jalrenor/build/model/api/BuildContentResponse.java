/*
 * Immutable response pairing a releasables list with a total, deserializable by Jackson through
 * its builder.
 */
package com.jalrenor.build.model.api;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BuildContentResponse {
    List<BuildReleasableModel> releasables;
    long total;
}
