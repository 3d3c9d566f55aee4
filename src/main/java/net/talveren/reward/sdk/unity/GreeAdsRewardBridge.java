package net.talveren.reward.sdk.unity;

import android.content.Context;

import net.talveren.reward.sdk.GreeAdsReward;

public class GreeAdsRewardBridge extends GreeAdsReward {

  public static void showInterstitialForUnity(Context paramContext,
      int channelId, String advertisingId, int reward_id,
      int campain_type, String callbackClassName) {
    GreeAdsReward.CampaignType ct;
    // A new listener is made for each call, so this interstitial's events go only to the object
    // named here.
    UnityRewardListener unityAdsRewardListener = new UnityRewardListener(callbackClassName);
    // Maps the integer code from Unity: 1 normal, 2 cross-promotion, 3 all. Any other value,
    // including 0, becomes NONE instead of raising an error.
    switch (campain_type) {
      case 1:
        ct = GreeAdsReward.CampaignType.NORMAL;
        break;
      case 2:
        ct = GreeAdsReward.CampaignType.XPROMOTION;
        break;
      case 3:
        ct = GreeAdsReward.CampaignType.ALL;
        break;
      default:
        ct = GreeAdsReward.CampaignType.NONE;
        break;
    }
    GreeAdsReward.showInterstitial(paramContext, channelId, advertisingId, reward_id, ct, unityAdsRewardListener);
  }
}
