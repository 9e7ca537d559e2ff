package com.jalrenor.build.model;

import com.jalrenor.build.acl.model.BuildRun;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

/**
 * Orderings of {@link BuildRun}s. Every comparator here is a total order over distinct runs (start date, number, name
 * and build repo all take part), so they can back sorted sets without silently merging runs.
 */
@UtilityClass
public class BuildRunComparators {

    private static final Pattern NUMERIC = Pattern.compile("\\d+");

    private static final Comparator<String> NULLS_FIRST_STRING = Comparator.nullsFirst(Comparator.naturalOrder());

    /**
     * Build numbers: numeric ones first, by value; the others after them, as text. A total order (numeric vs textual
     * comparison alone would not be transitive).
     */
    private static final Comparator<String> BUILD_NUMBER_ORDER = Comparator.nullsFirst(
            Comparator.comparing((String number) -> !isNumeric(number))
                    .thenComparing(number -> isNumeric(number) ? new BigInteger(number) : BigInteger.ZERO)
                    .thenComparing(Comparator.naturalOrder()));

    private static final Comparator<BuildRun> START_DATE_ORDER =
            Comparator.comparing(BuildRun::getStartedDate, Comparator.nullsFirst(Comparator.<Date>naturalOrder()))
                    .thenComparing(BuildRun::getNumber, BUILD_NUMBER_ORDER)
                    .thenComparing(BuildRun::getName, NULLS_FIRST_STRING)
                    .thenComparing(BuildRun::getBuildRepo, NULLS_FIRST_STRING);

    private static final Comparator<BuildRun> NUMBER_ORDER =
            Comparator.comparing(BuildRun::getNumber, BUILD_NUMBER_ORDER)
                    .thenComparing(START_DATE_ORDER);

    /**
     * Ascending by start date (oldest first); runs started at the same time are ordered by number, then name, then
     * build repo.
     */
    @NonNull
    public static Comparator<BuildRun> getBuildStartDateComparator() {
        return START_DATE_ORDER;
    }

    /**
     * Ascending comparator (latest last) suited to the given runs: by build number when every number is numeric
     * (start date breaks ties), otherwise by start date.
     */
    @NonNull
    public static Comparator<BuildRun> getComparatorFor(@NonNull List<BuildRun> buildRuns) {
        boolean allNumeric = buildRuns.stream().allMatch(run -> run != null && isNumeric(run.getNumber()));
        return allNumeric ? NUMBER_ORDER : START_DATE_ORDER;
    }

    private static boolean isNumeric(String number) {
        return number != null && NUMERIC.matcher(number).matches();
    }
}
