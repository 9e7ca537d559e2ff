/*
 * Returns one module's artifacts for a build compared with another build of the same name, wrapped
 * in a paging model. The repo name is normalised and all arguments are packed into BuildParams for
 * the module service. Each returned artifact is then converted to a model by the same service.
 */
package com.jalrenor.build.command.ui;

import com.jalrenor.build.model.api.ModuleArtifact;
import com.jalrenor.build.model.api.ModuleArtifactModel;
import com.jalrenor.build.model.api.PagingModel;
import com.jalrenor.build.model.api.diff.BuildParams;
import com.jalrenor.build.service.BuildModuleService;
import com.jalrenor.build.service.BuildRepoService;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
@RequiredArgsConstructor
public class BuildGetArtifactDiffUiCommand {

    private final BuildRepoService repoService;
    private final BuildModuleService moduleService;

    @NonNull
    public PagingModel<ModuleArtifactModel> getArtifactsDiff(@NonNull String buildName,
                                                         @NonNull String buildNumber,
                                                         @NonNull String buildStarted,
                                                         @NonNull String moduleId,
                                                         @Nullable String comparedBuildNumber,
                                                         @Nullable String comparedBuildDate,
                                                         @Nullable String buildRepo) {
        buildRepo = repoService.normaliseBuildRepoName(buildRepo);
        // The arguments are positional and their order differs from this method's parameter order:
        // moduleId, buildNumber, comparedBuildNumber, comparedBuildDate, buildStarted, buildName,
        // buildRepo. Most are Strings, so swapping two of them still compiles but queries the
        // wrong values.
        BuildParams buildParams = new BuildParams(moduleId, buildNumber, comparedBuildNumber,
                comparedBuildDate, buildStarted, buildName, buildRepo);
        List<ModuleArtifact> moduleArtifacts = moduleService.getModuleArtifactsForDiffWithPaging(buildParams);
        // A null or empty result becomes an immutable empty list rather than being streamed.
        List<ModuleArtifactModel> models = CollectionUtils.isEmpty(moduleArtifacts) ? List.of() :
                moduleArtifacts.stream().map(moduleService::convertToModuleArtifactModel).toList();
        // The first argument is the constant 0L, so it does not depend on how many models the list
        // holds.
        return new PagingModel<>(0L, models);
    }
}
