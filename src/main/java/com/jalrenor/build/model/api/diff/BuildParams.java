package com.jalrenor.build.model.api.diff;

import lombok.Getter;
import lombok.Setter;

/**
 * Parameters of the module, diff and build-properties queries of one build (optionally compared with another
 * build of the same name and repository). Build dates are epoch millis as text.
 */
@Getter
public class BuildParams {
    private final String moduleId;
    private final String currBuildNum;
    private final String comparedBuildNum;
    private final String comparedBuildDate;
    private final String currBuildDate;
    private final String buildName;
    private final String buildRepo;
    /**
     * Whether the properties query asks for the environment properties (true) or the other ones (false or null).
     * Boxed so that Lombok names the accessors {@code getIsEnvProps} / {@code setIsEnvProps}.
     */
    @Setter
    private Boolean isEnvProps = false;

    public BuildParams(String moduleId, String currBuildNum, String comparedBuildNum, String comparedBuildDate,
                       String currBuildDate, String buildName, String buildRepo) {
        this.moduleId = moduleId;
        this.currBuildNum = currBuildNum;
        this.comparedBuildNum = comparedBuildNum;
        this.comparedBuildDate = comparedBuildDate;
        this.currBuildDate = currBuildDate;
        this.buildName = buildName;
        this.buildRepo = buildRepo;
    }
}
