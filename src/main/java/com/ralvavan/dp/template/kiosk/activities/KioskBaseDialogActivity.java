/*
 * Provides a base for dialog-style activities that close when touched outside their content and
 * can show a busy state. On phones the busy indicator is the window's indeterminate progress
 * indicator. On tablets it is a translucent light glass pane laid over the R.id.form_content view.
 * Subclasses supply refreshUI, which runs once at creation and again each time setInterfaceEnable
 * changes the interfaceEnable flag.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvavan.utils.DeviceUtils;
import com.gelish.nailstyle.R;

public abstract class KioskBaseDialogActivity extends Activity implements View.OnTouchListener {

    // ///////////////////////
    // Members
    // ///////////////////////

    protected boolean interfaceEnable = true;

    private LinearLayout _glassPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DeviceUtils.getDeviceType(this) != DeviceUtils.DeviceType.TABLET) {
            // The window feature must be requested before any content is set, so it comes ahead of
            // buildUI; tablets skip it and use the glass pane instead.
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }
        buildUI();

        refreshUI();

        setSpinnerVisibility(false);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On Honeycomb and later, a touch that no view consumed, such as one outside the dialog
        // content, closes the activity; the event is always reported as handled.
        super.onTouchEvent(event);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            finish();
        }
        return true;
    }

    protected abstract void refreshUI();

    /**
     * Configure interface for dialog
     */
    protected void buildUI() {

        _glassPane = new LinearLayout(this);
        _glassPane.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        _glassPane.setBackgroundColor(Color.argb(150, 250, 250, 250));
        _glassPane.setGravity(Gravity.CENTER);
        _glassPane.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        _glassPane.setVisibility(View.GONE);

        ProgressBar spinner = new ProgressBar(this);
        spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _glassPane.addView(spinner);

        // Get form container
        ViewGroup formContener = (ViewGroup) findViewById(R.id.form_content);
        // If the current layout has no form_content view, the pane is never attached and showing
        // it on a tablet has no visible effect.
        if (formContener != null) {
            formContener.addView(_glassPane);
            formContener.bringChildToFront(_glassPane);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Closing on touch is suppressed while the interface is disabled; returning false lets the
        // touch continue to the view's own handling.
        if (interfaceEnable) {
            finish();
        }
        return false;
    }

    /**
     * Set interface state
     * 
     * @param value
     */
    protected void setInterfaceEnable(boolean value) {

        interfaceEnable = value;
        refreshUI();
    }

    /**
     * Set visibility of Spinner
     * 
     * @param visibility
     */
    public void setSpinnerVisibility(boolean visibility) {
        if (DeviceUtils.getDeviceType(this) != DeviceUtils.DeviceType.TABLET) {
            setProgressBarIndeterminateVisibility(visibility);
        } else {
            if (visibility) {
                // The spinner is rebuilt each time the pane is shown, so the pane holds exactly
                // one.
                _glassPane.removeAllViews();
                ProgressBar spinner = new ProgressBar(this);
                spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                _glassPane.addView(spinner);
                _glassPane.setVisibility(View.VISIBLE);
            } else if (_glassPane != null) {
                _glassPane.setVisibility(View.GONE);
            }
        }
    }
}
