// Small replacement of an outside library (JFrog common utilities), written from this module's callers.
package org.jfrog.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A mutable list of strings read from one comma-separated value (e.g. a query parameter {@code 1,2,3}): parts are
 * trimmed and empty parts skipped.
 */
public class StringList extends ArrayList<String> {
    private static final long serialVersionUID = 1L;

    public StringList() {
    }

    public StringList(String commaSeparated) {
        super(split(commaSeparated));
    }

    private static List<String> split(String commaSeparated) {
        List<String> parts = new ArrayList<>();
        if (commaSeparated != null) {
            for (String part : commaSeparated.split(",")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    parts.add(trimmed);
                }
            }
        }
        return parts;
    }
}
