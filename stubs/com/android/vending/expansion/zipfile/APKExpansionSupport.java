// Stand-in for Google's APK expansion zip library, which no registry serves: finds the app's
// expansion files in its OBB folder.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

    /**
     * main.&lt;mainVersion&gt;.&lt;package&gt;.obb, then patch.&lt;patchVersion&gt;.&lt;package&gt;.obb when
     * patchVersion is above 0; files that are not there are left out.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        List<File> files = new ArrayList<>();
        files.add(new File(ctx.getObbDir(), "main." + mainVersion + "." + ctx.getPackageName() + ".obb"));
        if (patchVersion > 0) {
            files.add(new File(ctx.getObbDir(), "patch." + patchVersion + "." + ctx.getPackageName() + ".obb"));
        }
        return new ZipResourceFile(files);
    }
}
