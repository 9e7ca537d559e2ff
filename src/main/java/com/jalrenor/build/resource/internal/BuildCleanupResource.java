/*
 * Exposes build cleanup operations under "build_cleanup", open to the admin and user roles: paging
 * through build names, resolving build numbers from a posted JSON model, and deleting a single
 * build run. Each handler forwards its parameters to one of three cleanup commands set once by
 * constructor injection, then wraps the returned result in a response. The resource keeps no other
 * state. Only the delete handler reads the command's result, and it uses the outcome to choose the
 * HTTP status code.
 */
package com.jalrenor.build.resource.internal;

import com.jalrenor.build.command.cleanup.BuildDeleteForCleanupCommand;
import com.jalrenor.build.command.cleanup.BuildGetNamesForCleanupCommand;
import com.jalrenor.build.command.cleanup.BuildGetNumbersForCleanupCommand;
import com.jalrenor.build.model.BuildDeleteNumberResult;
import com.jalrenor.build.model.api.BuildNumbersModel;
import com.jalrenor.build.model.api.cleanup.BuildNamesResponse;
import com.jalrenor.build.model.api.cleanup.BuildNumbersResponse;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Controller;

@Slf4j
@Controller
@Path("build_cleanup")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RolesAllowed({"admin", "user"})
public class BuildCleanupResource {

    private final BuildDeleteForCleanupCommand deleteForCleanupCommand;
    private final BuildGetNamesForCleanupCommand getNamesForCleanupCommand;
    private final BuildGetNumbersForCleanupCommand getNumbersForCleanupCommand;

    @Inject
    public BuildCleanupResource(@NonNull BuildDeleteForCleanupCommand deleteForCleanupCommand,
                                @NonNull BuildGetNamesForCleanupCommand getNamesForCleanupCommand,
                                @NonNull BuildGetNumbersForCleanupCommand getNumbersForCleanupCommand) {
        this.deleteForCleanupCommand = deleteForCleanupCommand;
        this.getNamesForCleanupCommand = getNamesForCleanupCommand;
        this.getNumbersForCleanupCommand = getNumbersForCleanupCommand;
    }

    @GET
    @Path("names")
    @Produces({"application/vnd.org.jfrog.build.Builds+json", MediaType.APPLICATION_JSON})
    public Response getBuildNames(@QueryParam("name") String buildName,
                                  @QueryParam("projects") String projectKeys,
                                  @QueryParam("offset") @DefaultValue("0") @Min(0) Long offset,
                                  @QueryParam("limit") @DefaultValue("1000") @Min(1) @Max(5000) Long limit) {
        BuildNamesResponse buildNames = getNamesForCleanupCommand.getBuildNames(buildName, projectKeys, offset, limit);
        return Response.ok().entity(buildNames).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.org.jfrog.build.Builds+json", MediaType.APPLICATION_JSON})
    @Path("/numbers")
    public Response getBuildNumbers(@NonNull BuildNumbersModel numbers) {
        // The posted model is passed to the command unchanged, and its response is returned as the
        // body with status 200.
        BuildNumbersResponse buildNumbers = getNumbersForCleanupCommand.getBuildNumbers(numbers);
        return Response.ok().entity(buildNumbers).build();
    }

    @DELETE
    @Path("/{buildName: .+}/{buildNumber: .+}")
    public Response deleteBuild(@PathParam("buildName") @NonNull String buildName,
                                @PathParam("buildNumber") @NonNull String buildNumber,
                                @QueryParam("started") @Nullable String started,
                                @QueryParam("project") @Nullable String projectKey,
                                @QueryParam("dryRun") @DefaultValue("false") @NonNull Boolean dryRun,
                                @QueryParam("deleteArtifacts") @DefaultValue("true") @NonNull Boolean deleteArtifacts,
                                @QueryParam("skipTrashcan") @DefaultValue("false") @NonNull Boolean skipTrashcan) {
        // The defaults mean a bare DELETE runs for real rather than as a dry run, deletes the
        // build's artifacts, and does not skip the trashcan. The started and project values are
        // passed as null when omitted.
        BuildDeleteNumberResult deleteResult = deleteForCleanupCommand.deleteBuild(buildName, buildNumber, started, projectKey, dryRun,
                deleteArtifacts, skipTrashcan);
        // Only a SUCCESS status maps to 200, and every other status maps to 206. Either way the
        // full result is returned as the body, so callers must check the code or the body to spot
        // a delete that did not fully succeed.
        int statusCode = deleteResult.getStatus() == BuildDeleteNumberResult.Status.SUCCESS ? 200 : 206;
        return Response.status(statusCode).entity(deleteResult).build();
    }
}
