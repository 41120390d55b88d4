/*
 * Binder interface with five methods returning an IObjectWrapper, a Uri, two ints from getHeight
 * and getWidth, and a double.
 */
package com.google.android.gms.internal.ads;

import android.net.Uri;
import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface l1 extends IInterface {
    IObjectWrapper S1();

    Uri d0();

    int getHeight();

    int getWidth();

    double i0();
}
