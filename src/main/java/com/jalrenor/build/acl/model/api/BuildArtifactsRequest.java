package com.jalrenor.build.acl.model.api;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jfrog.common.archive.ArchiveType;

/**
 * Request for the artifacts of a build (listing or archive), as the host passes it to
 * {@link com.jalrenor.build.acl.bridge.BuildFacade#getBuildArtifacts(BuildArtifactsRequest)}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BuildArtifactsRequest {
    private String buildName;
    /**
     * A build number, {@code LATEST}, {@code LAST_RELEASE}, or blank (then {@link #buildStatus} selects the build).
     */
    private String buildNumber;
    /**
     * Release status of the wanted build, used when {@link #buildNumber} is blank.
     */
    private String buildStatus;
    private String buildRepo;
    private String project;
    /**
     * Keys of the repositories to take artifacts from (all if null or empty).
     */
    private List<String> repos;
    /**
     * Path mappings of the result (relative paths if null).
     */
    private List<BuildArtifactsMapping> mappings;
    /**
     * Archive format of {@code getBuildArtifactsArchive}.
     */
    private ArchiveType type;
}
