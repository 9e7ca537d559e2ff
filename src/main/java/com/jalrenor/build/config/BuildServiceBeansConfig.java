/*
 * Wires the build subsystem into the Spring container from one injected BuildBridgeToArtifactory,
 * which every DAO, most services and a single UI command receive directly. Objects are built in
 * layers: the four DAOs feed BuildDatabaseService, the domain services combine it with the
 * permission, repo, read and config services, each command bean takes the few services it needs,
 * and the four resource beans take those commands. Two further beans, BuildBridgeFromArtifactory
 * and BuildFacade, hand a subset of the services back to the host side. Every dependency arrives
 * as a factory-method parameter, so Spring orders creation by that graph and not by the order of
 * methods in this class. Each bean is a default singleton shared by every consumer of its type.
 */
package com.jalrenor.build.config;

import com.jalrenor.build.acl.bridge.BuildBridgeFromArtifactory;
import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;
import com.jalrenor.build.acl.bridge.BuildFacade;
import com.jalrenor.build.bridge.BuildBridgeFromArtifactoryImpl;
import com.jalrenor.build.bridge.BuildFacadeImpl;
import com.jalrenor.build.command.BuildAddModulesCommand;
import com.jalrenor.build.command.BuildCreateCommand;
import com.jalrenor.build.command.BuildDeleteCommand;
import com.jalrenor.build.command.BuildGetAllCommand;
import com.jalrenor.build.command.BuildGetArtifactsByPatternsCommand;
import com.jalrenor.build.command.BuildGetByNameCommand;
import com.jalrenor.build.command.BuildGetInfoCommand;
import com.jalrenor.build.command.BuildPromoteCommand;
import com.jalrenor.build.command.BuildRedirectUploadCommand;
import com.jalrenor.build.command.BuildRenameCommand;
import com.jalrenor.build.command.BuildRetainCommand;
import com.jalrenor.build.command.cleanup.BuildDeleteForCleanupCommand;
import com.jalrenor.build.command.cleanup.BuildGetNamesForCleanupCommand;
import com.jalrenor.build.command.cleanup.BuildGetNumbersForCleanupCommand;
import com.jalrenor.build.command.ui.BuildDeleteAllUiCommand;
import com.jalrenor.build.command.ui.BuildDeleteUiCommand;
import com.jalrenor.build.command.ui.BuildGetAllNamesPagedUiCommand;
import com.jalrenor.build.command.ui.BuildGetAllNamesUiCommand;
import com.jalrenor.build.command.ui.BuildGetAllUiCommand;
import com.jalrenor.build.command.ui.BuildGetArtifactBuildJsonUiCommand;
import com.jalrenor.build.command.ui.BuildGetArtifactBuildsUiCommand;
import com.jalrenor.build.command.ui.BuildGetArtifactDiffUiCommand;
import com.jalrenor.build.command.ui.BuildGetArtifactsUiCommand;
import com.jalrenor.build.command.ui.BuildGetBuildDiffUiCommand;
import com.jalrenor.build.command.ui.BuildGetBuildIssuesUiCommand;
import com.jalrenor.build.command.ui.BuildGetContentUiCommand;
import com.jalrenor.build.command.ui.BuildGetDependencyDiffUiCommand;
import com.jalrenor.build.command.ui.BuildGetEffectivePermissionByGroupUiCommand;
import com.jalrenor.build.command.ui.BuildGetEffectivePermissionByUserUiCommand;
import com.jalrenor.build.command.ui.BuildGetEffectivePermissionUiCommand;
import com.jalrenor.build.command.ui.BuildGetEnvBuildPropsUiCommand;
import com.jalrenor.build.command.ui.BuildGetGeneralInfoUiCommand;
import com.jalrenor.build.command.ui.BuildGetHistoryUiCommand;
import com.jalrenor.build.command.ui.BuildGetJsonUiCommand;
import com.jalrenor.build.command.ui.BuildGetModuleArtifactsUiCommand;
import com.jalrenor.build.command.ui.BuildGetModuleDependenciesUiCommand;
import com.jalrenor.build.command.ui.BuildGetPrevBuildsUiCommand;
import com.jalrenor.build.command.ui.BuildGetProjectInfoUiCommand;
import com.jalrenor.build.command.ui.BuildGetPublishedModulesUiCommand;
import com.jalrenor.build.command.ui.BuildGetReleaseHistoryUiCommand;
import com.jalrenor.build.command.ui.BuildGetRepositoryKeyUiCommand;
import com.jalrenor.build.command.ui.BuildGetSystemBuildPropsUiCommand;
import com.jalrenor.build.command.ui.BuildSearchIdsByNameUiCommand;
import com.jalrenor.build.command.ui.BuildSearchVersionsByNameUiCommand;
import com.jalrenor.build.dao.BuildArtifactsDao;
import com.jalrenor.build.dao.BuildDependenciesDao;
import com.jalrenor.build.dao.BuildModulesDao;
import com.jalrenor.build.dao.BuildsDao;
import com.jalrenor.build.resource.BuildPublicResource;
import com.jalrenor.build.resource.internal.ArtifactBuildsUiResource;
import com.jalrenor.build.resource.internal.BuildCleanupResource;
import com.jalrenor.build.resource.internal.BuildUiResource;
import com.jalrenor.build.service.BuildAqlService;
import com.jalrenor.build.service.BuildArtifactService;
import com.jalrenor.build.service.BuildCreationService;
import com.jalrenor.build.service.BuildDatabaseService;
import com.jalrenor.build.service.BuildDeletionService;
import com.jalrenor.build.service.BuildDependencyService;
import com.jalrenor.build.service.BuildDiffService;
import com.jalrenor.build.service.BuildImportService;
import com.jalrenor.build.service.BuildModuleService;
import com.jalrenor.build.service.BuildPermissionService;
import com.jalrenor.build.service.BuildProjectService;
import com.jalrenor.build.service.BuildPromotionService;
import com.jalrenor.build.service.BuildReadService;
import com.jalrenor.build.service.BuildReleasableCollector;
import com.jalrenor.build.service.BuildReleaseBundleService;
import com.jalrenor.build.service.BuildRenameService;
import com.jalrenor.build.service.BuildRepoService;
import com.jalrenor.build.service.BuildRetentionService;
import com.jalrenor.build.service.BuildSearchService;
import com.jalrenor.build.service.BuildSysConfigService;
import com.jalrenor.build.service.BuildUrlService;
import com.jalrenor.build.tx.BuildTxRunner;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@RequiredArgsConstructor
@Configuration
public class BuildServiceBeansConfig {

    /**
     * The single bridge instance, injected through the Lombok-generated constructor, so this class
     * cannot be created until the context holds a BuildBridgeToArtifactory bean, which nothing
     * here produces. Bean methods read this field directly rather than taking the bridge as a
     * parameter, which is why many constructors below get one more argument than their method
     * declares.
     */
    private final BuildBridgeToArtifactory bridgeToArtifactory;

    @Bean
    public BuildTxRunner buildTxRunner() {
        // No-argument and bridge-free; as a singleton, the same runner is handed to the creation,
        // deletion, import, promotion and rename services, so all five run their work through one
        // shared object.
        return new BuildTxRunner();
    }

    @Bean
    public BuildsDao buildsDao(@NonNull BuildSysConfigService buildSysConfigService) {
        // Each DAO takes the bridge plus BuildSysConfigService, so BuildSysConfigService must be
        // built before any DAO. BuildsDao is the one DAO used outside BuildDatabaseService:
        // BuildReadService and BuildReleaseBundleService also take it directly.
        return new BuildsDao(bridgeToArtifactory, buildSysConfigService);
    }

    @Bean
    public BuildModulesDao buildModulesDao(@NonNull BuildSysConfigService buildSysConfigService) {
        // This DAO and the two after it follow the same two-argument pattern, and
        // BuildDatabaseService is their only consumer in this class.
        return new BuildModulesDao(bridgeToArtifactory, buildSysConfigService);
    }

    @Bean
    public BuildArtifactsDao buildArtifactsDao(@NonNull BuildSysConfigService buildSysConfigService) {
        return new BuildArtifactsDao(bridgeToArtifactory, buildSysConfigService);
    }

    @Bean
    public BuildDependenciesDao buildDependenciesDao(@NonNull BuildSysConfigService buildSysConfigService) {
        return new BuildDependenciesDao(bridgeToArtifactory, buildSysConfigService);
    }

    @Bean
    public BuildAqlService buildAqlService(@NonNull BuildDatabaseService buildDatabaseService) {
        // Sits just above BuildDatabaseService; only BuildArtifactService and BuildDeletionService
        // consume it here.
        return new BuildAqlService(bridgeToArtifactory, buildDatabaseService);
    }

    @Bean
    public BuildArtifactService buildArtifactService(@NonNull BuildAqlService buildAqlService,
                                                     @NonNull BuildPermissionService buildPermissionService,
                                                     @NonNull BuildReadService buildReadService,
                                                     @NonNull BuildRepoService buildRepoService,
                                                     @NonNull BuildSysConfigService buildSysConfigService) {
        // Needs BuildReadService already built, and BuildReadService in turn needs
        // BuildDatabaseService, the DAOs and BuildSysConfigService, so creating this bean pulls in
        // most of the lower layer first.
        return new BuildArtifactService(bridgeToArtifactory, buildAqlService, buildPermissionService, buildReadService,
                buildRepoService, buildSysConfigService);
    }

    @Bean
    public BuildCreationService buildCreationService(@NonNull BuildTxRunner buildTxRunner,
                                                     @NonNull BuildPermissionService buildPermissionService,
                                                     @NonNull BuildReadService buildReadService,
                                                     @NonNull BuildRepoService buildRepoService,
                                                     @NonNull BuildRetentionService buildRetentionService,
                                                     @NonNull BuildDatabaseService buildDatabaseService,
                                                     @NonNull BuildSysConfigService buildSysConfigService) {
        // The constructor takes BuildDatabaseService third, although it is declared sixth among
        // the parameters, so edits must follow the constructor signature, not the parameter list.
        // Worked chain: requesting this bean makes Spring build BuildRetentionService, which needs
        // BuildDeletionService, which needs BuildArtifactService, then BuildAqlService, then
        // BuildDatabaseService and its four DAOs, and before those BuildSysConfigService. Making
        // any of those depend back on BuildCreationService would form a cycle that factory-method
        // parameter injection cannot resolve.
        return new BuildCreationService(bridgeToArtifactory, buildTxRunner, buildDatabaseService, buildPermissionService,
                buildReadService, buildRepoService, buildRetentionService, buildSysConfigService);
    }

    @Bean
    public BuildDatabaseService buildDatabaseService(@NonNull BuildsDao buildsDao,
                                                     @NonNull BuildModulesDao buildModulesDao,
                                                     @NonNull BuildArtifactsDao buildArtifactsDao,
                                                     @NonNull BuildDependenciesDao buildDependenciesDao) {
        // Depends only on the four DAOs and the bridge, which keeps it at the bottom of the
        // service graph; almost every service and several commands build on it, so giving it a
        // dependency on any of them would create a cycle.
        return new BuildDatabaseService(bridgeToArtifactory, buildsDao, buildModulesDao, buildArtifactsDao,
                buildDependenciesDao);
    }

    @Bean
    public BuildDeletionService buildDeletionService(@NonNull BuildTxRunner buildTxRunner,
                                                     @NonNull BuildAqlService buildAqlService,
                                                     @NonNull BuildArtifactService buildArtifactService,
                                                     @NonNull BuildPermissionService buildPermissionService,
                                                     @NonNull BuildReadService buildReadService,
                                                     @NonNull BuildDatabaseService buildDatabaseService,
                                                     @NonNull BuildSysConfigService buildSysConfigService) {
        // Eight constructor arguments from seven parameters plus the bridge, again in an order
        // that differs from the declaration (BuildDatabaseService comes before
        // BuildPermissionService). Consumers here include the retention, promotion and rename
        // services, the facade, and the cleanup, UI and public delete commands.
        return new BuildDeletionService(bridgeToArtifactory, buildTxRunner,
                buildAqlService, buildArtifactService, buildDatabaseService, buildPermissionService,
                buildReadService, buildSysConfigService);
    }

    @Bean
    public BuildDependencyService buildDependencyService(@NonNull BuildPermissionService buildPermissionService,
                                                         @NonNull BuildDatabaseService buildDatabaseService) {
        // The constructor order swaps the two parameters, taking BuildDatabaseService before
        // BuildPermissionService.
        return new BuildDependencyService(bridgeToArtifactory, buildDatabaseService, buildPermissionService);
    }

    @Bean
    public BuildDiffService buildDiffService(@NonNull BuildArtifactService buildArtifactService) {
        // One of the three beans in the service section built without the bridge; it works solely
        // through BuildArtifactService, and only BuildGetBuildDiffUiCommand and
        // BuildGetInfoCommand consume it.
        return new BuildDiffService(buildArtifactService);
    }

    @Bean
    public BuildImportService buildImportService(@NonNull BuildTxRunner buildTxRunner,
                                                 @NonNull BuildCreationService buildCreationService,
                                                 @NonNull BuildRepoService buildRepoService,
                                                 @NonNull BuildDatabaseService buildDatabaseService) {
        // Constructor order is runner, creation service, database service, repo service, which
        // differs from the parameter list. Its only consumers here are
        // BuildBridgeFromArtifactoryImpl and BuildFacadeImpl, the two beans that face the host
        // side.
        return new BuildImportService(bridgeToArtifactory, buildTxRunner, buildCreationService,
                buildDatabaseService, buildRepoService);
    }

    @Bean
    public BuildModuleService buildModuleService(@NonNull BuildPermissionService buildPermissionService,
                                                 @NonNull BuildReadService buildReadService,
                                                 @NonNull BuildRepoService buildRepoService,
                                                 @NonNull BuildDatabaseService buildDatabaseService) {
        // Constructor order places BuildDatabaseService before the permission, read and repo
        // services. Most of the module-level UI commands below take this bean together with
        // BuildRepoService.
        return new BuildModuleService(bridgeToArtifactory, buildDatabaseService, buildPermissionService,
                buildReadService, buildRepoService);
    }

    @Bean
    public BuildPermissionService buildPermissionService() {
        // Built from the bridge alone, so it has no place in any cycle and can be injected
        // anywhere; every consumer shares this one instance.
        return new BuildPermissionService(bridgeToArtifactory);
    }

    @Bean
    public BuildProjectService buildProjectService() {
        // Built from the bridge alone; the three cleanup commands are its only consumers in this
        // class.
        return new BuildProjectService(bridgeToArtifactory);
    }

    @Bean
    public BuildPromotionService buildPromotionService(@NonNull BuildTxRunner buildTxRunner,
                                                       @NonNull BuildArtifactService buildArtifactService,
                                                       @NonNull BuildCreationService buildCreationService,
                                                       @NonNull BuildDeletionService buildDeletionService,
                                                       @NonNull BuildDependencyService buildDependencyService,
                                                       @NonNull BuildPermissionService buildPermissionService,
                                                       @NonNull BuildReadService buildReadService,
                                                       @NonNull BuildDatabaseService buildDatabaseService,
                                                       @NonNull BuildSysConfigService buildSysConfigService) {
        // The widest service: nine injected services plus the bridge give ten constructor
        // arguments, and it depends on both BuildCreationService and BuildDeletionService, so
        // their whole dependency chains must be built before it. BuildPromoteCommand is its only
        // consumer here.
        return new BuildPromotionService(bridgeToArtifactory, buildTxRunner, buildArtifactService, buildCreationService,
                buildDatabaseService, buildDeletionService, buildDependencyService, buildPermissionService,
                buildReadService, buildSysConfigService);
    }

    @Bean
    public BuildReadService buildReadService(@NonNull BuildsDao buildsDao,
                                             @NonNull BuildPermissionService buildPermissionService,
                                             @NonNull BuildRepoService buildRepoService,
                                             @NonNull BuildDatabaseService buildDatabaseService) {
        // Takes BuildsDao directly as well as BuildDatabaseService, which also wraps that same
        // singleton DAO, so both paths reach one instance. Because BuildArtifactService,
        // BuildDeletionService and BuildCreationService all depend on this bean, it must never
        // depend on any of them.
        return new BuildReadService(bridgeToArtifactory, buildsDao, buildDatabaseService, buildPermissionService,
                buildRepoService);
    }

    @Bean
    public BuildReleasableCollector buildReleasableCollector(@NonNull BuildArtifactService buildArtifactService,
                                                             @NonNull BuildReadService buildReadService) {
        // BuildGetContentUiCommand is its only consumer here.
        return new BuildReleasableCollector(bridgeToArtifactory, buildArtifactService, buildReadService);
    }

    @Bean
    public BuildReleaseBundleService buildReleaseBundleService(@NonNull BuildsDao buildsDao) {
        // Bridge-free and built on BuildsDao alone; BuildFacadeImpl is its only consumer.
        return new BuildReleaseBundleService(buildsDao);
    }

    @Bean
    public BuildRenameService buildRenameService(@NonNull BuildTxRunner buildTxRunner,
                                                 @NonNull BuildReadService buildReadService,
                                                 @NonNull BuildCreationService buildCreationService,
                                                 @NonNull BuildDeletionService buildDeletionService,
                                                 @NonNull BuildPermissionService buildPermissionService) {
        // Combines read, creation and deletion services under the shared runner;
        // BuildRenameCommand is its only consumer here.
        return new BuildRenameService(bridgeToArtifactory, buildTxRunner, buildReadService, buildCreationService,
                buildDeletionService, buildPermissionService);
    }

    @Bean
    public BuildRepoService buildRepoService() {
        // Built from the bridge alone and the most widely injected bean here: it reaches most
        // commands, the import and several domain services, and the host-facing bridge and facade.
        return new BuildRepoService(bridgeToArtifactory);
    }

    @Bean
    public BuildRetentionService buildRetentionService(@NonNull BuildDeletionService buildDeletionService,
                                                       @NonNull BuildPermissionService buildPermissionService,
                                                       @NonNull BuildReadService buildReadService,
                                                       @NonNull BuildSysConfigService buildSysConfigService) {
        // BuildCreationService depends on this bean, so it must not take BuildCreationService in
        // return; its other consumer here is BuildRetainCommand.
        return new BuildRetentionService(bridgeToArtifactory, buildDeletionService, buildPermissionService,
                buildReadService, buildSysConfigService);
    }

    @Bean
    public BuildSearchService buildSearchService(@NonNull BuildPermissionService buildPermissionService,
                                                 @NonNull BuildDatabaseService buildDatabaseService,
                                                 @NonNull BuildSysConfigService buildSysConfigService) {
        // Constructor order matches the parameter order. The paged name list, the full list,
        // history and the two name-search UI commands consume it.
        return new BuildSearchService(bridgeToArtifactory, buildPermissionService, buildDatabaseService,
                buildSysConfigService);
    }

    @Bean
    public BuildSysConfigService buildSysConfigService() {
        // Built from the bridge alone and needed by every DAO, so it is effectively the first
        // domain bean created whenever any DAO is requested.
        return new BuildSysConfigService(bridgeToArtifactory);
    }

    @Bean
    public BuildUrlService buildUrlService() {
        // Built from the bridge alone; only the public-API commands (get all, artifacts by
        // patterns, get by name, get info, redirect upload) take it, and none of the UI commands
        // do.
        return new BuildUrlService(bridgeToArtifactory);
    }

    // Commands

    @Bean
    public BuildDeleteForCleanupCommand buildDeleteForCleanupCommand(@NonNull BuildRepoService buildRepoService,
                                                                     @NonNull BuildProjectService buildProjectService,
                                                                     @NonNull BuildDeletionService buildDeletionService) {
        // The three cleanup commands share the repo and project services; this one deletes through
        // BuildDeletionService while the other two read through BuildDatabaseService. All three
        // feed only BuildCleanupResource.
        return new BuildDeleteForCleanupCommand(buildRepoService, buildProjectService, buildDeletionService);
    }

    @Bean
    public BuildGetNamesForCleanupCommand buildGetNamesForCleanupCommand(@NonNull BuildRepoService buildRepoService,
                                                                         @NonNull BuildProjectService buildProjectService,
                                                                         @NonNull BuildDatabaseService buildDatabaseService) {
        // Same shape as the numbers-for-cleanup command below; both read from BuildDatabaseService
        // rather than BuildReadService.
        return new BuildGetNamesForCleanupCommand(buildRepoService, buildProjectService, buildDatabaseService);
    }

    @Bean
    public BuildGetNumbersForCleanupCommand buildGetNumbersForCleanupCommand(@NonNull BuildRepoService buildRepoService,
                                                                             @NonNull BuildProjectService buildProjectService,
                                                                             @NonNull BuildDatabaseService buildDatabaseService) {
        return new BuildGetNumbersForCleanupCommand(buildRepoService, buildProjectService, buildDatabaseService);
    }

    @Bean
    public BuildDeleteAllUiCommand buildDeleteAllUiCommand(@NonNull BuildRepoService buildRepoService,
                                                           @NonNull BuildDeletionService buildDeletionService) {
        // Takes only the repo and deletion services, the smallest input set of the two UI delete
        // commands.
        return new BuildDeleteAllUiCommand(buildRepoService, buildDeletionService);
    }

    @Bean
    public BuildDeleteUiCommand buildDeleteUiCommand(@NonNull BuildRepoService buildRepoService,
                                                     @NonNull BuildReadService buildReadService,
                                                     @NonNull BuildDeletionService buildDeletionService,
                                                     @NonNull BuildPermissionService buildPermissionService) {
        // Adds BuildReadService and BuildPermissionService to the repo and deletion services; the
        // constructor order matches the parameter order.
        return new BuildDeleteUiCommand(buildRepoService, buildReadService, buildDeletionService, buildPermissionService);
    }

    @Bean
    public BuildGetAllNamesPagedUiCommand buildGetAllNamesPagedUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                         @NonNull BuildSearchService buildSearchService,
                                                                         @NonNull BuildPermissionService buildPermissionService) {
        // The paged name list reads through BuildSearchService and BuildPermissionService, while
        // the unpaged command below reads through BuildReadService; the two reach names by
        // different service paths.
        return new BuildGetAllNamesPagedUiCommand(buildRepoService, buildSearchService, buildPermissionService);
    }

    @Bean
    public BuildGetAllNamesUiCommand buildGetAllNamesUiCommand(@NonNull BuildReadService buildReadService,
                                                               @NonNull BuildRepoService buildRepoService) {
        return new BuildGetAllNamesUiCommand(buildReadService, buildRepoService);
    }

    @Bean
    public BuildGetAllUiCommand buildGetAllUiCommand(@NonNull BuildRepoService buildRepoService,
                                                     @NonNull BuildSearchService buildSearchService,
                                                     @NonNull BuildSysConfigService buildSysConfigService,
                                                     @NonNull BuildPermissionService buildPermissionService) {
        // Constructor order is repo, search, sysconfig, permission, matching the declaration.
        return new BuildGetAllUiCommand(buildRepoService, buildSearchService, buildSysConfigService,
                buildPermissionService);
    }

    @Bean
    public BuildGetArtifactBuildJsonUiCommand buildGetArtifactBuildJsonUiCommand(@NonNull BuildReadService buildReadService,
                                                                                 @NonNull BuildRepoService buildRepoService) {
        // Goes to ArtifactBuildsUiResource, not BuildUiResource, together with the next command.
        return new BuildGetArtifactBuildJsonUiCommand(buildReadService, buildRepoService);
    }

    @Bean
    public BuildGetArtifactBuildsUiCommand buildGetArtifactBuildsUiCommand(@NonNull BuildArtifactService buildArtifactService,
                                                                           @NonNull BuildReadService buildReadService) {
        // The only UI command built without BuildRepoService; it works from the artifact and read
        // services.
        return new BuildGetArtifactBuildsUiCommand(buildArtifactService, buildReadService);
    }

    @Bean
    public BuildGetArtifactDiffUiCommand buildGetArtifactDiffUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                       @NonNull BuildModuleService buildModuleService) {
        // This and the other module-based UI commands (artifacts, env and system props, general
        // info, module artifacts, prev builds, published modules) share the same repo-plus-module
        // pair of inputs.
        return new BuildGetArtifactDiffUiCommand(buildRepoService, buildModuleService);
    }

    @Bean
    public BuildGetArtifactsUiCommand buildGetArtifactsUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                 @NonNull BuildModuleService buildModuleService) {
        return new BuildGetArtifactsUiCommand(buildRepoService, buildModuleService);
    }

    @Bean
    public BuildGetBuildDiffUiCommand buildGetBuildDiffUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                 @NonNull BuildReadService buildReadService,
                                                                 @NonNull BuildDiffService buildDiffService,
                                                                 @NonNull BuildPermissionService buildPermissionService) {
        // Pulls BuildDiffService, and with it BuildArtifactService, into the UI layer; permission
        // checks come in through the separately injected BuildPermissionService.
        return new BuildGetBuildDiffUiCommand(buildRepoService, buildReadService, buildDiffService,
                buildPermissionService);
    }

    @Bean
    public BuildGetBuildIssuesUiCommand buildGetBuildIssuesUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                     @NonNull BuildReadService buildReadService) {
        return new BuildGetBuildIssuesUiCommand(buildRepoService, buildReadService);
    }

    @Bean
    public BuildGetContentUiCommand buildGetContentUiCommand(@NonNull BuildRepoService buildRepoService,
                                                             @NonNull BuildReadService buildReadService,
                                                             @NonNull BuildReleasableCollector buildReleasableCollector) {
        // The only bean that consumes BuildReleasableCollector, so removing this command would
        // leave that collector unused here.
        return new BuildGetContentUiCommand(buildRepoService, buildReadService, buildReleasableCollector);
    }

    @Bean
    public BuildGetDependencyDiffUiCommand buildGetDependencyDiffUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                           @NonNull BuildModuleService buildModuleService,
                                                                           @NonNull BuildDependencyService buildDependencyService) {
        // Adds BuildDependencyService to the module pair; BuildGetModuleDependenciesUiCommand
        // below has the same three inputs.
        return new BuildGetDependencyDiffUiCommand(buildRepoService, buildModuleService, buildDependencyService);
    }

    @Bean
    public BuildGetEffectivePermissionByGroupUiCommand buildGetEffectivePermissionByGroupUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                                                   @NonNull BuildPermissionService buildPermissionService) {
        // The three effective-permission commands take identical inputs, the repo service and the
        // permission service.
        return new BuildGetEffectivePermissionByGroupUiCommand(buildRepoService, buildPermissionService);
    }

    @Bean
    public BuildGetEffectivePermissionByUserUiCommand buildGetEffectivePermissionByUserUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                                                 @NonNull BuildPermissionService buildPermissionService) {
        return new BuildGetEffectivePermissionByUserUiCommand(buildRepoService, buildPermissionService);
    }

    @Bean
    public BuildGetEffectivePermissionUiCommand buildGetEffectivePermissionUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                                     @NonNull BuildPermissionService buildPermissionService) {
        return new BuildGetEffectivePermissionUiCommand(buildRepoService, buildPermissionService);
    }

    @Bean
    public BuildGetEnvBuildPropsUiCommand buildGetEnvBuildPropsUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                         @NonNull BuildModuleService buildModuleService) {
        return new BuildGetEnvBuildPropsUiCommand(buildRepoService, buildModuleService);
    }

    @Bean
    public BuildGetGeneralInfoUiCommand buildGetGeneralInfoUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                     @NonNull BuildModuleService buildModuleService) {
        return new BuildGetGeneralInfoUiCommand(buildRepoService, buildModuleService);
    }

    @Bean
    public BuildGetHistoryUiCommand buildGetHistoryUiCommand(@NonNull BuildRepoService buildRepoService,
                                                             @NonNull BuildSearchService buildSearchService,
                                                             @NonNull BuildSysConfigService buildSysConfigService) {
        // Uses BuildSearchService and BuildSysConfigService rather than BuildReadService.
        return new BuildGetHistoryUiCommand(buildRepoService, buildSearchService, buildSysConfigService);
    }

    @Bean
    public BuildGetJsonUiCommand buildGetJsonUiCommand(@NonNull BuildRepoService buildRepoService,
                                                       @NonNull BuildReadService buildReadService) {
        // Same two inputs as the build-issues and release-history commands: the repo and read
        // services.
        return new BuildGetJsonUiCommand(buildRepoService, buildReadService);
    }

    @Bean
    public BuildGetModuleArtifactsUiCommand buildGetModuleArtifactsUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                             @NonNull BuildModuleService buildModuleService) {
        return new BuildGetModuleArtifactsUiCommand(buildRepoService, buildModuleService);
    }

    @Bean
    public BuildGetModuleDependenciesUiCommand buildGetModuleDependenciesUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                                   @NonNull BuildModuleService buildModuleService,
                                                                                   @NonNull BuildDependencyService buildDependencyService) {
        return new BuildGetModuleDependenciesUiCommand(buildRepoService, buildModuleService, buildDependencyService);
    }

    @Bean
    public BuildGetPrevBuildsUiCommand buildGetPrevBuildsUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                   @NonNull BuildModuleService buildModuleService) {
        return new BuildGetPrevBuildsUiCommand(buildRepoService, buildModuleService);
    }

    @Bean
    public BuildGetProjectInfoUiCommand buildGetProjectInfoUiCommand(@NonNull BuildDatabaseService buildDatabaseService,
                                                                     @NonNull BuildRepoService buildRepoService) {
        // The only command given the bridge directly from the field, and it reads through
        // BuildDatabaseService instead of BuildReadService or BuildModuleService.
        return new BuildGetProjectInfoUiCommand(bridgeToArtifactory, buildDatabaseService, buildRepoService);
    }

    @Bean
    public BuildGetPublishedModulesUiCommand buildGetPublishedModulesUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                               @NonNull BuildModuleService buildModuleService) {
        return new BuildGetPublishedModulesUiCommand(buildRepoService, buildModuleService);
    }

    @Bean
    public BuildGetReleaseHistoryUiCommand buildGetReleaseHistoryUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                           @NonNull BuildReadService buildReadService) {
        return new BuildGetReleaseHistoryUiCommand(buildRepoService, buildReadService);
    }

    @Bean
    public BuildGetRepositoryKeyUiCommand buildGetRepositoryKeyUiCommand(@NonNull BuildRepoService buildRepoService) {
        // The smallest UI command, needing BuildRepoService alone.
        return new BuildGetRepositoryKeyUiCommand(buildRepoService);
    }

    @Bean
    public BuildGetSystemBuildPropsUiCommand buildGetSystemBuildPropsUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                               @NonNull BuildModuleService buildModuleService) {
        return new BuildGetSystemBuildPropsUiCommand(buildRepoService, buildModuleService);
    }

    @Bean
    public BuildSearchIdsByNameUiCommand buildSearchIdsByNameUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                       @NonNull BuildSearchService buildSearchService,
                                                                       @NonNull BuildPermissionService buildPermissionService,
                                                                       @NonNull BuildSysConfigService buildSysConfigService) {
        // Shares its four inputs and their order with the versions-by-name command below.
        return new BuildSearchIdsByNameUiCommand(buildRepoService, buildSearchService, buildPermissionService,
                buildSysConfigService);
    }

    @Bean
    public BuildSearchVersionsByNameUiCommand buildSearchVersionsByNameUiCommand(@NonNull BuildRepoService buildRepoService,
                                                                                 @NonNull BuildSearchService buildSearchService,
                                                                                 @NonNull BuildPermissionService buildPermissionService,
                                                                                 @NonNull BuildSysConfigService buildSysConfigService) {
        return new BuildSearchVersionsByNameUiCommand(buildRepoService, buildSearchService, buildPermissionService,
                buildSysConfigService);
    }

    @Bean
    public BuildAddModulesCommand buildAddModulesCommand(@NonNull BuildRepoService buildRepoService,
                                                         @NonNull BuildReadService buildReadService,
                                                         @NonNull BuildCreationService buildCreationService) {
        // Public-API commands start here; each of the eleven goes only to BuildPublicResource.
        // This one appends modules through BuildCreationService after a lookup via
        // BuildReadService.
        return new BuildAddModulesCommand(buildRepoService, buildReadService, buildCreationService);
    }

    @Bean
    public BuildCreateCommand buildCreateCommand(@NonNull BuildRepoService buildRepoService,
                                                 @NonNull BuildCreationService buildCreationService,
                                                 @NonNull BuildSysConfigService buildSysConfigService) {
        // Takes BuildCreationService, so creating it builds the full creation chain, including
        // retention and deletion.
        return new BuildCreateCommand(buildRepoService, buildCreationService, buildSysConfigService);
    }

    @Bean
    public BuildDeleteCommand buildDeleteCommand(@NonNull BuildRepoService buildRepoService,
                                                 @NonNull BuildReadService buildReadService,
                                                 @NonNull BuildDeletionService buildDeletionService) {
        // Needs BuildReadService in addition to deletion, unlike the cleanup delete command, which
        // takes BuildProjectService instead.
        return new BuildDeleteCommand(buildRepoService, buildReadService, buildDeletionService);
    }

    @Bean
    public BuildGetAllCommand buildGetAllCommand(@NonNull BuildUrlService buildUrlService,
                                                 @NonNull BuildRepoService buildRepoService,
                                                 @NonNull BuildDatabaseService buildDatabaseService,
                                                 @NonNull BuildPermissionService buildPermissionService) {
        // Lists builds through BuildDatabaseService directly instead of BuildReadService, with
        // BuildPermissionService alongside.
        return new BuildGetAllCommand(buildUrlService, buildRepoService, buildDatabaseService, buildPermissionService);
    }

    @Bean
    public BuildGetArtifactsByPatternsCommand buildGetArtifactsByPatternsCommand(@NonNull BuildUrlService buildUrlService,
                                                                                 @NonNull BuildArtifactService buildArtifactService) {
        // Depends only on the URL and artifact services; no repo service.
        return new BuildGetArtifactsByPatternsCommand(buildUrlService, buildArtifactService);
    }

    @Bean
    public BuildGetByNameCommand buildGetByNameCommand(@NonNull BuildUrlService buildUrlService,
                                                       @NonNull BuildRepoService buildRepoService,
                                                       @NonNull BuildReadService buildReadService) {
        return new BuildGetByNameCommand(buildUrlService, buildRepoService, buildReadService);
    }

    @Bean
    public BuildGetInfoCommand buildGetInfoCommand(@NonNull BuildUrlService buildUrlService,
                                                   @NonNull BuildRepoService buildRepoService,
                                                   @NonNull BuildReadService buildReadService,
                                                   @NonNull BuildDiffService buildDiffService) {
        // Also pulls in BuildDiffService, the only public command to do so.
        return new BuildGetInfoCommand(buildUrlService, buildRepoService, buildReadService, buildDiffService);
    }

    @Bean
    public BuildPromoteCommand buildPromoteCommand(@NonNull BuildRepoService buildRepoService,
                                                   @NonNull BuildReadService buildReadService,
                                                   @NonNull BuildPromotionService buildPromotionService) {
        // The sole consumer of BuildPromotionService, so it transitively requires the largest
        // dependency set of any command.
        return new BuildPromoteCommand(buildRepoService, buildReadService, buildPromotionService);
    }

    @Bean
    public BuildRedirectUploadCommand buildRedirectUploadCommand(@NonNull BuildUrlService buildUrlService) {
        // Needs BuildUrlService alone.
        return new BuildRedirectUploadCommand(buildUrlService);
    }

    @Bean
    public BuildRenameCommand buildRenameCommand(@NonNull BuildRepoService buildRepoService,
                                                 @NonNull BuildReadService buildReadService,
                                                 @NonNull BuildRenameService buildRenameService,
                                                 @NonNull BuildPermissionService buildPermissionService) {
        // Takes BuildPermissionService on top of BuildRenameService, which already holds its own
        // reference to the same singleton.
        return new BuildRenameCommand(buildRepoService, buildReadService, buildRenameService, buildPermissionService);
    }

    @Bean
    public BuildRetainCommand buildRetainCommand(@NonNull BuildRepoService buildRepoService,
                                                 @NonNull BuildRetentionService buildRetentionService,
                                                 @NonNull BuildSysConfigService buildSysConfigService) {
        // Uses BuildRetentionService directly; the same retention service is also reached
        // indirectly through BuildCreationService.
        return new BuildRetainCommand(buildRepoService, buildRetentionService, buildSysConfigService);
    }

    // Resources

    @Bean
    public ArtifactBuildsUiResource artifactBuildsUiResource(@NonNull BuildGetArtifactBuildJsonUiCommand buildGetArtifactBuildJsonUiCommand,
                                                             @NonNull BuildGetArtifactBuildsUiCommand buildGetArtifactBuildsUiCommand) {
        // Receives the two artifact-build UI commands that BuildUiResource does not take.
        return new ArtifactBuildsUiResource(buildGetArtifactBuildJsonUiCommand, buildGetArtifactBuildsUiCommand);
    }

    @Bean
    public BuildCleanupResource buildCleanupResource(@NonNull BuildDeleteForCleanupCommand buildDeleteForCleanupCommand,
                                                     @NonNull BuildGetNamesForCleanupCommand buildGetNamesForCleanupCommand,
                                                     @NonNull BuildGetNumbersForCleanupCommand buildGetNumbersForCleanupCommand) {
        // Receives exactly the three cleanup commands, in declaration order.
        return new BuildCleanupResource(buildDeleteForCleanupCommand, buildGetNamesForCleanupCommand,
                buildGetNumbersForCleanupCommand);
    }

    @Bean
    public BuildUiResource buildUiResource(@NonNull BuildDeleteAllUiCommand buildDeleteAllUiCommand,
                                           @NonNull BuildDeleteUiCommand buildDeleteUiCommand,
                                           @NonNull BuildGetAllNamesUiCommand buildGetAllNamesUiCommand,
                                           @NonNull BuildGetAllNamesPagedUiCommand buildGetAllNamesPagedUiCommand,
                                           @NonNull BuildGetAllUiCommand buildGetAllUiCommand,
                                           @NonNull BuildGetArtifactDiffUiCommand buildGetArtifactDiffUiCommand,
                                           @NonNull BuildGetArtifactsUiCommand buildGetArtifactsUiCommand,
                                           @NonNull BuildGetBuildDiffUiCommand buildGetBuildDiffUiCommand,
                                           @NonNull BuildGetBuildIssuesUiCommand buildGetBuildIssuesUiCommand,
                                           @NonNull BuildGetContentUiCommand buildGetContentUiCommand,
                                           @NonNull BuildGetDependencyDiffUiCommand buildGetDependencyDiffUiCommand,
                                           @NonNull BuildGetEffectivePermissionByGroupUiCommand buildGetEffectivePermissionByGroupUiCommand,
                                           @NonNull BuildGetEffectivePermissionByUserUiCommand buildGetEffectivePermissionByUserUiCommand,
                                           @NonNull BuildGetEffectivePermissionUiCommand buildGetEffectivePermissionUiCommand,
                                           @NonNull BuildGetEnvBuildPropsUiCommand buildGetEnvBuildPropsUiCommand,
                                           @NonNull BuildGetGeneralInfoUiCommand buildGetGeneralInfoUiCommand,
                                           @NonNull BuildGetHistoryUiCommand buildGetHistoryUiCommand,
                                           @NonNull BuildGetJsonUiCommand buildGetJsonUiCommand,
                                           @NonNull BuildGetModuleArtifactsUiCommand buildGetModuleArtifactsUiCommand,
                                           @NonNull BuildGetModuleDependenciesUiCommand buildGetModuleDependenciesUiCommand,
                                           @NonNull BuildGetPrevBuildsUiCommand buildGetPrevBuildsUiCommand,
                                           @NonNull BuildGetProjectInfoUiCommand buildGetProjectInfoUiCommand,
                                           @NonNull BuildGetPublishedModulesUiCommand buildGetPublishedModulesUiCommand,
                                           @NonNull BuildGetReleaseHistoryUiCommand buildGetReleaseHistoryUiCommand,
                                           @NonNull BuildGetRepositoryKeyUiCommand buildGetRepositoryKeyUiCommand,
                                           @NonNull BuildGetSystemBuildPropsUiCommand buildGetSystemBuildPropsUiCommand,
                                           @NonNull BuildSearchIdsByNameUiCommand buildSearchIdsByNameUiCommand,
                                           @NonNull BuildSearchVersionsByNameUiCommand buildSearchVersionsByNameUiCommand) {
        // Takes twenty-eight commands, every UI command except the two artifact-build ones. The
        // constructor expects the paged name command before the unpaged one, the reverse of the
        // parameter order; all other positions match, so any new command must be placed by the
        // constructor signature.
        return new BuildUiResource(buildDeleteAllUiCommand, buildDeleteUiCommand, buildGetAllNamesPagedUiCommand,
                buildGetAllNamesUiCommand, buildGetAllUiCommand, buildGetArtifactDiffUiCommand,
                buildGetArtifactsUiCommand, buildGetBuildDiffUiCommand, buildGetBuildIssuesUiCommand,
                buildGetContentUiCommand, buildGetDependencyDiffUiCommand, buildGetEffectivePermissionByGroupUiCommand,
                buildGetEffectivePermissionByUserUiCommand, buildGetEffectivePermissionUiCommand,
                buildGetEnvBuildPropsUiCommand, buildGetGeneralInfoUiCommand, buildGetHistoryUiCommand,
                buildGetJsonUiCommand, buildGetModuleArtifactsUiCommand, buildGetModuleDependenciesUiCommand,
                buildGetPrevBuildsUiCommand, buildGetProjectInfoUiCommand, buildGetPublishedModulesUiCommand,
                buildGetReleaseHistoryUiCommand, buildGetRepositoryKeyUiCommand,
                buildGetSystemBuildPropsUiCommand, buildSearchIdsByNameUiCommand, buildSearchVersionsByNameUiCommand);
    }

    @Bean
    public BuildPublicResource buildPublicResource(@NonNull BuildAddModulesCommand buildAddModulesCommand,
                                                   @NonNull BuildCreateCommand buildCreateCommand,
                                                   @NonNull BuildDeleteCommand buildDeleteCommand,
                                                   @NonNull BuildGetAllCommand buildGetAllCommand,
                                                   @NonNull BuildGetArtifactsByPatternsCommand buildGetArtifactsByPatternsCommand,
                                                   @NonNull BuildGetByNameCommand buildGetByNameCommand,
                                                   @NonNull BuildGetInfoCommand buildGetInfoCommand,
                                                   @NonNull BuildPromoteCommand buildPromoteCommand,
                                                   @NonNull BuildRedirectUploadCommand buildRedirectUploadCommand,
                                                   @NonNull BuildRenameCommand buildRenameCommand,
                                                   @NonNull BuildRetainCommand buildRetainCommand) {
        // Receives all eleven public-API commands, with constructor order matching the parameter
        // order.
        return new BuildPublicResource(buildAddModulesCommand, buildCreateCommand, buildDeleteCommand,
                buildGetAllCommand, buildGetArtifactsByPatternsCommand, buildGetByNameCommand, buildGetInfoCommand,
                buildPromoteCommand, buildRedirectUploadCommand, buildRenameCommand, buildRetainCommand);
    }

    @Bean
    public BuildBridgeFromArtifactory buildBridgeFromArtifactory(@NonNull BuildRepoService buildRepoService,
                                                                 @NonNull BuildImportService buildImportService) {
        // Declared as the interface type while returning BuildBridgeFromArtifactoryImpl, so
        // injection points ask for the interface; it carries calls the opposite way from the
        // injected BuildBridgeToArtifactory and works through the repo and import services.
        return new BuildBridgeFromArtifactoryImpl(buildRepoService, buildImportService);
    }

    @Bean
    public BuildFacade buildFacade(@NonNull BuildArtifactService buildArtifactService,
                                   @NonNull BuildCreationService buildCreationService,
                                   @NonNull BuildDatabaseService buildDatabaseService,
                                   @NonNull BuildDeletionService buildDeletionService,
                                   @NonNull BuildDependencyService buildDependencyService,
                                   @NonNull BuildImportService buildImportService,
                                   @NonNull BuildPermissionService buildPermissionService,
                                   @NonNull BuildReadService buildReadService,
                                   @NonNull BuildReleaseBundleService buildReleaseBundleService,
                                   @NonNull BuildRepoService buildRepoService) {
        // Declared as the interface and built from ten services in the same order as the
        // parameters; it is the only consumer of BuildReleaseBundleService and exposes the
        // creation, deletion and import services to callers outside this module.
        return new BuildFacadeImpl(buildArtifactService, buildCreationService, buildDatabaseService,
                buildDeletionService, buildDependencyService, buildImportService, buildPermissionService,
                buildReadService, buildReleaseBundleService, buildRepoService);
    }
}
