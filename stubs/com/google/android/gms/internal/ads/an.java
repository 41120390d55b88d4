// Stand-in for an obfuscated class of the ad SDK that no package serves; the ad service is not
// rebuilt. Logs.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class an {
  public static void b(String message, Throwable error) {
    Log.e("Ads", message, error);
  }
}
