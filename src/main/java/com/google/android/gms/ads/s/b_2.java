/*
 * Declares two methods with no arguments, returning an int and a String.
 */
package com.google.android.gms.ads.s;

public interface b_2 {
    int H();

    String m();
}
