// Small replacement of an outside library (JFrog common utilities), written from this module's callers.
package org.jfrog.common;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.jfrog.common.archive.ArchiveType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Packs the content of a folder into a zip, tar or gzipped tar archive; entries are relative to the folder.
 */
public final class ArchiveUtils {

    private ArchiveUtils() {
    }

    /**
     * @param sourceDir   the folder whose content is packed (the folder itself is not an entry)
     * @param archiveFile the archive to write; replaced when it exists
     * @param recurse     whether sub-folders are packed too
     * @param type        the archive format
     */
    public static void archive(File sourceDir, File archiveFile, boolean recurse, ArchiveType type)
            throws IOException {
        Path root = sourceDir.toPath();
        List<Path> entries;
        try (Stream<Path> walk = Files.walk(root, recurse ? Integer.MAX_VALUE : 1)) {
            entries = walk.filter(path -> !path.equals(root)).sorted().toList();
        }
        try (OutputStream file = new BufferedOutputStream(Files.newOutputStream(archiveFile.toPath()));
             ArchiveOutputStream<?> out = open(file, type)) {
            for (Path path : entries) {
                String name = root.relativize(path).toString().replace(File.separatorChar, '/');
                addEntry(out, path, name);
            }
            out.finish();
        }
    }

    private static ArchiveOutputStream<?> open(OutputStream file, ArchiveType type) throws IOException {
        if (type == ArchiveType.ZIP) {
            return new ZipArchiveOutputStream(file);
        }
        TarArchiveOutputStream tar = new TarArchiveOutputStream(
                type == ArchiveType.TAR ? file : new GzipCompressorOutputStream(file));
        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
        tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
        return tar;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addEntry(ArchiveOutputStream out, Path path, String name) throws IOException {
        out.putArchiveEntry(out.createArchiveEntry(path, name));
        if (Files.isRegularFile(path)) {
            Files.copy(path, out);
        }
        out.closeArchiveEntry();
    }
}
