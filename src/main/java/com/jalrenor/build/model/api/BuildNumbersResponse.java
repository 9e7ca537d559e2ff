/*
 * Lombok data holder that collects BuildNumberInfo entries in insertion order, with an offset
 * alongside.
 */
package com.jalrenor.build.model.api;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BuildNumbersResponse {
    List<BuildNumberInfo> versions = Lists.newLinkedList();
    long offset;

    /**
     * Appends to the end of versions and keeps duplicates.
     */
    public void add(BuildNumberInfo number) {
        this.versions.add(number);
    }

}
