/*
 * Robolectric tests for the account screens: the forced login splash, the standard and custom
 * login forms, and the main screen's reaction to their results. Most steps press a button and then
 * wait until a new alert dialog becomes the latest one. The tests then answer that dialog and
 * check the result code the screen set. setOnline switches connectivity to drive the error paths,
 * and it is switched back before a test goes on.
 */
package com.ralvavan.dp.template.kiosk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.gelish.nailstyle.R;
import com.ralvavan.TestHost;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.widget.SplashscreenLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account screens, each started as the host starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest extends TestHost {

    private static String latestDialogMessage() {
        // Reads the message of whichever alert dialog Robolectric last recorded as shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void answerDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // After the click, idle() runs whatever the button handler posted, so the next dialog or
        // result is in place before the caller checks it.
        dialog.getButton(button).performClick();
        idle();
    }

    /** Fills the form and sends it, then waits for the dialog the answer brings. */
    private static void send(Activity screen, int login, int password, int ok, String email, String secret) {
        // Keeps the current latest dialog, so the wait below ends only when a different dialog
        // object appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) screen.findViewById(login)).setText(email);
        ((EditText) screen.findViewById(password)).setText(secret);
        screen.findViewById(ok).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
    }

    /** Sends an unlink that fails on the way, and checks that the error shows and the form comes back. */
    private void unlinkOffline(KioskBaseDialogActivity screen, int ok) {
        // The screen passed in is expected to be already linked, so the ok button here sends an
        // unlink.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(ok).performClick();
        // Connectivity is dropped after the click, so the failure comes while the request is under
        // way, not before it starts.
        setOnline(false);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(app.getString(R.string.dp_connection_error_no_connection), latestDialogMessage());
        // The form must be enabled again after the error so the user can retry.
        assertTrue(screen.interfaceEnable);
        // Connectivity is restored so that later steps in the same test reach the service.
        setOnline(true);
    }

    @Test
    public void forcedLoginLeadsToTheMainScreenOnceLinked() {
        KioskForcedLoginActivity splash = Robolectric.buildActivity(KioskForcedLoginActivity.class).setup().get();
        // The splash layout must be the first child of the content view.
        assertTrue(((android.view.ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0) instanceof SplashscreenLayout);
        // The splash starts the standard login for a result as soon as it is set up.
        ShadowActivity.IntentForResult login = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(KioskLoginStandardActivity.class.getName(), login.intent.getComponent().getClassName());

        // Sends back a linked result; the splash then opens the main screen and finishes.
        shadowOf(splash).receiveResult(login.intent, KioskLoginStandardActivity.ACTIVITY_RESULT_NOW_LINKED, null);
        assertEquals(KioskMainTabActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        KioskForcedLoginActivity cancelled = Robolectric.buildActivity(KioskForcedLoginActivity.class).setup().get();
        // A cancelled login also finishes the splash, without opening anything.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void standardLoginCreatesLinksAndUnlinks() {
        KioskKitController kk = startKiosk();
        KioskLoginStandardActivity login = Robolectric.buildActivity(KioskLoginStandardActivity.class).setup().get();
        TextView error = login.findViewById(R.id.connectionError);
        EditText password = login.findViewById(R.id.pwdedit);

        // Editor actions on the still-empty form; the done action must show the missing-email
        // error inline, not in a dialog.
        password.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(login.getString(R.string.afdptek_login_email_missing), error.getText().toString());

        // The first dialog after sending is answered with the positive button. A second dialog
        // naming the new account must follow before the screen closes with the linked result.
        send(login, R.id.loginedit, R.id.pwdedit, R.id.ok_button, "new@nailstyle.test", "secret");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> latestDialogMessage().contains("now linked to the account new@nailstyle.test"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(kk.isLinked());
        assertEquals(KioskLoginStandardActivity.ACTIVITY_RESULT_NOW_LINKED, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());

        KioskLoginStandardActivity linked = Robolectric.buildActivity(KioskLoginStandardActivity.class).setup().get();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // On a screen opened while linked, the same ok button unlinks once its dialog is
        // confirmed.
        linked.findViewById(R.id.ok_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(KioskLoginStandardActivity.ACTIVITY_RESULT_NOW_UNLINKED, shadowOf(linked).getResultCode());

        // Links again so the offline unlink below has an account to remove.
        link(kk, "new@nailstyle.test", "secret");
        unlinkOffline(Robolectric.buildActivity(KioskLoginStandardActivity.class).setup().get(), R.id.ok_button);

        // The main screen that opened the account screen then hands over to the forced login.
        KioskMainTabActivity main = Robolectric.buildActivity(KioskMainTabActivity.class).setup().get();
        // Simulates the account screen returning an unlinked result to the main screen that opened
        // it.
        main.onActivityResult(KioskBaseActivity.REQUEST_LOGIN, KioskLoginStandardActivity.ACTIVITY_RESULT_NOW_UNLINKED, null);
        assertEquals(KioskForcedLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void standardLoginOfflineShowsTheError() {
        startKiosk();
        KioskLoginStandardActivity login = Robolectric.buildActivity(KioskLoginStandardActivity.class).setup().get();
        // Goes offline before sending, so the request fails at once.
        setOnline(false);
        send(login, R.id.loginedit, R.id.pwdedit, R.id.ok_button, "new@nailstyle.test", "secret");
        assertEquals(app.getString(R.string.dp_connection_error_no_connection), latestDialogMessage());
        // The ok button stays disabled after this error.
        assertTrue(!login.findViewById(R.id.ok_button).isEnabled());
    }

    @Test
    public void customLoginLinksAndOpensItsPages() {
        KioskKitController kk = startKiosk();
        // Links the account, then clears the controller's user data, so the custom screen opens
        // with its login form.
        link(kk, "custom@nailstyle.test", "secret");
        kk.resetUserData();
        KioskLoginCustomActivity login = Robolectric.buildActivity(KioskLoginCustomActivity.class).setup().get();
        ViewSwitcher switcher = login.findViewById(R.id.afdptek_account_layout_custom_viewswitcher);
        WebView web = login.findViewById(R.id.afdptek_account_layout_custom_webview);

        TextView help = login.findViewById(R.id.afdptek_account_layout_custom_need_help_textview);
        // The help text must carry at least one link span; the first must be a mailto address.
        URLSpan mail = ((Spanned) help.getText()).getSpans(0, help.length(), URLSpan.class)[0];
        assertTrue(mail.getURL().startsWith("mailto:support@localhost"));
        TextView privacy = login.findViewById(R.id.afdptek_account_layout_custom_privacy_notice);
        assertEquals("http://localhost:8080/legal", ((Spanned) privacy.getText()).getSpans(0, privacy.length(), URLSpan.class)[0].getURL());

        login.findViewById(R.id.afdptek_account_layout_custom_create_account).performClick();
        // The create-account button loads its page in the web view and switches the view switcher
        // to the web view, child 1.
        assertEquals("http://localhost:8080/account/create", shadowOf(web).getLastLoadedUrl());
        assertEquals(1, switcher.getDisplayedChild());
        // The back button returns the switcher to the form, child 0.
        login.findViewById(R.id.afdptek_account_layout_custom_webview_back_button).performClick();
        assertEquals(0, switcher.getDisplayedChild());
        login.findViewById(R.id.afdptek_account_layout_custom_password_forgot_button).performClick();
        assertEquals("http://localhost:8080/account/forgot-password", shadowOf(web).getLastLoadedUrl());
        login.findViewById(R.id.afdptek_account_layout_custom_webview_back_button).performClick();

        send(login, R.id.afdptek_account_layout_custom_login_edit, R.id.afdptek_account_layout_custom_pwd_edit,
                R.id.afdptek_account_layout_custom_ok_button, "custom@nailstyle.test", "secret");
        // The dialog answering the send names the linked account.
        assertTrue(latestDialogMessage().contains("custom@nailstyle.test"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(KioskLoginCustomActivity.ACTIVITY_RESULT_NOW_LINKED, shadowOf(login).getResultCode());

        KioskLoginCustomActivity linked = Robolectric.buildActivity(KioskLoginCustomActivity.class).setup().get();
        linked.findViewById(R.id.afdptek_account_layout_custom_change_password_button).performClick();
        // The change-password page gets the login as a query parameter, with @ URL-encoded as %40.
        assertEquals("http://localhost:8080/account/change-password?login=custom%40nailstyle.test",
                shadowOf((WebView) linked.findViewById(R.id.afdptek_account_layout_custom_webview)).getLastLoadedUrl());
        unlinkOffline(linked, R.id.afdptek_account_layout_custom_ok_button);
    }

    @Test
    public void restoreFromALoginScreenReportsAndReloadsTheMainScreen() {
        KioskKitController kk = startKiosk();
        KioskLoginCustomActivity login = Robolectric.buildActivity(KioskLoginCustomActivity.class).setup().get();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Restoring with nothing to restore shows the no-transaction error, yet the screen still
        // reports the restored result.
        login.findViewById(R.id.afdptek_account_layout_custom_restore_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(app.getString(R.string.dp_connection_error_no_transaction), latestDialogMessage());
        assertEquals(KioskLoginCustomActivity.ACTIVITY_RESULT_NOW_RESTORED, shadowOf(login).getResultCode());

        // Links first, so the main screen opens instead of handing over to the forced login.
        link(kk, "restore@nailstyle.test", "secret");
        KioskMainTabActivity main = Robolectric.buildActivity(KioskMainTabActivity.class).setup().get();
        idle();
        Recorder recorder = new Recorder();
        // The recorder is added only after the main screen has loaded. Updates counted from here
        // on come from the restored result below.
        kk.addKioskKitControllerListener(recorder);
        main.onActivityResult(KioskBaseActivity.REQUEST_LOGIN, KioskLoginCustomActivity.ACTIVITY_RESULT_NOW_RESTORED, new Intent());
        waitFor(() -> recorder.updates > 0);
    }
}
