// Small replacement of an outside library (JFrog common utilities), written from this module's callers.
package org.jfrog.common;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * JSON reading and writing with one shared Jackson mapper: unknown fields are ignored, nulls are not written.
 */
public final class JsonUtils {
    private static final JsonUtils INSTANCE = new JsonUtils();

    private final ObjectMapper mapper;

    private JsonUtils() {
        mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                .configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false)
                .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
    }

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    /** Reads a value; the stream stays open (the caller closes it). */
    public <T> T readValue(InputStream in, Class<T> type) throws IOException {
        return mapper.readValue(in, type);
    }

    public <T> T readValue(String json, Class<T> type) throws IOException {
        return mapper.readValue(json, type);
    }

    public JsonNode readTree(String json) throws IOException {
        return mapper.readTree(json);
    }

    /**
     * @return the value as JSON text, indented when {@code prettyPrint}
     * @throws UncheckedIOException when the value cannot be written
     */
    public String valueToString(Object value, boolean prettyPrint) {
        try {
            return prettyPrint
                    ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value)
                    : mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Could not write JSON: " + e.getOriginalMessage(), e);
        }
    }
}
