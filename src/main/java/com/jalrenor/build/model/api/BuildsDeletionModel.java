/*
 * Mutable bean naming the builds to delete within a repository and project.
 */
package com.jalrenor.build.model.api;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BuildsDeletionModel {
    private String buildName;
    private String buildRepo;
    private String project;
    private List<String> buildNumbers;
    /**
     * Both flags start false only through the no-arg constructor; the all-args constructor sets
     * them directly.
     */
    private boolean deleteArtifacts = false;
    private boolean deleteAll = false;
}
