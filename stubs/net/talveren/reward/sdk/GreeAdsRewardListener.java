// Stand-in for the reward-ad SDK's listener of interstitial events.
package net.talveren.reward.sdk;

public interface GreeAdsRewardListener {
    void onGreeAdsRewardInterstitialStartLoading();

    void onGreeAdsRewardInterstitialLoadFailed();

    void onGreeAdsRewardInterstitialViewWillAppear();

    void onGreeAdsRewardInterstitialViewDidAppear();

    void onGreeAdsRewardInterstitialViewWillClose();

    void onGreeAdsRewardInterstitialViewDidClose();
}
