package com.jalrenor.build.model.api.cleanup;

import java.util.List;

import lombok.Value;

/**
 * Response of {@code GET build_cleanup/names}.
 */
@Value
public class BuildNamesResponse {
    List<BuildNameEntry> builds;
}
