// Stand-in for an obfuscated class of the ad SDK that no package serves; the ad service is not
// rebuilt. Hands each call on to the SDK's SafeParcelReader.
package com.google.android.gms.common.internal.l;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class b_2 {
  /** Validates the object header and returns the end position of the object. */
  public static int b(Parcel parcel) {
    return SafeParcelReader.validateObjectHeader(parcel);
  }

  /** Reads a field header. */
  public static int a(Parcel parcel) {
    return SafeParcelReader.readHeader(parcel);
  }

  /** The field id of a field header. */
  public static int a(int header) {
    return SafeParcelReader.getFieldId(header);
  }

  public static String d(Parcel parcel, int header) {
    return SafeParcelReader.createString(parcel, header);
  }

  public static int k(Parcel parcel, int header) {
    return SafeParcelReader.readInt(parcel, header);
  }

  public static void n(Parcel parcel, int header) {
    SafeParcelReader.skipUnknownField(parcel, header);
  }

  /** Checks that reading ended at the object's end. */
  public static void g(Parcel parcel, int end) {
    SafeParcelReader.ensureAtEnd(parcel, end);
  }
}
