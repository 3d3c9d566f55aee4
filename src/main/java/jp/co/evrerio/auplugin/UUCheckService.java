/*
 * A started service that, when a network is connected, either fetches a per-app key from a check
 * server or reports once per calendar day, then stops itself. onStartCommand picks the path from
 * the key stored by UUCheckUtils. A missing or malformed key triggers a fetch; a valid key
 * triggers a send unless today's date is already recorded. Both requests run on a new thread
 * through UUCheckUtils.sendByGet, and that thread calls stopSelf when it ends.
 */
package jp.co.evrerio.auplugin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class UUCheckService extends Service {
    /**
     * withServer keeps only the part from "/api/" onward when a server override is set, so these
     * paths must contain "/api/".
     */
    private final String URL_GET = "http://check-server.example/api/01_key.php";
    private final String URL_SEND = "http://check-server.example/api/11_run.php";
    private final String PARAM_APP_ID = "?appid=";
    private final String PARAM_USER_ID = "&userid=";

    public UUCheckService() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if(isConnected(getApplicationContext())) {
            String uukey = UUCheckUtils.getUUKey(getApplicationContext());
            if(uukey == null) {
                // Produces URL_GET followed by "?appid=" and the package name; the send URL below
                // adds "&userid=" and the key.
                getUUKey(withServer(URL_GET) + PARAM_APP_ID + getPackageName() );
            } else {
                if(UUCheckUtils.isUUKeyCorrect(uukey)) {
                    if(UUCheckUtils.isSendUUKeyExecutedToday(getApplicationContext())) {
                        stopSelf();
                    } else {
                        sendUUCheck(withServer(URL_SEND) + PARAM_APP_ID + getPackageName() + PARAM_USER_ID + uukey);
                    }
                } else {
                    getUUKey(withServer(URL_GET) + PARAM_APP_ID + getPackageName());
                }
            }
        } else {
            stopSelf();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart this service
        // until the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only used by starting it.
        return null;
    }

    /**
     * PREF_UUCHECK_SERVER, when set, takes the place of the fixed server in the URLs.
     */
    private String withServer(String url) {
        String server = PreferenceManager.getDefaultSharedPreferences(this).getString(UUCheckUtils.PREF_UUCHECK_SERVER, null);
        return server == null ? url : server + url.substring(url.indexOf("/api/"));
    }

    private void getUUKey(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String uukey = UUCheckUtils.sendByGet(url);
                // A failed request or malformed reply leaves the stored key unchanged, so the next
                // start tries the fetch again.
                if(UUCheckUtils.isUUKeyCorrect(uukey)) {
                    UUCheckUtils.setUUKey(getApplicationContext(), uukey);
                }
                stopSelf();
            }
        }).start();
    }

    private void sendUUCheck(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // null means the request failed or the server refused it, so today is not recorded.
                if(UUCheckUtils.sendByGet(url) != null) {
                    UUCheckUtils.setSendUUKeyLastDate(getApplicationContext());
                }
                stopSelf();
            }
        }).start();
    }


    public static boolean isConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connManager.getActiveNetworkInfo();
        // No active network means false, and the service stops without any request.
        return network == null ? false : network.isConnected();
    }

    public static Boolean isExistApp(String pkgName, PackageManager pm) {
        try {
            // Flags 0 request only the basic package info; the lookup only tests existence, and
            // NameNotFoundException maps to false.
            pm.getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
