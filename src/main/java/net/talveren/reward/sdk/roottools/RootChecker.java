package net.talveren.reward.sdk.roottools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RootChecker {
  public static boolean rooted = false;
  private static String LOG_TAG = "GreeReward";

  // Messages are discarded; nothing is written out.
  public static void log(String paramString)
  {
    if ((paramString == null) || (paramString.equals("")))
      return;
  }

  /**
   * Returns true if a file named su exists under any of the listed directories. Every directory is
   * still checked after a hit, so each one gets logged.
   */
  public static boolean hasSuBinary()
  {
    List localList = new ArrayList();
    String str = "su";
    log("Checking for " + str);
    log("Trying second method");
    log("Checking for " + str);
    String[] arrayOfString1 = { "/sbin/", "/system/bin/", "/system/xbin/", "/system/sbin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/", "/data/local/xbin/", "/data/local/bin/", "/vendor/bin/" };
    boolean bool1 = false;
    String[] arrayOfString2 = arrayOfString1;
    int i = arrayOfString2.length;
    int j = 0;
    while (j < i)
    {
      String str1 = arrayOfString2[j];
      // Each directory ends with "/", so "su" is appended as is.
      if (new File(str1 + str).exists())
      {
        log("su was found here: " + str1);
        localList.add(str1);
        bool1 = true;
      }
      else
      {
        log("su was NOT found here: " + str1);
      }
      j++;
    }
    Collections.reverse(localList);
    return bool1;
  }
}
