// Small replacement of an outside library (JFrog common utilities), written from this module's callers.
package org.jfrog.common;

import org.jfrog.common.archive.ArchiveType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the content of a folder into a zip, tar or gzipped tar archive; entries are relative to the folder.
 */
public final class ArchiveUtils {
    private static final int TAR_BLOCK = 512;
    /** The largest size the 11 octal digits of a ustar header hold. */
    private static final long MAX_USTAR_SIZE = 077777777777L;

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
        if (!sourceDir.isDirectory()) {
            throw new IOException("Not a directory: " + sourceDir);
        }
        if (type == null) {
            throw new IOException("No archive type given");
        }
        File parent = archiveFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        List<Path> entries = listEntries(sourceDir.toPath(), recurse);
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(archiveFile.toPath()))) {
            switch (type) {
                case ZIP -> writeZip(sourceDir.toPath(), entries, out);
                case TAR -> writeTar(sourceDir.toPath(), entries, out);
                case TAR_GZ, TGZ -> {
                    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                        writeTar(sourceDir.toPath(), entries, gzip);
                    }
                }
            }
        }
    }

    private static List<Path> listEntries(Path root, boolean recurse) throws IOException {
        try (Stream<Path> walk = Files.walk(root, recurse ? Integer.MAX_VALUE : 1)) {
            return new ArrayList<>(walk.filter(p -> !p.equals(root)).sorted().toList());
        }
    }

    private static String entryName(Path root, Path path) {
        String name = root.relativize(path).toString().replace(File.separatorChar, '/');
        return Files.isDirectory(path) ? name + "/" : name;
    }

    private static void writeZip(Path root, List<Path> entries, OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
        for (Path path : entries) {
            ZipEntry entry = new ZipEntry(entryName(root, path));
            entry.setTime(Files.getLastModifiedTime(path).toMillis());
            zip.putNextEntry(entry);
            if (Files.isRegularFile(path)) {
                Files.copy(path, zip);
            }
            zip.closeEntry();
        }
        zip.finish();
    }

    /** POSIX (ustar) tar; names longer than the header allows get a pax {@code path} record. */
    private static void writeTar(Path root, List<Path> entries, OutputStream out) throws IOException {
        for (Path path : entries) {
            String name = entryName(root, path);
            boolean dir = Files.isDirectory(path);
            long size = dir ? 0 : Files.size(path);
            long mtime = Files.getLastModifiedTime(path).toMillis() / 1000;
            java.io.ByteArrayOutputStream pax = new java.io.ByteArrayOutputStream();
            if (name.getBytes(StandardCharsets.UTF_8).length > 100) {
                pax.write(paxRecord("path", name));
                name = shorten(name);
            }
            if (size > MAX_USTAR_SIZE) {
                pax.write(paxRecord("size", String.valueOf(size)));
            }
            if (pax.size() > 0) {
                out.write(tarHeader("PaxHeaders/" + shorten(name), pax.size(), mtime, 'x'));
                pax.writeTo(out);
                pad(out, pax.size());
            }
            out.write(tarHeader(name, Math.min(size, MAX_USTAR_SIZE), mtime, dir ? '5' : '0'));
            if (!dir) {
                Files.copy(path, out);
                pad(out, size);
            }
        }
        out.write(new byte[TAR_BLOCK * 2]);
        out.flush();
    }

    /** The end of a name, at most 90 bytes, for the header of an entry whose full name is in a pax record. */
    private static String shorten(String name) {
        String s = name;
        while (s.getBytes(StandardCharsets.UTF_8).length > 90) {
            s = s.substring(1);
        }
        return s;
    }

    private static byte[] paxRecord(String key, String value) {
        String body = " " + key + "=" + value + "\n";
        int bodyLength = body.getBytes(StandardCharsets.UTF_8).length;
        int length = bodyLength + String.valueOf(bodyLength).length();
        if (String.valueOf(length).length() != String.valueOf(bodyLength).length()) {
            length = bodyLength + String.valueOf(length).length();
        }
        return (length + body).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] tarHeader(String name, long size, long mtime, char typeFlag) {
        byte[] header = new byte[TAR_BLOCK];
        put(header, 0, 100, name.getBytes(StandardCharsets.UTF_8));
        putOctal(header, 100, 8, typeFlag == '5' ? 0755 : 0644);
        putOctal(header, 108, 8, 0);
        putOctal(header, 116, 8, 0);
        putOctal(header, 124, 12, size);
        putOctal(header, 136, 12, mtime);
        for (int i = 148; i < 156; i++) {
            header[i] = ' ';
        }
        header[156] = (byte) typeFlag;
        put(header, 257, 6, "ustar\0".getBytes(StandardCharsets.US_ASCII));
        put(header, 263, 2, "00".getBytes(StandardCharsets.US_ASCII));
        long checksum = 0;
        for (byte b : header) {
            checksum += b & 0xff;
        }
        putOctal(header, 148, 7, checksum);
        header[155] = ' ';
        return header;
    }

    private static void put(byte[] header, int offset, int length, byte[] value) {
        System.arraycopy(value, 0, header, offset, Math.min(length, value.length));
    }

    /** Zero-padded octal digits followed by a NUL, filling the field. */
    private static void putOctal(byte[] header, int offset, int length, long value) {
        String octal = Long.toOctalString(value);
        StringBuilder digits = new StringBuilder();
        for (int i = octal.length(); i < length - 1; i++) {
            digits.append('0');
        }
        digits.append(octal);
        put(header, offset, length - 1, digits.toString().getBytes(StandardCharsets.US_ASCII));
        header[offset + length - 1] = 0;
    }

    private static void pad(OutputStream out, long written) throws IOException {
        int remainder = (int) (written % TAR_BLOCK);
        if (remainder != 0) {
            out.write(new byte[TAR_BLOCK - remainder]);
        }
    }
}
