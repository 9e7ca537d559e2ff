// Small replacement of an outside library (JFrog common utilities), written from this module's callers.
package org.jfrog.common.encoding;

import java.util.BitSet;

/**
 * Character sets of URI components.
 */
public final class URI {

    /** The characters allowed unescaped in a URI query (RFC 2396 {@code uric}). */
    public static final BitSet allowed_query = new BitSet(256);

    static {
        for (int c = 'a'; c <= 'z'; c++) {
            allowed_query.set(c);
        }
        for (int c = 'A'; c <= 'Z'; c++) {
            allowed_query.set(c);
        }
        for (int c = '0'; c <= '9'; c++) {
            allowed_query.set(c);
        }
        for (char c : "-_.!~*'();/?:@&=+$,".toCharArray()) {
            allowed_query.set(c);
        }
    }

    private URI() {
    }
}
