// Stand-in for Google's APK expansion zip library: the stored entries of the expansion files,
// each opened as a descriptor over its own bytes inside the zip.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZipResourceFile {

    private static class Entry {
        final File file;
        final long offset;
        final long length;

        Entry(File file, long offset, long length) {
            this.file = file;
            this.offset = offset;
            this.length = length;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();

    /** A later file's entries take the place of an earlier one's under the same name. */
    ZipResourceFile(List<File> files) throws IOException {
        for (File file : files) {
            if (!file.isFile()) continue;
            try (ZipFile zip = ZipFile.builder().setFile(file).get()) {
                for (Enumeration<ZipArchiveEntry> e = zip.getEntries(); e.hasMoreElements(); ) {
                    ZipArchiveEntry entry = e.nextElement();
                    // Only a stored entry's bytes can be read in place.
                    if (entry.getMethod() == ZipArchiveEntry.STORED) {
                        entries.put(entry.getName(), new Entry(file, entry.getDataOffset(), entry.getSize()));
                    }
                }
            }
        }
    }

    /** null when no expansion file holds the name as a stored entry. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
        Entry entry = entries.get(assetPath);
        if (entry == null) return null;
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, entry.offset, entry.length);
    }
}
