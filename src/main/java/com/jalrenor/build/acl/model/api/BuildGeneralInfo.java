package com.jalrenor.build.acl.model.api;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jfrog.build.api.Vcs;

/**
 * General information about one build run, for the UI's general-info tab.
 * <p>
 * {@code isBuildFullView}, {@code canManage} and {@code canDelete} are boxed so that Lombok generates
 * {@code getIsBuildFullView()}, {@code getCanManage()} and {@code getCanDelete()}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BuildGeneralInfo {
    private String buildName;
    /**
     * The build-info "started" text of the build.
     */
    private String lastBuildTime;
    private String ciUrl;
    private String releaseStatus;
    private String agent;
    private String buildAgent;
    private String artifactoryPrincipal;
    private String principal;
    /**
     * Human-readable duration, e.g. {@code "1.5 minutes"}.
     */
    private String duration;
    private String buildNumber;
    /**
     * Start time in epoch millis.
     */
    private long time;
    private String url;
    private String buildStat;
    private Boolean isBuildFullView;
    private Boolean canManage;
    private Boolean canDelete;
    private String buildRepo;
    private String sha256;
    private List<Vcs> vcs;
}
