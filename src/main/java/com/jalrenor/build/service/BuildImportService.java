/*
 * Imports build info from an export base directory. importFrom clears the repo caches and then,
 * unless the import is a hybrid migration, removes every build-info repository and all stored
 * builds before reading old-style XML exports from the "builds" folder. Each XML file is
 * unmarshalled by the JAXB adapter, and the JSON of each build is parsed and passed to the
 * creation service inside its own transaction. Failures are recorded on the settings' status
 * holder instead of being thrown, and reload must set up the adapter before any file is imported.
 */
package com.jalrenor.build.service;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.model.BuildImportSettings;
import com.jalrenor.build.api.ImportableExportableBuild;
import com.jalrenor.build.tx.BuildTxRunner;
import com.jalrenor.build.xml.BuildJaxbAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.artifactory.common.status.MutableStatusHolder;
import org.artifactory.common.status.StatusEntry;
import org.artifactory.exception.factory.ExceptionFactory;
import org.jfrog.build.api.Build;
import org.jfrog.common.JsonUtils;

@Slf4j
@RequiredArgsConstructor
public class BuildImportService {
    private final BuildBridgeToArtifactory bridgeToArtifactory;
    private final BuildTxRunner txRunner;
    private final BuildCreationService creationService;
    private final BuildDatabaseService databaseService;
    private final BuildRepoService repoService;
    /**
     * Stays null until reload is called; importBuildFiles uses it for every file, so reload has to
     * run first.
     */
    private BuildJaxbAdapter jaxbAdapter;

    public void reload() {
        jaxbAdapter = new BuildJaxbAdapter();
    }

    public void importFrom(BuildImportSettings settings) {
        settings.getStatus().status("Starting build info import", log);
        repoService.clearCaches();

        if (settings.isHybridMigration()) {
            log.debug("Import kind is Hybrid Migration - builds an repositories will not be deleted");
        } else {
            log.debug("Import kind is Standard - builds and repositories will be deleted");
            // A standard import wipes existing builds and repositories so that the imported set
            // replaces them instead of merging with them.
            deleteBuildsAndRepositories(settings);
        }
        importBuildFiles(settings);
    }

    @VisibleForTesting
    void deleteBuildsAndRepositories(BuildImportSettings settings) {
        // Any exception from either delete step is caught and recorded as an error, so importFrom
        // still goes on to importBuildFiles afterwards.
        txRunner.runTxNew(() -> {
            try {
                // Repositories are undeployed before build records are deleted; if an undeploy
                // fails, the thrown exception skips deleteAllBuilds entirely.
                deleteAllBuildRepos();
                databaseService.deleteAllBuilds();
            } catch (Exception e) {
                settings.getStatus().error("Failed to delete builds root node", e, log);
            }
        });
    }

    /**
     * Remove all existing build repos
     */
    private void deleteAllBuildRepos() {
        // Each repository gets a fresh status holder, so the last-error check only sees failures
        // from that repository.
        bridgeToArtifactory.doAsSystem(() -> {
            for (String buildRepo : repoService.getAllBuildInfoRepos()) {
                MutableStatusHolder status = bridgeToArtifactory.newStatusHolder();
                bridgeToArtifactory.undeploy(
                        buildRepo,
                        status,
                        false,
                        true,
                        false,
                        true,
                        false
                );
                // undeploy reports failure through the status holder rather than by throwing; the
                // first recorded error stops the loop with an internal server exception, and later
                // repositories are left in place.
                if (Objects.nonNull(status.getLastError())) {
                    StatusEntry statusEntry = status.getLastError();
                    throw ExceptionFactory.internalServerException("Could not delete build json from %s: %s", statusEntry.getException(), buildRepo, statusEntry.getMessage());
                }
            }
        });
    }

    @VisibleForTesting
    void importBuildFiles(BuildImportSettings settings) {
        File buildsFolder = new File(settings.getBaseDir(), "builds");
        String buildsFolderPath = buildsFolder.getPath();
        // A missing folder is not treated as an error: the message is logged at debug level and
        // nothing is imported.
        if (!buildsFolder.exists()) {
            settings.getStatus().debug("'" + buildsFolderPath + "' folder is either non-existent or not a directory. " +
                    "Old-style build info import was not performed", log);
            return;
        }

        IOFileFilter buildExportFileFilter = new AbstractFileFilter() {
            @Override
            public boolean accept(File file) {
                String fileName = file.getName();
                // For example "build-1.xml" and "builds.xml" are accepted, while "my-build.xml"
                // and "build-1.json" are rejected.
                return fileName.startsWith("build") && fileName.endsWith(".xml");
            }
        };
        // Passing DirectoryFileFilter.DIRECTORY as the directory filter makes the listing descend
        // into every subdirectory of the builds folder.
        Collection<File> buildExportFiles = FileUtils.listFiles(buildsFolder, buildExportFileFilter, DirectoryFileFilter.DIRECTORY);
        if (buildExportFiles.isEmpty()) {
            settings.getStatus().status("'" + buildsFolderPath + "' folder does not contain build export files. " +
                    "Build info import was not performed", log);
            return;
        }

        importBuildFiles(settings, buildExportFiles);

        settings.getStatus().warn("Old-style import builds witnessed at location '" + buildsFolder.getParent() + File.separator + buildsFolder.getName() + "'." +
                "  If a build-info repository content export exists as well in this import it will be disregarded for backwards compatibility.", log);
        settings.getStatus().warn("The correct way to import and export builds is to enable content export and " +
                "let Artifactory handle the build info repo import/export", log);

        // Once old-style files have been processed, importing the build-info repository is
        // switched off on the shared settings object, which the caller sees after this method
        // returns.
        settings.setExcludeBuildInfoRepo(true);  // No point in importing stuff from the build info repository in this scenario
        settings.getStatus().status("Finished build info import", log);
    }

    private void importBuildFiles(BuildImportSettings settings, Collection<File> buildExportFiles) {
        for (File buildExportFile : buildExportFiles) {
            // Each file is parsed and imported separately; a parse or transaction failure is
            // recorded, and the loop moves on to the next file unless fail-fast is set, in which
            // case the remaining files are skipped.
            try (FileInputStream inputStream = new FileInputStream(buildExportFile)) {
                ImportableExportableBuild importableBuild = jaxbAdapter.fromXML(inputStream);
                txRunner.runTx(() -> importBuild(settings, importableBuild));
            } catch (Exception e) {
                settings.getStatus().error("Error occurred during build info import", e, log);
                if (settings.isFailFast()) {
                    break;
                }
            }
        }
    }

    @VisibleForTesting
    public void importBuild(BuildImportSettings settings, ImportableExportableBuild importableBuild) {
        String buildName = importableBuild.getBuildName();
        String buildNumber = importableBuild.getBuildNumber();
        String buildStarted = importableBuild.getBuildStarted();
        // The repository name is normalised first, so the log messages and createBuild both use
        // the normalised form.
        String buildRepo = repoService.normaliseBuildRepoName(importableBuild.getBuildRepo());
        try {
            settings.getStatus().debug(String.format("Beginning import of build: %s:%s:%s from %s repo", buildName, buildNumber, buildStarted, buildRepo), log);
            // Failures in parsing or creation are caught below and only recorded, so the enclosing
            // runTx call in importBuildFiles does not fail and the fail-fast break is not
            // triggered by them.
            Build build = JsonUtils.getInstance().readValue(importableBuild.getJson(), Build.class);
            creationService.createBuild(build, buildRepo);
        } catch (Exception e) {
            // Continue if import of one xml file fails
            String msg = String.format("Could not import build %s:%s:%s from %s repo", buildName, buildNumber, buildStarted, buildRepo);
            log.debug(msg, e);
            settings.getStatus().error(msg, e, log);
        }
        // The finished message is logged even when the import failed and an error was recorded
        // above.
        settings.getStatus().debug(String.format("Finished import of build: %s:%s:%s from %s repo", buildName, buildNumber, buildStarted, buildRepo), log);
    }
}
