package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.l.b_2;

public final class ll implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Defaults stay in effect for fields absent from the parcel: 0 and null.
        int i = 0;
        String str = null;
        int b = b_2.b(parcel);
        while (parcel.dataPosition() < b) {
            int a = b_2.a(parcel);
            switch (b_2.a(a)) {
                case 1:
                    str = b_2.d(parcel, a);
                    break;
                case 2:
                    i = b_2.k(parcel, a);
                    break;
                default:
                    b_2.n(parcel, a);
                    break;
            }
        }
        // Called after the loop with the end position b.
        b_2.g(parcel, b);
        return new jl(str, i);
    }

    @Override
    public final Object[] newArray(int i) {
        return new jl[i];
    }
}
