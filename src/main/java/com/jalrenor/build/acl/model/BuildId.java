package com.jalrenor.build.acl.model;

import java.util.Date;

/**
 * Identity of one build run: name, number, start time and the build-info repository that holds it.
 */
public interface BuildId {

    String getName();

    String getNumber();

    /**
     * @return the start time as build-info "started" text; {@code ""} when unknown
     */
    String getStarted();

    /**
     * @return the start time as a date
     */
    Date getStartedDate();

    String getBuildRepo();
}
