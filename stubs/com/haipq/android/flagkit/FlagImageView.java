/* Stand-in for a flag image library (not served): shows a plain solid colour told apart per country code. */
package com.haipq.android.flagkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FlagImageView extends ImageView {
    public FlagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountryCode(String countryCode) {
        // Draws a hashed colour where FlagKit draws the country's flag.
        float hue = Math.floorMod(countryCode.hashCode() * 37, 360);
        setImageDrawable(new ColorDrawable(Color.HSVToColor(new float[]{hue, 0.7f, 0.85f})));
        setContentDescription(countryCode);
    }
}
