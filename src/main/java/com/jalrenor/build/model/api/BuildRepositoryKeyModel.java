/*
 * Immutable value holding a single build-info repository name.
 */
package com.jalrenor.build.model.api;

import lombok.Value;

@Value
public class BuildRepositoryKeyModel {
    String buildInfoRepo;
}
