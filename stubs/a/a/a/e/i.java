// Stand-in for the obfuscated zip library's entry: h() is the entry's name.
package a.a.a.e;

import java.util.zip.ZipEntry;

public class i {
    public final ZipEntry entry;

    public i(ZipEntry entry) {
        this.entry = entry;
    }

    public String h() {
        return entry.getName();
    }
}
