package com.jalrenor.build.acl.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A build to delete, as sent by the UI. A blank {@code buildNumber} together with a blank {@code date} stands for
 * every build of the name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BuildCoordinate {
    private String buildName;
    /**
     * A blank number means every build of the name only when the date is blank too.
     */
    private String buildNumber;
    private String buildRepo;
    /** Start time in epoch millis, as a decimal string; may be blank. */
    private String date;
}
