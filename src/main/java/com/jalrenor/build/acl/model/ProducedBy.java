package com.jalrenor.build.acl.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A build that produced a given file.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProducedBy {
    private String name;
    private String number;
    /** Start time in epoch millis. */
    private long started;
    private String buildRepo;
}
