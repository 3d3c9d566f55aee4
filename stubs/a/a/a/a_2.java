// Stand-in for the obfuscated zip library that the installer reads its own APK with; it hands
// on to java.util.zip.
package a.a.a;

import a.a.a.e.i;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class a_2 {
    private final ZipFile zip;

    public a_2(String path) {
        try {
            zip = new ZipFile(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The archive's entries, in their order in the file. */
    public List<i> a() {
        List<i> entries = new ArrayList<>();
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            entries.add(new i(e.nextElement()));
        }
        return entries;
    }

    public InputStream a(i entry) throws IOException {
        return zip.getInputStream(entry.entry);
    }
}
