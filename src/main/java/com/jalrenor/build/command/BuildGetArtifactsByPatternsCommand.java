/*
 * Resolves artifacts for a batch of pattern requests. The servlet context URL is derived once from
 * the HTTP request and passed with each pattern to the artifact service. Null results are dropped,
 * so the returned list, which cannot be modified, can be shorter than the input while keeping
 * request order.
 */
package com.jalrenor.build.command;

import com.jalrenor.build.acl.model.BuildPatternArtifactsRequestWithRepo;
import com.jalrenor.build.service.BuildArtifactService;
import com.jalrenor.build.service.BuildUrlService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.jfrog.build.api.dependency.BuildPatternArtifacts;

@AllArgsConstructor
public class BuildGetArtifactsByPatternsCommand {

    private final BuildUrlService urlService;
    private final BuildArtifactService artifactService;

    @NonNull
    public List<BuildPatternArtifacts> getArtifactsByPatterns(@NonNull HttpServletRequest request,
            @NonNull List<BuildPatternArtifactsRequestWithRepo> requests) {
        String servletContextUrl = urlService.getServletContextUrl(request);
        return requests.stream()
                .map(pattern -> artifactService.getBuildPatternArtifacts(pattern, servletContextUrl))
                .filter(Objects::nonNull).toList();
    }
}
