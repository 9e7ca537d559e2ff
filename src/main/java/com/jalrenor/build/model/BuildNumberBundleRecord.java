/*
 * Immutable value naming a bundle by repository, name and version, with equality over all three
 * fields.
 */
package com.jalrenor.build.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public final class BuildNumberBundleRecord {
    private final String bundleRepo;
    private final String bundleName;
    private final String bundleVersion;

}
