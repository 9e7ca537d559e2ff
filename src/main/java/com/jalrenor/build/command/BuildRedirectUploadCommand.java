/*
 * Hands a build-info upload redirect to the URL service. An IOException from that call is logged
 * at debug level with its stack trace and rethrown as a bad-request error that carries the path
 * and the cause message.
 */
package com.jalrenor.build.command;

import com.jalrenor.build.service.BuildUrlService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.beans.ConstructorProperties;
import java.io.IOException;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.exception.factory.ExceptionFactory;

@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"urlService"}))
public class BuildRedirectUploadCommand {
    private final BuildUrlService urlService;

    public void redirectBuildUpload(@NonNull HttpServletRequest request,
                                    @NonNull HttpServletResponse response,
                                    @NonNull String path) {
        log.debug("Build upload redirect triggered with original servlet path: {}", path);
        try {
            // Only IOException is converted here. Runtime exceptions from the URL service pass
            // through unchanged.
            urlService.redirectBuildUpload(request, response, path);
        } catch (IOException e) {
            log.debug("Failed to deploy build info to the path", e);
            throw ExceptionFactory.badRequestException("Failed to deploy build info to the path: %s : %s", path, e.getMessage());
        }
    }
}
