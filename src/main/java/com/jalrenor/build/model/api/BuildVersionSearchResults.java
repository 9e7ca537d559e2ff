/*
 * Immutable pairing of a list of builds with a numeric offset, built by builder or constructor.
 */
package com.jalrenor.build.model.api;

import com.jalrenor.build.acl.model.GeneralBuild;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor
public class BuildVersionSearchResults {
    List<GeneralBuild> builds;
    long offset;
}
