package com.jalrenor.build.model.api;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jfrog.build.api.Vcs;

/**
 * A build run as shown by the UI: a row of the build lists, or the general info of one run.
 * Unknown values stay null.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GeneralBuildInfo implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private String buildName;
    private String buildNumber;
    /** Start time, as text */
    private String lastBuildTime;
    private String releaseStatus;
    private String ciUrl;
    private String buildStat;
    private String agent;
    private String buildAgent;
    private String duration;
    private String principal;
    private String artifactoryPrincipal;
    private String url;
    private String buildRepo;
    private String sha256;
    /** Start time, epoch millis ({@code -1} when unknown) */
    private Long time;
    private Boolean buildFullView;
    private Boolean canManage;
    private Boolean canDelete;
    private List<Vcs> vcs;
}
