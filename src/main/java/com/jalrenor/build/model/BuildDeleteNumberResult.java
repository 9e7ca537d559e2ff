/*
 * Immutable outcome of a build delete: a status plus total and deleted artifact counts and deleted
 * virtual bytes. The factory methods and the shared constants create instances for each status.
 * toBuildInfoFailure keeps the counts but switches the status to FAILURE_BUILD_INFO.
 */
package com.jalrenor.build.model;

import lombok.NonNull;
import lombok.Value;

@Value
public class BuildDeleteNumberResult {
    /**
     * Both constants have zero counts and differ only in status.
     */
    public static final BuildDeleteNumberResult ZERO_ARTIFACTS = new BuildDeleteNumberResult(Status.SUCCESS, 0, 0, 0L);
    public static final BuildDeleteNumberResult FAILED_BUILD_INFO = new BuildDeleteNumberResult(Status.FAILURE_BUILD_INFO, 0, 0, 0L);

    private final Status status;
    private final int totalArtifactsCount;
    private final int deletedArtifactsCount;
    private final long deletedArtifactsVirtualBytes;

    @NonNull
    public static BuildDeleteNumberResult failedArtifacts(int total, int deleted, long virtualBytes) {
        return new BuildDeleteNumberResult(Status.FAILURE_ARTIFACTS, total, deleted, virtualBytes);
    }

    @NonNull
    public static BuildDeleteNumberResult successArtifacts(int total, int deleted, long virtualBytes) {
        return new BuildDeleteNumberResult(Status.SUCCESS, total, deleted, virtualBytes);
    }

    @NonNull
    public BuildDeleteNumberResult toBuildInfoFailure() {
        return new BuildDeleteNumberResult(Status.FAILURE_BUILD_INFO, totalArtifactsCount, deletedArtifactsCount, deletedArtifactsVirtualBytes);
    }

    public enum Status {
        FAILURE_ARTIFACTS, FAILURE_BUILD_INFO, SUCCESS
    }
}
