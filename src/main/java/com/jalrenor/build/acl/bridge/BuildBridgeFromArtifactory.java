package com.jalrenor.build.acl.bridge;

/**
 * Lifecycle callbacks the host (Artifactory) makes into the build module.
 */
public interface BuildBridgeFromArtifactory {

    /**
     * Called once at start-up, before any {@link BuildFacade} call: reads the keys of the build-info repositories
     * and prepares the build import.
     */
    void init();

    /**
     * Called after the repository configuration changed: re-reads the keys of the local/federated
     * {@code buildinfo} repositories.
     */
    void onRepoConfigReload();

    /**
     * Called when project or repository assignments changed (e.g. a build-info repository was removed or moved to
     * another project): forgets the cached project to build-info repository mapping and prepares the build import
     * anew. The bean is exposed only through this interface, so the host reaches the implementation's
     * {@code reload()} through here.
     */
    void reload();
}
