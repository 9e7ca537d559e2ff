package com.jalrenor.build.model.api;

import com.jalrenor.build.acl.model.BuildId;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.jfrog.commons.continues.util.Direction;

/**
 * Search criteria of one page of a continue-paged build query.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContinueBuildFilter {
    /** The last build of the previous page; null on the first page */
    private BuildId continueBuildId;
    /** The page size */
    private Long limit;
    private OrderBy orderBy;
    private Direction direction;
    /** Filter on the build name, case-insensitive substring; blank means none */
    private String searchStr;
    /** The build-info repository; an empty value means all repositories */
    private String buildRepo;

    public ContinueBuildFilter(@NonNull ContinueBuildFilter other) {
        this.continueBuildId = other.continueBuildId;
        this.limit = other.limit;
        this.orderBy = other.orderBy;
        this.direction = other.direction;
        this.searchStr = other.searchStr;
        this.buildRepo = other.buildRepo;
    }

    public enum OrderBy {
        BUILD_NAME, BUILD_DATE, BUILD_NUMBER
    }
}
