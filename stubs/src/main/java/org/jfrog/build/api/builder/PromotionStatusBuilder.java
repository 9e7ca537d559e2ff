// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api.builder;

import org.jfrog.build.api.release.PromotionStatus;

import java.util.Date;

/**
 * Builds a {@link PromotionStatus}. Every method changes this builder and returns it.
 */
public class PromotionStatusBuilder {
    private final String status;
    private String comment;
    private String repository;
    private String timestamp;
    private String user;
    private String ciUser;

    public PromotionStatusBuilder(String status) {
        this.status = status;
    }

    public PromotionStatusBuilder user(String user) {
        this.user = user;
        return this;
    }

    public PromotionStatusBuilder repository(String repository) {
        this.repository = repository;
        return this;
    }

    public PromotionStatusBuilder comment(String comment) {
        this.comment = comment;
        return this;
    }

    public PromotionStatusBuilder ciUser(String ciUser) {
        this.ciUser = ciUser;
        return this;
    }

    /** @param timestamp ISO-8601 text with millis and zone */
    public PromotionStatusBuilder timestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /** Sets the timestamp from a date, written as {@link PromotionStatus#TIMESTAMP_FORMAT}. */
    public PromotionStatusBuilder timestampDate(Date timestampDate) {
        this.timestamp = timestampDate == null ? null : PromotionStatus.formatTimestamp(timestampDate);
        return this;
    }

    public PromotionStatus build() {
        if (status == null) {
            throw new IllegalArgumentException("Status must have a value");
        }
        if (timestamp == null) {
            throw new IllegalArgumentException("Status must have a timestamp");
        }
        return new PromotionStatus(status, comment, repository, timestamp, user, ciUser);
    }
}
