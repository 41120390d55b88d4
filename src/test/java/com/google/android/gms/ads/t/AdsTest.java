/*
 * Checks three parts of the ad code. First, the container view b_2, built by reflection in the
 * app's context, is measured with and without an ad size and a child. Second, a safe parcel is
 * read into a jl. Third, the provider from o00.a assembles each p00 from three suppliers. set
 * writes a chosen class's private field by reflection.
 */
package com.google.android.gms.ads.t;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Parcel;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.ads.a40;
import com.google.android.gms.internal.ads.d50;
import com.google.android.gms.internal.ads.jl;
import com.google.android.gms.internal.ads.ll;
import com.google.android.gms.internal.ads.o00;
import com.google.android.gms.internal.ads.p00;
import com.google.android.gms.internal.ads.y51;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad view container, ll's parcel reading and o00's provider. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
  /**
   * getDeclaredField sees only fields declared on owner itself, not inherited ones; setAccessible
   * allows private ones to be written.
   */
  static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
    Field f = owner.getDeclaredField(name);
    f.setAccessible(true);
    f.set(target, value);
  }

  /** The container as the ad SDK makes it, in the app's context. */
  static b_2 container() throws Exception {
    Constructor<b_2> c = b_2.class.getDeclaredConstructor(Context.class);
    c.setAccessible(true);
    return c.newInstance(RuntimeEnvironment.getApplication());
  }

  @Test
  public void containerCentresItsChildOrReservesTheAdSize() throws Exception {
    // An UNSPECIFIED spec imposes no limit, so each measure reports the size the container picks
    // for itself.
    int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    b_2 empty = container();
    empty.measure(any, any);
    assertEquals(0, empty.getMeasuredWidth());
    assertEquals(0, empty.getMeasuredHeight());

    set(b_2.class, empty, "a", null);
    empty.measure(any, any);
    assertEquals(0, empty.getMeasuredWidth());

    b_2 sized = container();
    sized.setAdSize(new AdSize(300, 250));
    sized.measure(any, any);
    float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
    // AdSize is in dp, so the expected size is dp × density, rounded: 300 × 250 at density 1, 600
    // × 500 at density 2.
    assertEquals(Math.round(300 * density), sized.getMeasuredWidth());
    assertEquals(Math.round(250 * density), sized.getMeasuredHeight());

    Context context = RuntimeEnvironment.getApplication();
    View child = new View(context);
    child.setMinimumWidth(100);
    child.setMinimumHeight(40);
    sized.addView(child, new android.view.ViewGroup.LayoutParams(100, 40));
    sized.measure(any, any);
    assertEquals(100, sized.getMeasuredWidth());
    sized.layout(0, 0, 300, 250);
    // Laid out at 300 × 250, the 100 × 40 child is centred: left (300 − 100) / 2 = 100, top (250 −
    // 40) / 2 = 105.
    assertEquals(100, child.getLeft());
    assertEquals(105, child.getTop());
    child.setVisibility(View.GONE);
    sized.measure(any, any);
    // A GONE child no longer counts, so the ad size is reserved again.
    assertEquals(Math.round(300 * density), sized.getMeasuredWidth());
  }

  @Test
  public void parcelReadsTheStringAndIntAndSkipsOtherFields() {
    Parcel parcel = Parcel.obtain();
    // A safe-parcel header, then fields 1 (string), 5 (int) and 2 (int); finishObjectHeader writes
    // the total size back into the header.
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeString(parcel, 1, "unit", false);
    SafeParcelWriter.writeInt(parcel, 5, 99);
    SafeParcelWriter.writeInt(parcel, 2, 7);
    SafeParcelWriter.finishObjectHeader(parcel, start);
    parcel.setDataPosition(0);
    jl value = (jl) new ll().createFromParcel(parcel);
    assertEquals("unit", value.a);
    // The int expected in b is field 2's 7, not field 5's 99.
    assertEquals(7, value.b);
    assertEquals(3, new ll().newArray(3).length);
    parcel.recycle();
  }

  @Test
  public void providerBuildsAFreshValueEachTime() {
    y51 first = new y51();
    a40 second = new a40();
    d50 third = new d50();
    o00 provider = o00.a(() -> first, () -> second, () -> third);
    p00 one = (p00) provider.get();
    assertNotSame(one, provider.get());
    assertSame(first, one.a);
    assertSame(second, one.b);
    assertSame(third, one.c);
  }
}
