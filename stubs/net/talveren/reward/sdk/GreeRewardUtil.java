// Stand-in for the reward-ad SDK's logger: writes to logcat.
package net.talveren.reward.sdk;

import android.util.Log;

public class GreeRewardUtil {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
