// Small replacement of an outside library (JFrog storage), written from this module's callers.
package org.jfrog.storage.binstore.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Names for temporary files and folders.
 */
public final class TmpFileHelper {

    private TmpFileHelper() {
    }

    /**
     * @return a fresh path {@code dir/<prefix><unique>[suffix]} that does not exist yet; nothing is created there
     * (the caller may make it a file or a folder). {@code dir} is created when missing.
     * @param unused not used, may be null
     */
    public static File createTempFile(File dir, String prefix, String unused, String suffix) throws IOException {
        Files.createDirectories(dir.toPath());
        String start = prefix == null ? "" : prefix;
        String end = suffix == null ? "" : suffix;
        for (int attempt = 0; attempt < 1000; attempt++) {
            long unique = System.currentTimeMillis() * 1000 + ThreadLocalRandom.current().nextInt(1000);
            File file = new File(dir, start + unique + end);
            if (!file.exists()) {
                return file;
            }
        }
        throw new IOException("Could not find a free temporary name in " + dir);
    }
}
