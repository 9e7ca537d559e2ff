/*
 * Serializable record pairing a repoKey with a name; Lombok's @NonNull makes construction throw
 * NullPointerException on null.
 */
package com.jalrenor.build.model;

import java.io.Serializable;

import lombok.NonNull;

public record BuildReleaseBundle(@NonNull String repoKey, @NonNull String name) implements Serializable {}
