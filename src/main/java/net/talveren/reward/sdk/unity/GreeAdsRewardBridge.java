/*
 * Gives Unity code a static entry point that takes the campaign type as a plain int. It maps that
 * int to a GreeAdsReward.CampaignType and shows an interstitial whose callbacks are forwarded to a
 * named Unity object through UnityRewardListener.
 */
package net.talveren.reward.sdk.unity;

import android.content.Context;

import net.talveren.reward.sdk.GreeAdsReward;

public class GreeAdsRewardBridge extends GreeAdsReward {

  public static void showInterstitialForUnity(Context context,
      int channelId, String advertisingId, int rewardId,
      int campaignCode, String callbackClassName) {
    GreeAdsReward.CampaignType campaignType;
    UnityRewardListener unityAdsRewardListener = new UnityRewardListener(callbackClassName);
    // Codes 1 to 3 pick NORMAL, XPROMOTION and ALL; any other value, such as 0 or 4, falls back to
    // NONE instead of failing.
    switch (campaignCode) {
      case 1:
        campaignType = GreeAdsReward.CampaignType.NORMAL;
        break;
      case 2:
        campaignType = GreeAdsReward.CampaignType.XPROMOTION;
        break;
      case 3:
        campaignType = GreeAdsReward.CampaignType.ALL;
        break;
      default:
        campaignType = GreeAdsReward.CampaignType.NONE;
        break;
    }
    GreeAdsReward.showInterstitial(context, channelId, advertisingId, rewardId, campaignType, unityAdsRewardListener);
  }
}
