package com.jalrenor.build.model.api.diff;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A dependency in a builds diff.
 * <p>
 * The kinds of difference are kept in a set in the order they were found: the comparator may report the same
 * kind (e.g. {@link BuildsDiffValue#SCOPE}) more than once, and the UI shows each kind once.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class BuildsDiffDependencyModel extends BuildsDiffBaseFileModel {
    private boolean internalDependency;
    private Set<String> scopes;
    private final Set<BuildsDiffValue> buildsDiffValue = new LinkedHashSet<>();

    public void addBuildsDiffValue(BuildsDiffValue value) {
        buildsDiffValue.add(value);
    }
}
