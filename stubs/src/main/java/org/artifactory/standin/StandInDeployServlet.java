// A plain stand-in for the host (Artifactory), not part of the module: deploy, download and delete of files.
package org.artifactory.standin;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.WebApplicationException;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The host's plain repository paths: {@code PUT /artifactory/<repoKey>/<path>;key=value;...} deploys the body,
 * {@code GET} returns a file, {@code DELETE} removes a file or folder.
 */
@Slf4j
@RequiredArgsConstructor
public class StandInDeployServlet extends HttpServlet {
    private final transient ArtifactoryStandIn standIn;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            super.service(request, response);
        } catch (WebApplicationException e) {
            response.setStatus(e.getResponse().getStatus());
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().write(String.valueOf(e.getMessage()));
        }
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Request headers such as X-Checksum-Sha1 are not passed on, so this stub never deploys by
        // checksum, unlike Artifactory.
        String json = standIn.deploy(path(request), request.getInputStream().readAllBytes());
        response.setStatus(HttpServletResponse.SC_CREATED);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = path(request);
        byte[] content = standIn.download(path);
        response.setContentType(path.endsWith(".json") ? "application/json" : "application/octet-stream");
        response.setContentLength(content.length);
        response.getOutputStream().write(content);
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) {
        standIn.delete(path(request));
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    /**
     * @return {@code <repoKey>/<path>} as sent, still URL-encoded and with its matrix parameters
     */
    private static String path(HttpServletRequest request) {
        return request.getRequestURI().substring(request.getContextPath().length());
    }
}
