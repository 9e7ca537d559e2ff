/*
 * Checks the orderings of build runs. One test covers the start-date comparator inside a TreeSet,
 * where runs that compare equal would be dropped. Two tests cover getComparatorFor, which inspects
 * the runs it is given and sorts them by number when every number is numeric, and by start date
 * otherwise.
 */
package com.jalrenor.build.model;

import com.jalrenor.build.acl.model.BuildRun;
import com.jalrenor.build.acl.util.BuildInfoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BuildRunComparatorsTest {

    /**
     * This is the base start time in epoch millis. Each run adds a few seconds to it, so the runs
     * differ only where a test wants them to.
     */
    private static final long T0 = 1_700_000_000_000L;

    /**
     * The start is stored as formatted text, as the service gives it, so the comparators must
     * parse that text to order runs by time.
     */
    private static BuildRun run(String name, String number, long startedMillis, String repo) {
        return BuildRun.builder()
                .name(name)
                .number(number)
                .started(BuildInfoUtils.formatBuildTime(startedMillis))
                .buildRepo(repo)
                .build();
    }

    /**
     * A TreeSet keeps only one of any elements its comparator calls equal. This test shows that
     * runs with the same start stay apart through their number, name and repository.
     */
    @Test
    void startDateComparatorKeepsRunsWithTheSameStartInATreeSet() {
        BuildRun oldest = run("app", "1", T0, "artifactory-build-info");
        BuildRun sameStartNumber2 = run("app", "2", T0 + 1000, "artifactory-build-info");
        BuildRun sameStartNumber10 = run("app", "10", T0 + 1000, "artifactory-build-info");
        BuildRun sameStartOtherName = run("lib", "10", T0 + 1000, "artifactory-build-info");
        BuildRun sameStartOtherRepo = run("lib", "10", T0 + 1000, "proj-build-info");

        // Reversing the comparator puts the newest start first.
        TreeSet<BuildRun> newestFirst = new TreeSet<>(Collections.reverseOrder(BuildRunComparators.getBuildStartDateComparator()));
        newestFirst.addAll(List.of(oldest, sameStartNumber2, sameStartNumber10, sameStartOtherName, sameStartOtherRepo));

        // Among the four runs started at T0 + 1000, number "2" ranks below "10", so numbers are
        // not compared as plain text. "app" ranks below "lib", and "artifactory-build-info" ranks
        // below "proj-build-info". The reversed set lists them highest first.
        assertEquals(List.of(sameStartOtherRepo, sameStartOtherName, sameStartNumber10, sameStartNumber2, oldest),
                new ArrayList<>(newestFirst));
    }

    /**
     * Each number here is numeric, and the start times run the opposite way (number 10 started
     * first). The expected order therefore shows that the number alone decides, with the latest
     * number last.
     */
    @Test
    void comparatorForNumericRunsOrdersByNumberWithLatestLast() {
        BuildRun number10 = run("app", "10", T0, "artifactory-build-info");
        BuildRun number9 = run("app", "9", T0 + 5000, "artifactory-build-info");
        BuildRun number2 = run("app", "2", T0 + 9000, "artifactory-build-info");
        List<BuildRun> runs = new ArrayList<>(List.of(number10, number2, number9));

        // getComparatorFor chooses its ordering from the runs it is given, so it must see the
        // whole list before sorting.
        runs.sort(BuildRunComparators.getComparatorFor(runs));

        assertEquals(List.of(number2, number9, number10), runs);
    }

    /**
     * Two numbers here are not numeric, so the comparator orders by start time: release-b at T0,
     * release-a at T0 + 1000, then "1" at T0 + 2000. The number order is ignored.
     */
    @Test
    void comparatorForNonNumericRunsOrdersByStartDate() {
        BuildRun release = run("app", "release-b", T0, "artifactory-build-info");
        BuildRun snapshot = run("app", "1", T0 + 2000, "artifactory-build-info");
        BuildRun hotfix = run("app", "release-a", T0 + 1000, "artifactory-build-info");
        List<BuildRun> runs = new ArrayList<>(List.of(snapshot, release, hotfix));

        runs.sort(BuildRunComparators.getComparatorFor(runs));

        assertEquals(List.of(release, hotfix, snapshot), runs);
    }
}
