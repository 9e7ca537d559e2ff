/*
 * Deletes build runs of one name, either all of them or a listed set of numbers, and returns a
 * message describing the outcome. After checking inputs, optionally URL-decoding the name and
 * resolving the repository, it either hands the whole name to the deletion service or looks up
 * matching runs and deletes them one by one. Each deleted number is removed from the caller's
 * list. One status holder per request collects errors and warnings and is inspected only after all
 * deletions have been attempted; the access event is logged only when it recorded neither.
 */
package com.jalrenor.build.command;

import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.service.BuildDeletionService;
import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildRepoService;
import com.jalrenor.build.util.BuildServiceUtils;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.artifactory.common.status.MutableStatusHolder;
import org.artifactory.exception.factory.ExceptionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class BuildDeleteCommand {

    private static final Logger log = LoggerFactory.getLogger(BuildDeleteCommand.class);
    private final BuildRepoService repoService;
    private final BuildReadService readService;
    private final BuildDeletionService deletionService;

    @NonNull
    public String deleteBuilds(@NonNull HttpServletRequest request, @Nullable String buildName, @Nullable String buildRepo,
                               @Nullable String projectKey, @Nullable List<String> buildNumbers, boolean deleteArtifacts, boolean deleteAllBuilds) {

        if (StringUtils.isBlank(buildName)) {
            throw ExceptionFactory.badRequestException("Please state the name of the build to be removed");
        }

        // Numbers are required only when not deleting everything; with deleteAllBuilds true the
        // list is ignored.
        if (!deleteAllBuilds && CollectionUtils.isEmpty(buildNumbers)) {
            throw ExceptionFactory.badRequestException("Please provide at least one build number to delete");
        }

        // Only the name is decoded; build numbers are passed on exactly as received.
        if (BuildServiceUtils.shouldDecodeParams(request)) {
            buildName = URLDecoder.decode(buildName, StandardCharsets.UTF_8);
        }

        buildRepo = repoService.getPreferredBuildRepo(buildRepo, projectKey);

        if (deleteAllBuilds) {
            return deleteBuildByName(buildName, buildRepo, deleteArtifacts);
        }

        // An empty lookup is split into two not-found cases: an unknown name, or a known name with
        // none of the given numbers.
        Set<BuildRun> builds = readService.searchBuildsByNameAndNumbersInternal(buildName, buildNumbers, buildRepo);
        if (builds.isEmpty()) {
            if (!readService.buildNameExists(buildName, buildRepo)) {
                throw ExceptionFactory.notFoundException("Unable to find build '%s'", buildName);
            }

            throw ExceptionFactory.notFoundException("Unable to find the given build numbers");
        }

        return deleteBuildsByNumbers(buildName, buildNumbers, builds, deleteArtifacts);

    }

    @NonNull
    private String deleteBuildByName(@NonNull String buildName, @NonNull String buildRepo, boolean deleteArtifacts) {
        MutableStatusHolder status = deletionService.newStatusHolder();
        deletionService.deleteAllBuildsByName(buildName, buildRepo, status, deleteArtifacts);

        verifyDeletionResults(buildName, status, new StringBuilder());

        return String.format("All builds '%s' under '%s' have been deleted successfully", buildName, buildRepo);
    }

    /**
     * Delete builds by given build numbers
     * Given all builds lookup, verify no build nor build number deletion failed
     *
     * @return A message of deletions done with a warning of build numbers that couldn't be removed
     */
    @NonNull
    private String deleteBuildsByNumbers(@NonNull String buildName, @NonNull List<String> buildNumbers, @NonNull Set<BuildRun> builds,
                                         boolean deleteArtifacts) {
        // The size is captured before the helper removes each deleted number from buildNumbers, so
        // the caller's list must be mutable and is changed in place.
        final int initialNumbersSize = buildNumbers.size();
        MutableStatusHolder status = deletionService.newStatusHolder();
        String messageDeleted = deleteBuildsByNumbers(buildName, buildNumbers, builds, status, deleteArtifacts);

        // Example: numbers [1, 2, 3] with runs only for 1 and 3 leave [2], so the size is 1
        // against 3 and deletion is reported. If no run matched a listed number, the size is
        // unchanged and not-found is thrown.
        if (buildNumbers.size() == initialNumbersSize) {
            throw ExceptionFactory.notFoundException("Unable to find the given build numbers");
        }

        StringBuilder message = new StringBuilder(messageDeleted);
        processNonDeletedBuildNumbers(buildNumbers, message);

        verifyDeletionResults(buildName, status, message);

        return message.toString();
    }

    @NonNull
    private String deleteBuildsByNumbers(@NonNull String buildName, @NonNull List<String> buildNumbers,
                                         @NonNull Set<BuildRun> builds,
                                         @NonNull MutableStatusHolder status, boolean deleteArtifacts) {
        // With this prefix and suffix the result reads like "The following builds have been
        // deleted successfully: 'app#1', 'app#3'." followed by a newline.
        StringJoiner message = new StringJoiner(", ", "The following builds have been deleted successfully: ", ".\n");

        for (BuildRun existingBuild : builds) {
            String buildNumber = existingBuild.getNumber();

            // contains and remove compare string values and remove drops one occurrence per
            // matching run. If a number is listed twice but has one run, one copy stays in the
            // list and is later reported as not removed.
            if (buildNumbers.contains(buildNumber)) {
                deletionService.deleteBuild(existingBuild, status, deleteArtifacts);
                buildNumbers.remove(buildNumber);
                message.add("'" + buildName + "#" + buildNumber + "'");
            }
        }

        return message.toString();
    }

    private void processNonDeletedBuildNumbers(@NonNull List<String> buildNumbers, @NonNull StringBuilder message) {
        // Numbers still in the list had no matching run. They are appended as a warning line
        // instead of failing the request.
        if (!buildNumbers.isEmpty()) {
            StringJoiner warn = new StringJoiner(", ", "Warning - the following builds could not be removed: ", ".\n");
            buildNumbers.forEach(buildNumber -> warn.add("'" + buildNumber + "'"));
            message.append(warn);
        }
    }

    private void verifyDeletionResults(@NonNull String buildName, @NonNull MutableStatusHolder status, @NonNull StringBuilder message) {
        // Errors are checked before warnings, so when both occur the caller gets the cancel
        // exception. In either case the access event below is not logged.
        verifyNoDeletionError(status);

        verifyNoDeletionWarning(status, message);

        deletionService.logBuildDeleteAccessEvent(buildName);
    }

    private void verifyNoDeletionWarning(@NonNull MutableStatusHolder status, @NonNull StringBuilder message) {
        if (status.isWarning()) {
            // The exception text is the success and warning message built so far with this
            // sentence appended. When all builds of a name are deleted, the message starts empty.
            throw ExceptionFactory.internalServerException(message.append(
                    "Warnings have been produced while removing certain builds." +
                            " Please review the system logs for further information").toString());
        }
    }

    private void verifyNoDeletionError(@NonNull MutableStatusHolder status) {
        if (status.isError()) {
            // Only the first recorded error's status code is carried into the exception.
            int statusCode = status.getErrors().getFirst().getStatusCode();
            throw ExceptionFactory.cancelException(
                    "Errors have occurred while removing certain builds. Please review the system logs for further information",
                    statusCode);
        }
    }
}
