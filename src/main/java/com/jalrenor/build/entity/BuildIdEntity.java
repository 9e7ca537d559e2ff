/*
 * Immutable build identity: numeric id, name, number, start time as a long, and repository, read
 * through Lombok getters.
 */
package com.jalrenor.build.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class BuildIdEntity
{

    private final long buildId;
    private final String buildName;
    private final String buildNumber;
    private final long buildDate;
    private final String buildRepo;

}
