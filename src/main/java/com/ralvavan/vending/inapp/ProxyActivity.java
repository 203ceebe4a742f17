package com.ralvavan.vending.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.support.IntentSupport;

/**
 * ProxyActivity allow to handle the google onActivityResult.
 * 
 */
public class ProxyActivity extends Activity {

	private static String TAG = "ProxyActivity";

	private BillingService.PurchaseListener _purchaseListener;

	/**
	 * {@link ActivityExtraReference} is used to extract the listener from a singleton instance.
	 */
	public ProxyActivity() {
		ActivityExtraReference activityExtraReference = ActivityExtraReference.getInstance();
		// The listener is fetched once, at construction, from the entry registered under this
		// class. If none is set, results are only logged.
		_purchaseListener = (BillingService.PurchaseListener) activityExtraReference.getExtra(ProxyActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get intent
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {

			// Extract extras
			PendingIntent intentToLaunch = intent.getExtras().getParcelable("INTENT_TO_LAUNCH");

			// Launch in app pending intent
			Intent fillInIntent = new Intent();
			fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			try {
				// onActivityResult ignores the request code, so every result goes to the single
				// listener.
				startIntentSenderForResult(intentToLaunch.getIntentSender(), IntentSupport.getUniqueRequestId(), fillInIntent, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				Log.e(TAG, "Can't start pendingIntent" + e.getMessage());
				e.printStackTrace();
				finish();
			}

		} else {
			Log.e(TAG, "No extra in intent");
			finish();
		}
	}

	/**
	 * Convert the resultCode result into the corresponding bundle handed to the purchase listener.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (_purchaseListener != null) {
			// Extract purchase response from result
			Bundle bundle;
			if (data != null && data.getExtras() != null) {
				bundle = data.getExtras();
			} else {
				bundle = new Bundle();
			}

			// If returnCode is user cancelled
			if (resultCode == Activity.RESULT_CANCELED) {
				bundle.putInt("RESPONSE_CODE", 1);
			}

			Log.d(TAG, "ProxyActivity send result to listener with resultCode " + resultCode + ".");
			
			// Send purchase response
			_purchaseListener.onPurchaseResult(bundle);
		} else {
			Log.e(TAG, "ProxyActivity cannot recover PurchaseListener !");
		}

		// Finish activity
		finish();
	}
}
