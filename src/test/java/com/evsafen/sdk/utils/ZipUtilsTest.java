/*
 * Builds an archive with a folder entry and two files with Chinese names, unzips it, and expects
 * both files in the folder. It then lists the entries and checks, through Linux's /proc/self/fd,
 * that no open descriptor still points at the archive.
 */
package com.evsafen.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFolderWithChineseNamesUnzipsWholeAndListingClosesTheArchive() throws Exception {
        File zip = folder.newFile("names.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("docs/"));
            out.closeEntry();
            for (String name : new String[]{"docs/中文.txt", "docs/英文.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        File dest = folder.newFolder("out");
        ZipUtils.unzip(zip, dest.getPath());
        // The folder entry creates no file of its own, so only the two text files are counted.
        assertEquals(2, new File(dest, "docs").list().length);

        // The listing returns three names: the folder entry plus the two files.
        assertEquals(3, ZipUtils.listEntryNames(zip).size());
        List<String> open = new ArrayList<>();
        // Each entry in /proc/self/fd is a symbolic link to whatever that descriptor has open, so
        // this check needs a Linux file system.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                open.add(Files.readSymbolicLink(fd.toPath()).toString());
            } catch (Exception closedMeanwhile) {
                // the listing's own descriptor
            }
        }
        assertFalse(open.contains(zip.getCanonicalPath()));
    }
}
