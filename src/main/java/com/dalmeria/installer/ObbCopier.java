package com.dalmeria.installer;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * APK 分包拷贝器，里面包括 OBB 拷贝到外部存储（SD卡）和 APK 拷贝到缓存目录
 * <p>
 * 拷贝过程是在单独的线程中执行，拷贝的过程状态通过回调接口传递过来，在主线程中使用状态变更
 * 使用方法：
 * <pre>
 *     ObbCopier.getInstance().setListener(listener).startCopy(context, toExternalRoot);
 * </pre>
 */
public class ObbCopier {

    /**
     * Volatile so the double-checked lock in getInstance never hands out a half-built copier.
     */
    private volatile static ObbCopier instance = null; //单例

    ProgressListener listener; //进度的监听器

    /**
     * Written by the copy thread after every chunk and reset only by startCopy.
     */
    long copiedSize = 0; //已拷贝的大小

    long totalSize = 0; //总共要拷贝的大小

    /**
     * Checked by the copy thread before and after each read; clearing it ends the copy after the
     * current chunk.
     */
    volatile boolean copying = false;

    /**
     * Bound to the main looper, so messages from the copy thread are handled on the UI thread.
     */
    Handler handler = new CopyHandler(this, Looper.getMainLooper());

    /**
     * 获取单例的拷贝器，这个方法在多线程上是安全的
     *
     * @return ObbCopier
     */
    public static ObbCopier getInstance() {
        if (instance == null) {
            synchronized (ObbCopier.class) {
                if (instance == null) {
                    instance = new ObbCopier();
                }
            }
        }
        return instance;
    }

    /**
     * 获取所有 assets/sdcard 文件夹的文件 (文件名 - FileHeader ) 关系表
     *
     * @param context Context
     * @return Map
     * @throws ZipException 本 APK 无法作为 zip 读取时
     */
    public static Map indexSdcardAssets(Context context) throws ZipException {
        Map sdcardObbEntryMap = new HashMap();
        ZipFile zip = new ZipFile(context.getApplicationInfo().sourceDir);
        Iterator entries = zip.getFileHeaders().iterator();

        while (entries.hasNext()) {
            FileHeader entry = (FileHeader) entries.next();
            String entryFileName = entry.getFileName();

            if (entryFileName.startsWith("assets/sdcard/")) {
                File sdcardObbfile = new File(entryFileName);
                String sdcardObbfileName = sdcardObbfile.getName();
                sdcardObbEntryMap.put(sdcardObbfileName, entry);
            }
        }

        return sdcardObbEntryMap;
    }

    /**
     * Uses the external cache when storage is mounted or not removable and the external cache dir
     * exists, otherwise the internal cache.
     */
    static String getCacheDirPath(Context context) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir == null || !externalCacheDir.exists()) {
                cachePath = context.getCacheDir().getPath();
            } else {
                cachePath = externalCacheDir.getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        if (cachePath == null) {
            cachePath = "";
        }
        return cachePath;
    }

    /**
     * 注册进度的监听器
     *
     * @param listener ProgressListener
     * @return ObbCopier
     */
    public ObbCopier setListener(ProgressListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 开始拷贝
     *
     * @param context        Context
     * @param toExternalRoot 是否直接拷贝到外部存储根目录
     */
    public void startCopy(Context context, boolean toExternalRoot) {
        if (copying) return;
        copying = true;
        copiedSize = 0;
        totalSize = SizeUtils.getTotalSize(context);
        if (listener != null) {
            listener.onCopyStart(totalSize);
        }
        ObbCopyThread thread = new ObbCopyThread(this, context, toExternalRoot);
        thread.start();
    }

    /**
     * 停止拷贝
     */
    public void stopCopy() {
        // Only clears the flag. The running thread notices it between chunks and reports an empty
        // path when it finishes.
        copying = false;
    }
}
