/*
 * Immutable holder of found build ids, together with a paging offset.
 */
package com.jalrenor.build.model.api;

import com.jalrenor.build.acl.model.BuildId;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor
public class BuildIdSearchResults {
    List<BuildId> builds;
    long offset;
}
