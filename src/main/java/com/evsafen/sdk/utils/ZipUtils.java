/*
 * Packs files and directory trees into zip archives and extracts or lists them, passing entry
 * names through a character mapping between GB2312 and ISO-8859-1. addToZip recurses through
 * directories, joining names with the file separator and copying each file through a 1 MB buffer;
 * the zipping methods put each source at the archive root. Extraction creates the destination,
 * maps each entry name the way getEntryName does, and refuses any entry whose canonical path
 * leaves the destination before copying it. Directory entries are skipped while extracting because
 * file paths create their own parent folders.
 */
package com.evsafen.sdk.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * 1 MB, used both for the buffered streams and for each copy buffer.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    public static void zipFiles(Collection<File> srcFiles, File zipFile) throws IOException {
        ZipOutputStream out =
                new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER_SIZE));
        for (File srcFile : srcFiles) {
            // An empty base name puts each source at the archive root.
            addToZip(srcFile, out, "");
        }
        out.close();
    }

    public static void zipFilesWithComment(
            Collection<File> srcFiles, File zipFile, String comment) throws IOException {
        ZipOutputStream out =
                new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER_SIZE));
        for (File srcFile : srcFiles) {
            addToZip(srcFile, out, "");
        }
        // The archive comment is written when the stream finishes, so it is set before close.
        out.setComment(comment);
        out.close();
    }

    public static void unzip(File zipFile, String dest) throws ZipException, IOException {
        int BUFFER = BUFFER_SIZE;
        File file;
        File destDirectory = new File(dest);
        if (!destDirectory.exists()) {
            destDirectory.mkdirs();
        }
        ZipFile zfile = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> zList = zfile.entries();
        ZipEntry ze = null;
        byte[] buf = new byte[BUFFER];
        // Canonical form with a trailing separator, so a sibling such as dest2 doesn't pass the
        // prefix test for dest.
        String destPath = destDirectory.getCanonicalPath() + File.separator;
        while (zList.hasMoreElements()) {
            ze = zList.nextElement();
            InputStream is = zfile.getInputStream(ze);
            // Built from dest as given; only the check below uses canonical paths.
            String newFileName = dest + File.separator + ze.getName();
            // The name is mapped as in getEntryName, the reverse of the mapping used in addToZip.
            newFileName = new String(newFileName.getBytes("GB2312"), "8859_1");
            file = new File(newFileName);
            // reject entries that would be written outside the destination directory
            if (!file.getCanonicalPath().startsWith(destPath)) {
                is.close();
                zfile.close();
                throw new ZipException("Entry outside destination: " + ze.getName());
            }
            // will not unzip a ZipEntry names end with File.separator: the files in it make its folders
            if (ze.isDirectory()) {
                is.close();
                continue;
            }
            if (!file.exists()) {
                // Missing parent folders are made first, since an archive may list files without
                // their directory entries.
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                file.createNewFile();
            }
            // An existing file is overwritten from the start.
            OutputStream os = new FileOutputStream(file);
            int readLen = 0;
            // Copies until read returns -1 at the end of the entry.
            while ((readLen = is.read(buf)) > 0) {
                os.write(buf, 0, readLen);
            }
            is.close();
            os.close();
        }
        zfile.close();
    }

    public static ArrayList<File> unzipMatching(File zipFile, String dest, String match)
            throws ZipException, IOException {
        ArrayList<File> result = new ArrayList<File>();
        int BUFFER = BUFFER_SIZE;
        File file;
        File destDirectory = new File(dest);
        if (!destDirectory.exists()) {
            // mkdir creates only dest itself, so its parent must already exist.
            destDirectory.mkdir();
        }
        ZipFile zfile = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> zList = zfile.entries();
        ZipEntry ze = null;
        byte[] buf = new byte[BUFFER];
        String destPath = destDirectory.getCanonicalPath() + File.separator;
        while (zList.hasMoreElements()) {
            ze = zList.nextElement();
            // Substring test on the raw entry name, before the name mapping.
            if (!ze.getName().contains(match)) continue;
            InputStream is = zfile.getInputStream(ze);
            String newFileName = dest + File.separator + ze.getName();
            newFileName = new String(newFileName.getBytes("GB2312"), "8859_1");
            file = new File(newFileName);
            // reject entries that would be written outside the destination directory
            if (!file.getCanonicalPath().startsWith(destPath)) {
                is.close();
                zfile.close();
                throw new ZipException("Entry outside destination: " + ze.getName());
            }
            // will not unzip a ZipEntry names end with File.separator: the files in it make its folders
            if (ze.isDirectory()) {
                is.close();
                continue;
            }
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                file.createNewFile();
            }
            OutputStream os = new FileOutputStream(file);
            int readLen = 0;
            while ((readLen = is.read(buf)) > 0) {
                os.write(buf, 0, readLen);
            }
            is.close();
            os.close();
            // Only written files are returned, in archive order; skipped directories and
            // non-matching entries are left out.
            result.add(file);
        }
        zfile.close();
        return result;
    }

    public static ArrayList<String> listEntryNames(File zipFile) throws ZipException, IOException {
        ArrayList<String> names = new ArrayList<String>();
        for (Enumeration<?> entries = entries2(zipFile); entries.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            // Reverses the getEntryName mapping: the Latin-1 chars turn back into GB2312 bytes,
            // which decode to the original name for characters GB2312 can encode.
            names.add(new String(getEntryName(entry).getBytes("8859_1"), "GB2312"));
        }
        return names;
    }

    public static Enumeration<?> entries2(File zipFile) throws ZipException, IOException {
        ZipFile zipfile = new ZipFile(zipFile);
        // the entries are read out before the file is closed
        try {
            // Copies every entry into a list before the finally block closes the file, so the
            // returned enumeration stays usable afterwards.
            return Collections.enumeration(Collections.list(zipfile.entries()));
        } finally {
            zipfile.close();
        }
    }

    public static String getEntryComment(ZipEntry entry) throws UnsupportedEncodingException {
        // getComment gives null for an entry without a comment, which makes this throw a
        // NullPointerException.
        return new String(entry.getComment().getBytes("GB2312"), "8859_1");
    }

    public static String getEntryName(ZipEntry entry) throws UnsupportedEncodingException {
        // Each char is encoded to GB2312 bytes and each byte becomes one Latin-1 char, so a
        // two-byte GB2312 character turns into two chars.
        return new String(entry.getName().getBytes("GB2312"), "8859_1");
    }

    private static void addToZip(File srcFile, ZipOutputStream out, String baseDirName)
            throws FileNotFoundException, IOException {
        // At the root the name is just the file name; deeper down it is base, separator and name,
        // e.g. logs holding a.txt gives logs/a.txt where the separator is a slash.
        String entryName = baseDirName + (baseDirName.trim().length() == 0 ? "" : File.separator) + srcFile.getName();
        // Each char becomes its Latin-1 byte and the bytes are decoded as GB2312, the reverse of
        // getEntryName; chars outside Latin-1 become '?' bytes first.
        entryName = new String(entryName.getBytes("8859_1"), "GB2312");
        if (!srcFile.isDirectory()) {
            byte[] buf = new byte[BUFFER_SIZE];
            BufferedInputStream origin = new BufferedInputStream(new FileInputStream(srcFile), BUFFER_SIZE);
            ZipEntry ze = new ZipEntry(entryName);
            out.putNextEntry(ze);
            int len;
            while ((len = origin.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            origin.close();
            out.flush();
            out.closeEntry();
        } else {
            // Directories get no entry of their own, so an empty directory leaves nothing in the
            // archive.
            File[] fs = srcFile.listFiles();
            for (File f : fs) {
                addToZip(f, out, entryName);
            }
        }
    }
}
