/*
 * Collects build search entries one at a time through add, alongside a paging offset.
 */
package com.jalrenor.build.model.api;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BuildIdResponse {
    List<BuildIdInfo> builds = new LinkedList<>();
    long offset;

    /**
     * Appends to the end of builds, which starts as an empty list.
     */
    public void add(BuildIdInfo buildIdInfo) {
        this.builds.add(buildIdInfo);
    }
}
