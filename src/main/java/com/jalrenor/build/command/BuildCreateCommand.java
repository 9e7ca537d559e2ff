/*
 * Stores a new build run, optionally rejecting it first if an artifact appears more than once.
 * When the system config asks to block duplicate entries, every artifact across all modules is
 * counted in a HashMap keyed by the artifact itself. Entries seen more than once are kept, and a
 * non-empty result is logged and turned into a bad-request error listing each name, checksum and
 * count. Only a build that passes or skips the check reaches the repo service and then the
 * creation service, whose returned string is passed back.
 */
package com.jalrenor.build.command;

import com.jalrenor.build.service.BuildCreationService;
import com.jalrenor.build.service.BuildRepoService;
import com.jalrenor.build.service.BuildSysConfigService;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.artifactory.exception.factory.ExceptionFactory;
import org.jfrog.build.api.Artifact;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.Module;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class BuildCreateCommand {

    private static final Logger log = LoggerFactory.getLogger(BuildCreateCommand.class);
    private final BuildRepoService repoService;
    private final BuildCreationService creationService;
    private final BuildSysConfigService sysConfigService;

    @NonNull
    public String createBuild(@NonNull Build build, @Nullable String buildRepoKey, @Nullable String projectKey) {
        // Validation runs before the repository is resolved, so a rejected build never reaches the
        // repo or creation service.
        if (sysConfigService.isBuildBlockDuplicateEntries()) {
            validateNoDuplicatedBuildArtifacts(build);
        }

        buildRepoKey = repoService.getPreferredBuildRepo(buildRepoKey, projectKey);
        return creationService.createBuild(build, buildRepoKey);
    }

    private void validateNoDuplicatedBuildArtifacts(@NonNull Build build) {
        Map<Artifact, Integer> duplicatedArtifacts = findBuildArtifactDuplicates(build);

        if (!duplicatedArtifacts.isEmpty()) {
            String artifactsString = formatDuplicatedArtifacts(duplicatedArtifacts);
            String errorMessage = "Artifact(s) duplicates: " + artifactsString;
            log.warn(errorMessage);
            throw ExceptionFactory.badRequestException(errorMessage);
        }
    }

    /**
     * Find all duplicate artifacts in all modules of the build
     *
     * @return A map of duplicated artifacts with their counts
     */
    @NonNull
    private Map<Artifact, Integer> findBuildArtifactDuplicates(@NonNull Build build) {
        // A null module list means there is nothing to count, so an empty map is returned;
        // countBuildArtifacts relies on this guard because it iterates getModules() directly.
        return Objects.isNull(build.getModules()) ? Map.of() :
                countBuildArtifacts(build).entrySet().stream()
                        .filter(entry -> entry.getValue() > 1)
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Returns a map of artifact with frequency
     *
     * @param build The information of the build
     * @return all artifacts of a build with their occurrence count.
     */
    @NonNull
    private Map<Artifact, Integer> countBuildArtifacts(@NonNull Build build) {
        Map<Artifact, Integer> countedArtifacts = new HashMap<>();
        // iterate over modules
        for (Module module : build.getModules()) {
            if (Objects.nonNull(module.getArtifacts())) {
                // iterate over module artifacts
                for (Artifact artifact : module.getArtifacts()) {
                    // HashMap key equality, through Artifact's equals and hashCode, decides what
                    // counts as a duplicate. merge starts a new artifact at 1 and adds 1 per
                    // repeat, so an artifact listed in two modules ends at 2 and survives the > 1
                    // filter.
                    countedArtifacts.merge(artifact, 1, Integer::sum);
                }
            }
        }
        return countedArtifacts;
    }

    @NonNull
    private String formatDuplicatedArtifacts(@NonNull Map<Artifact, Integer> duplicates) {
        return duplicates.entrySet().stream()
                .map(this::formatDuplicatedArtifact)
                .collect(Collectors.joining(", "));
    }

    @NonNull
    private String formatDuplicatedArtifact(@NonNull Map.Entry<Artifact, Integer> duplicate) {
        Artifact artifact = duplicate.getKey();
        // Example: an artifact named a.jar with sha1 abc seen three times yields "a.jar(abc) : 3
        // time(s)". Entries are joined with ", " in the map's iteration order, which a HashMap
        // does not fix.
        return String.format("%s(%s) : %s time(s)", artifact.getName(), artifact.getSha1(), duplicate.getValue());
    }
}
