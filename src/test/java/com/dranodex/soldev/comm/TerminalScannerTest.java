/*
 * Checks TerminalScanner's two jobs: mapping a file name's leading characters to a terminal name,
 * protocol and download set, and scanning a folder tree into per-terminal lists of versioned files
 * plus one list of the rest. The scan results are static and are read back through
 * getVersionedFiles and getNonVersionedFiles, so each scanPath call replaces what the one before
 * it left.
 */
package com.dranodex.soldev.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TerminalScannerTest {

    @Test
    public void detectsTerminalProtocolAndDnSetByPrefix() {
        // CB and CM share one set of values, unknown two-letter prefixes fall back to UNKNOWN, 99,
        // 99, and a one-character name takes the same fallback instead of failing.
        String[][] cases = {
                // file name, terminal, protocol, dnSet
                {"CB00100.bin", "T281", "1", "201"},
                {"CM00100.bin", "T281", "1", "201"},
                {"KF00100.bin", "T222", "2", "205"},
                {"KM00200.tgz", "T224", "1", "201"},
                {"ZZ00100.bin", "UNKNOWN", "99", "99"},
                {"QQ00100.bin", "UNKNOWN", "99", "99"},
                {"C", "UNKNOWN", "99", "99"},
        };
        for (String[] c : cases) {
            // The file name is each assertion's message, so a failure names its row.
            assertEquals(c[0], c[1], TerminalScanner.detectTermName(c[0]));
            assertEquals(c[0], Integer.parseInt(c[2]), TerminalScanner.detectProtocolType(c[0]));
            assertEquals(c[0], Integer.parseInt(c[3]), TerminalScanner.detectDnSetType(c[0]));
        }
    }

    @Test
    public void scanPathSplitsVersionedAndNonVersionedFiles() throws Exception {
        File dir = Files.createTempDirectory("scan").toFile();
        // Two files sit in a subfolder, so the scan is expected to descend; readme.txt is absent
        // from every list the test reads.
        String[] names = {"CB00100.bin", "sub/CM00200.tar.gz", "J700100.tgz", "readme.txt", "sub/other.bin"};
        for (String name : names) {
            File file = new File(dir, name);
            file.getParentFile().mkdirs();
            // Empty files are enough, because the scan sorts them by name alone.
            file.createNewFile();
        }

        assertEquals(2, TerminalScanner.scanPath(dir.getPath()));
        List<String> t281 = TerminalScanner.getVersionedFiles(0);
        // Sorted because the order in which the scan visits folders is not what is checked.
        Collections.sort(t281);
        assertEquals(Arrays.asList(new File(dir, "CB00100.bin").getPath(), new File(dir, "sub/CM00200.tar.gz").getPath()), t281);
        assertEquals(Arrays.asList(new File(dir, "J700100.tgz").getPath()), TerminalScanner.getVersionedFiles(5));
        // An index with no files gives null rather than an empty list.
        assertNull(TerminalScanner.getVersionedFiles(1));
        assertEquals(Arrays.asList(new File(dir, "sub/other.bin").getPath()), TerminalScanner.getNonVersionedFiles());

        new File(dir, "CB00100.bin").delete();
        new File(dir, "sub/CM00200.tar.gz").delete();
        new File(dir, "J700100.tgz").delete();
        // With only readme.txt and sub/other.bin left, the count drops from 2 to 1.
        assertEquals(1, TerminalScanner.scanPath(dir.getPath()));
    }
}
