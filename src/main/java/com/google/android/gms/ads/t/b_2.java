/*
 * A ViewGroup that sizes and centres its first child. It keeps an se2 instance created in the
 * constructor, and the getters and setters for ad listener, ad size and ad unit id all go to that
 * instance.
 */
package com.google.android.gms.ads.t;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.internal.ads.an;
import com.google.android.gms.internal.ads.se2;

/**
 * Ad container that centers its first child and falls back to the ad size when there is no visible child.
 */
public final class b_2 extends ViewGroup {

    private se2 a;

    public final AdListener getAdListener() {
        return a.b();
    }

    public final AdSize getAdSize() {
        return a.c();
    }

    public final String getAdUnitId() {
        return a.e();
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child != null && child.getVisibility() != GONE) {
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Centring example: a 300-pixel-wide box with a 250-pixel child gets a left edge of
            // 25, and an odd remainder rounds down.
            int childLeft = ((r - l) - childWidth) / 2;
            int childTop = ((b - t) - childHeight) / 2;
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth;
        int measuredHeight;
        View child = getChildAt(0);
        // With no visible child the size comes from getAdSize. A NullPointerException there is
        // caught and passed to an.b, and a missing size measures as 0 by 0.
        if (child == null || child.getVisibility() == GONE) {
            AdSize adSize = null;
            try {
                adSize = getAdSize();
            } catch (NullPointerException e1) {
                an.b("Unable to retrieve ad size.", e1);
            }
            if (adSize != null) {
                Context context = getContext();
                measuredWidth = adSize.getWidthInPixels(context);
                measuredHeight = adSize.getHeightInPixels(context);
            } else {
                measuredWidth = 0;
                measuredHeight = 0;
            }
        } else {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            measuredWidth = child.getMeasuredWidth();
            measuredHeight = child.getMeasuredHeight();
        }
        // Each dimension is raised to the suggested minimum, then fitted to the parent's measure
        // spec by resolveSize.
        setMeasuredDimension(resolveSize(Math.max(measuredWidth, getSuggestedMinimumWidth()), widthMeasureSpec), resolveSize(Math.max(measuredHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    public final void setAdListener(AdListener adListener) {
        a.a(adListener);
    }

    public final void setAdSize(AdSize adSize) {
        // The single size is wrapped in a one-element array.
        a.a(new AdSize[]{adSize});
    }

    public final void setAdUnitId(String adUnitId) {
        a.a(adUnitId);
    }

    /**
     * The constructor is protected in a final class, so only code in this package can construct
     * it.
     */
    protected b_2(Context context) {
        super(context);
        a = new se2();
    }
}
