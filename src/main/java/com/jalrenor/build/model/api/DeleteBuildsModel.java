/*
 * Lombok data bean holding one list of build coordinates; the list stays null until set.
 */
package com.jalrenor.build.model.api;

import com.jalrenor.build.acl.model.BuildCoordinate;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeleteBuildsModel {
    private List<BuildCoordinate> buildsCoordinates;
}
