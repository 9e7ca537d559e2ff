// A plain stand-in for the host (Artifactory), not part of the module: its settings file.
package org.artifactory.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

/**
 * Repositories, projects, users, permissions and system properties of the host, read from a properties file
 * (see {@code host-settings.properties} for the keys).
 */
@Getter
public class StandInSettings {
    private final Properties properties;
    private final boolean anonymousAccess;
    private final boolean buildGlobalBasicRead;
    private final boolean buildGlobalBasicReadForAnonymous;
    private final boolean trashcanEnabled;
    private final String dateFormat;
    private final List<Repo> repos = new ArrayList<>();
    private final List<Project> projects = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    /** A repository: type LOCAL, FEDERATED, VIRTUAL or REMOTE, a lower-case package type. */
    @Value
    @AllArgsConstructor
    public static class Repo {
        String key;
        String type;
        String packageType;
        String defaultDeploymentRepo;
    }

    @Value
    @AllArgsConstructor
    public static class Project {
        String key;
        String name;
        Set<String> admins;
    }

    @Value
    @AllArgsConstructor
    public static class User {
        String name;
        String password;
        boolean admin;
        boolean resourceManager;
        Set<String> groups;
    }

    /** A permission target: actions of users and groups on paths of some repositories, in one scope. */
    @Value
    @AllArgsConstructor
    public static class Permission {
        String name;
        String scope;
        Set<String> repos;
        List<String> includes;
        List<String> excludes;
        Map<String, Set<String>> users;
        Map<String, Set<String>> groups;
    }

    public StandInSettings(@NonNull Properties properties) {
        this.properties = properties;
        anonymousAccess = Boolean.parseBoolean(properties.getProperty("security.anonymousAccess", "true"));
        buildGlobalBasicRead = Boolean.parseBoolean(properties.getProperty("security.buildGlobalBasicRead"));
        buildGlobalBasicReadForAnonymous =
                Boolean.parseBoolean(properties.getProperty("security.buildGlobalBasicReadForAnonymous"));
        trashcanEnabled = Boolean.parseBoolean(properties.getProperty("trashcan.enabled", "true"));
        dateFormat = properties.getProperty("dateFormat", "dd-MM-yy HH:mm:ss z");
        Map<String, String> sorted = new TreeMap<>();
        properties.stringPropertyNames().forEach(key -> sorted.put(key, properties.getProperty(key).trim()));
        sorted.forEach((key, value) -> {
            String[] parts = key.split("\\.");
            if (parts.length == 2 && "repo".equals(parts[0])) {
                List<String> values = list(value);
                repos.add(new Repo(parts[1], values.get(0).toUpperCase(), values.get(1).toLowerCase(),
                        values.size() > 2 ? values.get(2) : null));
            } else if (parts.length == 2 && "project".equals(parts[0])) {
                projects.add(new Project(parts[1], value, set(sorted.get(key + ".admins"))));
            } else if (parts.length == 2 && "user".equals(parts[0])) {
                users.put(parts[1], new User(parts[1], value, Boolean.parseBoolean(sorted.get(key + ".admin")),
                        Boolean.parseBoolean(sorted.get(key + ".resourceManager")), set(sorted.get(key + ".groups"))));
            } else if (parts.length == 3 && "permission".equals(parts[0]) && "repos".equals(parts[2])) {
                permissions.add(permission(parts[1], sorted));
            }
        });
    }

    /**
     * Reads the settings from {@code classpath:<resource>} or a file path.
     */
    public static StandInSettings load(@NonNull String location) throws IOException {
        Properties properties = new Properties();
        if (location.startsWith("classpath:")) {
            String resource = location.substring("classpath:".length());
            try (InputStream in = StandInSettings.class.getClassLoader().getResourceAsStream(resource)) {
                if (in == null) {
                    throw new IOException("Settings not found on the class path: " + resource);
                }
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } else {
            try (Reader reader = Files.newBufferedReader(Path.of(location), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        return new StandInSettings(properties);
    }

    /**
     * @return the system property of that name, else the settings value, else null.
     */
    public String property(@NonNull String key) {
        return System.getProperty(key, properties.getProperty(key));
    }

    private static Permission permission(String name, Map<String, String> sorted) {
        String prefix = "permission." + name + ".";
        Map<String, Set<String>> users = new TreeMap<>();
        Map<String, Set<String>> groups = new TreeMap<>();
        sorted.forEach((key, value) -> {
            if (key.startsWith(prefix + "user.")) {
                users.put(key.substring((prefix + "user.").length()), set(value));
            } else if (key.startsWith(prefix + "group.")) {
                groups.put(key.substring((prefix + "group.").length()), set(value));
            }
        });
        List<String> includes = list(sorted.get(prefix + "includes"));
        return new Permission(name, sorted.getOrDefault(prefix + "scope", "ARTIFACT").toUpperCase(),
                set(sorted.get(prefix + "repos")), includes.isEmpty() ? List.of("**") : includes,
                list(sorted.get(prefix + "excludes")), users, groups);
    }

    private static List<String> list(String value) {
        if (StringUtils.isBlank(value)) {
            return List.of();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).toList();
    }

    private static Set<String> set(String value) {
        return list(value).stream().collect(Collectors.toCollection(TreeSet::new));
    }
}
