// A plain stand-in for the host (Artifactory), not part of the module: users, groups and permissions.
package org.artifactory.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.util.AntPathMatcher;

/**
 * Users, groups and permission targets of the settings, and the current user of the thread.
 * <p>
 * A path is {@code repoKey/relative/path}; one ending with {@code /} is a folder, on which a permission holds if
 * its include patterns can match something below it. The action {@code manage} implies all others.
 */
@RequiredArgsConstructor
public class StandInSecurity {
    public static final String ANONYMOUS = "anonymous";
    public static final List<String> ACTIONS = List.of("read", "annotate", "write", "delete", "manage");
    private static final String SYSTEM = "_system";

    private final StandInSettings settings;
    private final ThreadLocal<String> currentUser = new ThreadLocal<>();
    private final AntPathMatcher matcher = new AntPathMatcher();

    /**
     * @return the user name if the credentials are right, else null
     */
    public String authenticate(@NonNull String name, @NonNull String password) {
        StandInSettings.User user = settings.getUsers().get(name);
        // Only the password from the settings is accepted here, whereas Artifactory also takes an
        // access token in its place.
        if (user == null || !MessageDigest.isEqual(user.getPassword().getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        return name;
    }

    public boolean isAnonymousAccess() {
        return settings.isAnonymousAccess();
    }

    public void setCurrentUser(String name) {
        currentUser.set(name);
    }

    public void clearCurrentUser() {
        currentUser.remove();
    }

    @NonNull
    public String getCurrentUsername() {
        return Objects.requireNonNullElse(currentUser.get(), ANONYMOUS);
    }

    public boolean isAnonymous() {
        return ANONYMOUS.equals(getCurrentUsername());
    }

    public boolean isAdmin() {
        return isAdmin(getCurrentUsername());
    }

    public boolean isResourceManager() {
        StandInSettings.User user = settings.getUsers().get(getCurrentUsername());
        return user != null && user.isResourceManager();
    }

    /**
     * @return the servlet roles of the user: {@code admin} and {@code user} for an admin, else {@code user}
     */
    public Set<String> roles(@NonNull String name) {
        return isAdmin(name) ? Set.of("admin", "user") : Set.of("user");
    }

    /**
     * Runs the action as the given user, then restores the current user.
     */
    public <T> T runAs(@NonNull String name, @NonNull Supplier<T> action) {
        String previous = currentUser.get();
        currentUser.set(name);
        try {
            return action.get();
        } finally {
            currentUser.set(previous);
        }
    }

    public void doAsSystem(@NonNull Runnable action) {
        runAs(SYSTEM, () -> {
            action.run();
            return null;
        });
    }

    public boolean hasPermission(@NonNull String scope, @NonNull String action, @NonNull String repoPath) {
        return userActions(getCurrentUsername(), scope, repoPath).contains(action);
    }

    /**
     * @param scope {@code ARTIFACT} or {@code BUILD}; null for both
     * @return the actions the user has on the path, through its own and its groups' permissions
     */
    public Set<String> userActions(@NonNull String name, String scope, @NonNull String repoPath) {
        if (isAdmin(name)) {
            return new LinkedHashSet<>(ACTIONS);
        }
        StandInSettings.User user = settings.getUsers().get(name);
        Set<String> groups = user == null ? Set.of() : user.getGroups();
        Set<String> actions = new LinkedHashSet<>();
        for (StandInSettings.Permission permission : settings.getPermissions()) {
            if (applies(permission, scope, repoPath)) {
                actions.addAll(permission.getUsers().getOrDefault(name, Set.of()));
                groups.forEach(group -> actions.addAll(permission.getGroups().getOrDefault(group, Set.of())));
            }
        }
        return expand(actions);
    }

    /**
     * @return the actions the group has on the path
     */
    public Set<String> groupActions(@NonNull String group, String scope, @NonNull String repoPath) {
        Set<String> actions = new LinkedHashSet<>();
        for (StandInSettings.Permission permission : settings.getPermissions()) {
            if (applies(permission, scope, repoPath)) {
                actions.addAll(permission.getGroups().getOrDefault(group, Set.of()));
            }
        }
        return expand(actions);
    }

    /**
     * @return for each user (anonymous included) with some action on the path, those actions
     */
    public Map<String, List<String>> allUserActions(String scope, @NonNull String repoPath) {
        Map<String, List<String>> result = new TreeMap<>();
        Set<String> names = new LinkedHashSet<>(settings.getUsers().keySet());
        names.add(ANONYMOUS);
        names.forEach(name -> put(result, name, userActions(name, scope, repoPath)));
        return result;
    }

    /**
     * @return for each group with some action on the path, those actions
     */
    public Map<String, List<String>> allGroupActions(String scope, @NonNull String repoPath) {
        Map<String, List<String>> result = new TreeMap<>();
        settings.getPermissions().stream()
                .flatMap(permission -> permission.getGroups().keySet().stream())
                .distinct()
                .forEach(group -> put(result, group, groupActions(group, scope, repoPath)));
        return result;
    }

    private boolean isAdmin(String name) {
        if (SYSTEM.equals(name)) {
            return true;
        }
        StandInSettings.User user = settings.getUsers().get(name);
        return user != null && user.isAdmin();
    }

    private boolean applies(StandInSettings.Permission permission, String scope, String repoPath) {
        if (scope != null && !scope.equals(permission.getScope())) {
            return false;
        }
        String repoKey = StringUtils.substringBefore(repoPath, "/");
        // Only the literal ANY widens a permission to every repository; Artifactory also accepts
        // ANY LOCAL and ANY REMOTE, which here match no repository key.
        if (!permission.getRepos().contains("ANY") && !permission.getRepos().contains(repoKey)) {
            return false;
        }
        String relativePath = StringUtils.substringAfter(repoPath, "/");
        if (relativePath.isEmpty() || relativePath.endsWith("/")) {
            String folder = Strings.CS.removeEnd(relativePath, "/");
            return permission.getIncludes().stream()
                    .anyMatch(include -> folder.isEmpty() || matcher.matchStart(include, folder))
                    && permission.getExcludes().stream().noneMatch(exclude -> matcher.match(exclude, folder));
        }
        return permission.getIncludes().stream().anyMatch(include -> matcher.match(include, relativePath))
                && permission.getExcludes().stream().noneMatch(exclude -> matcher.match(exclude, relativePath));
    }

    private static Set<String> expand(Set<String> actions) {
        return actions.contains("manage") ? new LinkedHashSet<>(ACTIONS) : actions;
    }

    private static void put(Map<String, List<String>> result, String name, Set<String> actions) {
        if (!actions.isEmpty()) {
            result.put(name, ACTIONS.stream().filter(actions::contains).toList());
        }
    }
}
