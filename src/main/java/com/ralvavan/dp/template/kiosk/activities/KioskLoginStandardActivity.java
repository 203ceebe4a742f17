/*
 * Links or unlinks the kiosk device to a user account through KioskKitController, and offers a
 * restore of in-app purchases through RestoreManager. The Link button or the keyboard's Enter on
 * the password field runs validForm, which stores the credentials in static fields and starts an
 * account lookup. The answer comes back in onAccountFounded, which links the device or offers to
 * create the account; onAccountCreated then links. onAccountLinked and onAccountUnlinked show the
 * outcome and finish with a result code. The activity is a connection listener only between
 * onResume and onPause, and refreshUI switches the fields between editable mode and display mode
 * depending on isLinked.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.template.kiosk.dal.RestoreManager;
import com.ralvavan.dp.template.kiosk.dal.RestoreManager.RestoreListener;
import com.ralvavan.stats.R;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.DialogUtils.SimpleQuestionListener;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.StringUtils;

import java.util.Map;

/**
 * Manage login to the store.
 */
public class KioskLoginStandardActivity extends KioskBaseDialogActivity implements OnClickListener, KioskKitConnectionListener, OnTouchListener {

	/**
	 * Result codes passed to setResult so the calling activity can tell whether the device was
	 * linked, unlinked or had its purchases restored.
	 */
	public static int ACTIVITY_RESULT_NOW_LINKED = 57;
	public static int ACTIVITY_RESULT_NOW_UNLINKED = 52;
	public static int ACTIVITY_RESULT_NOW_RESTORED = 53;


	/**
	 * Credentials captured by validForm and read again by the asynchronous callbacks to create or
	 * link the account. Being static, they stay in the class after this activity finishes.
	 */
	public static String sProcessedEmail;
	public static String sProcessedPassword;
	private KioskKitController _kkControl;
	
	private EditText _loginText;
	private EditText _passwordText;
	private Button _okButton;
	private Button _restoreButton;
	private TextView _errorTextView;
	private TextView _restoreText;
	private TextView _privacyNoticeTextView;
	private View _restoreSeparator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setTitle(R.string.account);

		// Assigned before delegating to the base onCreate, so refreshUI and the listener code find
		// the controller already set.
		_kkControl = KioskKitController.getInstance(this);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Registration is paired with the removal in onPause.
		_kkControl.addKioskKitConnectionListener(this);
		super.onResume();
	}

	@Override
	protected void buildUI() {
		setContentView(com.gelish.nailstyle.R.layout.account_layout);

		_okButton = (Button) findViewById(com.gelish.nailstyle.R.id.ok_button);
		_okButton.setOnClickListener(this);

		_loginText = (EditText) findViewById(com.gelish.nailstyle.R.id.loginedit);
		// A resource flag compared with the literal "true". When mail format is not checked, the
		// hint shows a generic login label instead of the layout's default.
		boolean checkMailFormat = getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_login_check_mail).contentEquals("true");
		if(!checkMailFormat){
			_loginText.setHint(com.gelish.nailstyle.R.string.afdptek_login_field_login);
		}
		_passwordText = (EditText) findViewById(com.gelish.nailstyle.R.id.pwdedit);
		_errorTextView = (TextView)findViewById(com.gelish.nailstyle.R.id.connectionError);
		
		_restoreText = (TextView) findViewById(com.gelish.nailstyle.R.id.account_layout_restore_textview);
		_restoreButton = (Button) findViewById(com.gelish.nailstyle.R.id.restore_button);
		_restoreSeparator = findViewById(com.gelish.nailstyle.R.id.account_layout_separator_view);
		_privacyNoticeTextView = (TextView) findViewById(com.gelish.nailstyle.R.id.afdptek_account_layout_custom_privacy_notice);

		final String legalNoticeUrl = getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_login_legal_page_url);
		// An empty or malformed URL hides the privacy notice. Otherwise an HTML anchor is built,
		// and LinkMovementMethod makes it clickable.
		if(legalNoticeUrl.contentEquals("") || !URLUtil.isValidUrl(legalNoticeUrl)){
			_privacyNoticeTextView.setVisibility(View.GONE);
		}else{
			String legalNotice = "<a href=\""+legalNoticeUrl+"\" >"+getResources().getString(com.gelish.nailstyle.R.string.privacy_notice)+"</a>";
			_privacyNoticeTextView.setText(Html.fromHtml(legalNotice));
			_privacyNoticeTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		_passwordText.setOnEditorActionListener(new OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Returning false for any other action leaves it to the default editor handling.
		        boolean handled = false;
		        // The Enter key test is a third alternative beside the SEARCH and DONE actions. It
		        // needs an ACTION_DOWN event with KEYCODE_ENTER; IME actions can come with no event.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
		        		|| event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
		        	validForm();
		            handled = true;
		        }
		        return handled;
		    }
		});			
		
		super.buildUI();
	}

	@Override
	protected void refreshUI() {
		// Connectivity is only used at the end, to gate the two buttons.
		boolean online = Internet.checkInternetConnection(this);

		// Unlinked mode gives editable fields with a masked password. interfaceEnable, kept by the
		// base class, blocks editing while a request is running.
		if (!_kkControl.isLinked()) {
			_okButton.setText(R.string.link);

			_loginText.setEnabled(interfaceEnable);
			_loginText.setCursorVisible(true);
			_passwordText.setEnabled(interfaceEnable);
			_passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			_passwordText.setGravity(Gravity.LEFT);
			_passwordText.setCursorVisible(true);

		} else {
			
			// Linked mode hides the keyboard and disables both fields. The password field is
			// reused to show the linked login, unmasked and centred.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			
			_loginText.setEnabled(false);
			_loginText.setCursorVisible(false);
			_loginText.setText(R.string.device_linked_to_the_account__);
			_passwordText.setEnabled(false);
			_passwordText.setCursorVisible(false);
			_passwordText.setTransformationMethod(null);
			_passwordText.setGravity(Gravity.CENTER);
			_passwordText.setText(_kkControl.getLinkedLogin());

			_okButton.setText(R.string.unlink);
		}

		// The restore section is hidden when the controller cannot restore. Otherwise the message
		// names the in-app store, and a warning is appended only when the help flag is "true" and
		// the device is not linked.
		if(!KioskKitController.getInstance(this).canRestoreInAppTransactions()){
			_restoreText.setVisibility(View.GONE);
			
			_restoreButton.setVisibility(View.GONE);
			
			_restoreSeparator.setVisibility(View.GONE);
		}else{
			String restoreMessage = getString(com.gelish.nailstyle.R.string.afdptek_restore_purchases_and_subscriptions_related_to_your_Google_play_account, _kkControl.getInAppStoreDisplayName());
			if (getString(com.gelish.nailstyle.R.string.afdptek_public_restore_help_info).equals("true") && !_kkControl.isLinked()){
				restoreMessage += "\n"+ getString(com.gelish.nailstyle.R.string.afdptek_restore_purchases_and_subscriptions_warning_restore);
			}
			_restoreText.setText(restoreMessage);
		}

		// Both buttons need the interface enabled and a live connection.
		_okButton.setEnabled(interfaceEnable && online);
		
		_restoreButton.setEnabled(interfaceEnable && online);
	}

	@Override
	public void onClick(View v) {
		if (v == _okButton) {
			// Connectivity is checked again at click time, because it may have dropped since the
			// last refreshUI. When offline, refreshUI also disables the buttons after the dialog
			// is shown.
			if (Internet.checkInternetConnection(this)) {
				if (!_kkControl.isLinked()) {
					
					validForm();
					
				} else if(_kkControl.isLinked()){
					// The unlink result arrives in onAccountUnlinked, which re-enables the
					// interface only on error.
					setSpinnerVisibility(true);
					_kkControl.unlinkDeviceWithUser();
					setInterfaceEnable(false);
				}
			} else {
				ConnectionError error = ConnectionErrorFactory.getInstance(this).getError(ConnectionErrorType.NoConnectionError);
				DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert, getResources().getString(R.string.error), error.getMessage(), null);
				refreshUI();
			}
		}
	}

	/**
	 * Sent when clicking on the restore button.
	 * @param v
	 */
	public void restoreButtonClicked(View v) {
		// The interface stays disabled until onRestoreFinished, which records the restored result
		// but leaves the activity open.
		if (!isFinishing()) {
			setInterfaceEnable(false);
			RestoreManager.getInstance(this).startRestore(this, new RestoreListener(){
				@Override
				public void onRestoreFinished() {
					setResult(ACTIVITY_RESULT_NOW_RESTORED);
					setInterfaceEnable(true);
				}
			});
		}
	}

	@Override
	protected void onPause() {
		_kkControl.removekioskKitConnectionListener(this);
		super.onPause();
	}

	/**
	 * Stops at the first empty field and shows its message, checking the email first. For example,
	 * when both fields are empty only the email-missing message appears. On success the error is
	 * made INVISIBLE, which keeps its layout space. The UI is then locked, the spinner shown and
	 * the lookup started; its answer arrives in onAccountFounded.
	 */
	private void validForm() {

		sProcessedEmail = _loginText.getText().toString(); 
		sProcessedPassword = _passwordText.getText().toString();


		if (StringUtils.isNullOrEmpty(sProcessedEmail)) {
			_errorTextView.setText(com.gelish.nailstyle.R.string.afdptek_login_email_missing);
			_errorTextView.setVisibility(View.VISIBLE);
			return;
		}

		if(StringUtils.isNullOrEmpty(sProcessedPassword)){
			_errorTextView.setText(com.gelish.nailstyle.R.string.afdptek_login_password_missing);
			_errorTextView.setVisibility(View.VISIBLE);
			return;
		}

		_errorTextView.setVisibility(View.INVISIBLE);
		
		setInterfaceEnable(false);
		setSpinnerVisibility(true);
		_kkControl.lookUpUserAccount(sProcessedEmail);
		
	}

	@Override
	public void onAccountCreated(KioskKitController afdKkController, ConnectionError error) {
		// A created account is linked right away with the same stored credentials. On an error the
		// message is shown and the interface unlocked.
		if (error.getType() == ConnectionErrorType.NoError) {
			_kkControl.linkDeviceWithUser(sProcessedEmail, sProcessedPassword);
		} else {
			if(!isFinishing()){
				setSpinnerVisibility(false);
				DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert, getResources().getString(R.string.error), error.getMessage(), null);
			}
			setInterfaceEnable(true);
		}
	}

	@Override
	public void onAccountFounded(KioskKitController afdKkController, boolean exists) {
		// An existing account goes straight to linking. Otherwise the creation flag decides
		// between a yes/no offer and a plain error.
		if (exists) {
			_kkControl.linkDeviceWithUser(sProcessedEmail, sProcessedPassword);
		} else {
			if(!isFinishing()){
				setSpinnerVisibility(false);
				if(getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_login_allow_account_creation).contentEquals("true")){
					DialogUtils.showSimpleQuestionDial(this, com.gelish.nailstyle.R.drawable.afdptek_ic_dialog_account, getResources().getString(R.string.new_account),
							getResources().getString(R.string.this_account_doest_not_exists__do_you_want_to_create_it_and_link_this_device__),
							getResources().getString(R.string.yes), getResources().getString(R.string.no),
							new SimpleQuestionListener() {
						@Override
						public void dialogResponse(boolean positive, Object data) {
							// Yes creates the account, passing the mail-check flag, and the flow
							// continues in onAccountCreated. No or cancel just unlocks the form.
							if(positive){

								boolean checkMailFormat = getResources().getString(com.gelish.nailstyle.R.string.afdptek_public_login_check_mail).contentEquals("true");
								_kkControl.createUserAccount(sProcessedEmail, sProcessedPassword, checkMailFormat);
							}else{
								setInterfaceEnable(true);
							}
						}
						@Override
						public void dialogCancelled(Object data) {
							setInterfaceEnable(true);
						}
					});	
				}else{
					DialogUtils.showSimpleDialog(this, com.gelish.nailstyle.R.drawable.afdptek_ic_dialog_account, getResources().getString(R.string.error),
							getResources().getString(com.gelish.nailstyle.R.string.this_account_doest_not_exists),
		
					null);	
					setInterfaceEnable(true);
				}
			}
		}
	}

	@Override
	public void onAccountLinked(KioskKitController afdKkController, String email, ConnectionError error) {
		if (error.getType() == ConnectionErrorType.NoError) {
			if (!isFinishing()) {
				setSpinnerVisibility(false);
				// The "%@" placeholder in the resource text is replaced by the processed email.
				// Dismissing the dialog sets the linked result and finishes the activity.
				DialogUtils.showSimpleDialog(this, com.gelish.nailstyle.R.drawable.afdptek_ic_dialog_account, getResources().getString(R.string.account),
						getResources().getString(R.string.this_device_is_now_linked_to_this_account___a__).replace("%@", sProcessedEmail),

						new Runnable() {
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

				// The generic text is the default. Only the listed account-related error types
				// show the error's own message; any other type, such as a connection failure,
				// keeps the generic text.
				String message = getString(com.gelish.nailstyle.R.string.afdptek_login_error_generic);				
				if (error.getType() == ConnectionErrorType.SessionExistError ||
						error.getType() == ConnectionErrorType.BadLoginError ||
						error.getType() == ConnectionErrorType.BadParameterError ||
						error.getType() == ConnectionErrorType.InvalidLoginError ||
						error.getType() == ConnectionErrorType.InvalidPasswordError ||
						error.getType() == ConnectionErrorType.LoginAlreadeyUsedError ||
						error.getType() == ConnectionErrorType.MissingFieldsError ||
						error.getType() == ConnectionErrorType.UserCreationFailedError ||
						error.getType() == ConnectionErrorType.UserLimitReachedError ||
						error.getType() == ConnectionErrorType.UserNotFoundError ||
						error.getType() == ConnectionErrorType.UserSessionExistError
				) {
					message = error.getMessage();
				}

				DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert, getResources().getString(R.string.error), message,	null);
			}

			// Runs even when the activity is finishing, so the interface is never left locked
			// after a failed link.
			setInterfaceEnable(true);
		}
	}

	@Override
	public void onAccountUnlinked(KioskKitController afdKkController, ConnectionError error) {
		if (error.getType() == ConnectionErrorType.NoError) {
			if (!isFinishing()) {
				setSpinnerVisibility(false);
				// On dismissal the unlinked result is set and the activity finishes. The caller
				// sees this code only after the user acknowledges the dialog.
				DialogUtils.showSimpleDialog(	this, com.gelish.nailstyle.R.drawable.afdptek_ic_dialog_account, getResources().getString(R.string.account),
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
				DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert, getResources().getString(R.string.error), error.getMessage(), null);
			}
			setInterfaceEnable(true);
		}
	}

	/**
	 * Required by KioskKitConnectionListener; this screen has nothing to do for advantage numbers,
	 * forgotten-password requests or account information.
	 */
	@Override
	public void onAdvantageNumberTested(KioskKitController afdKkController, ConnectionError error) {

	}

	@Override
	public void onForgottenParswordRequestSent(KioskKitController afdKkController, ConnectionError error) {
	}

	@Override
	public void onInformationsGot(KioskKitController afdKkController, ConnectionError error, Map<String, String> map) {
	}
}
