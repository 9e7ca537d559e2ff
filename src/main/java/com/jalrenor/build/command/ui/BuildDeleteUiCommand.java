/*
 * Deletes a batch of builds chosen in the UI and returns one summary string. deleteBuilds gets a
 * single status holder from the deletion service and passes it to deleteSpecificBuild for each
 * coordinate, so errors from every coordinate collect in one place. buildResultMessage then reads
 * that holder to decide between an error report and a success message. A ForbiddenException stops
 * the loop and leaves later coordinates untouched, while any other failure is recorded and the
 * next coordinate is still processed.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.BuildCoordinate;
import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.service.BuildDeletionService;
import com.jalrenor.build.service.BuildPermissionService;
import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.artifactory.common.status.MutableStatusHolder;
import org.artifactory.common.status.StatusEntry;
import org.artifactory.exception.http.ForbiddenException;

@Slf4j
@RequiredArgsConstructor
public class BuildDeleteUiCommand {

    private final BuildRepoService repoService;
    private final BuildReadService readService;
    private final BuildDeletionService deletionService;
    private final BuildPermissionService permissionService;

    @NonNull
    public String deleteBuilds(@Nullable List<BuildCoordinate> buildsCoordinates) {
        // A null or empty list returns an empty string before any status holder is created.
        if (CollectionUtils.isEmpty(buildsCoordinates)) {
            return "";
        }
        MutableStatusHolder status = deletionService.newStatusHolder();
        for (BuildCoordinate coordinate : buildsCoordinates) {
            deleteSpecificBuild(coordinate, status);
        }
        return buildResultMessage(buildsCoordinates, status);
    }

    private void deleteSpecificBuild(@NonNull BuildCoordinate coordinate, @NonNull MutableStatusHolder status) {
        String buildName = coordinate.getBuildName();
        String buildNumber = coordinate.getBuildNumber();
        // The normalised repo name is used for every later call, including the rebuilt coordinate
        // in the delete-all branch.
        String buildRepo = repoService.normaliseBuildRepoName(coordinate.getBuildRepo());
        String buildStarted = BuildInfoUtils.formatBuildTime(coordinate.getDate());
        try {
            // The blank check runs on the formatted start time, not the raw date. When both number
            // and time are blank, every build with this name is deleted; otherwise exactly one run
            // is looked up and deleted.
            if (StringUtils.isBlank(buildNumber) && StringUtils.isBlank(buildStarted)) {
                // A new coordinate is built so that the normalised repo replaces the raw one from
                // the request.
                deletionService.deleteAllBuildsByName(List.of(new BuildCoordinate(buildName, buildNumber, buildRepo, coordinate.getDate())), status, false);
            } else {
                permissionService.assertDeletePermissions(buildName, buildNumber, buildStarted, buildRepo);
                log.debug("Trying to delete build {}/{}/{}-{}", buildRepo, buildName, buildNumber, buildStarted);
                BuildRun buildRun = readService.getBuildRun(buildName, buildNumber, buildStarted, buildRepo);
                deletionService.deleteBuild(buildRun, status, false);
            }
        } catch (ForbiddenException e) {
            // Rethrown so the generic handler below does not turn a permission failure into a
            // status entry; it reaches the caller and skips the remaining coordinates.
            throw e;
        } catch (Exception e) {
            // In the delete-all branch buildNumber may be blank, so the message can end in a bare
            // '#'.
            status.error(String.format("Exception occurred while deleting build '%s' #%s", buildName, buildNumber), e, log);
        }
    }

    @NonNull
    private String buildResultMessage(@NonNull List<BuildCoordinate> buildsCoordinates,
                                      @NonNull MutableStatusHolder status) {
        // Any recorded error replaces the success text. For example, with three coordinates and
        // one failure, only that failure's message is returned, and several failures are joined by
        // newlines.
        if (status.isError()) {
            return status.getErrors().stream()
                    .map(StatusEntry::getMessage)
                    .collect(Collectors.joining("\n"));
        }
        // The count is the number of requested coordinates, so a name-only coordinate that removed
        // many runs still counts as one.
        if (buildsCoordinates.size() > 1) {
            return "Successfully removed " + buildsCoordinates.size() + " builds";
        }
        // The list holds exactly one element here, because the empty case returned earlier and
        // larger lists returned above.
        BuildCoordinate coordinate = buildsCoordinates.getFirst();
        return "Successfully removed " + coordinate.getBuildName() + " #" + coordinate.getBuildNumber() + " build";
    }
}
