/*
 * Relays each interstitial lifecycle event from the reward SDK to Unity. Every callback logs its
 * event name, then sends a message of that same name, with an empty argument, to the game object
 * named at construction. A null object name makes the listener log-only, since every send is
 * guarded by a null check.
 */
package net.talveren.reward.sdk.unity;

import com.unity3d.player.UnityPlayer;

import net.talveren.reward.sdk.GreeAdsRewardListener;
import net.talveren.reward.sdk.GreeRewardUtil;

public final class UnityRewardListener
  implements GreeAdsRewardListener
{
  /**
   * Name of the Unity game object that receives the messages; it is set once in the constructor
   * and checked for null before each send.
   */
  private String gameObjectName;
  public UnityRewardListener(String callbackClassName)
  {
    this.gameObjectName = callbackClassName;
  }

  @Override
  public final void onGreeAdsRewardInterstitialLoadFailed()
  {
    GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialLoadFailed");
    if (this.gameObjectName != null)
    {
      // The second argument is the method name Unity calls on the object's scripts, so it must
      // match a method there; the empty string is the argument passed to it.
      UnityPlayer.UnitySendMessage(this.gameObjectName, "onGreeAdsRewardInterstitialLoadFailed", "");
    }
  }

  @Override
  public final void onGreeAdsRewardInterstitialStartLoading()
  {
    GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialStartLoading");
    if (this.gameObjectName != null)
    {
      UnityPlayer.UnitySendMessage(this.gameObjectName, "onGreeAdsRewardInterstitialStartLoading", "");
    }
  }

  @Override
  public final void onGreeAdsRewardInterstitialViewDidAppear()
  {
    GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialViewDidAppear");
    if (this.gameObjectName != null)
    {
      UnityPlayer.UnitySendMessage(this.gameObjectName, "onGreeAdsRewardInterstitialViewDidAppear", "");
    }
  }

  @Override
  public final void onGreeAdsRewardInterstitialViewDidClose()
  {
    GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialViewDidClose");
    if (this.gameObjectName != null)
    {
      UnityPlayer.UnitySendMessage(this.gameObjectName, "onGreeAdsRewardInterstitialViewDidClose", "");
    }
  }

  @Override
  public final void onGreeAdsRewardInterstitialViewWillAppear()
  {
    GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialViewWillAppear");
    if (this.gameObjectName != null)
    {
      UnityPlayer.UnitySendMessage(this.gameObjectName, "onGreeAdsRewardInterstitialViewWillAppear", "");
    }
  }

  @Override
  public final void onGreeAdsRewardInterstitialViewWillClose()
  {
    GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialViewWillClose");
    if (this.gameObjectName != null)
    {
      // Like every callback here, this returns nothing to the SDK; the event reaches Unity only
      // through this message.
      UnityPlayer.UnitySendMessage(this.gameObjectName, "onGreeAdsRewardInterstitialViewWillClose", "");
    }
  }
}
