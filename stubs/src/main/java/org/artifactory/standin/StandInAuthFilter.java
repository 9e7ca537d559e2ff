// A plain stand-in for the host (Artifactory), not part of the module: Basic authentication of requests.
package org.artifactory.standin;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Makes the user of the request's Basic credentials the current user while the request runs, and exposes it and
 * its roles to the servlet layer. A request without credentials runs as the anonymous user (or gets 401 when
 * anonymous access is off); wrong credentials get 401.
 */
@RequiredArgsConstructor
public class StandInAuthFilter extends HttpFilter {
    private final transient StandInSecurity security;

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String user = StandInSecurity.ANONYMOUS;
        String header = request.getHeader("Authorization");
        // Only Basic credentials are read here, unlike Artifactory, which also accepts other
        // schemes such as Bearer access tokens. Any other Authorization header runs the request as
        // the anonymous user, or gets 401 when anonymous access is off.
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String credentials = decode(header.substring(6).trim());
            user = credentials == null ? null : security.authenticate(StringUtils.substringBefore(credentials, ":"),
                    StringUtils.substringAfter(credentials, ":"));
            if (user == null) {
                unauthorized(response, "Bad credentials");
                return;
            }
        } else if (!security.isAnonymousAccess()) {
            unauthorized(response, "Authentication is required");
            return;
        }
        String name = user;
        security.setCurrentUser(name);
        try {
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public Principal getUserPrincipal() {
                    return () -> name;
                }

                @Override
                public String getRemoteUser() {
                    return name;
                }

                @Override
                public boolean isUserInRole(String role) {
                    return security.roles(name).contains(role);
                }

                @Override
                public String getAuthType() {
                    return StandInSecurity.ANONYMOUS.equals(name) ? null : BASIC_AUTH;
                }
            }, response);
        } finally {
            security.clearCurrentUser();
        }
    }

    private static String decode(String encoded) {
        try {
            return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void unauthorized(HttpServletResponse response, String message) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"Artifactory Realm\"");
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(message);
    }
}
