/*
 * Opens a named entry inside the app's main APK expansion zip, located by the installed version
 * code, and hands its file descriptor range to a MediaPlayer or MediaExtractor. The constructor
 * does the lookup once; a failure there is only logged and leaves the descriptor unset.
 */
package com.torveria.musiverse;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaPlayer;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

public class OpenBundle {
    Context context;
    AssetFileDescriptor desc;

    OpenBundle(Context c, String fileName) {
        context = c;
        ZipResourceFile expansionFile = null;

        try {
            PackageInfo pInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The main file is matched to the installed version code, and 0 is passed as the patch
            // version.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, pInfo.versionCode, 0);
            desc = expansionFile.getAssetFileDescriptor(fileName);

        } catch (Exception e) {
            Log.d("Expansion open exception", "Something went wrong...");
            e.printStackTrace();
        }
    }

    public boolean SetMediaPlayerDataSource(MediaPlayer mp) {
        try {
            // The offset and length select only this entry's bytes within the zip. If construction
            // failed, desc is null and the resulting exception makes this return false.
            mp.setDataSource(desc.getFileDescriptor(), desc.getStartOffset(), desc.getLength());
            return true;
        } catch (Exception e) {
            Log.d("OpenBundle", "Exception while setting Media Player data source");
            e.printStackTrace();
            return false;
        }
    }

    public boolean SetExtractorDataSource(MediaExtractor ext) {
        try {
            ext.setDataSource(desc.getFileDescriptor(), desc.getStartOffset(), desc.getLength());
            return true;
        } catch (Exception e) {
            Log.d("OpenBundle", "Exception while setting Media Extractor data source");
            e.printStackTrace();
            return false;
        }
    }
}
