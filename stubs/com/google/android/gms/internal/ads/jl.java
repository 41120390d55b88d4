// Stand-in for an obfuscated class of the ad SDK that no package serves; the ad service is not
// rebuilt. A parcelable value of a string and an int, which ll reads.
package com.google.android.gms.internal.ads;

public final class jl {
  public final String a;
  public final int b;

  public jl(String a, int b) {
    this.a = a;
    this.b = b;
  }
}
