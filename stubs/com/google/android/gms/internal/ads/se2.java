// Stand-in for an obfuscated class of the ad SDK that no package serves; the ad service is not
// rebuilt. Holds the listener, the sizes and the ad unit id of the ad view container.
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class se2 {
  private AdListener listener;
  private AdSize[] sizes;
  private String adUnitId;

  public final void a(AdListener listener) {
    this.listener = listener;
  }

  public final void a(AdSize[] sizes) {
    this.sizes = sizes;
  }

  public final void a(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public final AdListener b() {
    return listener;
  }

  /** The first size, or null with none. */
  public final AdSize c() {
    return sizes == null || sizes.length == 0 ? null : sizes[0];
  }

  public final String e() {
    return adUnitId;
  }
}
