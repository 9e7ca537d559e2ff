/*
 * Immutable BuildId built through a Lombok builder or constructor that keeps the start time as a
 * long and exposes it as formatted text and as a Date.
 */
package com.jalrenor.build.model;

import com.jalrenor.build.acl.model.BuildId;
import com.jalrenor.build.acl.util.BuildInfoUtils;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor
@EqualsAndHashCode(of = {"started", "name", "number"})
public class BuildIdImpl implements BuildId {
    private final long buildId;
    private final String name;
    private final String number;
    private final long started;
    private final String buildRepo;
    // Lombok leaves initialized final fields out of the constructor and builder, so each instance
    // starts with its own empty set.
    private final Set<BuildReleaseBundle> releaseBundles = new LinkedHashSet<>();

    @Override
    public String getStarted() {
        // A start time of zero or less gives an empty string.
        return started > 0 ? BuildInfoUtils.formatBuildTime(started) : "";
    }

    @Override
    public Date getStartedDate() {
        // Parses the formatted text back, so a non-positive start time passes an empty string to
        // the parser.
        return new Date(BuildInfoUtils.parseBuildTime(getStarted()));
    }
}
