/*
 * Serves read-only build information for artifacts under the "artifactbuilds" path, open to the
 * admin and user roles. Each GET handler passes its query parameters unchanged to one of two UI
 * commands set once by constructor injection, then wraps the result in a 200 JSON response. The
 * class holds no other state, and neither handler checks or rewrites its inputs itself.
 */
package com.jalrenor.build.resource.internal;

import com.jalrenor.build.command.ui.BuildGetArtifactBuildJsonUiCommand;
import com.jalrenor.build.command.ui.BuildGetArtifactBuildsUiCommand;
import com.jalrenor.build.model.api.ArtifactBuildsModel;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.NonNull;

import org.springframework.stereotype.Controller;

@Controller
@Path("artifactbuilds")
@Produces(MediaType.APPLICATION_JSON)
@RolesAllowed({"admin", "user"})
public class ArtifactBuildsUiResource {

    private final BuildGetArtifactBuildJsonUiCommand getArtifactBuildJsonUiCommand;
    private final BuildGetArtifactBuildsUiCommand getArtifactBuildsUiCommand;

    @Inject
    public ArtifactBuildsUiResource(@NonNull BuildGetArtifactBuildJsonUiCommand getArtifactBuildJsonUiCommand,
                                    @NonNull BuildGetArtifactBuildsUiCommand getArtifactBuildsUiCommand) {
        this.getArtifactBuildJsonUiCommand = getArtifactBuildJsonUiCommand;
        this.getArtifactBuildsUiCommand = getArtifactBuildsUiCommand;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getArtifactBuilds(@Nullable @QueryParam("repoKey") String repoKey,
                                      @Nullable @QueryParam("path") String path) {
        // Both repoKey and path are null when the query omits them, and they reach the command as
        // null; any defaulting or rejection happens there.
        ArtifactBuildsModel artifactBuilds = getArtifactBuildsUiCommand.getArtifactBuilds(repoKey, path);
        return Response.ok().entity(artifactBuilds).build();
    }

    // The template matches "json" alone or "json/" plus one segment without a slash. The captured
    // id is not bound to any parameter, so the lookup depends only on the query parameters.
    @GET
    @Path("json{id:(/[^/]+?)?}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getArtifactBuildJson(@QueryParam("buildName") @NonNull String buildName,
                                         @QueryParam("buildNumber") @NonNull String buildNumber,
                                         @QueryParam("startTime") @NonNull String startTime,
                                         @Nullable @QueryParam("buildRepo") String buildRepo) {
        String json = getArtifactBuildJsonUiCommand.getArtifactBuildJson(buildName, buildNumber, startTime, buildRepo);
        // A null result still yields 200, just with no body rather than 404, so a client must
        // treat an empty body as no build found.
        return json == null ?
                Response.ok().build() :
                Response.ok().entity(json).build();
    }
}
