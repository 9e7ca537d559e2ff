/*
 * Finds the builds that used or produced an artifact identified by repo key and path. The
 * artifact's checksums are looked up first, and when none exist a model with two empty lists is
 * returned. Otherwise both the sha1 and md5 checksums go to two read-service queries, and each
 * query's stream is collected into a list for the model.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.BuildArtifactChecksums;
import com.jalrenor.build.acl.model.ProducedBy;
import com.jalrenor.build.acl.model.UsedBy;
import com.jalrenor.build.model.api.ArtifactBuildsModel;
import com.jalrenor.build.service.BuildArtifactService;
import com.jalrenor.build.service.BuildReadService;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@RequiredArgsConstructor
public class BuildGetArtifactBuildsUiCommand {

    private final BuildArtifactService artifactService;
    private final BuildReadService readService;

    @NonNull
    public ArtifactBuildsModel getArtifactBuilds(@Nullable String repoKey, @Nullable String path) {
        Optional<BuildArtifactChecksums> checksums = artifactService
                .getArtifactChecksums(StringUtils.defaultString(repoKey), StringUtils.defaultString(path));
        if (checksums.isEmpty()) {
            return ArtifactBuildsModel.builder().usedBy(List.of()).producedBy(List.of()).build();
        }
        BuildArtifactChecksums artifactChecksums = checksums.get();
        List<UsedBy> usedBy;
        // try-with-resources closes each stream once it has been fully collected, so whatever
        // backs the stream is released before the next query opens.
        try (Stream<UsedBy> dependantBuilds = readService.retrieveDependantBuilds(
                artifactChecksums.getSha1(),
                artifactChecksums.getMd5())) {
            // Stream.toList returns an unmodifiable list, so the model's lists cannot be changed
            // later.
            usedBy = dependantBuilds.toList();
        }
        List<ProducedBy> producedBy;
        try (Stream<ProducedBy> producedBuilds = readService.retrieveProducedBuilds(
                artifactChecksums.getSha1(),
                artifactChecksums.getMd5())) {
            producedBy = producedBuilds.toList();
        }
        return ArtifactBuildsModel.builder()
                .usedBy(usedBy)
                .producedBy(producedBy)
                .build();
    }
}
