// Stand-in for an obfuscated class of the ad SDK that no package serves; the ad service is not
// rebuilt. A dependency that p00 is built from.
package com.google.android.gms.internal.ads;

public class y51 {
}
