package com.jalrenor.build.model.api;

import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Dto for the continuous pagination of builds
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ContinueBuildDto extends ContinuePageDto {
    String orderBy;
    String searchStr;
    String buildRepo;

    /**
     * Create a ContinueBuildDto object based on the request parameters using projectKeyToBuildRepoConverter to convert the project key to the build repo
     */
    public ContinueBuildDto(Map<String, String[]> params, ProjectKeyToBuildRepoConverter projectKeyToBuildRepoConverter) {
        super(params);
        this.orderBy = getFirst(params, "orderBy");
        this.searchStr = getFirst(params, "searchStr");
        String projectKey = getFirst(params, "projectKey");
        if (StringUtils.isBlank(projectKey)) {
            this.buildRepo = "artifactory-build-info";
        } else if (Objects.equals(projectKey, "all")) {
            this.buildRepo = "";
        } else {
            this.buildRepo = projectKeyToBuildRepoConverter.toBuildRepo(projectKey);
        }
    }

    public ContinueBuildDto(ContinueBuildDto other) {
        super(other);
        this.orderBy = other.orderBy;
        this.searchStr = other.searchStr;
        this.buildRepo = other.buildRepo;
    }

    /**
     * convert the project key to the build repo
     */
    @FunctionalInterface
    public interface ProjectKeyToBuildRepoConverter {
        String toBuildRepo(String projectKey);
    }
}
