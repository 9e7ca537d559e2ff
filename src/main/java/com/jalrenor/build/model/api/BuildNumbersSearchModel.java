/*
 * Lombok data holder for a list of version strings that starts empty rather than null.
 */
package com.jalrenor.build.model.api;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BuildNumbersSearchModel {
    private List<String> versions = new ArrayList<>();
}
