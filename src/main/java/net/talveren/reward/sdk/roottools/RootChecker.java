/*
 * Reports whether an su executable exists in any of a fixed list of system and data directories,
 * judged only by whether a file of that name is present. The log method takes messages but drops
 * them, so the progress messages sent during the check have no visible effect.
 */
package net.talveren.reward.sdk.roottools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RootChecker {
  public static boolean rooted = false;
  private static String LOG_TAG = "GreeReward";

  // Messages are discarded; nothing is written out.
  public static void log(String message)
  {
    if ((message == null) || (message.equals("")))
      return;
  }

  public static boolean hasSuBinary()
  {
    List foundDirs = new ArrayList();
    String binaryName = "su";
    log("Checking for " + binaryName);
    log("Trying second method");
    log("Checking for " + binaryName);
    String[] searchDirs = { "/sbin/", "/system/bin/", "/system/xbin/", "/system/sbin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/", "/data/local/xbin/", "/data/local/bin/", "/vendor/bin/" };
    boolean found = false;
    // Every directory is probed even after a match, so su found in both /sbin/ and /system/xbin/
    // gets both recorded.
    for (String dir : searchDirs)
    {
      // Each directory ends with "/", so "su" is appended as is.
      if (new File(dir + binaryName).exists())
      {
        log("su was found here: " + dir);
        foundDirs.add(dir);
        found = true;
      }
      else
      {
        log("su was NOT found here: " + dir);
      }
    }
    Collections.reverse(foundDirs);
    // True if at least one of the ten paths exists, false when none does.
    return found;
  }
}
