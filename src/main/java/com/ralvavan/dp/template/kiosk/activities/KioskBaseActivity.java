/*
 * Provides a base screen for kiosk activities. Every content view set by a subclass is wrapped in
 * a full-screen frame with the app background, and a translucent black glass pane is laid over the
 * window's decor view. While the shared TouchLocker reports a lock, the pane shows a spinner and
 * swallows all touches. The activity registers itself as the locker's listener on create and
 * resume, and removes itself on destroy. It also starts the login and subscription activities for
 * a result and routes their outcomes to overridable hooks for linked, unlinked and restored
 * accounts.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.subscription.KioskSubscribeActivity;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;
import com.gelish.nailstyle.R;

/**
 * Subclasses must call setContentView only after super.onCreate, because the containers it fills
 * are created by buildUI there and are null before that.
 */
public abstract class KioskBaseActivity extends SherlockActivity implements TouchLocker.TouchLockListener {

    // /////////
    // Defines
    // /////////

    public static final int SECTION_ID_STORE = 0x46;
    public static final int SECTION_ID_LIBRARY = 0x47;
    public static final int SECTION_ID_WEB = 0x48;
    public static final int SECTION_ID_ACCOUNT = 0x49;
    public static final int SECTION_ID_SUBSCRIPTION = 0x4A;

    // /////////
    // Members
    // /////////

    protected int _currentTabID;

    private FrameLayout _globalContainer;
    private LinearLayout _interfaceContainer;
    private LinearLayout _glassPaneLayout;
    /**
     * Fixed view id that lets setContentView find and remove a pane added by an earlier call, so
     * the decor view holds a single glass pane.
     */
    private static final int GLASSPANE_ID = 0x409;

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells login results from
     * subscription results by them.
     */
    public static final int REQUEST_LOGIN = 0x43;
    public static final int REQUEST_SUBSCRIPTION = 0x44;

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "kioskBaseActivity";

    // /////////////////////
    // Activity Management
    // /////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lock count is reset, and then this activity becomes the single listener, so the
        // newest created activity starts unlocked. Later lock changes go to the last resumed one.
        TouchLocker.getInstance().resetLockCount();
        TouchLocker.getInstance().setListener(this);

        buildUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registering on resume sends lock notifications back to this activity when it returns
        // to the front after another instance took the listener.
        TouchLocker.getInstance().setListener(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters so the locker no longer calls into a destroyed activity.
        TouchLocker.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onTouchLockStateChanged(final boolean isLocked) {
        // Set change through main thread
        _glassPaneLayout.post(new Runnable() {
            @Override
            public void run() {
                // Each lock replaces the pane's children with one new spinner, so repeated locks
                // never stack spinners; unlocking only hides the pane.
                if (isLocked) {
                    _glassPaneLayout.removeAllViews();
                    ProgressBar spinner = new ProgressBar(KioskBaseActivity.this);
                    spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    _glassPaneLayout.addView(spinner);
                    _glassPaneLayout.setVisibility(View.VISIBLE);
                } else {
                    _glassPaneLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    public void buildUI() {

        _globalContainer = new FrameLayout(this);
        _globalContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        _globalContainer.setBackgroundResource(R.drawable.afdptek_app_background_repeat);

        _interfaceContainer = new LinearLayout(this);
        _interfaceContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        _interfaceContainer.setOrientation(LinearLayout.VERTICAL);

        _glassPaneLayout = new LinearLayout(this);
        _glassPaneLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        _glassPaneLayout.setBackgroundColor(Color.argb(150, 0, 0, 0));
        _glassPaneLayout.setGravity(Gravity.CENTER);
        _glassPaneLayout.setId(GLASSPANE_ID);
        // Returning true consumes every touch, so while the pane is visible nothing beneath it
        // receives input.
        _glassPaneLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        _glassPaneLayout.setVisibility(View.GONE);

    }

    @Override
    public void setContentView(View view) {

        // Clearing both containers first lets setContentView run again: the new view replaces the
        // old one, and detaching the interface container allows it to be re-added without the
        // error addView raises for a view that already has a parent.
        _interfaceContainer.removeAllViews();
        _interfaceContainer.addView(view);

        _globalContainer.removeAllViews();
        _globalContainer.addView(_interfaceContainer);

        super.setContentView(_globalContainer);
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        // The pane is the same object on every call, so a copy still attached from an earlier call
        // is found by id and removed before it is added again last, which draws it above
        // everything in the window.
        View oldGlassPane = decorView.findViewById(GLASSPANE_ID);
        if (oldGlassPane != null) {
            decorView.removeView(oldGlassPane);
        }
        decorView.addView(_glassPaneLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    @Override
    public void setContentView(int ressourceID) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(ressourceID, null);

        // The inflated layout gets the background frame and the glass pane like any other view.
        setContentView(v);
    }

    /**
     * Open Subscribe View
     */
    protected void openSubscribeDialog() {

        Intent i = new Intent(this, KioskSubscribeActivity.class);
        startActivityForResult(i, REQUEST_SUBSCRIPTION);
    }

    /**
     * Open LoginDialog
     */
    protected void openAccountDialog() {

        Intent i;
        // Only the exact, case-sensitive value "true" selects the custom login; "True", "yes" or
        // an empty value fall back to the standard one.
        if (this.getResources().getString(R.string.afdptek_public_login_custom).contentEquals("true")) {
            i = new Intent(this, KioskLoginCustomActivity.class);
        } else {
            i = new Intent(this, KioskLoginStandardActivity.class);
        }
        startActivityForResult(i, REQUEST_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Case normal Login
        if (requestCode == REQUEST_LOGIN) {
            // Results from either login activity are matched against the
            // KioskLoginStandardActivity constants; any other result code is ignored.
            if (resultCode == KioskLoginStandardActivity.ACTIVITY_RESULT_NOW_LINKED) {
                performAccountLinked();
            } else if (resultCode == KioskLoginStandardActivity.ACTIVITY_RESULT_NOW_UNLINKED) {
                performAccountUnlinked();
            } else if (resultCode == KioskLoginStandardActivity.ACTIVITY_RESULT_NOW_RESTORED) {
                performAccountRestored();
            }
        }

        // Case Login after subscription
        if (requestCode == REQUEST_SUBSCRIPTION && resultCode == RESULT_OK) {

            // A successful subscription by a user whose account is not linked leads straight to
            // the login screen, whose result comes back through the REQUEST_LOGIN branch.
            if (!KioskKitController.getInstance(this).isLinked()) {
                openAccountDialog();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Perform Account Linked
     */
    public void performAccountLinked() {
    }

    /**
     * Perform Account Unlinked
     */
    public void performAccountUnlinked() {
        // When login is forced, losing the link finishes this screen and replaces it with the
        // forced-login activity.
        if (this.getResources().getString(R.string.afdptek_public_force_user_login).contentEquals("true")) {
            Intent i = new Intent(this, KioskForcedLoginActivity.class);
            this.finish();
            this.startActivity(i);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Perform Account Restored
     */
    public void performAccountRestored() {
        KioskController.getInstance(this).updateIssues();
    }
}
