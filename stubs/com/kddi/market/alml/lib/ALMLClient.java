// Stand-in for the au Market licence client, whose licence server can't be had here. It binds,
// and refuses every authorization: result 0 with an apassStatus that is not 1 (licensed).
package com.kddi.market.alml.lib;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ALMLClient {
    private static final String TAG = "ALMLClient";
    private static final int STATUS_NOT_LICENSED = 2;

    public interface IALMLClientCallback {
        void onAuthorizeLicenseResult(int resultCode, String arg1, String arg2, Map<String, Object> resultInfo);
    }

    public int bind(Context context) {
        Log.i(TAG, "bind");
        return 0;
    }

    public void authorizeLicense(String packageName, IALMLClientCallback callback, long cacheSeconds, String key) {
        Log.i(TAG, "authorizeLicense " + packageName + ": not licensed");
        Map<String, Object> resultInfo = new HashMap<>();
        resultInfo.put("apassStatus", STATUS_NOT_LICENSED);
        callback.onAuthorizeLicenseResult(0, null, null, resultInfo);
    }

    public void clearCache(Context context) {
        Log.i(TAG, "clearCache");
    }

    public void unbind() {
        Log.i(TAG, "unbind");
    }
}
