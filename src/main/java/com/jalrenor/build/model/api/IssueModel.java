package com.jalrenor.build.model.api;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jfrog.build.api.Issue;

/**
 * An issue affected by a build, as shown by the UI.
 */
@Value
@Builder
@Jacksonized
public class IssueModel {
    String key;
    String url;
    String summary;
    /** true when the issue was copied from a previous build */
    boolean aggregated;

    @NonNull
    public static IssueModel from(@NonNull Issue issue) {
        return IssueModel.builder()
                .key(issue.getKey())
                .url(issue.getUrl())
                .summary(issue.getSummary())
                .aggregated(issue.isAggregated())
                .build();
    }
}
