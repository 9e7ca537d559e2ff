/*
 * Immutable UI view of one promotion status: from copies six fields of a PromotionStatus into the
 * builder, and Jacksonized lets Jackson create instances through that same builder when reading
 * JSON.
 */
package com.jalrenor.build.model.api;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jfrog.build.api.release.PromotionStatus;

/**
 * One entry of a build's release history, as shown by the UI.
 */
@Value
@Builder
@Jacksonized
public class PromotionStatusModel {
    String status;
    String user;
    String repository;
    String comment;
    String ciUser;
    /** ISO-8601 time of the promotion */
    String timestamp;

    @NonNull
    public static PromotionStatusModel from(@NonNull PromotionStatus promotionStatus) {
        // Every value is copied as returned, nulls included; a null argument makes Lombok throw
        // NullPointerException before this runs.
        return PromotionStatusModel.builder()
                .status(promotionStatus.getStatus())
                .user(promotionStatus.getUser())
                .repository(promotionStatus.getRepository())
                .comment(promotionStatus.getComment())
                .ciUser(promotionStatus.getCiUser())
                .timestamp(promotionStatus.getTimestamp())
                .build();
    }
}
