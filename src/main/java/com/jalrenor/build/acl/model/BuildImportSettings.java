package com.jalrenor.build.acl.model;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.artifactory.common.status.MutableStatusHolder;

/**
 * Settings of an import of builds from an export folder, handed in by the host.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BuildImportSettings {
    /** Receives the progress and the errors of the import. */
    private MutableStatusHolder status;
    /** Root folder of the export; the builds are in its {@code builds} subfolder. */
    private File baseDir;
    /**
     * Lombok generates isHybridMigration() for this field, so renaming it changes the accessor
     * callers use.
     */
    private boolean hybridMigration;
    /** Stop at the first build that fails to import. */
    private boolean failFast;
    /** Whether the host skips the content of the build-info repository. */
    private boolean excludeBuildInfoRepo;
}
