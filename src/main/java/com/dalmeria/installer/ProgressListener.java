package com.dalmeria.installer;

/**
 * 拷贝进度的监听器，ObbCopier 在开始时调用，CopyHandler 在主线程上转发其余的回调
 */
public interface ProgressListener {

    void onCopyStart(long totalSize);

    void onCopyProgress(long copiedSize, long totalSize);

    /**
     * @param apkPath 拷贝出来的 APK 路径，拷贝被停止时为 ""
     */
    void onCopyEnd(String apkPath);

    void onCopyError();
}
