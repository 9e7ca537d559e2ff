/*
 * Serves the JSON endpoints under "builds" that list, search, inspect, compare and delete builds.
 * Every endpoint runs the same path: JAX-RS binds path and query values, or the whole request
 * parameter map, to method arguments. It then hands them unchanged to one injected command and
 * wraps the command's result in a 200 OK response serialized as JSON. The only local processing is
 * stripping a leading slash from optional path segments and turning the "order_asc" text into a
 * boolean. Any role or permission check beyond the admin/user role annotations is up to the
 * commands.
 */
package com.jalrenor.build.resource.internal;

import com.jalrenor.build.acl.model.api.permission.BuildPermissionsModel;
import com.jalrenor.build.command.ui.BuildDeleteAllUiCommand;
import com.jalrenor.build.command.ui.BuildDeleteUiCommand;
import com.jalrenor.build.command.ui.BuildGetAllNamesPagedUiCommand;
import com.jalrenor.build.command.ui.BuildGetAllNamesUiCommand;
import com.jalrenor.build.command.ui.BuildGetAllUiCommand;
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
import com.jalrenor.build.model.api.BuildArtifactModel;
import com.jalrenor.build.model.api.BuildContentResponse;
import com.jalrenor.build.model.api.BuildDiffModel;
import com.jalrenor.build.model.api.BuildIdResponse;
import com.jalrenor.build.model.api.BuildModule;
import com.jalrenor.build.model.api.BuildNumbersResponse;
import com.jalrenor.build.model.api.BuildPropsModel;
import com.jalrenor.build.model.api.BuildRepositoryKeyModel;
import com.jalrenor.build.model.api.DeleteBuildsModel;
import com.jalrenor.build.model.api.GeneralBuildInfo;
import com.jalrenor.build.model.api.IssueModel;
import com.jalrenor.build.model.api.ModuleArtifactModel;
import com.jalrenor.build.model.api.ModuleDependencyModel;
import com.jalrenor.build.model.api.PagingModel;
import com.jalrenor.build.model.api.ProjectBuildsMetadata;
import com.jalrenor.build.model.api.PromotionStatusModel;
import com.jalrenor.build.model.api.ViewArtifactModel;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.jfrog.commons.continues.ContinueResult;
import org.springframework.stereotype.Controller;

@Controller
@Path("builds")
@Consumes("application/json")
@Produces("application/json")
@RolesAllowed({"admin", "user"})
public class BuildUiResource
{
    // One command per endpoint family, each assigned once in the constructor and never replaced.
    // The resource keeps no other state, so behavior under concurrent requests is decided by these
    // command beans.
    private final BuildDeleteAllUiCommand deleteAllUiCommand;
    private final BuildDeleteUiCommand deleteUiCommand;
    private final BuildGetAllNamesPagedUiCommand getAllNamesPagedUiCommand;
    private final BuildGetAllNamesUiCommand getAllNamesUiCommand;
    private final BuildGetAllUiCommand getAllUiCommand;
    private final BuildGetArtifactDiffUiCommand getArtifactDiffUiCommand;
    private final BuildGetArtifactsUiCommand getArtifactsUiCommand;
    private final BuildGetBuildDiffUiCommand getBuildDiffUiCommand;
    private final BuildGetBuildIssuesUiCommand getBuildIssuesUiCommand;
    private final BuildGetContentUiCommand getContentUiCommand;
    private final BuildGetDependencyDiffUiCommand getDependencyDiffUiCommand;
    private final BuildGetEffectivePermissionByGroupUiCommand getEffectivePermissionByGroupUiCommand;
    private final BuildGetEffectivePermissionByUserUiCommand getEffectivePermissionByUserUiCommand;
    private final BuildGetEffectivePermissionUiCommand getEffectivePermissionUiCommand;
    private final BuildGetEnvBuildPropsUiCommand getEnvBuildPropsUiCommand;
    private final BuildGetGeneralInfoUiCommand getGeneralInfoUiCommand;
    private final BuildGetHistoryUiCommand getHistoryUiCommand;
    private final BuildGetJsonUiCommand getJsonUiCommand;
    private final BuildGetModuleArtifactsUiCommand getModuleArtifactsUiCommand;
    private final BuildGetModuleDependenciesUiCommand getModuleDependenciesUiCommand;
    private final BuildGetPrevBuildsUiCommand getPrevBuildsUiCommand;
    private final BuildGetProjectInfoUiCommand getProjectInfoUiCommand;
    private final BuildGetPublishedModulesUiCommand getPublishedModulesUiCommand;
    private final BuildGetReleaseHistoryUiCommand getReleaseHistoryUiCommand;
    private final BuildGetRepositoryKeyUiCommand getRepositoryKeyUiCommand;
    private final BuildGetSystemBuildPropsUiCommand getSystemBuildPropsUiCommand;
    private final BuildSearchIdsByNameUiCommand searchIdsByNameUiCommand;
    private final BuildSearchVersionsByNameUiCommand searchVersionsByNameUiCommand;

    // Constructor injection of all the commands. Lombok's @NonNull on each parameter adds a null
    // check that throws NullPointerException before any field is assigned, so a missing bean fails
    // construction rather than a later request.
    @Inject
    public BuildUiResource(
            @lombok.NonNull final BuildDeleteAllUiCommand deleteAllUiCommand,
            @lombok.NonNull final BuildDeleteUiCommand deleteUiCommand,
            @lombok.NonNull final BuildGetAllNamesPagedUiCommand getAllNamesPagedUiCommand,
            @lombok.NonNull final BuildGetAllNamesUiCommand getAllNamesUiCommand,
            @lombok.NonNull final BuildGetAllUiCommand getAllUiCommand,
            @lombok.NonNull final BuildGetArtifactDiffUiCommand getArtifactDiffUiCommand,
            @lombok.NonNull final BuildGetArtifactsUiCommand getArtifactsUiCommand,
            @lombok.NonNull final BuildGetBuildDiffUiCommand getBuildDiffUiCommand,
            @lombok.NonNull final BuildGetBuildIssuesUiCommand getBuildIssuesUiCommand,
            @lombok.NonNull final BuildGetContentUiCommand getContentUiCommand,
            @lombok.NonNull final BuildGetDependencyDiffUiCommand getDependencyDiffUiCommand,
            @lombok.NonNull final BuildGetEffectivePermissionByGroupUiCommand getEffectivePermissionByGroupUiCommand,
            @lombok.NonNull final BuildGetEffectivePermissionByUserUiCommand getEffectivePermissionByUserUiCommand,
            @lombok.NonNull final BuildGetEffectivePermissionUiCommand getEffectivePermissionUiCommand,
            @lombok.NonNull final BuildGetEnvBuildPropsUiCommand getEnvBuildPropsUiCommand,
            @lombok.NonNull final BuildGetGeneralInfoUiCommand getGeneralInfoUiCommand,
            @lombok.NonNull final BuildGetHistoryUiCommand getHistoryUiCommand,
            @lombok.NonNull final BuildGetJsonUiCommand getJsonUiCommand,
            @lombok.NonNull final BuildGetModuleArtifactsUiCommand getModuleArtifactsUiCommand,
            @lombok.NonNull final BuildGetModuleDependenciesUiCommand getModuleDependenciesUiCommand,
            @lombok.NonNull final BuildGetPrevBuildsUiCommand getPrevBuildsUiCommand,
            @lombok.NonNull final BuildGetProjectInfoUiCommand getProjectInfoUiCommand,
            @lombok.NonNull final BuildGetPublishedModulesUiCommand getPublishedModulesUiCommand,
            @lombok.NonNull final BuildGetReleaseHistoryUiCommand getReleaseHistoryUiCommand,
            @lombok.NonNull final BuildGetRepositoryKeyUiCommand getRepositoryKeyUiCommand,
            @lombok.NonNull final BuildGetSystemBuildPropsUiCommand getSystemBuildPropsUiCommand,
            @lombok.NonNull final BuildSearchIdsByNameUiCommand searchIdsByNameUiCommand,
            @lombok.NonNull final BuildSearchVersionsByNameUiCommand searchVersionsByNameUiCommand)
    {
        // Plain field assignments. The null checks have already run, so every field is non-null
        // once construction completes.
        this.deleteAllUiCommand = deleteAllUiCommand;
        this.deleteUiCommand = deleteUiCommand;
        this.getAllNamesPagedUiCommand = getAllNamesPagedUiCommand;
        this.getAllNamesUiCommand = getAllNamesUiCommand;
        this.getAllUiCommand = getAllUiCommand;
        this.getArtifactDiffUiCommand = getArtifactDiffUiCommand;
        this.getArtifactsUiCommand = getArtifactsUiCommand;
        this.getBuildDiffUiCommand = getBuildDiffUiCommand;
        this.getBuildIssuesUiCommand = getBuildIssuesUiCommand;
        this.getContentUiCommand = getContentUiCommand;
        this.getDependencyDiffUiCommand = getDependencyDiffUiCommand;
        this.getEffectivePermissionByGroupUiCommand = getEffectivePermissionByGroupUiCommand;
        this.getEffectivePermissionByUserUiCommand = getEffectivePermissionByUserUiCommand;
        this.getEffectivePermissionUiCommand = getEffectivePermissionUiCommand;
        this.getEnvBuildPropsUiCommand = getEnvBuildPropsUiCommand;
        this.getGeneralInfoUiCommand = getGeneralInfoUiCommand;
        this.getHistoryUiCommand = getHistoryUiCommand;
        this.getJsonUiCommand = getJsonUiCommand;
        this.getModuleArtifactsUiCommand = getModuleArtifactsUiCommand;
        this.getModuleDependenciesUiCommand = getModuleDependenciesUiCommand;
        this.getPrevBuildsUiCommand = getPrevBuildsUiCommand;
        this.getProjectInfoUiCommand = getProjectInfoUiCommand;
        this.getPublishedModulesUiCommand = getPublishedModulesUiCommand;
        this.getReleaseHistoryUiCommand = getReleaseHistoryUiCommand;
        this.getRepositoryKeyUiCommand = getRepositoryKeyUiCommand;
        this.getSystemBuildPropsUiCommand = getSystemBuildPropsUiCommand;
        this.searchIdsByNameUiCommand = searchIdsByNameUiCommand;
        this.searchVersionsByNameUiCommand = searchVersionsByNameUiCommand;
    }

    // Admin-only bulk delete. The method-level @RolesAllowed replaces the class-level admin/user
    // list, so a user-role caller is rejected before this body runs.
    @POST
    @Path("deleteAllBuilds")
    @RolesAllowed({"admin"})
    @Produces("application/json")
    public Response deleteAllBuilds(@lombok.NonNull final DeleteBuildsModel deleteBuildsModel)
    {
        // Only the coordinates list from the posted model reaches the command. The text the
        // command returns becomes the response body as is. A request with no body makes the Lombok
        // check throw NullPointerException before the command is called.
        final String message = this.deleteAllUiCommand.deleteAllBuilds(deleteBuildsModel.getBuildsCoordinates());
        return Response.ok().entity(message).build();
    }

    // Admin-only, like deleteAllBuilds, and it takes the same DeleteBuildsModel body, but it goes
    // to the separate delete command.
    @POST
    @Path("buildsDelete")
    @RolesAllowed({"admin"})
    @Produces("application/json")
    public Response deleteBuild(@lombok.NonNull final DeleteBuildsModel deleteBuildsModel)
    {
        // The coordinates are forwarded unfiltered, and the command's message string is returned
        // as the entity.
        final String message = this.deleteUiCommand.deleteBuilds(deleteBuildsModel.getBuildsCoordinates());
        return Response.ok().entity(message).build();
    }

    // Paging parameters are not declared here. The raw servlet request is injected, so the command
    // can read whatever query keys it supports.
    @GET
    @Path("namesPaged")
    @Produces("application/json")
    public Response getAllBuildNamesPaged(@Context @lombok.NonNull final HttpServletRequest request)
    {
        // getParameterMap holds every query (and form) parameter as a String-to-String[] map.
        // Repeated keys keep all their values, and the command decides which keys count. Its
        // ContinueResult is returned without change.
        final ContinueResult<String> buildNames = this.getAllNamesPagedUiCommand.getAllBuildNamesPaged(request.getParameterMap());
        return Response.ok().entity(buildNames).build();
    }

    // The unpaged name list. buildRepo is optional and is passed as null when the query omits it.
    @GET
    @Path("names")
    @Produces("application/json")
    public Response getAllBuildNames(@Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        // The command's list becomes the JSON array body. No sorting or filtering happens here.
        final List<String> buildNames = this.getAllNamesUiCommand.getAllBuildNames(buildRepo);
        return Response.ok().entity(buildNames).build();
    }

    // With no @Path of its own, this method answers GET on the bare "builds" path. Like
    // namesPaged, it leaves all filtering and paging parameters to the command through the
    // parameter map.
    @GET
    @Produces("application/json")
    public Response getAllBuilds(@Context @lombok.NonNull final HttpServletRequest request)
    {
        // The command reads paging and filter keys from the full parameter map, and its
        // ContinueResult is sent back unchanged.
        final ContinueResult<GeneralBuildInfo> builds = this.getAllUiCommand.getAllBuilds(request.getParameterMap());
        return Response.ok().entity(builds).build();
    }

    // The template lets the name segment be left out: "history" and "history/app" both match. When
    // present, the captured value keeps its leading slash, because the slash sits inside the regex
    // group. The lazy "[^/]+?" still stops a name from spanning more than one segment.
    @GET
    @Path("history{name:(/[^/]+?)?}")
    @Produces("application/json")
    public Response getBuildHistory(@Nullable @PathParam("name") final String name,
            @Nullable @QueryParam("buildRepo") final String buildRepo,
            @Context @lombok.NonNull final HttpServletRequest request)
    {
        // defaultString maps a missing capture (null) to "", and removeStart drops one leading
        // "/". For example, "/app" becomes "app", while "" and null both become "". A name that
        // needed a literal slash cannot reach this method, since the regex excludes "/".
        final String buildName = Strings.CS.removeStart(StringUtils.defaultString(name), "/");
        final ContinueResult<GeneralBuildInfo> history =
                this.getHistoryUiCommand.getBuildHistory(buildName, buildRepo, request.getParameterMap());
        return Response.ok().entity(history).build();
    }

    // The template needs name, number and date segments for a match. The command then gets name,
    // date and optional buildRepo.
    @GET
    @Path("prevBuild/{name}/{number}/{date}")
    @Produces("application/json")
    public Response getPrevBuild(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("date") @lombok.NonNull final String buildDate,
            @Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        // The result is a plain list, not a paged model. Whatever the command returns for the
        // name/date pair is sent as is.
        final List<GeneralBuildInfo> prevBuilds = this.getPrevBuildsUiCommand.getPrevBuilds(buildName, buildDate, buildRepo);
        return Response.ok().entity(prevBuilds).build();
    }

    // The date segment is optional, the same as in history: "buildInfo/app/12" and
    // "buildInfo/app/12/1700000000000" both match. The captured date, when present, begins with
    // "/".
    @GET
    @Path("buildInfo/{name}/{number}{date:(/[^/]+?)?}")
    @Produces("application/json")
    public Response getBuildGeneralInfo(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @Nullable @PathParam("date") final String date,
            @Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        // This normalizes the optional date as in getBuildHistory. "/1700000000000" becomes
        // "1700000000000", and a missing date becomes "", so the command never gets null for
        // buildDate.
        final String buildDate = Strings.CS.removeStart(StringUtils.defaultString(date), "/");
        final GeneralBuildInfo generalInfo =
                this.getGeneralInfoUiCommand.getBuildGeneralInfo(buildName, buildNumber, buildDate, buildRepo);
        return Response.ok().entity(generalInfo).build();
    }

    // The date segment binds to buildStarted, so this and the similar endpoints below identify a
    // build by name, number and start time. buildRepo is optional.
    @GET
    @Path("publishedModules/{name}/{number}/{date}")
    @Produces("application/json")
    public Response getPublishedModules(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @PathParam("date") @lombok.NonNull final String buildStarted,
            @Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        // The command's paged module model is returned as it stands. Paging comes from the
        // command, since no paging parameters are read here.
        final PagingModel<BuildModule> modules = this.getPublishedModulesUiCommand.getPublishedModules(buildName, buildNumber, buildStarted, buildRepo);
        return Response.ok().entity(modules).build();
    }

    // Unlike most endpoints, the repository is a required path segment, not the optional buildRepo
    // query parameter.
    @GET
    @Path("buildArtifacts/{name}/{number}/{repo}")
    @Produces("application/json")
    public Response getBuildArtifacts(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @PathParam("repo") @lombok.NonNull final String buildRepo)
    {
        // The explicit null for the publish epoch is what separates this route from
        // getBuildArtifactsPublishedEpoch. Both share the same command.
        final List<BuildArtifactModel> artifacts = this.getArtifactsUiCommand.getBuildArtifacts(buildName, buildNumber, buildRepo, null);
        return Response.ok().entity(artifacts).build();
    }

    // This route adds one more segment, so the shorter buildArtifacts template cannot match these
    // URLs and each request reaches exactly one of the two methods.
    @GET
    @Path("buildArtifacts/{name}/{number}/{repo}/{published_epoch}")
    @Produces("application/json")
    public Response getBuildArtifactsPublishedEpoch(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @PathParam("repo") @lombok.NonNull final String buildRepo,
            @PathParam("published_epoch") @lombok.NonNull final String publishedEpoch)
    {
        // The epoch travels as the raw path text. No numeric parsing or range check happens here,
        // so a non-numeric value is the command's to reject.
        final List<BuildArtifactModel> artifacts = this.getArtifactsUiCommand.getBuildArtifacts(buildName, buildNumber, buildRepo, publishedEpoch);
        return Response.ok().entity(artifacts).build();
    }

    // Compares one build with another of the same name. The template ends with "/", and the JAX-RS
    // runtime's handling of that trailing slash decides whether URLs without it match. otherNumber
    // and buildRepo may be absent, but otherDate carries Lombok's @NonNull, so omitting it throws
    // NullPointerException. The primitive exDep becomes false when absent.
    @GET
    @Path("buildDiff/{name}/{number}/{date}/")
    @Produces("application/json")
    public Response buildDiff(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @PathParam("date") @lombok.NonNull final String buildStarted,
            @Nullable @QueryParam("otherNumber") final String comparedBuildNumber,
            @QueryParam("otherDate") @lombok.NonNull final String comparedBuildDate,
            @Nullable @QueryParam("buildRepo") final String buildRepo,
            @QueryParam("exDep") final boolean excludeDependencies)
    {
        // All seven values go to the command in declaration order: current build, compared build,
        // repository, dependency flag. Swapping the compared number and date here would silently
        // compare the wrong build, because both are Strings.
        final BuildDiffModel buildDiff = this.getBuildDiffUiCommand.getBuildDiff(buildName, buildNumber, buildStarted,
                comparedBuildNumber, comparedBuildDate, buildRepo, excludeDependencies);
        return Response.ok().entity(buildDiff).build();
    }

    // The same name/number/start-time addressing and optional buildRepo as publishedModules. The
    // command's issue list is returned unchanged.
    @GET
    @Path("buildIssues/{name}/{number}/{date}")
    @Produces("application/json")
    public Response getBuildIssues(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @PathParam("date") @lombok.NonNull final String buildStarted,
            @Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        final List<IssueModel> issues = this.getBuildIssuesUiCommand.getBuildIssues(buildName, buildNumber, buildStarted, buildRepo);
        return Response.ok().entity(issues).build();
    }

    // Uses the same build addressing. The command's list of promotion status entries is returned
    // without reordering.
    @GET
    @Path("releaseHistory/{name}/{number}/{date}")
    @Produces("application/json")
    public Response getBuildReleaseHistory(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @PathParam("date") @lombok.NonNull final String buildStarted,
            @Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        final List<PromotionStatusModel> releaseHistory = this.getReleaseHistoryUiCommand.getReleaseHistory(buildName, buildNumber, buildStarted, buildRepo);
        return Response.ok().entity(releaseHistory).build();
    }

    // Fetches the build's stored JSON through the same addressing. It is wrapped in a
    // ViewArtifactModel by the command, not produced here.
    @GET
    @Path("buildJson/{name}/{number}/{date}")
    @Produces("application/json")
    public Response getBuildJson(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @PathParam("date") @lombok.NonNull final String buildStarted,
            @Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        final ViewArtifactModel buildJson = this.getJsonUiCommand.getBuildJson(buildName, buildNumber, buildStarted, buildRepo);
        return Response.ok().entity(buildJson).build();
    }

    // The date segment is bound as buildDate, not buildStarted, but it occupies the same position
    // and is forwarded in the same argument slot as the other build-addressed endpoints.
    @GET
    @Path("buildEffectivePermission/{name}/{number}/{date}")
    @Produces("application/json")
    public Response getBuildEffectivePermission(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @PathParam("date") @lombok.NonNull final String buildDate,
            @Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        final BuildPermissionsModel permissions =
                this.getEffectivePermissionUiCommand.getEffectivePermission(buildName, buildNumber, buildDate, buildRepo);
        return Response.ok().entity(permissions).build();
    }

    // The username comes from the path, while the build coordinates are optional query parameters.
    // Any of them may arrive as null, and the command must handle partial coordinates.
    @GET
    @Path("buildEffectivePermissionByEntity/users/{username}")
    @Produces("application/json")
    public Response getEffectivePermissionByUser(@PathParam("username") @lombok.NonNull final String username,
            @Nullable @QueryParam("buildName") final String buildName,
            @Nullable @QueryParam("buildNumber") final String buildNumber,
            @Nullable @QueryParam("buildDate") final String buildDate,
            @Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        // The username is passed last, after the four build values. This ordering differs from the
        // path, so keep it when editing the call.
        final List<String> permissions =
                this.getEffectivePermissionByUserUiCommand.getEffectivePermissionByUser(buildName, buildNumber, buildDate, buildRepo,
                        username);
        return Response.ok().entity(permissions).build();
    }

    // This mirrors the user variant, with the group name taken from the path and the coordinates
    // from nullable query parameters.
    @GET
    @Path("buildEffectivePermissionByEntity/groups/{groupname}")
    @Produces("application/json")
    public Response getEffectivePermissionByGroup(@PathParam("groupname") @lombok.NonNull final String groupName,
            @Nullable @QueryParam("buildName") final String buildName,
            @Nullable @QueryParam("buildNumber") final String buildNumber,
            @Nullable @QueryParam("buildDate") final String buildDate,
            @Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        // The group name is passed last, matching the argument order of the user variant.
        final List<String> permissions =
                this.getEffectivePermissionByGroupUiCommand.getEffectivePermissionByGroup(buildName, buildNumber, buildDate, buildRepo,
                        groupName);
        return Response.ok().entity(permissions).build();
    }

    // The id segment picks one module inside the addressed build. The command pages that module's
    // artifacts.
    @GET
    @Path("modulesArtifact/{name}/{number}/{date}/{id}")
    @Produces("application/json")
    public Response getModulesArtifact(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @PathParam("date") @lombok.NonNull final String buildStarted,
            @PathParam("id") @lombok.NonNull final String moduleId,
            @Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        final PagingModel<ModuleArtifactModel> moduleArtifacts =
                this.getModuleArtifactsUiCommand.getModuleArtifacts(buildName, buildNumber, buildStarted, moduleId, buildRepo);
        return Response.ok().entity(moduleArtifacts).build();
    }

    // The same addressing as modulesArtifact, but it returns the module's dependencies. moduleId
    // comes before buildRepo in the call.
    @GET
    @Path("modulesDependency/{name}/{number}/{date}/{id}")
    @Produces("application/json")
    public Response getModulesDependency(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @PathParam("date") @lombok.NonNull final String buildStarted,
            @PathParam("id") @lombok.NonNull final String moduleId,
            @Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        final PagingModel<ModuleDependencyModel> moduleDependencies =
                this.getModuleDependenciesUiCommand.getModuleDependencies(buildName, buildNumber, buildStarted, moduleId, buildRepo);
        return Response.ok().entity(moduleDependencies).build();
    }

    // Diffs one module's artifacts against another build. Unlike buildDiff, both compared-build
    // query values are nullable here, so the command must define what an absent comparison means.
    @GET
    @Path("artifactDiff/{name}/{number}/{date}/{id}")
    @Produces("application/json")
    public Response artifactDiff(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @PathParam("date") @lombok.NonNull final String buildStarted,
            @PathParam("id") @lombok.NonNull final String moduleId,
            @Nullable @QueryParam("otherNumber") final String comparedBuildNumber,
            @Nullable @QueryParam("otherDate") final String comparedBuildDate,
            @Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        // The argument order is current build, module id, compared build, then repository. The
        // compared number comes before the compared date.
        final PagingModel<ModuleArtifactModel> artifactsDiff = this.getArtifactDiffUiCommand.getArtifactsDiff(buildName, buildNumber,
                buildStarted, moduleId, comparedBuildNumber, comparedBuildDate, buildRepo);
        return Response.ok().entity(artifactsDiff).build();
    }

    // This is the dependency counterpart of artifactDiff, with the same nullable comparison
    // parameters.
    @GET
    @Path("dependencyDiff/{name}/{number}/{date}/{id}")
    @Produces("application/json")
    public Response dependencyDiff(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @PathParam("date") @lombok.NonNull final String buildStarted,
            @PathParam("id") @lombok.NonNull final String moduleId,
            @Nullable @QueryParam("otherNumber") final String comparedBuildNumber,
            @Nullable @QueryParam("otherDate") final String comparedBuildDate,
            @Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        final PagingModel<ModuleDependencyModel> dependencyDiff = this.getDependencyDiffUiCommand.getDependencyDiff(buildName, buildNumber,
                buildStarted, moduleId, comparedBuildNumber, comparedBuildDate, buildRepo);
        return Response.ok().entity(dependencyDiff).build();
    }

    // Serves the build's environment properties as a paged model. The "env" literal segment keeps
    // it apart from the "system" route below.
    @GET
    @Path("buildProps/env/{name}/{number}/{date}")
    @Produces("application/json")
    public Response getEnvBuildProps(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @PathParam("date") @lombok.NonNull final String buildStarted,
            @Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        final PagingModel<BuildPropsModel> props = this.getEnvBuildPropsUiCommand.getEnvBuildProps(buildName, buildNumber, buildStarted, buildRepo);
        return Response.ok().entity(props).build();
    }

    // Same shape as getEnvBuildProps, but it delegates to the system-properties command.
    @GET
    @Path("buildProps/system/{name}/{number}/{date}")
    @Produces("application/json")
    public Response getSystemBuildProps(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @PathParam("date") @lombok.NonNull final String buildStarted,
            @Nullable @QueryParam("buildRepo") final String buildRepo)
    {
        final PagingModel<BuildPropsModel> props =
                this.getSystemBuildPropsUiCommand.getSystemBuildProps(buildName, buildNumber, buildStarted, buildRepo);
        return Response.ok().entity(props).build();
    }

    // projectKey is optional, so null is forwarded when it is absent. The command picks the
    // repository key for that case.
    @GET
    @Path("repository")
    @Produces("application/json")
    public Response getBuildInfoRepositoryKey(@Nullable @QueryParam("projectKey") final String projectKey)
    {
        final BuildRepositoryKeyModel repositoryKey = this.getRepositoryKeyUiCommand.getBuildInfoRepositoryKey(projectKey);
        return Response.ok().entity(repositoryKey).build();
    }

    // Every search filter is an optional query String forwarded unparsed. Numeric values such as
    // num_of_rows and offset, and time bounds such as before and after, are not validated here, so
    // a malformed value is handled only by the command.
    @GET
    @Path("search")
    @Produces("application/json")
    public Response searchBuildsByName(@Nullable @QueryParam("name") final String buildName,
            @Nullable @QueryParam("buildRepo") final String buildRepo,
            @Nullable @QueryParam("projectKey") final String projectKey,
            @Nullable @QueryParam("order_by") final String orderBy,
            @Nullable @QueryParam("direction") final String direction,
            @Nullable @QueryParam("before") final String before,
            @Nullable @QueryParam("after") final String after,
            @Nullable @QueryParam("num_of_rows") final String numOfRows,
            @Nullable @QueryParam("offset") final String offset)
    {
        // The call order is name, repo, project, order_by, direction, before, after, num_of_rows,
        // offset. All of them are Strings, so a reordering would still compile and would send
        // values into the wrong filter.
        final BuildIdResponse buildIds = this.searchIdsByNameUiCommand.searchBuildIdsByName(buildName, buildRepo, projectKey, orderBy, direction
                , before, after, numOfRows, offset);
        return Response.ok().entity(buildIds).build();
    }

    // The literal "search" path and this one-segment template do not overlap, so "search" lists
    // build ids and "search/{buildName}" lists versions of one build. There is no projectKey
    // filter here, unlike the name search.
    @GET
    @Path("search/{buildName}")
    @Produces("application/json")
    public Response searchBuildVersions(@PathParam("buildName") @lombok.NonNull final String buildName,
            @Nullable @QueryParam("buildRepo") final String buildRepo,
            @Nullable @QueryParam("order_by") final String orderBy,
            @Nullable @QueryParam("direction") final String direction,
            @Nullable @QueryParam("before") final String before,
            @Nullable @QueryParam("after") final String after,
            @Nullable @QueryParam("num_of_rows") final String numOfRows,
            @Nullable @QueryParam("offset") final String offset)
    {
        // The argument order matches searchBuildsByName without projectKey. Every value is a
        // String, so a mismatch still compiles.
        final BuildNumbersResponse buildNumbers = this.searchVersionsByNameUiCommand.searchBuildVersionsByName(buildName, buildRepo, orderBy,
                direction, before, after, numOfRows, offset);
        return Response.ok().entity(buildNumbers).build();
    }

    // The project key is a required path segment. The command's metadata object is returned as is.
    @GET
    @Path("projectInfo/{projectKey}")
    @Produces("application/json")
    public Response getProjectInfo(@PathParam("projectKey") @lombok.NonNull final String projectKey)
    {
        final ProjectBuildsMetadata metadata = this.getProjectInfoUiCommand.getProjectInfo(projectKey);
        return Response.ok().entity(metadata).build();
    }

    // Build contents are addressed by name and number in the path. The start time, repository,
    // project, paging, search and ordering values all come from optional query parameters and are
    // forwarded as text.
    @GET
    @Path("content/{name}/{number}")
    @Produces("application/json")
    public Response getBuildContent(@PathParam("name") @lombok.NonNull final String buildName,
            @PathParam("number") @lombok.NonNull final String buildNumber,
            @Nullable @QueryParam("buildStarted") final String buildStarted,
            @Nullable @QueryParam("repository_key") final String repositoryKey,
            @Nullable @QueryParam("projectKey") final String projectKey,
            @Nullable @QueryParam("offset") final String offset,
            @Nullable @QueryParam("limit") final String limit,
            @Nullable @QueryParam("search_term") final String searchTerm,
            @Nullable @QueryParam("order_by") final String orderBy,
            @Nullable @QueryParam("order_asc") final String orderAsc)
    {
        // Ascending order is the default: only a case-insensitive "false" turns it off. For
        // example, null, "true" and "0" all give true, while "FALSE" gives false. Offset and limit
        // stay Strings for the command to parse.
        final BuildContentResponse content = this.getContentUiCommand.getBuildContent(buildName, buildNumber, buildStarted, repositoryKey,
                projectKey, offset, limit, searchTerm, orderBy, !"false".equalsIgnoreCase(orderAsc));
        return Response.ok().entity(content).build();
    }
}
