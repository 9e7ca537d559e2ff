package com.jalrenor.build.api;

import com.jalrenor.build.acl.model.BuildRun;

import lombok.Value;

/**
 * A build run to delete asynchronously by the build retention, and whether its artifacts go with it.
 * <p>
 * A value: two items for the same run and flag are equal, so a work queue can recognise a repeated submission.
 */
@Value
public class BuildRetentionWorkItem {
    /**
     * The run to delete (the historical name of the property is kept: it holds the whole {@link BuildRun}).
     */
    BuildRun buildId;
    boolean deleteArtifacts;
}
