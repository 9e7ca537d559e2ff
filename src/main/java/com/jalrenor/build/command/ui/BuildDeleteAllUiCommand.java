/*
 * Deletes a batch of builds requested from the UI and reports the outcome as one message.
 * deleteAllBuilds rejects a null or empty list, rewrites each coordinate's repository name in
 * place, passes the list and a new status holder to the deletion service, then reads that holder
 * to build the reply.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.BuildCoordinate;
import com.jalrenor.build.service.BuildDeletionService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.artifactory.common.status.MutableStatusHolder;
import org.artifactory.common.status.StatusEntry;
import org.artifactory.exception.factory.ExceptionFactory;

@Slf4j
@RequiredArgsConstructor
public class BuildDeleteAllUiCommand {

    private final BuildRepoService repoService;
    private final BuildDeletionService deletionService;

    @NonNull
    public String deleteAllBuilds(@Nullable List<BuildCoordinate> buildsCoordinates) {
        if (CollectionUtils.isEmpty(buildsCoordinates)) {
            throw ExceptionFactory.badRequestException("Invalid request, non build names were specified");
        }
        // Mutates the caller's coordinates so the deletion service receives normalised repository
        // names.
        normaliseBuildsCoordinates(buildsCoordinates);
        MutableStatusHolder status = deletionService.newStatusHolder();
        deletionService.deleteAllBuildsByName(buildsCoordinates, status, false);
        return resultMessage(buildsCoordinates, status);
    }

    private void normaliseBuildsCoordinates(@NonNull List<BuildCoordinate> buildsCoordinates) {
        for (BuildCoordinate buildCoordinate : buildsCoordinates) {
            buildCoordinate.setBuildRepo(repoService.normaliseBuildRepoName(buildCoordinate.getBuildRepo()));
        }
    }

    @NonNull
    private String resultMessage(@NonNull List<BuildCoordinate> buildsCoordinates, @NonNull MutableStatusHolder status) {
        // Any recorded error wins: the reply is every error message joined by newlines.
        if (status.isError()) {
            return status.getErrors().stream()
                    .map(StatusEntry::getMessage)
                    .collect(Collectors.joining("\n"));
        }
        // Two coordinates give "Successfully removed 2 build projects", while one names its build;
        // the list is non-empty here because deleteAllBuilds rejects empty input.
        return buildsCoordinates.size() > 1 ? "Successfully removed " + buildsCoordinates.size() + " build projects" :
                "Successfully removed " + buildsCoordinates.getFirst().getBuildName() + " build project";
    }
}
