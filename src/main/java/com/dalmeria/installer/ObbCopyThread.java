/*
 * Copies entries out of the app's own installed APK, read as a zip, on a background thread started
 * by ObbCopier.startCopy. It first scans every header: it keeps the last one whose name begins
 * with assets/infoplay and collects all those under assets/sdcard/. It then writes the former to
 * an APK folder in the cache and each of the latter to external storage. Between chunks it reads
 * the owner's copying flag and adds to its copiedSize. After each written chunk it posts message
 * 100 to the owner's main-looper handler, and it ends by posting 101 with a path, or 102 on any
 * exception.
 */
package com.dalmeria.installer;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.dalmeria.common.util.LogRecorder;
import com.dalmeria.common.util.Logger;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ObbCopyThread extends Thread {

    /**
     * Shared with the copier: its copying flag is polled around every read to stop early, its
     * copiedSize is raised here, and its handler receives the messages.
     */
    final ObbCopier owner;

    final Context context;

    /**
     * When true, every sdcard entry goes to the external storage root under its path after
     * assets/sdcard/; when false, obb paths and this app's Android/data paths are redirected to
     * the app's own folders.
     */
    final boolean toExternalRoot;

    ObbCopyThread(ObbCopier owner, Context context, boolean toExternalRoot) {
        super();
        this.owner = owner;
        this.context = context;
        this.toExternalRoot = toExternalRoot;
    }


    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); //把线程设置为后台线程模式
        try {
            FileHeader header;
            // Each read fills at most 16384 bytes, so a 40000-byte entry takes at least three
            // reads, for example 16384, 16384 and 7232, each posting one message 100.
            byte[] buffer = new byte[16384]; //每次最多传输 16kb
            List dataEntries = new ArrayList();

            // sourceDir is the installed APK file, so the data is read from the package itself.
            ZipFile zip = new ZipFile(context.getApplicationInfo().sourceDir);
            Iterator headers;
            FileHeader entry = null;
            // An error while listing is passed on, so a partial list is never copied and the copy
            // ends with 102.
            try {
                headers = zip.getFileHeaders().iterator();
                while (headers.hasNext()) {
                    header = (FileHeader) headers.next();
                    String fileName = header.getFileName();
                    Logger.log("ZipFile", "fileName:", fileName);
                    // The two prefixes are checked in turn, so each header is taken by at most one
                    // branch; a later infoplay match overwrites an earlier one.
                    if (fileName.startsWith("assets/infoplay")) {
                        entry = header;
                    } else if (fileName.startsWith("assets/sdcard/")) {
                        dataEntries.add(header);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            InputStream in;
            RandomAccessFile out;
            String infoplayFilePath = "";
            File file = null;
            Logger.log("CopyObbHelper", "copy infoplay " + entry);

            if (entry != null) {
                LogRecorder.getInstance().record("CopyObbHelper", "copy infoplay");
                // The target is <cache>/APK/infoplay.apk, with the cache folder chosen by
                // ObbCopier.getCacheDirPath; an old copy is deleted first because a "rw"
                // RandomAccessFile does not cut off trailing bytes left by a longer earlier file.
                file = new File(ObbCopier.getCacheDirPath(context) + "/APK", "infoplay.apk");
                if (file.exists()) {
                    file.delete();
                }
                file.getParentFile().mkdirs();

                // This path is what 101 reports, so it stays empty when the APK has no infoplay
                // entry.
                infoplayFilePath = file.getAbsolutePath();
                in = zip.getInputStream(entry);
                out = new RandomAccessFile(file, "rw");

                // The flag is checked before and after each read, so a stopCopy between read and
                // write drops that chunk; a read of -1 ends the entry.
                while (this.owner.copying) {
                    int len = in.read(buffer);
                    if (len <= -1 || !this.owner.copying) break;
                    out.write(buffer, 0, len);
                    // copiedSize accumulates over the infoplay file and every sdcard entry,
                    // counting all bytes written in this run.
                    this.owner.copiedSize = len + this.owner.copiedSize;
                    Logger.log("CopyObbHelper", "infoplay read size:" + len);
                    LogRecorder.getInstance().record("CopyObbHelper", "infoplay read size:" + len);
                    this.owner.handler.obtainMessage(100).sendToTarget();
                }

                in.close();
                out.close();
            }
            Logger.log("CopyObbHelper", "copy obb data");
            LogRecorder.getInstance().record("CopyObbHelper", "copy obb data");
            // Skipped entirely if a stop came during the infoplay copy or nothing lies under
            // assets/sdcard/.
            if (this.owner.copying && !dataEntries.isEmpty()) {
                int index;
                String tempPath;
                // The app's own external data path, in the form it takes inside entry names.
                String baseDir = "Android/data/" + context.getPackageName();
                Iterator dataIterator = dataEntries.iterator();
                while (dataIterator.hasNext() && this.owner.copying) {
                    header = (FileHeader) dataIterator.next();

                    Logger.log("CopyObbHelper", "open filePath:" + header.getFileName());
                    LogRecorder.getInstance().record("CopyObbHelper", "open filePath:" + header.getFileName());
                    in = zip.getInputStream(header);

                    // Example: assets/sdcard/Android/obb/x/main.obb gives tempPath
                    // Android/obb/x/main.obb, which is also the target under the external root
                    // unless redirected below.
                    tempPath = header.getFileName().substring("assets/sdcard/".length());
                    if (!toExternalRoot) {
                        file = new File(Environment.getExternalStorageDirectory(), tempPath);
                        // An entry containing Android/obb/ is flattened to its file name inside
                        // the app's obb folder, so the folder named in the entry is ignored.
                        if (tempPath.contains("Android/obb/")) {
                            file = new File(context.getObbDir(), file.getName());
                        } else if (tempPath.contains(baseDir)) {
                            index = tempPath.indexOf(baseDir);
                            if (index > -1) {
                                String dataPath = tempPath.substring(index + baseDir.length());
                                // Android/data/<pkg>/files/a.dat gives dataPath /files/a.dat; an
                                // entry naming the base folder itself gives an empty dataPath and
                                // keeps the external-root target set above.
                                if (!TextUtils.isEmpty(dataPath)) {
                                    File externalDir = context.getExternalFilesDir("files");
                                    // getExternalFilesDir("files") is <pkg data
                                    // folder>/files/files, so two getParentFile calls reach the
                                    // package's external data folder, to which dataPath is joined.
                                    File dataFile = externalDir.getParentFile().getParentFile();//externalDir为 files 文件
                                    Logger.log("CopyObbHelper", "dataFile: " + dataFile.getAbsolutePath());
                                    Logger.log("CopyObbHelper", "tempPath: " + dataPath);
                                    file = new File(dataFile, dataPath);
                                }
                            }
                        }
                    } else {
                        file = new File(Environment.getExternalStorageDirectory(), tempPath);
                    }

                    // Deleted for the same reason as the infoplay file: "rw" would otherwise keep
                    // stale trailing bytes.
                    if (file.exists()) {
                        file.delete();
                    }
                    Logger.log("CopyObbHelper", "========================================>");
                    Logger.log("CopyObbHelper", "filePath:" + tempPath);
                    Logger.log("CopyObbHelper", "file path:" + file.getAbsolutePath());
                    File parentFile = file.getParentFile();
                    Logger.log("CopyObbHelper", "had parent file:" + parentFile.exists() + ", " + parentFile.getAbsolutePath());

                    // A plain file standing where the parent folder should be is replaced by a
                    // folder. Results of mkdirs are only logged; if the folder is still missing,
                    // opening the file throws and the run ends with 102.
                    if (parentFile.exists()) {
                        if (parentFile.isFile()) {
                            parentFile.delete();
                            parentFile.mkdirs();
                        }
                    } else {
                        boolean result = parentFile.mkdirs();
                        Logger.log("CopyObbHelper", "create parent dir:" + result);
                    }
                    Logger.log("CopyObbHelper", "had parent file after:" + parentFile.exists());
                    Logger.log("<========================================");

                    out = new RandomAccessFile(file, "rw");

                    while (this.owner.copying) {
                        int len = in.read(buffer);
                        if (len <= -1 || !this.owner.copying) break;
                        out.write(buffer, 0, len);
                        this.owner.copiedSize = len + this.owner.copiedSize;
                        Logger.log("CopyObbHelper", "read size:" + len);
                        Logger.log("CopyObbHelper", "mCurrentSize:" + this.owner.copiedSize);
                        Logger.log("CopyObbHelper", "copy obb:" + file.getAbsolutePath());
                        this.owner.handler.obtainMessage(100).sendToTarget();
                    }

                    in.close();
                    out.close();
                    Logger.log("CopyObbHelper", "aaa:" + file.exists());
                }
            }//把obb信息和数据都拷贝到外部存储了
            Logger.log("CopyObbHelper", "333:" + (file != null && file.exists()));
            String filePath;
            // An empty path in 101 means either a stop at some point or no infoplay entry in the
            // APK.
            if (!this.owner.copying) {
                filePath = "";
            } else {
                filePath = infoplayFilePath;
            }
            this.owner.handler.obtainMessage(101, filePath).sendToTarget();
        } catch (Exception e) {
            Log.i("CopyObbHelper", "startCopy", e);
            e.printStackTrace();
            if (!TextUtils.isEmpty(e.toString())) {
                Logger.log("CopyObbHelper", "startCopy Exception:" + e.toString());
                LogRecorder.getInstance().record("CopyObbHelper", "startCopy Exception:" + e.toString());
            }
            // Any failure in listing, opening or copying ends the run here with 102 instead of
            // 101.
            this.owner.handler.obtainMessage(102).sendToTarget();
        }
    }
}
