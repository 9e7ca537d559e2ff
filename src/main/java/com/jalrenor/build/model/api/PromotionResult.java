package com.jalrenor.build.model.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST body of a build promotion: every status message recorded while promoting.
 */
public class PromotionResult {
    private static final Set<String> ERROR_OR_WARNING_LEVELS = Set.of("ERROR", "WARN", "WARNING");

    public final List<PromotionResultMessages> messages = new ArrayList<>();

    /**
     * @return true if any message has an error or warning level
     */
    public boolean errorsOrWarningHaveOccurred() {
        return messages.stream()
                .map(PromotionResultMessages::getLevel)
                .anyMatch(level -> level != null && ERROR_OR_WARNING_LEVELS.contains(level.toUpperCase(Locale.ROOT)));
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PromotionResultMessages {
        private String level;
        private String message;
    }
}
