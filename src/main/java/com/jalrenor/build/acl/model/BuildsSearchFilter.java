package com.jalrenor.build.acl.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filter and page of a build search. Paged searches rewrite {@code offset} and {@code limit} between calls.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BuildsSearchFilter {
    private String name;
    /** Build-info repository; null searches all of them. */
    private String buildRepo;
    private String projectKey;
    /** Only builds started before this time (epoch millis); 0 = no bound. */
    private long before;
    /** Only builds started after this time (epoch millis); 0 = no bound. */
    private long after;
    private long limit;
    private long offset;
    /** Sort column, as given by the UI. */
    private String orderBy;
    /** Sort direction, as given by the UI. */
    private String sortOrder;
}
