/*
 * Holds seven public int constants, s1 to s7, whose values rise by one each.
 */
package com.google.android.gms.ads.q;

public final class a_2 {
    public static final int s1 = 2131492892;
    public static final int s2 = 2131492893;
    public static final int s3 = 2131492894;
    public static final int s4 = 2131492895;
    public static final int s5 = 2131492896;
    public static final int s6 = 2131492897;
    public static final int s7 = 2131492898;
}
