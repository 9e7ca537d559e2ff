/*
 * Exposes build-related system settings by passing each lookup to the injected
 * BuildBridgeToArtifactory and keeps no state of its own. The flag and size getters, apart from
 * evidence, all go through the private getArtifactoryProperty helper, which asks the bridge for a
 * value of a given type under one of the key constants. Evidence is read from the bridge's sys
 * config instead, with its own default.
 */
package com.jalrenor.build.service;

import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;

import java.beans.ConstructorProperties;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.artifactory.exception.factory.ExceptionFactory;

/**
 * System configuration service.
 */
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"bridgeToArtifactory"})))
public class BuildSysConfigService {
    public static final String SYS_EVIDENCE_ENABLED = "artifactory.evidence.enabled";
    public static final String SYS_DB_OPERATIONS_BULK_SIZE = "artifactory.db.operations.bulk.size";

    // Build-specific properties
    public static final String SYS_BUILD_RETENTION_ENABLED = "artifactory.build.retention.enabled";
    public static final String SYS_BUILD_RETENTION_ALWAYS_ASYNC = "artifactory.build.retention.always.async";
    public static final String SYS_BUILD_ARTIFACTS_QUERY_BY_BUILD_DATE_ENABLED = "artifactory.build.artifacts.query.by.build.date.enabled";
    public static final String SYS_BUILD_ARTIFACTS_QUERY_DEDUPLICATION_ENABLED = "artifactory.build.artifacts.query.deduplication.enabled";
    public static final String SYS_BUILD_FORCED_DELETE_ARTIFACTS = "artifactory.build.forced.delete.artifacts";
    public static final String SYS_BUILD_SEARCH_MAX_BATCH_SIZE = "artifactory.build.search.maxBatchSize";
    public static final String SYS_BUILD_UI_SKIP_DELETE_PERMISSION_CHECK = "artifactory.build.ui.skip.delete.permission.check";
    public static final String SYS_BUILD_BLOCK_DUPLICATE_ENTRIES = "artifactory.build.block.duplicate.entries";
    public static final String SYS_SEARCH_USER_QUERY_LIMIT = "artifactory.search.userQueryLimit";

    // Set once by the Lombok-generated constructor, whose parameter is named bridgeToArtifactory
    // through ConstructorProperties. Every method here delegates to it.
    private final BuildBridgeToArtifactory bridgeToArtifactory;

    @NonNull
    public String getDateTimeFormat() {
        return bridgeToArtifactory.getDateTimeFormat();
    }

    public boolean isEvidenceEnabled() {
        // Unlike the other flags, this one is read through the sys config and passes true as the
        // default for the key.
        return bridgeToArtifactory.getSysConfig().getBoolean(SYS_EVIDENCE_ENABLED, true);
    }

    // Build-specific configuration methods
    public boolean isBuildRetentionEnabled() {
        // These boolean getters, and the int getters below, unbox the value the bridge returns, so
        // a null for the key would throw NullPointerException here.
        return getArtifactoryPropertyBoolean(SYS_BUILD_RETENTION_ENABLED);
    }

    public boolean isBuildRetentionAlwaysAsync() {
        return getArtifactoryPropertyBoolean(SYS_BUILD_RETENTION_ALWAYS_ASYNC);
    }

    public boolean isBuildArtifactsQueryByBuildDateEnabled() {
        return getArtifactoryPropertyBoolean(SYS_BUILD_ARTIFACTS_QUERY_BY_BUILD_DATE_ENABLED);
    }

    public boolean isBuildArtifactsQueryDeduplicationEnabled() {
        return getArtifactoryPropertyBoolean(SYS_BUILD_ARTIFACTS_QUERY_DEDUPLICATION_ENABLED);
    }

    public boolean isBuildForcedDeleteArtifacts() {
        return getArtifactoryPropertyBoolean(SYS_BUILD_FORCED_DELETE_ARTIFACTS);
    }

    public boolean isBuildBlockDuplicateEntries() {
        return getArtifactoryPropertyBoolean(SYS_BUILD_BLOCK_DUPLICATE_ENTRIES);
    }

    public boolean isBuildUiSkipDeletePermissionCheck() {
        return getArtifactoryPropertyBoolean(SYS_BUILD_UI_SKIP_DELETE_PERMISSION_CHECK);
    }

    public int getBuildSearchMaxBatchSize() {
        return getArtifactoryPropertyInteger(SYS_BUILD_SEARCH_MAX_BATCH_SIZE);
    }

    public int getSearchUserQueryLimit() {
        return getArtifactoryPropertyInteger(SYS_SEARCH_USER_QUERY_LIMIT);
    }

    public int getDbOperationsBulkSize() {
        return getArtifactoryPropertyInteger(SYS_DB_OPERATIONS_BULK_SIZE);
    }

    public void assertNotArtifactoryColdInstance() {
        // Callers invoke this guard before build work. On a cold instance it throws instead of
        // returning, so code after the call only runs on other instances.
        if (bridgeToArtifactory.isColdInstance()) {
            throw ExceptionFactory.badRequestException("Build Feature is not allowed in Cold instance");
        }
    }

    // Lombok adds a null check on key, which throws NullPointerException before the bridge is
    // reached.
    private boolean getArtifactoryPropertyBoolean(@NonNull String key) {
        return getArtifactoryProperty(key, Boolean.class);
    }

    private int getArtifactoryPropertyInteger(@NonNull String key) {
        return getArtifactoryProperty(key, Integer.class);
    }

    // clazz tells the bridge which type to return and fixes T. For example, Boolean.class yields a
    // Boolean.
    private <T> T getArtifactoryProperty(@NonNull String key, @NonNull Class<T> clazz) {
        return bridgeToArtifactory.getArtifactoryProperty(key, clazz);
    }
}
