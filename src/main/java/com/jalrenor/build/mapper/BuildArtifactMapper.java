/*
 * Maps each build file to an output path using an ordered list of regex mappings. With no
 * mappings, resolve returns each file's relative path unchanged. Otherwise matchMappingArtifacts
 * tests every file against each mapping's input regex. A match with a blank output keeps the path;
 * otherwise mapToOutputPath fills "$n" placeholders with capture groups, which getPlaceHoldersList
 * validates and orders. Entries are only added, never overwritten, so the first mapping that
 * matches a file sets its path.
 */
package com.jalrenor.build.mapper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jalrenor.build.acl.model.BuildFileInfo;
import com.jalrenor.build.acl.model.api.BuildArtifactsMapping;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class BuildArtifactMapper {
    /**
     * Matches "$" followed by a number with no leading zero, so "$0" is never a placeholder and
     * stays literal in the output.
     */
    private static final Pattern PLACE_HOLDER_PATTERN = Pattern.compile("\\$([1-9]\\d*)");

    /**
     * Returns null for null or empty input. Files matched by no mapping are left out of the
     * returned map. A malformed input regex (PatternSyntaxException) or a placeholder error
     * (IllegalArgumentException) from any mapping ends the whole call, so no partial map is
     * returned.
     */
    public static Map<BuildFileInfo, String> resolve(Set<BuildFileInfo> fileInfos, List<BuildArtifactsMapping> mappings) {
        if (fileInfos == null || fileInfos.isEmpty()) {
            return null;
        }
        // when no mappings - return relative paths
        Map<BuildFileInfo, String> resultMap = relativePathsIfNoMappings(fileInfos, mappings);
        if (resultMap != null) {
            return resultMap;
        }
        resultMap = Maps.newHashMap();
        // List order matters: a later mapping only fills keys that are still missing, so the
        // earliest matching mapping wins.
        for (BuildArtifactsMapping mapping : mappings) {
            String mappingInput = mapping.getInput();
            // skip when no input in mapping
            if (StringUtils.isBlank(mappingInput)) {
                log.warn("Skipping empty mapping input pattern");
                continue;
            }
            matchMappingArtifacts(mapping, fileInfos, resultMap);
        }
        return resultMap;
    }

    /// when no mappings - return relative paths
    private static Map<BuildFileInfo, String> relativePathsIfNoMappings(Set<BuildFileInfo> fileInfos, List<BuildArtifactsMapping> mappings) {
        // This path comes from fileInfo.getRelativePath(), while mapped matching reads
        // getRepoPath().getRelativePath().
        if (mappings == null || mappings.isEmpty()) {
            Map<BuildFileInfo, String> resultMap = Maps.newHashMap();
            for (BuildFileInfo fileInfo : fileInfos) {
                resultMap.put(fileInfo, fileInfo.getRelativePath());
            }
            return resultMap;
        }
        return null;
    }


    /**
     * Compiles the input regex once per mapping and tests every file; matches() requires the whole
     * path to match, not a substring.
     */
    private static void matchMappingArtifacts(BuildArtifactsMapping mapping, Set<BuildFileInfo> fileInfos,
                                              Map<BuildFileInfo, String> resultMap) {
        // check for match in mapping input and fileInfo relative path
        Pattern mappingInputPattern = Pattern.compile(mapping.getInput());
        for (BuildFileInfo fileInfo : fileInfos) {
            String relPath = fileInfo.getRepoPath().getRelativePath();
            Matcher fileInfoMatcher = mappingInputPattern.matcher(relPath);
            if (fileInfoMatcher.matches()) {
                String mappingOutput = mapping.getOutput();
                // just mark as match -> will be preserved as is
                if (StringUtils.isBlank(mappingOutput)) {
                    // Skipped when an earlier mapping has already claimed this file.
                    if (!resultMap.containsKey(fileInfo)) {
                        resultMap.put(fileInfo, relPath);
                    }
                } else {
                    // in case we have an output -> map and add - if not exists
                    mapToOutputPath(mapping, fileInfo, resultMap, fileInfoMatcher);
                }
            }
        }
    }


    /**
     * Example: input "(.*)/(.*)\\.jar", output "libs/$2-$1.jar", path "a/b.jar" gives two groups,
     * placeholders ordered [$2, $1], values ["b", "a"], and the result "libs/b-a.jar".
     */
    private static void mapToOutputPath(BuildArtifactsMapping mapping, BuildFileInfo fileInfo,
                                        Map<BuildFileInfo, String> resultMap, Matcher fileInfoMatcher) {
        // input pattern group count
        Pattern mappingInputPattern = Pattern.compile(mapping.getInput());
        Matcher inputPatternMatcher = mappingInputPattern.matcher("");
        // The pattern is compiled again only to read its capture group count, which an unmatched
        // matcher on "" still reports.
        int inputGroupsNum = inputPatternMatcher.groupCount();

        List<String> placeHoldersList = getPlaceHoldersList(mapping, inputGroupsNum);
        List<String> replacementList = Lists.newArrayList();

        // get place holders actual values
        for (int i = inputGroupsNum; i >= 1; i--) {
            // Values are read from the highest group down, so each index lines up with the
            // descending placeholder list.
            replacementList.add(fileInfoMatcher.group(i));
        }

        String[] searchArray = placeHoldersList.toArray(new String[placeHoldersList.size()]);
        String[] replacementArray = replacementList.toArray(new String[replacementList.size()]);
        // With no groups, both arrays are empty and the output is used as is, including any
        // literal "$n" text.
        String replacedRelPath = StringUtils.replaceEach(mapping.getOutput(), searchArray, replacementArray);

        // add resolved output path to result map if key not exists
        if (!resultMap.containsKey(fileInfo)) {
            resultMap.put(fileInfo, replacedRelPath);
        }
    }

    /**
     * Returns an empty list when the output is blank or the input has no groups; otherwise each
     * distinct placeholder appears once.
     */
    private static List<String> getPlaceHoldersList(BuildArtifactsMapping mapping, int inputGroupsNum) {
        List<String> placeHoldersList = Lists.newLinkedList();
        String mappingOutput = mapping.getOutput();
        if (!StringUtils.isBlank(mappingOutput) && inputGroupsNum > 0) {
            Matcher placeHoldersMatcher = PLACE_HOLDER_PATTERN.matcher(mappingOutput);
            // get all unique place holder like - $1, $2
            while (placeHoldersMatcher.find()) {
                String group = placeHoldersMatcher.group(1);

                int placeHolderGroupNum;
                try {
                    // The regex allows any number of digits, so a value above Integer.MAX_VALUE
                    // fails to parse and ends up in the catch below.
                    placeHolderGroupNum = Integer.parseInt(group);
                    if (placeHolderGroupNum > inputGroupsNum) {
                        String errorMessage = String.format("Place holder number '%s' exceeds the number of capture groups ('%s') in the matching mapping input '%s'",
                                placeHolderGroupNum, inputGroupsNum, mapping.getInput());
                        throw new IllegalArgumentException(errorMessage);
                    }
                } catch (NumberFormatException e) {
                    String errorMessage = String.format("Place holder '%s' from mapping output '%s' is not a valid number", group, mappingOutput);
                    throw new IllegalArgumentException(errorMessage);
                }
                String placeHolderKey = "$" + group;

                if (!placeHoldersList.contains(placeHolderKey)) {
                    placeHoldersList.add(placeHolderKey);
                }
            }

            // Every group must be referenced: with two groups, "$1/$1" yields one distinct
            // placeholder and fails here, while "$2/$1/$2" passes.
            if (placeHoldersList.size() != inputGroupsNum) {
                String errorMessage = String.format("Number of place holders in output pattern (%s) is different from the number of groups (%s) in input pattern",
                        placeHoldersList.size(), inputGroupsNum);
                throw new IllegalArgumentException(errorMessage);
            }
            //sort desc by number - to line up with the capture group values taken from the last, so that "$10" is
            //replaced before "$1"
            placeHoldersList.sort(Comparator.comparingInt((String placeHolder) -> Integer.parseInt(placeHolder.substring(1)))
                    .reversed());
        }
        return placeHoldersList;
    }

}
