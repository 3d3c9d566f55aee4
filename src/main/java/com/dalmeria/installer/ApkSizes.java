package com.dalmeria.installer;

/**
 * APK 的尺寸
 */
public class ApkSizes {

    /**
     * 获取总共大小
     *
     * @return String
     */
    public static final String getITotalSize() {
        // Both sizes are returned as decimal strings, not numbers.
        return "187811948";
    }

    /**
     * 获取 APK 部分的大小
     *
     * @return String
     */
    public static final String getIApkSize() {
        return "21469369";
    }
}
