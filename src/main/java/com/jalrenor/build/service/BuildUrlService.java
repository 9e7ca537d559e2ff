/*
 * Builds URLs for the build REST API and forwards upload redirects, with the context URL and the
 * redirect itself delegated to the bridge. getBuildInfoHref joins the base href with three static
 * fragments, each passed through encodeQuery, which percent-encodes the UTF-8 bytes of its input.
 */
package com.jalrenor.build.service;

import com.jalrenor.build.acl.bridge.BuildBridgeToArtifactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.beans.ConstructorProperties;
import java.io.IOException;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.net.URLCodec;
import org.apache.http.util.EncodingUtils;
import org.jfrog.common.encoding.URI;

/**
 * Service wrapping Artifactory common URLs.
 */
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"bridgeToArtifactory"})))
public class BuildUrlService {
    private final BuildBridgeToArtifactory bridgeToArtifactory;

    public void redirectBuildUpload(
            @NonNull HttpServletRequest request,
            @NonNull HttpServletResponse response,
            @NonNull String originalServletPath
    ) throws IOException {
        // There is no local logic here, and an IOException from the bridge propagates to the
        // caller.
        bridgeToArtifactory.redirectBuildUpload(request, response, originalServletPath);
    }

    @NonNull
    public String getServletContextUrl(@NonNull HttpServletRequest request) {
        return bridgeToArtifactory.getServletContextUrl(request);
    }


    @NonNull
    public String getBaseBuildsHref(@NonNull HttpServletRequest request) {
        return getServletContextUrl(request) + "/api/build";
    }

    @NonNull
    public static String getBuildRelativeHref(@NonNull String buildName) {
        return "/" + encodeQuery(buildName);
    }

    @NonNull
    public static String getBuildNumberRelativeHref(@NonNull String buildNumber) {
        return "/" + encodeQuery(buildNumber);
    }

    @NonNull
    public static String getBuildRepoRelativeHref(@NonNull String buildRepo) {
        return "?buildRepo=" + encodeQuery(buildRepo);
    }

    @NonNull
    public String getBuildInfoHref(
            @NonNull HttpServletRequest request,
            @NonNull String buildName,
            @NonNull String buildNumber,
            @NonNull String buildRepo
    ) {
        // For name a, number 7 and repo r, the result is the context URL followed by /api/build/,
        // then encoded a, /, encoded 7, ?buildRepo= and encoded r.
        return getBaseBuildsHref(request)
                + getBuildRelativeHref(buildName)
                + getBuildNumberRelativeHref(buildNumber)
                + getBuildRepoRelativeHref(buildRepo);
    }

    @NonNull
    private static String encodeQuery(@NonNull String unescaped) {
        // The input is converted to UTF-8 first, so non-ASCII characters become multi-byte
        // sequences. URLCodec then turns each byte not in URI.allowed_query into %XX, which leaves
        // pure ASCII and is why getAsciiString can read the result back.
        byte[] rawUnescaped = EncodingUtils.getBytes(unescaped, "UTF-8");
        byte[] rawEncoded = URLCodec.encodeUrl(URI.allowed_query, rawUnescaped);
        return EncodingUtils.getAsciiString(rawEncoded);
    }
}
