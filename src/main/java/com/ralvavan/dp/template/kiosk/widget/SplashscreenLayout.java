/*
 * Builds the splash screen in code: a vertical layout centred on the splash drawable as
 * background, holding one white text view with the app's name at size 32, in scaled pixels since
 * setTextSize(float) uses sp.
 */
package com.ralvavan.dp.template.kiosk.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gelish.nailstyle.R;

/**
 * The splash screen: the splash image with the app's name over it.
 */
public class SplashscreenLayout extends LinearLayout {

    public SplashscreenLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.afdptek_splash);

        TextView name = new TextView(context);
        name.setText(R.string.app_name);
        name.setTextColor(Color.WHITE);
        name.setTextSize(32);
        addView(name);
    }
}
