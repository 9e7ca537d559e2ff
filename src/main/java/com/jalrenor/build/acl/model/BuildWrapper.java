package com.jalrenor.build.acl.model;

import java.util.List;

import lombok.Getter;

import org.jfrog.build.api.Build;
import org.jfrog.build.api.release.PromotionStatus;

/**
 * A build-info document together with the build-info repository that stores it. It is also the {@link BuildRun}
 * of that document: name, number, start time and promotion are read from the document each time, so changes made
 * to {@link #getBuild()} show through.
 */
public class BuildWrapper extends BuildRun {
    /** The build-info document; null when the build does not exist. Callers may change it in place. */
    @Getter
    private final Build build;

    public BuildWrapper(Build build, String buildRepo) {
        super(null, null, null, buildRepo, null, null);
        this.build = build;
    }

    @Override
    public String getName() {
        return build == null ? null : build.getName();
    }

    @Override
    public String getNumber() {
        return build == null ? null : build.getNumber();
    }

    @Override
    public String getStarted() {
        return build == null ? null : build.getStarted();
    }

    /**
     * @return the status of the last promotion recorded in the document, null when never promoted
     */
    @Override
    public String getReleaseStatus() {
        PromotionStatus latest = getLatestPromotion();
        return latest == null ? null : latest.getStatus();
    }

    /**
     * @return the target repository of the last promotion recorded in the document, null when never promoted
     */
    @Override
    public String getReleaseRepoKey() {
        PromotionStatus latest = getLatestPromotion();
        return latest == null ? null : latest.getRepository();
    }

    public boolean isBuildExist() {
        return build != null;
    }

    private PromotionStatus getLatestPromotion() {
        List<PromotionStatus> statuses = build == null ? null : build.getStatuses();
        return statuses == null || statuses.isEmpty() ? null : statuses.getLast();
    }
}
