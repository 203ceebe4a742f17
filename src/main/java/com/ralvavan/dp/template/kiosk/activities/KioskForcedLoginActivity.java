/*
 * Shows a splash screen and immediately opens the login activity, chosen by the same resource flag
 * as in the base activity, then keeps reopening it until the account is linked. A linked result
 * replaces this activity with the main tab activity. A cancel finishes it, and any other login
 * result starts the login again.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.ralvavan.dp.template.kiosk.widget.SplashscreenLayout;
import com.gelish.nailstyle.R;

public class KioskForcedLoginActivity extends Activity {

    // /////////
    // Defines
    // /////////

    public static final int REQUEST_LOGIN = 0x43;

    // /////////////////////
    // Activity Management
    // /////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildUI();

        openAccountDialog();
    }

    public void buildUI() {

        SplashscreenLayout rootLayout = new SplashscreenLayout(KioskForcedLoginActivity.this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        setContentView(rootLayout);

    }

    /**
     * Open LoginDialog
     */
    protected void openAccountDialog() {

        Intent i;
        if (this.getResources().getString(R.string.afdptek_public_login_custom).contentEquals("true")) {
            i = new Intent(this, KioskLoginCustomActivity.class);
        } else {
            i = new Intent(this, KioskLoginStandardActivity.class);
        }

        startActivityForResult(i, REQUEST_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Case Cancel
        if (resultCode == RESULT_CANCELED) {
            KioskForcedLoginActivity.this.finish();
        } else if (requestCode == REQUEST_LOGIN) {
            // Case Login Ok
            if (resultCode == KioskLoginStandardActivity.ACTIVITY_RESULT_NOW_LINKED) {
                startMainActivity();
            }
            // Case Login ko
            else {
                Intent i;
                if (this.getResources().getString(R.string.afdptek_public_login_custom).contentEquals("true")) {
                    i = new Intent(this, KioskLoginCustomActivity.class);
                } else {
                    i = new Intent(this, KioskLoginStandardActivity.class);
                }

                startActivityForResult(i, REQUEST_LOGIN);
            }
        }
    }

    private void startMainActivity() {
        Intent i = new Intent(KioskForcedLoginActivity.this, KioskMainTabActivity.class);
        // Finishing keeps this screen off the back stack, so Back from the main activity does not
        // return here.
        KioskForcedLoginActivity.this.finish();
        KioskForcedLoginActivity.this.startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
