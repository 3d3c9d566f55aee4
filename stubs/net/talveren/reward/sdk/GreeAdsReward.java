// Stand-in for the reward-ad SDK, whose ad service can't be had here. It logs each interstitial
// request with its campaign type and, as no ad is served, reports start-loading then load-failed.
package net.talveren.reward.sdk;

import android.content.Context;

public class GreeAdsReward {
    public enum CampaignType {
        NONE,
        NORMAL,
        XPROMOTION,
        ALL
    }

    public static void showInterstitial(Context context, int channelId, String advertisingId, int rewardId,
                                        CampaignType campaignType, GreeAdsRewardListener listener) {
        GreeRewardUtil.log("GreeAdsReward", "showInterstitial channel=" + channelId + " reward=" + rewardId
                + " campaign=" + campaignType);
        listener.onGreeAdsRewardInterstitialStartLoading();
        listener.onGreeAdsRewardInterstitialLoadFailed();
    }
}
