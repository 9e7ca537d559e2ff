package com.jalrenor.build.acl.model.api.permission;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Effective permissions on one build: the permission names of each user and of each group.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BuildPermissionsModel {
    /**
     * User name to its permission names on the build.
     */
    private Map<String, List<String>> users;
    /**
     * Group name to its permission names on the build.
     */
    private Map<String, List<String>> groups;
}
