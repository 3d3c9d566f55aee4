/*
 * Robolectric tests of the Unity bridge that check its work through logcat, read back with
 * ShadowLog. The SDK stub logs each interstitial request under "GreeAdsReward" and then reports
 * StartLoading and LoadFailed to the listener. The Unity player stub logs every message it would
 * send under "Unity". The assertions count on each test seeing only its own log entries.
 */
package net.talveren.reward.sdk.unity;

import static org.junit.Assert.*;

import net.talveren.reward.sdk.roottools.RootChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GreeAdsRewardBridgeTest {

    /**
     * Gives the messages logged under the tag, in the order they were logged.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void unityCampaignCodesMapToTheSdkTypes() {
        // Code 4 lies past the four SDK types, and the test expects it to fall back to NONE, as
        // code 0 does.
        for (int code = 0; code <= 4; code++) {
            GreeAdsRewardBridge.showInterstitialForUnity(RuntimeEnvironment.getApplication(), 10, "ad", 20, code, "Ads");
        }
        List<String> requests = logs("GreeAdsReward");
        String[] expected = {"NONE", "NORMAL", "XPROMOTION", "ALL", "NONE"};
        for (int code = 0; code <= 4; code++) {
            assertTrue(requests.get(code), requests.get(code).endsWith("campaign=" + expected[code]));
        }
    }

    @Test
    public void eventsReachTheNamedObjectAndANullNameSendsNothing() {
        // This request alone yields the first two expected events, StartLoading and LoadFailed,
        // from the stub; the listener below then adds the four view events.
        GreeAdsRewardBridge.showInterstitialForUnity(RuntimeEnvironment.getApplication(), 1, "ad", 2, 1, "Ads");
        UnityRewardListener listener = new UnityRewardListener("Ads");
        listener.onGreeAdsRewardInterstitialViewWillAppear();
        listener.onGreeAdsRewardInterstitialViewDidAppear();
        listener.onGreeAdsRewardInterstitialViewWillClose();
        listener.onGreeAdsRewardInterstitialViewDidClose();
        List<String> expected = new ArrayList<>();
        for (String event : new String[]{"StartLoading", "LoadFailed", "ViewWillAppear", "ViewDidAppear", "ViewWillClose", "ViewDidClose"}) {
            expected.add("Ads.onGreeAdsRewardInterstitial" + event + "()");
        }
        assertEquals(expected, logs("Unity"));

        GreeAdsRewardBridge.showInterstitialForUnity(RuntimeEnvironment.getApplication(), 1, "ad", 2, 1, null);
        // 8 = 2 events from the first request + 4 view events + 2 from this request: the listener
        // logs every event but forwards none to Unity when the object name is null.
        assertEquals(6, logs("Unity").size());
        assertEquals(8, logs("GreeAdsRewardListenerForUnity").size());
    }

    @Test
    public void noSuBinaryWhereNoneOfTheFoldersExist() {
        assertFalse(RootChecker.hasSuBinary());
    }
}
