/*
 * Restarts the stored mainActivity by finishing it and starting its own launching intent again
 * with animations suppressed, or logs an error when mainActivity was never set.
 */
package com.xm.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Restart {
  public static Activity mainActivity = null;
  public static void Restart() {
    if (mainActivity != null) {
      Intent intent = mainActivity.getIntent();
      mainActivity.overridePendingTransition(0, 0);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      mainActivity.finish();
      mainActivity.overridePendingTransition(0, 0);
      mainActivity.startActivity(intent);
    } else {
      Log.e("Restart", "Activity restart failed. main activity not found.");
    }
  }
}
