package net.talveren.reward.sdk.unity;

import com.unity3d.player.UnityPlayer;

import net.talveren.reward.sdk.GreeAdsRewardListener;
import net.talveren.reward.sdk.GreeRewardUtil;

/**
 * Forwards each interstitial event to a Unity game object by name, with an empty message argument.
 */
public final class UnityRewardListener
  implements GreeAdsRewardListener
{
  private String gameObjectName;
  /**
   * A null name turns off all forwarding, but each event is still logged.
   */
  public UnityRewardListener(String callbackClassName)
  {
    this.gameObjectName = callbackClassName;
  }

  @Override
  public final void onGreeAdsRewardInterstitialLoadFailed()
  {
    GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialLoadFailed");
    String str = this.gameObjectName;
    // With no game object name, the event is only logged.
    if (str != null)
    {
      // Unity calls the method with exactly this name on the named object, so renaming either side
      // stops the callback arriving.
      UnityPlayer.UnitySendMessage(str, "onGreeAdsRewardInterstitialLoadFailed", "");
      return;
    }
  }

  @Override
  public final void onGreeAdsRewardInterstitialStartLoading()
  {
    GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialStartLoading");
    String str = this.gameObjectName;
    if (str != null)
    {
      UnityPlayer.UnitySendMessage(str, "onGreeAdsRewardInterstitialStartLoading", "");
      return;
    }
  }

  @Override
  public final void onGreeAdsRewardInterstitialViewDidAppear()
  {
    GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialViewDidAppear");
    String str = this.gameObjectName;
    if (str != null)
    {
      UnityPlayer.UnitySendMessage(str, "onGreeAdsRewardInterstitialViewDidAppear", "");
      return;
    }
  }

  @Override
  public final void onGreeAdsRewardInterstitialViewDidClose()
  {
    GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialViewDidClose");
    String str = this.gameObjectName;
    if (str != null)
    {
      UnityPlayer.UnitySendMessage(str, "onGreeAdsRewardInterstitialViewDidClose", "");
      return;
    }
  }

  @Override
  public final void onGreeAdsRewardInterstitialViewWillAppear()
  {
    GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialViewWillAppear");
    String str = this.gameObjectName;
    if (str != null)
    {
      UnityPlayer.UnitySendMessage(str, "onGreeAdsRewardInterstitialViewWillAppear", "");
      return;
    }
  }

  @Override
  public final void onGreeAdsRewardInterstitialViewWillClose()
  {
    GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialViewWillClose");
    String str = this.gameObjectName;
    if (str != null)
    {
      UnityPlayer.UnitySendMessage(str, "onGreeAdsRewardInterstitialViewWillClose", "");
      return;
    }
  }
}
