/*
 * Runs a Runnable on a newly created thread without keeping a reference to the thread.
 */
package com.torveria.musiverse;

public class Utils {
    public static void StartRunnable(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
    }
}
