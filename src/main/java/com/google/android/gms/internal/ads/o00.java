/*
 * Holds three xu1 providers, and on each get call builds a fresh p00 from one get result of each
 * provider, in constructor order; the constructor is private, so instances come from the static
 * factory.
 */
package com.google.android.gms.internal.ads;

public final class o00 implements pu1 {
    private final xu1<y51> a;
    private final xu1<a40> b;
    private final xu1<d50> c;

    private o00(xu1<y51> firstProvider, xu1<a40> secondProvider, xu1<d50> thirdProvider) {
        this.a = firstProvider;
        this.b = secondProvider;
        this.c = thirdProvider;
    }

    public static o00 a(xu1<y51> firstProvider, xu1<a40> secondProvider, xu1<d50> thirdProvider) {
        return new o00(firstProvider, secondProvider, thirdProvider);
    }

    @Override
	public final Object get() {
        return new p00(this.a.get(), this.b.get(), this.c.get());
    }
}
