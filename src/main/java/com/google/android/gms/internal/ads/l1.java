package com.google.android.gms.internal.ads;

import android.net.Uri;
import android.os.IInterface;

/**
 * Binder interface exposing a URI, integer width and height, and a double.
 */
public interface l1 extends IInterface {
    c.a.b.a.b.a_2 S1();

    Uri d0();

    int getHeight();

    int getWidth();

    double i0();
}
