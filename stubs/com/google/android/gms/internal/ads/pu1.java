// Stand-in for an obfuscated class of the ad SDK that no package serves; the ad service is not
// rebuilt. A provider.
package com.google.android.gms.internal.ads;

public interface pu1 {
  Object get();
}
