/*
 * Declares eight void methods, one taking a b_2 and one an int.
 */
package com.google.android.gms.ads.s;

public interface c_2 {
    void A();

    void X();

    void Y();

    void a(b_2 p0);

    void a0();

    void b(int p0);

    void c0();

    void y();
}
