/*
 * Checks the continue state that pages the UI build lists. The last build of a page is encoded
 * with buildIdToBase64, then decoded through a ContinueBuildDto and toBuildFilter into the
 * filter's continue id. The tests cover a full build, one without name and repository, no token,
 * and a malformed token.
 */
package com.jalrenor.build.util;

import com.jalrenor.build.acl.model.BuildId;
import com.jalrenor.build.model.api.ContinueBuildDto;
import com.jalrenor.build.model.api.ContinueBuildFilter;
import com.jalrenor.build.model.api.GeneralBuildInfo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The next page of the UI build lists starts after the build that the continue state names, so the token must give
 * back exactly the last build of the previous page.
 */
class BuildContinueTranslatorTest {

    private static final long MILLIS = 1714558530123L;

    @Test
    void continueStateRoundTrip() {
        GeneralBuildInfo last = GeneralBuildInfo.builder()
                .buildName("team/app: \"ü\" +/=%")
                .buildNumber("12")
                .time(MILLIS)
                .buildRepo("proj-build-info")
                .build();

        BuildId id = toFilter(BuildContinueTranslator.buildIdToBase64(last)).getContinueBuildId();

        assertEquals(last.getBuildName(), id.getName());
        assertEquals("12", id.getNumber());
        // The start time survives to the millisecond.
        assertEquals(MILLIS, id.getStartedDate().getTime());
        assertEquals("proj-build-info", id.getBuildRepo());
    }

    @Test
    void historyTokenWithoutNameAndRepo() {
        // History pages encode only the number and the time.
        GeneralBuildInfo last = GeneralBuildInfo.builder().buildNumber("3").time(MILLIS).build();

        BuildId id = toFilter(BuildContinueTranslator.buildIdToBase64(last)).getContinueBuildId();

        // Fields missing from the token decode as null, not as empty strings.
        assertNull(id.getName());
        assertEquals("3", id.getNumber());
        assertEquals(MILLIS, id.getStartedDate().getTime());
        assertNull(id.getBuildRepo());
    }

    @Test
    void firstPageAndBadToken() {
        // No continue state means the first page, so the filter has no continue id.
        assertNull(toFilter(null).getContinueBuildId());
        // The test only requires some RuntimeException for a malformed token, not a particular
        // type.
        assertThrows(RuntimeException.class, () -> toFilter("not-a-token!"));
    }

    /**
     * The helper goes through toBuildFilter, the same path a request's continue state takes.
     */
    private static ContinueBuildFilter toFilter(String continueState) {
        ContinueBuildDto dto = new ContinueBuildDto();
        dto.setContinueState(continueState);
        return BuildContinueTranslator.toBuildFilter(dto);
    }
}
