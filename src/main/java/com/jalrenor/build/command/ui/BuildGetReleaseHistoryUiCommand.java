/*
 * Returns a build's promotion history, newest first. The repository name is normalised, the start
 * time is formatted when present, and the build is read through the read service. Its promotion
 * statuses are then sorted and mapped to API models, and a missing build becomes a not-found
 * error.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.acl.model.BuildWrapper;
import com.jalrenor.build.acl.util.BuildInfoUtils;
import com.jalrenor.build.model.api.PromotionStatusModel;
import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.build.api.release.PromotionStatus;

import static org.artifactory.exception.factory.ExceptionFactory.notFoundException;

@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"repoService", "readService"})))
public class BuildGetReleaseHistoryUiCommand {

    private final BuildRepoService repoService;
    private final BuildReadService readService;

    @NonNull
    public List<PromotionStatusModel> getReleaseHistory(
            @NonNull String buildName,
            @NonNull String buildNumber,
            @NonNull String buildStarted,
            @Nullable String buildRepo
    ) {
        buildRepo = repoService.normaliseBuildRepoName(buildRepo);

        // A blank start time gives null, so the lookup runs without a start date. A non-blank
        // value must parse as a long; otherwise Long.parseLong throws NumberFormatException, which
        // is not caught here.
        String formattedStartDate = StringUtils.isNotBlank(buildStarted) ? BuildInfoUtils.formatBuildTime(Long.parseLong(buildStarted)) : null;
        BuildWrapper buildWrapper = readService.getBuild(buildName, buildNumber, formattedStartDate, buildRepo);
        if (buildWrapper == null) {
            // A null start time is written as an empty string, so a build looked up without one
            // appears in the message as name:number-.
            throw notFoundException("Failed to locate build %s:%s-%s", buildName, buildNumber, StringUtils.defaultString(formattedStartDate));
        }

        return toPromotionStatusModels(buildWrapper.getBuild().getStatuses());
    }

    @NonNull
    private List<PromotionStatusModel> toPromotionStatusModels(@Nullable List<PromotionStatus> statuses) {
        // Builds an ascending comparator on the timestamp date; it is reversed below so the newest
        // status comes first.
        Comparator<PromotionStatus> comparator = Comparator.comparing(PromotionStatus::getTimestampDate);
        // A null status list becomes an empty list and null entries are dropped. The rest are
        // sorted by timestamp in descending order, so timestamps t1 < t2 < t3 come out as t3, t2,
        // t1.
        return Optional.ofNullable(statuses).orElseGet(List::of).stream()
                .filter(Objects::nonNull)
                .sorted(comparator.reversed())
                .map(PromotionStatusModel::from)
                .toList();
    }
}
