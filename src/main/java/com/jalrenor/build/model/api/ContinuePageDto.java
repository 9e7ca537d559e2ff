package com.jalrenor.build.model.api;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.commons.continues.util.Direction;

import static org.artifactory.exception.factory.ExceptionFactory.badRequestException;

/**
 * Paging parameters of a continue-paged request: the token of the previous page, the page size and the direction.
 * Every value is null when the request does not carry it.
 */
@Data
@NoArgsConstructor
public class ContinuePageDto {
    /** Request parameter holding the previous page's continue token */
    private static final String CONTINUE_STATE_PARAM = "continueState";
    /** Request parameter holding the page size */
    private static final String LIMIT_PARAM = "limit";
    /** Request parameter holding the direction ({@code asc} / {@code desc}, any case) */
    private static final String DIRECTION_PARAM = "direction";

    String continueState;
    Long limit;
    Direction direction;

    /**
     * Reads the paging parameters of a request.
     *
     * A limit that is not a number, or an unknown direction, is a bad request.
     */
    public ContinuePageDto(@NonNull Map<String, String[]> params) {
        this.continueState = getFirst(params, CONTINUE_STATE_PARAM);
        this.limit = parseLimit(getFirst(params, LIMIT_PARAM));
        this.direction = parseDirection(getFirst(params, DIRECTION_PARAM));
    }

    public ContinuePageDto(@NonNull ContinuePageDto other) {
        this.continueState = other.continueState;
        this.limit = other.limit;
        this.direction = other.direction;
    }

    /**
     * @return the first value of the parameter, or null when it is absent or has no value
     */
    @Nullable
    protected static String getFirst(@NonNull Map<String, String[]> params, @NonNull String key) {
        String[] values = params.get(key);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Nullable
    private static Long parseLimit(@Nullable String limit) {
        if (StringUtils.isBlank(limit)) {
            return null;
        }
        try {
            return Long.valueOf(limit.trim());
        } catch (NumberFormatException e) {
            throw badRequestException("Invalid %s parameter: %s", LIMIT_PARAM, limit);
        }
    }

    @Nullable
    private static Direction parseDirection(@Nullable String direction) {
        if (StringUtils.isBlank(direction)) {
            return null;
        }
        String trimmed = direction.trim();
        return Arrays.stream(Direction.values())
                .filter(value -> value.name().equalsIgnoreCase(trimmed))
                .findFirst()
                .orElseThrow(() -> badRequestException("Invalid %s parameter: %s", DIRECTION_PARAM, direction));
    }
}
