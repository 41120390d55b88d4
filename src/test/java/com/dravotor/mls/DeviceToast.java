package com.dravotor.mls;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's Toast.makeText gives a toast without a view; on a device, an app that targets
 * API 29 or less gets the layout with its text view, which the app reads. This gives it that.
 */
@Implements(Toast.class)
public class DeviceToast extends ShadowToast {
  @Implementation
  protected static Toast makeText(Context context, CharSequence text, int duration) {
    Toast toast = ShadowToast.makeText(context, text, duration);
    // On a device the toast's view is a layout holding one text view with the message, so code
    // that reads that view finds the text here too.
    LinearLayout layout = new LinearLayout(context);
    TextView message = new TextView(context);
    message.setText(text);
    layout.addView(message);
    toast.setView(layout);
    return toast;
  }
}
