/*
 * Rebuilds a jl from a parcel in SafeParcelReader's header-tagged format, reading field 1 as a
 * String and field 2 as an int and skipping any other field id. newArray returns a jl array of the
 * requested length.
 */
package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ll implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int number = 0;
        String text = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Fields may arrive in any order; an absent field keeps null or 0, and a repeated id keeps
        // its last value.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    text = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    number = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Called after the loop with the end position.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new jl(text, number);
    }

    @Override
    public final Object[] newArray(int i) {
        return new jl[i];
    }
}
