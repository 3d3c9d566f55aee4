/*
 * Returns the total copy size as a long parsed from ApkSizes' string.
 */
package com.dalmeria.installer;

import android.content.Context;

public class SizeUtils {

    /**
     * 获取要拷贝的总大小（APK 和数据一起计算）
     */
    public static long getTotalSize(Context context) {
        return Long.parseLong(ApkSizes.getITotalSize());
    }
}
