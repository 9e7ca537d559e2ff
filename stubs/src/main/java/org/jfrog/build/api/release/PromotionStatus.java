// Small replacement of an outside library (JFrog build-info API), written from this module's callers.
package org.jfrog.build.api.release;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import org.jfrog.build.api.OtherPropertiesBean;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One entry of a build's release history (JSON {@code statuses}). Fields the model does not name are kept.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PromotionStatus extends OtherPropertiesBean {
    /** The format of {@link #timestamp} as build-info writes it, e.g. {@code 2026-12-10T10:00:00.000+0000}. */
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final DateTimeFormatter ISO_PARSER = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

    private String status;
    private String comment;
    private String repository;
    /** ISO-8601 text with millis and zone. */
    private String timestamp;
    private String user;
    private String ciUser;

    public PromotionStatus(String status, String comment, String repository, String timestamp, String user,
            String ciUser) {
        this.status = status;
        this.comment = comment;
        this.repository = repository;
        this.timestamp = timestamp;
        this.user = user;
        this.ciUser = ciUser;
    }

    /**
     * @return the parsed {@link #timestamp}; the epoch when it is missing or cannot be parsed, so that sorting by it
     * never fails
     */
    @JsonIgnore
    public Date getTimestampDate() {
        if (timestamp == null || timestamp.isBlank()) {
            return new Date(0);
        }
        try {
            return ISO_PARSER.parseDateTime(timestamp.trim()).toDate();
        } catch (IllegalArgumentException e) {
            try {
                return new SimpleDateFormat(TIMESTAMP_FORMAT).parse(timestamp.trim());
            } catch (ParseException pe) {
                return new Date(0);
            }
        }
    }

    /** @return the date as {@link #TIMESTAMP_FORMAT} text */
    public static String formatTimestamp(Date date) {
        return new SimpleDateFormat(TIMESTAMP_FORMAT).format(date);
    }

}
