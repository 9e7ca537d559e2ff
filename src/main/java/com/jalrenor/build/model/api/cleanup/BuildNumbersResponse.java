package com.jalrenor.build.model.api.cleanup;

import java.util.List;

import lombok.Value;

/**
 * Response of {@code POST build_cleanup/numbers}.
 * <p>
 * {@code nextStartedAfter} is the {@code started} value of the last entry (0 when there is none); the client sends it
 * back as {@code startedAfter} to get the next page.
 */
@Value
public class BuildNumbersResponse {
    String repoKey;
    String buildName;
    List<BuildNumberEntry> numbers;
    long nextStartedAfter;
}
