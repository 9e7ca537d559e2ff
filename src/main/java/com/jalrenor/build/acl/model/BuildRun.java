package com.jalrenor.build.acl.model;

import com.jalrenor.build.acl.util.BuildInfoUtils;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * One stored run of a build, as indexed in the database, with its latest promotion. Two runs are equal when name,
 * number, start time and build-info repository are equal.
 * <p>
 * Not {@link Comparable}: order runs with {@code BuildRunComparators}.
 */
@Getter
@Builder
@AllArgsConstructor
@ToString
@EqualsAndHashCode(of = {"name", "number", "started", "buildRepo"})
public class BuildRun implements BuildId {
    private final String name;
    private final String number;
    /** Start time as build-info "started" text. */
    private final String started;
    private final String buildRepo;
    /** Status of the latest promotion, null when never promoted. */
    private final String releaseStatus;
    /** Target repository of the latest promotion, null when never promoted or unknown. */
    private final String releaseRepoKey;

    /**
     * @return the start time as a date; never null (the epoch for a run without a start time)
     */
    @Override
    public Date getStartedDate() {
        return new Date(BuildInfoUtils.parseBuildTime(getStarted()));
    }
}
