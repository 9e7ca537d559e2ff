package com.jalrenor.build.acl.model;

import java.util.Comparator;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * A build name together with the build-info repository that holds builds of it. Ordered by name, then by
 * repository.
 */
@Value
@AllArgsConstructor
public class BuildNameAndRepo implements Comparable<BuildNameAndRepo> {
    private static final Comparator<BuildNameAndRepo> ORDER = Comparator
            .comparing(BuildNameAndRepo::getName, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(BuildNameAndRepo::getRepo, Comparator.nullsFirst(Comparator.naturalOrder()));

    String name;
    String repo;

    @Override
    public int compareTo(@NonNull BuildNameAndRepo other) {
        return ORDER.compare(this, other);
    }
}
