/*
 * Shows the subscription offers a user can still take. buildUI gathers the offers of each
 * subscription family the user is not subscribed to and lists them with formatted prices. A tap
 * disables the list and shows a spinner while the kiosk controller subscribes, with this screen as
 * purchase listener. A failure re-enables the list and reports the message; a success ends the
 * screen with RESULT_OK. refreshUI ties the list's enabled state to the base class's
 * interfaceEnable flag.
 */
package com.ralvavan.dp.template.kiosk.subscription;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gelish.nailstyle.R;
import com.ralvavan.dp.connection.ConnectionGlobals.ProductKind;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.template.kiosk.activities.KioskBaseDialogActivity;
import com.ralvavan.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the subscription offers; a tap subscribes. A completed subscription closes the screen
 * with RESULT_OK.
 */
public class KioskSubscribeActivity extends KioskBaseDialogActivity implements AdapterView.OnItemClickListener,
        KioskKitPurchaseListener {

    private KioskKitController _kkControl;
    /**
     * Offers in list order, so a tapped position indexes it directly.
     */
    private List<Product> _offers;
    private ListView _offersView;
    private TextView _statusTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.subscriptions);
        // Set before super.onCreate, so the controller is ready before the base class takes over.
        _kkControl = KioskKitController.getInstance(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void buildUI() {
        _offers = new ArrayList<Product>();
        List<String> labels = new ArrayList<String>();
        // The offers are those of the subscription families, not of the user's own subscriptions.
        List<Product> subscribed = _kkControl.getAllSubscribedProducts();
        for (Product family : _kkControl.getAllProducts()) {
            // contains uses Product.equals, so a family is skipped whenever a subscribed product
            // has the same id, even as a different object.
            if (family.getKind() == ProductKind.Subscription && !subscribed.contains(family)) {
                _offers.addAll(family.getSubscriptions());
            }
        }
        for (Product offer : _offers) {
            // Labels follow the order of _offers. For example, label "Monthly" and price "2,99"
            // give "Monthly  2,99".
            labels.add(offer.getLabel() + "  " + KioskKitProductController.getInstance().getFormatedPriceForProduct(this, offer));
        }
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        _statusTextView = new TextView(this);
        content.addView(_statusTextView);
        _offersView = new ListView(this);
        _offersView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        _offersView.setOnItemClickListener(this);
        content.addView(_offersView);
        setContentView(content);
        // The base class's buildUI runs after the content view is set.
        super.buildUI();
    }

    @Override
    protected void refreshUI() {
        _offersView.setEnabled(interfaceEnable);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list stays disabled until one of the purchase callbacks answers.
        setInterfaceEnable(false);
        setSpinnerVisibility(true);
        _kkControl.subscribeForProduct(_offers.get(position), this);
    }

    @Override
    public void onPurchaseCompleted(String requestId, String subscriptionId) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The failure's message shows on the screen, and in a dialog unless the store already showed
     * one.
     */
    @Override
    public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown) {
        setSpinnerVisibility(false);
        // Re-enabled so another offer can be tried.
        setInterfaceEnable(true);
        _statusTextView.setText(error.getMessage());
        // isFinishing keeps a dialog from being shown for a screen that is already closing.
        if (!errorMessageAlreadyShown && !isFinishing()) {
            DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert, getString(R.string.error), error.getMessage(), null);
        }
    }
}
