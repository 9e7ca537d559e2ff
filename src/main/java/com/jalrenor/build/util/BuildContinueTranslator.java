package com.jalrenor.build.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrenor.build.acl.model.BuildId;
import com.jalrenor.build.model.BuildIdImpl;
import com.jalrenor.build.model.api.ContinueBuildDto;
import com.jalrenor.build.model.api.ContinueBuildFilter;
import com.jalrenor.build.model.api.GeneralBuildInfo;

import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.commons.continues.util.Direction;

import static org.artifactory.exception.factory.ExceptionFactory.badRequestException;

/**
 * Translates between the continue-paging request of the UI and the filter of the database layer.
 * <p>
 * The continue state handed to the client is the last build of a full page: its name, number, start time (epoch
 * millis, -1 when unknown) and build repository, written as JSON and then URL-safe Base64 (it comes back as a query
 * parameter). The next request decodes it into the filter's continue build id, after which the next page starts.
 */
@UtilityClass
public class BuildContinueTranslator {

    /**
     * Page size when the request gives none (or a non-positive one).
     */
    public static final long DEFAULT_LIMIT = 100L;
    /**
     * Largest page size served; a larger request gets this many items (and a continue state when the page is full).
     */
    public static final long MAX_LIMIT = 1000L;

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String TIME = "time";
    private static final String REPO = "repo";

    /**
     * Builds the database filter of one page from the request DTO.
     *
     * @param dto the continue-paging parameters of the request
     * @return a filter with every field set: limit (never null), continue build id (null on the first page), order,
     * direction, search string and build repository ("" = all repositories)
     * @throws RuntimeException a bad request if the continue state or the order is not valid
     */
    @NonNull
    public static ContinueBuildFilter toBuildFilter(@NonNull ContinueBuildDto dto) {
        ContinueBuildFilter.OrderBy orderBy = toOrderBy(dto.getOrderBy());
        Direction direction = dto.getDirection();
        if (direction == null) {
            direction = orderBy == ContinueBuildFilter.OrderBy.BUILD_NAME ? Direction.ASC : Direction.DESC;
        }

        ContinueBuildFilter filter = new ContinueBuildFilter();
        filter.setLimit(toLimit(dto.getLimit()));
        filter.setContinueBuildId(StringUtils.isBlank(dto.getContinueState()) ? null : base64ToBuildId(dto.getContinueState()));
        filter.setOrderBy(orderBy);
        filter.setDirection(direction);
        filter.setSearchStr(dto.getSearchStr());
        filter.setBuildRepo(dto.getBuildRepo());
        return filter;
    }

    /**
     * The continue state of the page that ends with {@code last}.
     *
     * @param last the last build of a full page; its name, number and repository may be null
     * @return the URL-safe Base64 token, never null
     */
    @NonNull
    public static String buildIdToBase64(@NonNull GeneralBuildInfo last) {
        Long time = last.getTime();
        ObjectNode token = MAPPER.createObjectNode()
                .put(NAME, last.getBuildName())
                .put(NUMBER, last.getBuildNumber())
                .put(TIME, time == null ? -1L : time)
                .put(REPO, last.getBuildRepo());
        try {
            byte[] json = MAPPER.writeValueAsBytes(token);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(json);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not write the continue state", e);
        }
    }

    /**
     * Decodes a continue state made by {@link #buildIdToBase64(GeneralBuildInfo)}.
     *
     * @param continueState the token sent back by the client
     * @return the build to continue after (its database id is unknown: -1)
     * @throws RuntimeException a bad request if the token is not one this class made
     */
    @NonNull
    public static BuildId base64ToBuildId(@NonNull String continueState) {
        JsonNode token;
        try {
            byte[] json = Base64.getUrlDecoder().decode(continueState.trim());
            token = MAPPER.readTree(new String(json, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JsonProcessingException e) {
            throw badRequestException("Invalid continue state: '%s'", continueState);
        }
        if (token == null || !token.isObject() || !isTextOrNull(token, NAME) || !isTextOrNull(token, NUMBER)
                || !isTextOrNull(token, REPO) || !token.path(TIME).canConvertToLong()) {
            throw badRequestException("Invalid continue state: '%s'", continueState);
        }
        return new BuildIdImpl(-1L, textOrNull(token, NAME), textOrNull(token, NUMBER), token.path(TIME).longValue(),
                textOrNull(token, REPO));
    }

    private static long toLimit(@Nullable Number limit) {
        if (limit == null || limit.longValue() <= 0) {
            return DEFAULT_LIMIT;
        }
        return Math.min(limit.longValue(), MAX_LIMIT);
    }

    @NonNull
    private static ContinueBuildFilter.OrderBy toOrderBy(@Nullable String orderBy) {
        if (StringUtils.isBlank(orderBy)) {
            return ContinueBuildFilter.OrderBy.BUILD_DATE;
        }
        try {
            return ContinueBuildFilter.OrderBy.valueOf(orderBy.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw badRequestException("Invalid orderBy: '%s'", orderBy);
        }
    }

    private static boolean isTextOrNull(@NonNull JsonNode token, @NonNull String field) {
        JsonNode value = token.path(field);
        return value.isMissingNode() || value.isNull() || value.isTextual();
    }

    @Nullable
    private static String textOrNull(@NonNull JsonNode token, @NonNull String field) {
        JsonNode value = token.path(field);
        return value.isTextual() ? value.textValue() : null;
    }
}
