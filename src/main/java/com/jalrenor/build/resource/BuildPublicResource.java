/*
 * Exposes build-info operations over HTTP under the path "build", and each endpoint hands its work
 * to one injected command object. The resource only reads path, query and body values, converts a
 * few flags, and turns each command's return value into a status code and entity. Every endpoint
 * passes the optional buildRepo and project query values to its command unchanged, null included.
 * The commands are held in final fields set once by the constructor, so requests share no mutable
 * state here, and no endpoint depends on another being called first.
 */
package com.jalrenor.build.resource;

import com.jalrenor.build.acl.model.BuildPatternArtifactsRequestWithRepo;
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
import com.jalrenor.build.model.api.Builds;
import com.jalrenor.build.model.api.BuildsByName;
import com.jalrenor.build.model.api.BuildsDeletionModel;
import com.jalrenor.build.model.api.PromotionResult;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;

import org.jfrog.build.api.Build;
import org.jfrog.build.api.BuildRetention;
import org.jfrog.build.api.dependency.BuildPatternArtifacts;
import org.jfrog.build.api.release.Promotion;
import org.jfrog.common.StringList;
import org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders;
import org.springframework.stereotype.Controller;

/**
 * These class-level JSON media types and the admin/user role rule apply to every endpoint below,
 * though several methods override the media types with their own vendor types.
 */
@Consumes("application/json")
@Produces("application/json")
@Controller
@Path("build")
@RolesAllowed({"admin", "user"})
public class BuildPublicResource {

    // Each endpoint uses one command, except the delete command, which serves both the
    // DELETE-by-name endpoint and the POST bulk-delete endpoint.
    private final BuildAddModulesCommand addModuleCommand;
    private final BuildCreateCommand createCommand;
    private final BuildDeleteCommand deleteCommand;
    private final BuildGetAllCommand getAllCommand;
    private final BuildGetArtifactsByPatternsCommand getArtifactsByPatternsCommand;
    private final BuildGetByNameCommand getByNameCommand;
    private final BuildGetInfoCommand getInfoCommand;
    private final BuildPromoteCommand promoteCommand;
    private final BuildRedirectUploadCommand redirectUploadCommand;
    private final BuildRenameCommand renameBuildCommand;
    private final BuildRetainCommand retainCommand;

    // Lombok's @NonNull adds a null check for each parameter, so a missing command fails
    // construction at once instead of failing later on a request.
    @Inject
    public BuildPublicResource(@NonNull BuildAddModulesCommand addModuleCommand,
                               @NonNull BuildCreateCommand createCommand,
                               @NonNull BuildDeleteCommand deleteCommand,
                               @NonNull BuildGetAllCommand getAllCommand,
                               @NonNull BuildGetArtifactsByPatternsCommand getArtifactsByPatternsCommand,
                               @NonNull BuildGetByNameCommand getByNameCommand,
                               @NonNull BuildGetInfoCommand getInfoCommand,
                               @NonNull BuildPromoteCommand promoteCommand,
                               @NonNull BuildRedirectUploadCommand redirectUploadCommand,
                               @NonNull BuildRenameCommand renameBuildCommand,
                               @NonNull BuildRetainCommand retainCommand) {
        this.addModuleCommand = addModuleCommand;
        this.createCommand = createCommand;
        this.deleteCommand = deleteCommand;
        this.getAllCommand = getAllCommand;
        this.getArtifactsByPatternsCommand = getArtifactsByPatternsCommand;
        this.getByNameCommand = getByNameCommand;
        this.getInfoCommand = getInfoCommand;
        this.promoteCommand = promoteCommand;
        this.redirectUploadCommand = redirectUploadCommand;
        this.renameBuildCommand = renameBuildCommand;
        this.retainCommand = retainCommand;
    }

    // A PUT on the bare "build" path stores a build and replies 204 with no body; the build
    // manifest's SHA-256 from the create command is returned only in the checksum response header.
    @PUT
    @Consumes({"application/vnd.org.jfrog.build.BuildInfo+json", "application/vnd.org.jfrog.artifactory+json",
            "application/json"})
    @Produces("application/json")
    public Response createBuild(@NonNull Build build,
                                @Nullable @QueryParam("buildRepo") String buildRepo,
                                @Nullable @QueryParam("project") String projectKey) {
        String buildManifestSha256 = createCommand.createBuild(build, buildRepo, projectKey);
        return Response.noContent().header(BinaryElementHeaders.CHECKSUM_SHA256.getHeaderName(), buildManifestSha256).build();
    }

    // Both path variables match ".+", which can span slashes, and the greedy first group takes all
    // but the last segment, so "/append/a/b/42" gives buildName "a/b" and buildNumber "42".
    @POST
    @Path("/append/{buildName: .+}/{buildNumber: .+}")
    @Consumes({"application/vnd.org.jfrog.build.BuildInfoModule+json", "application/vnd.org.jfrog.artifactory+json",
            "application/json"})
    public Response addModule(@NonNull List<org.jfrog.build.api.Module> modules,
                              @PathParam("buildName") @NonNull String buildName,
                              @PathParam("buildNumber") @NonNull String buildNumber,
                              @Nullable @QueryParam("started") String buildStarted,
                              @Nullable @QueryParam("buildRepo") String buildRepo,
                              @Nullable @QueryParam("project") String projectKey) {
        // The optional "started" value goes to the command as the raw query string, without
        // parsing here.
        addModuleCommand.addModules(modules, buildName, buildNumber, buildStarted, buildRepo, projectKey);
        return Response.noContent().build();
    }

    // Replies 200 with a text message rather than 204, so callers receive a confirmation naming
    // both the old and the new build name.
    @POST
    @Path("/rename/{buildName: .+}")
    @Produces({"text/plain", "application/json"})
    @Consumes({"text/plain", "application/json"})
    public Response renameBuilds(@Context @NonNull HttpServletRequest request,
                                 @PathParam("buildName") @NonNull String buildName,
                                 @NonNull @QueryParam("to") String buildNameNew,
                                 @Nullable @QueryParam("buildRepo") String buildRepo,
                                 @Nullable @QueryParam("project") String projectKey) {
        renameBuildCommand.renameBuilds(request, buildName, buildNameNew, buildRepo, projectKey);
        // The message is built only after renameBuilds returns without throwing; for "app" renamed
        // to "app2" it reads "Build renaming of 'app' to 'app2' was successfully started".
        String message = String.format("Build renaming of '%s' to '%s' was successfully started", buildName, buildNameNew);
        return Response.ok().entity(message).build();
    }

    // Takes a raw octet stream and passes both the servlet request and response to the command, so
    // the command writes the reply itself and this method returns nothing.
    @PUT
    @Path("/buildUploadRedirect/{originalServletPath: .+}")
    @Consumes("application/octet-stream")
    public void redirectBuildUpload(@Context @NonNull HttpServletRequest request,
                                    @Context @NonNull HttpServletResponse response,
                                    @PathParam("originalServletPath") @NonNull String originalServletPath) {
        redirectUploadCommand.redirectBuildUpload(request, response, originalServletPath);
    }

    // The promotion result is returned as the body whatever the outcome; only the status code
    // changes with the request's fail-fast flag.
    @POST
    @Path("/promote/{buildName: .+}/{buildNumber: .+}")
    @Consumes({"application/vnd.org.jfrog.artifactory.build.PromotionRequest+json", "application/json"})
    @Produces({"application/vnd.org.jfrog.artifactory.build.PromotionResult+json", "application/json"})
    public Response promote(@NonNull Promotion promotion,
                            @Context @NonNull HttpServletRequest request,
                            @PathParam("buildName") @NonNull String buildName,
                            @PathParam("buildNumber") @NonNull String buildNumber,
                            @Nullable @QueryParam("buildRepo") String buildRepo,
                            @Nullable @QueryParam("project") String projectKey) {
        // Perform build promotion
        PromotionResult result = promoteCommand.promote(request, promotion, buildName, buildNumber, buildRepo, projectKey);

        // Create response
        int status = promotion.isFailFast() && result.errorsOrWarningHaveOccurred() ? 400 : 200;
        // Status is 400 only when fail-fast is requested and the result reports errors or
        // warnings; with fail-fast off, a result that holds errors still returns 200, so callers
        // must check the body.
        return Response.status(status).entity(result).build();
    }

    // A GET on the bare path lists builds; with buildRepo and project both absent, the command
    // receives two nulls and decides the scope.
    @GET
    @Produces({"application/vnd.org.jfrog.build.Builds+json", "application/json"})
    public Response getBuilds(@Context @NonNull HttpServletRequest request,
                              @Nullable @QueryParam("buildRepo") String buildRepo,
                              @Nullable @QueryParam("project") String projectKey) {
        // Get build's list
        Builds builds = getAllCommand.getAllBuilds(request, buildRepo, projectKey);
        return Response.ok().entity(builds).build();
    }

    // Under JAX-RS matching, a template with more literal characters wins, so a GET with two or
    // more segments after "build" goes to getBuildInfo; this method receives only single-segment
    // names.
    @GET
    @Path("/{buildName: .+}")
    @Produces({"application/vnd.org.jfrog.build.BuildsByName+json", "application/json"})
    public Response getBuildsByName(@Context @NonNull HttpServletRequest request,
                                    @PathParam("buildName") @NonNull String buildName,
                                    @Nullable @QueryParam("buildRepo") String buildRepo,
                                    @Nullable @QueryParam("project") String projectKey) {
        // Get build's list by name
        BuildsByName buildsByName = getByNameCommand.getBuildsByName(request, buildName, buildRepo, projectKey);
        return Response.ok().entity(buildsByName).build();
    }

    // The entity is typed Serializable because the command may return either build info or a diff,
    // and the writer is chosen from its runtime type among the declared media types.
    @GET
    @Path("/{buildName: .+}/{buildNumber: .+}")
    @Produces({"application/vnd.org.jfrog.build.BuildInfo+json", "application/vnd.org.jfrog.build.BuildsDiff+json",
            "application/json"})
    public Response getBuildInfo(@Context @NonNull HttpServletRequest request,
                                 @PathParam("buildName") @NonNull String buildName,
                                 @PathParam("buildNumber") @NonNull String buildNumber,
                                 @Nullable @QueryParam("started") String buildStarted,
                                 @Nullable @QueryParam("buildRepo") String buildRepo,
                                 @Nullable @QueryParam("project") String projectKey,
                                 @Nullable @QueryParam("diff") String diffNumber,
                                 @QueryParam("slim") boolean slim) {
        // Build info, or a diff against another build number when one is given
        Serializable entity = getInfoCommand.getBuildInfo(request, buildName, buildNumber, buildStarted, buildRepo, projectKey, diffNumber, slim);
        // A missing "slim" query value binds as false, because the parameter is a primitive
        // boolean.
        return Response.ok(entity).build();
    }

    // A POST with a list of pattern requests, each carrying its own repository, returns the
    // command's list of matching artifacts as the body.
    @POST
    @Path("/patternArtifacts")
    @Consumes({"application/vnd.org.jfrog.build.BuildPatternArtifactsRequest+json",
            "application/vnd.org.jfrog.artifactory+json", "application/json"})
    @Produces({"application/vnd.org.jfrog.build.BuildPatternArtifactsResult+json", "application/json"})
    public Response getArtifactsByPatterns(@Context @NonNull HttpServletRequest request,
                                           @NonNull List<BuildPatternArtifactsRequestWithRepo> patterns) {
        // Get matching artifacts
        List<BuildPatternArtifacts> buildArtifacts = getArtifactsByPatternsCommand.getArtifactsByPatterns(request, patterns);
        return Response.ok().entity(buildArtifacts).build();
    }

    // The body may be absent, which binds retention to null, and a missing "async" value binds as
    // false.
    @POST
    @Path("/retention/{buildName: .+}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response retainBuilds(@Nullable BuildRetention retention,
                                 @PathParam("buildName") @NonNull String buildName,
                                 @Nullable @QueryParam("buildRepo") String buildRepo,
                                 @Nullable @QueryParam("project") String projectKey,
                                 @QueryParam("async") boolean async) {
        // A null body and a count of exactly zero are both rejected with 400 and a text message
        // before the command runs, so retainBuilds never sees these two inputs.
        if (Objects.isNull(retention) || retention.getCount() == 0) {
            String msg = "Max count retention needs to be a positive number";
            return Response.status(Response.Status.BAD_REQUEST).entity(msg).build();
        }

        // A successful retention returns 204 with no body, whether async was requested or not.
        retainCommand.retainBuilds(retention, buildName, buildRepo, projectKey, async);
        return Response.noContent().build();
    }

    @DELETE
    @Path("/{buildName: .+}")
    public Response deleteBuilds(@Context @NonNull HttpServletRequest request,
                                 @PathParam("buildName") @NonNull String buildName,
                                 @Nullable @QueryParam("buildRepo") String buildRepo,
                                 @Nullable @QueryParam("project") String projectKey,
                                 @Nullable @QueryParam("buildNumbers") StringList buildNumbers,
                                 @QueryParam("artifacts") int artifacts,
                                 @QueryParam("deleteAll") int deleteAll) {
        // The flags arrive as ints, and only the value 1 turns one on: artifacts=1 deletes
        // artifacts, while an absent value (0) or artifacts=2 both leave it off.
        boolean deleteArtifacts = artifacts == 1;
        boolean deleteAllBuilds = deleteAll == 1;
        // The command returns the text reply; buildNumbers may be null when the query omits it,
        // and the command must handle that case, often together with deleteAll.
        String message = deleteCommand.deleteBuilds(request, buildName, buildRepo, projectKey, buildNumbers, deleteArtifacts, deleteAllBuilds);
        return Response.ok().entity(message).build();
    }

    @POST
    @Consumes("application/json")
    @Path("/delete")
    public Response bulkDeleteBuilds(@Context @NonNull HttpServletRequest request,
                                     @NonNull BuildsDeletionModel buildsDeletion) {
        // Accepts the same delete options as a JSON body and maps each model field, in order, onto
        // the same deleteBuilds call as the DELETE endpoint, so both routes behave alike for equal
        // inputs.
        String message = deleteCommand.deleteBuilds(request,
                buildsDeletion.getBuildName(),
                buildsDeletion.getBuildRepo(),
                buildsDeletion.getProject(),
                buildsDeletion.getBuildNumbers(),
                buildsDeletion.isDeleteArtifacts(),
                buildsDeletion.isDeleteAll());
        // As with the DELETE route, the command's message is returned with 200.
        return Response.ok().entity(message).build();
    }
}
