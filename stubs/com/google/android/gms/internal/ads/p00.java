// Stand-in for an obfuscated class of the ad SDK that no package serves; the ad service is not
// rebuilt. Built from its three dependencies.
package com.google.android.gms.internal.ads;

public final class p00 {
  public final y51 a;
  public final a40 b;
  public final d50 c;

  public p00(y51 a, a40 b, d50 c) {
    this.a = a;
    this.b = b;
    this.c = c;
  }
}
