/*
 * Shows an account form that links the device to a user account or unlinks it, and drives that
 * through asynchronous controller callbacks. Linking starts in validForm, which stores the typed
 * email and password in static fields and asks the controller to look up the account.
 * onAccountFounded then links at once or, when a setting allows it, offers to create the account
 * first, and onAccountCreated links on success. onAccountLinked and onAccountUnlinked report the
 * outcome, set an activity result code and finish. refreshUI switches one form between an editable
 * unlinked layout and a read-only linked layout. A view switcher flips between that form and an
 * embedded web view for account creation, password loss and password change pages.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.template.kiosk.dal.RestoreManager;
import com.ralvavan.stats.R;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.StringUtils;

import java.util.Map;

/**
 * Account screen used to link or unlink the device with a user account.
 */
public class KioskLoginCustomActivity extends KioskBaseDialogActivity implements View.OnClickListener,
        KioskKitConnectionListener, View.OnTouchListener {

    /**
     * The ID of the result send by the activity when a login and password will successfully link the device.
     */
    public static int ACTIVITY_RESULT_NOW_LINKED = 57;

    /**
     * The ID of the result send by the activity when an already linked device has been unlinked.
     */
    public static int ACTIVITY_RESULT_NOW_UNLINKED = 52;

    /**
     * The ID of the result send by the activity when there was a call to the restore banner and it ended.
     */
    public static int ACTIVITY_RESULT_NOW_RESTORED = 53;

    /**
     * The button to press when the user want to apply its changes.
     */
    private Button _okButton;

    /**
     * Flips between the form and the web view page: onClick loads a URL and calls showNext to
     * reach the page, and the back button calls showPrevious to return, so the two calls stay
     * paired.
     */
    private ViewSwitcher _viewSwitcher;

    /**
     * The Button to create account.
     */
    private Button _createAccountButton;

    /**
     * Only action is returning from the web view page to the form, with right-sliding animations
     * that mirror the forward ones.
     */
    private Button _webviewBackButton;

    /**
     * Hidden by refreshUI while unlinked, and while linked when the change-password URL setting is
     * empty; its click fills the linked login into that URL.
     */
    private Button _changePasswordButton;

    /**
     * The zone to enter the Linking email.
     */
    private EditText _loginText;

    /**
     * Shown only in the linked state; refreshUI toggles it opposite to the unlinked logo layout.
     */
    private ImageView _logoLinkedImageView;

    /**
     * Shown only in the unlinked state, opposite to the linked logo image.
     */
    private LinearLayout _logoUnlinkedLayout;

    /**
     * The zone to enter the Linking password.
     */
    private EditText _passwordText;

    /**
     * Set to the main text setting in bold when that setting is non-empty, otherwise it keeps
     * whatever the layout gives it.
     */
    private TextView _mainTextView;
    /**
     * Carries a mailto link to the support address; refreshUI hides it in both states whenever the
     * support email setting is empty.
     */
    private TextView _needHelpTextView;
    /**
     * Shows a privacy notice link, or is hidden when the legal page URL setting is empty or not a
     * valid URL.
     */
    private TextView _privacyNoticeTextView;

    /**
     * The button to open Restore
     */
    private Button _restoreButton;

    /**
     * The zone to display error message during the linker process.
     */
    private TextView _errorTextView;

    /**
     * A text view used as a button: its text is an HTML link built in buildUI, but taps are
     * handled by onClick, which opens the forgot-password page in the web view.
     */
    private TextView _passwordForgotButton;

    /**
     * Text view associated to {@link #_restoreButton restore button} to explain often cases where the restore is
     * interesting.
     */
    private TextView _restoreText;
    /**
     * Hidden together with the restore button and text when the controller cannot restore in-app
     * transactions.
     */
    private View _separatorRestoreView;
    /**
     * Visible in the unlinked state and hidden in the linked state.
     */
    private View _separatorBottomView;

    /**
     * Text view to explain why the user should enter his email and password in login zone.
     */
    private TextView _loginInformationTextView;

    /**
     * Hidden together with _createAccountButton.
     */
    private TextView _createAccountTextView;

    /**
     * Allows you to change the email and password of a linked user.
     */
    private static String sChangePasswordUrl;

    /**
     * Allows you to create your account, related to your organization.
     */
    private static String sCreateAccountUrl;

    /**
     * Allows you to download your password or create a new one after loss.
     */
    private static String sForgetPasswordUrl;

    /**
     * Support email from Help feature to send an email to manage the client needs.
     */
    private static String sSupportEmail;

    /**
     * Subject of the support email, used by the Help feature.
     */
    private static String sSupportEmailSubject;

    /**
     * The login email taken from the form.
     */
    public static String sProcessedEmail;

    /**
     * The password taken from the form.
     */
    public static String sProcessedPassword;

    /**
     * Allows you to recover your password after loss.
     */
    public static String sRetrievePasswordUrl;

    /**
     * The controller used by this activity.
     */
    private KioskKitController _kkControl;

    /**
     * The webView used to show information and fulfill forms.
     */
    private WebView _webview;

    /**
     * Fetches the controller before the base onCreate runs, so it is already set if that setup
     * calls back into buildUI or refreshUI, which both read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.account);
        _kkControl = KioskKitController.getInstance(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Registering here and unregistering in onPause keeps this activity listed for controller
        // callbacks only while it is in the foreground.
        _kkControl.addKioskKitConnectionListener(this);
        super.onResume();
    }

    @Override
    protected void buildUI() {
        // Binds every view and click listener, reads the URL and support settings into the static
        // fields, then fills the settings-driven texts; the static strings must be set before
        // linkViewsWithAveAppSettingsValues runs, because it reads the support email and subject.
        setContentView(com.gelish.nailstyle.R.layout.account_layout_custom);
        _separatorRestoreView = findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_separator_restore);
        _separatorBottomView = findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_separator_bottom);

        _viewSwitcher = (ViewSwitcher) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_viewswitcher);

        _okButton = (Button) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_ok_button);
        _okButton.setOnClickListener(this);

        _loginText = (EditText) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_login_edit);
        // The check-mail setting counts as on only when it is the exact string "true"; any other
        // value, empty included, switches the login hint to the generic login label.
        boolean checkMailFormat = getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_login_check_mail)
                .contentEquals("true");
        if (!checkMailFormat) {
            _loginText.setHint(com.gelish.nailstyle.R.string.afdptek_login_field_login);
        }

        _passwordText = (EditText) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_pwd_edit);

        _errorTextView = (TextView) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_connection_error);

        _restoreText = (TextView) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_restore_textview);

        _restoreButton = (Button) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_restore_button);

        _logoUnlinkedLayout = (LinearLayout) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_logo_layout);
        _logoLinkedImageView = (ImageView) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_logo_connected);
        _privacyNoticeTextView = (TextView) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_privacy_notice);
        _mainTextView = (TextView) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_main_text);

        _loginInformationTextView = (TextView) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_login_info);

        _createAccountTextView = (TextView) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_create_account_textview);

        _createAccountButton = (Button) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_create_account);
        _createAccountButton.setOnClickListener(this);

        _passwordForgotButton = (TextView) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_password_forgot_button);
        _passwordForgotButton.setOnClickListener(this);

        // Html.fromHtml turns the anchor into a link span; no LinkMovementMethod is set on this
        // view, so a tap reaches the click listener instead of following the href.
        String passwordLoss = "<a href='"
                + getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_login_forgot_password_url)
                + "'>" + getResources().getString(R.string.lose_password) + "</a>";
        Spanned htmlText = Html.fromHtml(passwordLoss);
        _passwordForgotButton.setText(htmlText);

        _webviewBackButton = (Button) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_webview_back_button);
        _webviewBackButton.setOnClickListener(this);

        _changePasswordButton = (Button) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_change_password_button);
        _changePasswordButton.setOnClickListener(this);

        _needHelpTextView = (TextView) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_need_help_textview);

        _webview = (WebView) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_webview);

        // Kept in static fields so onClick and linkViewsWithAveAppSettingsValues can reach them
        // without reading the resources again.
        sCreateAccountUrl = getResources().getString(
                com.gelish.nailstyle.R.string.afdptek_public_login_create_account_url);
        sForgetPasswordUrl = getResources().getString(
                com.gelish.nailstyle.R.string.afdptek_public_login_forgot_password_url);
        sChangePasswordUrl = getResources().getString(
                com.gelish.nailstyle.R.string.afdptek_public_login_change_password_url);
        sSupportEmail = getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_support_email);
        sSupportEmailSubject = getResources().getString(
                com.gelish.nailstyle.R.string.afdptek_public_support_email_subject);

        // Lets the keyboard's Done or Search action, or a hardware Enter key-down, submit the form
        // like the OK button, but without the connectivity check that onClick runs first.
        _passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    validForm();
                    // Returning true consumes the action, so the keyboard does not also act on it;
                    // any other action returns false and keeps its default handling.
                    return true;
                }
                return false;
            }
        });

        linkViewsWithAveAppSettingsValues();

        super.buildUI();
    }

    /**
     * Fills the privacy notice, help and main text views from the "afdptek" setting resources.
     */
    private void linkViewsWithAveAppSettingsValues() {
        // Both checks must pass to show the notice: an empty value skips isValidUrl, and a value
        // without a recognized scheme, such as a bare host name, fails isValidUrl and the view is
        // hidden.
        String legalNoticeUrl = getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_login_legal_page_url);
        if (!legalNoticeUrl.contentEquals("") && URLUtil.isValidUrl(legalNoticeUrl)) {
            String legalNotice = "<a href=\"" + legalNoticeUrl + "\" >"
                    + getResources().getString(com.gelish.nailstyle.R.string.privacy_notice) + "</a>";
            _privacyNoticeTextView.setText(Html.fromHtml(legalNotice));
            // LinkMovementMethod makes the anchor tappable so the system opens the legal page URL.
            _privacyNoticeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            _privacyNoticeTextView.setVisibility(View.GONE);
        }

        // When the support email is empty the view keeps its layout text here; hiding it is left
        // to refreshUI.
        if (!sSupportEmail.contentEquals("")) {
            // Builds a mailto URI whose subject query comes from the subject setting; a tap hands
            // that URI to the system through the link span.
            String needHelp = "<a href=\"mailto:" + sSupportEmail + "?subject=" + sSupportEmailSubject + "\" >"
                    + getResources().getString(com.gelish.nailstyle.R.string.need_help) + "</a>";
            _needHelpTextView.setText(Html.fromHtml(needHelp));
            _needHelpTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        String mainText = getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_login_main_text);
        if (!mainText.contentEquals("")) {
            _mainTextView.setTypeface(null, Typeface.BOLD);
            _mainTextView.setText(mainText);
        }
    }

    /**
     * Derives all visibility and enabled states from three inputs: the controller's linked flag,
     * the inherited interfaceEnable flag and a fresh connectivity check. onClick calls it again
     * after a failed connection check so the buttons reflect being offline.
     */
    @Override
    protected void refreshUI() {
        boolean online = Internet.checkInternetConnection(this);
        if (!_kkControl.isLinked()) {
            // Enables UI form
            _okButton.setText(com.gelish.nailstyle.R.string.afdptek_custom_login_button_link);

            // The text fields follow interfaceEnable alone, so they stay editable while offline;
            // only the action buttons at the end also need a connection.
            _loginText.setEnabled(interfaceEnable);
            _loginText.setCursorVisible(true);
            _passwordText.setEnabled(interfaceEnable);
            // Restores masking, left-aligned text and the cursor, which the linked branch removes
            // when it reuses this field to display the linked login.
            _passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            _passwordText.setGravity(Gravity.LEFT);
            _passwordText.setCursorVisible(true);

            if (getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_support_email).contentEquals("")) {
                _needHelpTextView.setVisibility(View.GONE);
            } else {
                _needHelpTextView.setVisibility(View.VISIBLE);
            }

            _passwordText.setEnabled(interfaceEnable);
            _passwordText.setVisibility(View.VISIBLE);
            _changePasswordButton.setVisibility(View.GONE);

            _logoUnlinkedLayout.setVisibility(View.VISIBLE);
            _logoLinkedImageView.setVisibility(View.GONE);

            _separatorBottomView.setVisibility(View.VISIBLE);

            // These views are only ever hidden here, never made visible again, so their starting
            // visibility comes from the layout.
            if (getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_login_create_account_url).contentEquals("")) {
                _createAccountTextView.setVisibility(View.GONE);
                _createAccountButton.setVisibility(View.GONE);
            }
            if (getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_login_forgot_password_url).contentEquals("")) {
                // INVISIBLE keeps the link's space in the layout, unlike GONE, so the surrounding
                // views do not shift.
                _passwordForgotButton.setVisibility(View.INVISIBLE);
            }
            _loginInformationTextView.setText(com.gelish.nailstyle.R.string.afdptek_custom_login_info_unlinked);
        } else {
            // Disable UI form
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // Once linked, both fields become read-only labels: the login field shows a fixed
            // caption and the password field shows the linked login, unmasked and centred.
            _loginText.setEnabled(false);
            _loginText.setCursorVisible(false);
            _loginText.setText(R.string.device_linked_to_the_account__);
            _passwordText.setEnabled(false);
            _passwordText.setCursorVisible(false);
            _passwordText.setTransformationMethod(null);
            _passwordText.setGravity(Gravity.CENTER);
            _passwordText.setText(_kkControl.getLinkedLogin());

            _okButton.setText(com.gelish.nailstyle.R.string.afdptek_custom_login_button_unlink);
            if (getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_login_change_password_url).contentEquals("")) {
                _changePasswordButton.setVisibility(View.GONE);
            }
            _createAccountTextView.setVisibility(View.GONE);
            _createAccountButton.setVisibility(View.GONE);
            _passwordForgotButton.setVisibility(View.INVISIBLE);

            _logoUnlinkedLayout.setVisibility(View.GONE);
            _logoLinkedImageView.setVisibility(View.VISIBLE);

            _separatorBottomView.setVisibility(View.GONE);
            if (getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_support_email).contentEquals("")) {
                _needHelpTextView.setVisibility(View.GONE);
            } else {
                _needHelpTextView.setVisibility(View.VISIBLE);
            }
            _loginInformationTextView.setText(com.gelish.nailstyle.R.string.afdptek_custom_login_info_linked);
        }
        // The restore section, with its text, button and separator, depends only on whether the
        // controller can restore in-app transactions, whether or not the device is linked.
        if (!KioskKitController.getInstance(this).canRestoreInAppTransactions()) {
            _restoreButton.setVisibility(View.GONE);
            _restoreText.setVisibility(View.GONE);
            _separatorRestoreView.setVisibility(View.GONE);
        } else {
            // The restore text is a format string filled with the controller's store display name.
            String restoreMessage = getString(
                    com.gelish.nailstyle.R.string.afdptek_restore_purchases_and_subscriptions_related_to_your_Google_play_account,
                    _kkControl.getInAppStoreDisplayName());
            String warningAdditionalMessage = getString(com.gelish.nailstyle.R.string.afdptek_public_restore_help_info);
            // The extra warning is added only when the help-info setting is exactly "true" and the
            // device is unlinked; for example, a linked device with that setting "true" gets only
            // the base message.
            if (warningAdditionalMessage.equals("true") && !_kkControl.isLinked()) {
                restoreMessage += "\n"
                        + getString(com.gelish.nailstyle.R.string.afdptek_restore_purchases_and_subscriptions_warning_restore);
            }
            _restoreText.setText(restoreMessage);
        }
        // This covers only an empty URL; a non-empty but invalid URL was already hidden by
        // linkViewsWithAveAppSettingsValues.
        if (getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_login_legal_page_url).contentEquals("")) {
            _privacyNoticeTextView.setVisibility(View.GONE);
        }

        // These five buttons need both interfaceEnable and a connection; with interfaceEnable true
        // but offline, all five are disabled while the fields stay editable.
        _okButton.setEnabled(interfaceEnable && online);
        _restoreButton.setEnabled(interfaceEnable && online);
        _createAccountButton.setEnabled(interfaceEnable && online);
        _changePasswordButton.setEnabled(interfaceEnable && online);
        _passwordForgotButton.setEnabled(interfaceEnable && online);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the stored fields, so each branch belongs to
        // exactly one button.
        if (v == _okButton) {
            // Connectivity is checked again at click time because it can change after refreshUI
            // last ran; when offline, an error dialog appears and refreshUI disables the buttons.
            if (Internet.checkInternetConnection(this)) {
                if (!_kkControl.isLinked()) {
                    validForm();
                } else if (_kkControl.isLinked()) {
                    // Unlink the device !
                    setSpinnerVisibility(true);
                    // The unlink result comes back asynchronously through onAccountUnlinked, which
                    // hides the spinner and either finishes or unlocks the interface.
                    _kkControl.unlinkDeviceWithUser();
                    setInterfaceEnable(false);
                }
            } else {
                ConnectionError error = ConnectionErrorFactory.getInstance(this)
                        .getError(ConnectionError.ConnectionErrorType.NoConnectionError);
                DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert,
                        getResources().getString(R.string.error), error.getMessage(), null);
                refreshUI();
            }
        } else if (v == _createAccountButton) {
            // The URL is loaded before the switch so the page starts loading while the left-slide
            // animation runs.
            _webview.loadUrl(sCreateAccountUrl);
            _viewSwitcher.setInAnimation(getApplicationContext(), com.gelish.nailstyle.R.anim.push_left_in);
            _viewSwitcher.setOutAnimation(getApplicationContext(), com.gelish.nailstyle.R.anim.push_left_out);
            _viewSwitcher.showNext();
        } else if (v == _passwordForgotButton) {
            _webview.loadUrl(sForgetPasswordUrl);
            _viewSwitcher.setInAnimation(getApplicationContext(), com.gelish.nailstyle.R.anim.push_left_in);
            _viewSwitcher.setOutAnimation(getApplicationContext(), com.gelish.nailstyle.R.anim.push_left_out);
            _viewSwitcher.showNext();
        } else if (v == _webviewBackButton) {
            // Right-sliding animations reverse the forward transition used by the other buttons.
            _viewSwitcher.setInAnimation(getApplicationContext(), com.gelish.nailstyle.R.anim.push_right_in);
            _viewSwitcher.setOutAnimation(getApplicationContext(), com.gelish.nailstyle.R.anim.push_right_out);
            _viewSwitcher.showPrevious();
        } else if (v == _changePasswordButton) {
            // The login field only holds a label once linked; the linked login is kept by the controller.
            sProcessedEmail = _kkControl.getLinkedLogin();
            // The change-password setting is a template in which each "_mail_" is replaced by the
            // URI-encoded linked login; for example, "+" becomes %2B and "@" becomes %40.
            _webview.loadUrl(sChangePasswordUrl.replace("_mail_", Uri.encode(sProcessedEmail)));
            _viewSwitcher.setInAnimation(getApplicationContext(), com.gelish.nailstyle.R.anim.push_left_in);
            _viewSwitcher.setOutAnimation(getApplicationContext(), com.gelish.nailstyle.R.anim.push_left_out);
            _viewSwitcher.showNext();
        }
    }

    /**
     * Handles a click on the restore button: starts a restore through the {@link RestoreManager restore manager}
     * and locks the interface until it finishes.
     * 
     * @param view the clicked view
     */
    public void restoreButtonClicked(View view) {
        // Does nothing once the activity is finishing, so no restore starts and the interface is
        // not locked.
        if (isFinishing()) {
            return;
        }

        // The interface stays locked until the listener runs; onRestoreFinished sets the restored
        // result code but does not finish, so the caller receives it only when the user leaves
        // this screen.
        setInterfaceEnable(false);
        RestoreManager.getInstance(this).startRestore(this, new RestoreManager.RestoreListener() {

            @Override
            public void onRestoreFinished() {
                setResult(ACTIVITY_RESULT_NOW_RESTORED);
                setInterfaceEnable(true);
            }
        });
    }

    @Override
    protected void onPause() {
        // Unregisters the listener added in onResume.
        _kkControl.removekioskKitConnectionListener(this);
        super.onPause();
    }

    /**
     * Reads and checks the form, then starts the link chain by looking up the account. Both values
     * go to static fields because onAccountFounded, the create-account dialog and onAccountCreated
     * read them there rather than from the form.
     */
    private void validForm() {
        // Get the data from the ui (form)
        sProcessedEmail = _loginText.getText().toString();
        sProcessedPassword = _passwordText.getText().toString();

        // Check the input
        if (StringUtils.isNullOrEmpty(sProcessedEmail)) {
            // Email is checked first, so with both fields empty only the missing-email message
            // shows.
            _errorTextView.setText(com.gelish.nailstyle.R.string.afdptek_login_email_missing);
            _errorTextView.setVisibility(View.VISIBLE);
        } else if (StringUtils.isNullOrEmpty(sProcessedPassword)) {
            _errorTextView.setText(com.gelish.nailstyle.R.string.afdptek_login_password_missing);
            _errorTextView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE clears any earlier error message while keeping its space in the layout.
            _errorTextView.setVisibility(View.INVISIBLE);

            // lock UI and call the linking API
            setInterfaceEnable(false);
            setSpinnerVisibility(true);
            // The lookup answer arrives in onAccountFounded with a flag telling whether the
            // account exists.
            _kkControl.lookUpUserAccount(sProcessedEmail);
        }
    }

    /**
     * Second step of linking. When the account exists it links with the stored email and password,
     * and the outcome comes through onAccountLinked. Otherwise it either offers account creation
     * or shows a not-found error, depending on a setting.
     */
    @Override
    public void onAccountFounded(KioskKitController controller, boolean exist) {
        if (exist) {
            _kkControl.linkDeviceWithUser(sProcessedEmail, sProcessedPassword);
            setInterfaceEnable(true);
        } else if (!isFinishing()) {
            setSpinnerVisibility(false);
            // Creation is offered only when the allow setting is exactly "true"; otherwise a plain
            // error dialog appears and the form is unlocked.
            if (getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_login_allow_account_creation).contentEquals("true")) {
                // Ask the user if he wish to create an account
                DialogUtils.showSimpleQuestionDial(this, com.gelish.nailstyle.R.drawable.afdptek_ic_dialog_account,
                        getResources().getString(R.string.new_account),
                        getResources().getString(R.string.this_account_doest_not_exists__do_you_want_to_create_it_and_link_this_device__),
                        getResources().getString(R.string.yes), getResources().getString(R.string.no),
                        new DialogUtils.SimpleQuestionListener() {
                            @Override
                            public void dialogResponse(boolean responseIsYes, Object responseTag) {
                                if (responseIsYes) {
                                    boolean checkMailFormat = getResources()
                                            .getString(com.gelish.nailstyle.R.string.afdptek_public_login_check_mail).contentEquals("true");
                                    // Passes the same check-mail flag buildUI used for the login
                                    // hint; the creation result arrives in onAccountCreated.
                                    _kkControl.createUserAccount(sProcessedEmail, sProcessedPassword, checkMailFormat);
                                } else
                                    setInterfaceEnable(true);
                            }

                            @Override
                            public void dialogCancelled(Object responseTag) {
                                // Cancelling the question unlocks the form the same way as
                                // answering no.
                                setInterfaceEnable(true);
                            }
                        });
            } else {
                DialogUtils.showSimpleDialog(this, com.gelish.nailstyle.R.drawable.afdptek_ic_dialog_account,
                        getResources().getString(R.string.error),
                        getResources().getString(com.gelish.nailstyle.R.string.this_account_doest_not_exists), null);
                setInterfaceEnable(true);
            }
        }
    }

    /**
     * Third step after account creation. On NoError it links with the same stored email and
     * password. On any other type it shows the error message when the activity is still showing
     * and unlocks the interface either way.
     */
    @Override
    public void onAccountCreated(KioskKitController controller, ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            _kkControl.linkDeviceWithUser(sProcessedEmail, sProcessedPassword);
        } else {
            if (!isFinishing()) {
                setSpinnerVisibility(false);
                DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert,
                        getResources().getString(R.string.error), error.getMessage(), null);
            }
            setInterfaceEnable(true);
        }
    }

    /**
     * Final step of linking. On success, the dialog's runnable sets the linked result and
     * finishes. On failure it shows a message and unlocks the form so the user can retry.
     */
    @Override
    public void onAccountLinked(KioskKitController controller, String email, ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            if (!isFinishing()) {
                setSpinnerVisibility(false);
                // The message string uses "%@" as its placeholder, which is replaced with the
                // stored email rather than going through a format call.
                DialogUtils.showSimpleDialog(this, com.gelish.nailstyle.R.drawable.afdptek_ic_dialog_account, getResources().getString(
                        R.string.account),
                        getResources().getString(R.string.this_device_is_now_linked_to_this_account___a__).replace(
                                "%@", sProcessedEmail), new Runnable() {

                            @Override
                            public void run() {
                                setResult(ACTIVITY_RESULT_NOW_LINKED);
                                finish();
                            }
                        });
            }
        } else {
            if (!isFinishing()) {
                setSpinnerVisibility(false);
                // Falls back to a generic message and shows the server's own message only for the
                // listed login and account types; for example, a BadLoginError shows
                // error.getMessage(), while NoConnectionError, which is not listed, shows the
                // generic text.
                String msg = getString(com.gelish.nailstyle.R.string.afdptek_login_error_generic);
                // If possible, display the error from the server.
                if (error.getType() == ConnectionError.ConnectionErrorType.SessionExistError
                        || error.getType() == ConnectionError.ConnectionErrorType.BadLoginError
                        || error.getType() == ConnectionError.ConnectionErrorType.BadParameterError
                        || error.getType() == ConnectionError.ConnectionErrorType.InvalidLoginError
                        || error.getType() == ConnectionError.ConnectionErrorType.InvalidPasswordError
                        || error.getType() == ConnectionError.ConnectionErrorType.LoginAlreadeyUsedError
                        || error.getType() == ConnectionError.ConnectionErrorType.MissingFieldsError
                        || error.getType() == ConnectionError.ConnectionErrorType.UserCreationFailedError
                        || error.getType() == ConnectionError.ConnectionErrorType.UserLimitReachedError
                        || error.getType() == ConnectionError.ConnectionErrorType.UserNotFoundError
                        || error.getType() == ConnectionError.ConnectionErrorType.UserSessionExistError) {
                    msg = error.getMessage();
                }
                DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert,
                        getResources().getString(R.string.error), msg, null);
            }
            // Unlocks the form even when the activity is finishing, while the dialog is skipped in
            // that case.
            setInterfaceEnable(true);
        }
    }

    /**
     * Result of the unlink started from onClick. On success, the dialog's runnable sets the
     * unlinked result and finishes; on failure the error message is shown and the interface
     * unlocked.
     */
    @Override
    public void onAccountUnlinked(KioskKitController controller, ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            if (!isFinishing()) {
                setSpinnerVisibility(false);
                DialogUtils.showSimpleDialog(this, com.gelish.nailstyle.R.drawable.afdptek_ic_dialog_account,
                        getResources().getString(R.string.account),
                        getResources().getString(R.string.this_device_has_been_unlinked_from_this_account),
                        new Runnable() {

                            @Override
                            public void run() {
                                setResult(ACTIVITY_RESULT_NOW_UNLINKED);
                                finish();
                            }
                        });
            }
        } else {
            if (!isFinishing()) {
                setSpinnerVisibility(false);
                DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert,
                        getResources().getString(R.string.error), error.getMessage(), null);
            }
            setInterfaceEnable(true);
        }
    }

    /**
     * Required by the listener interface; this screen never starts a forgotten-password request
     * through the controller, so the result is ignored.
     */
    @Override
    public void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError error) {
        // Do nothing
    }

    /**
     * Required by the listener interface; this screen does not use the result.
     */
    @Override
    public void onAdvantageNumberTested(KioskKitController controller, ConnectionError error) {
        // Do nothing
    }

    /**
     * Required by the listener interface; the information map is ignored here.
     */
    @Override
    public void onInformationsGot(KioskKitController controller, ConnectionError connectionError,
            Map<String, String> informations) {
        // Do nothing
    }
}
