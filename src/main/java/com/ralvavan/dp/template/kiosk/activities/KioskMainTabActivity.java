/*
 * Runs the kiosk's main screen. onCreate starts the kiosk controller and connects, then either
 * hands over to the forced-login screen or builds a notice line above a list of issues and
 * registers for controller events. The current section (_currentTabID) picks which issues
 * refreshIssues shows, and each event that may change them rebuilds the list from the controller:
 * issue list update, account linked, purchase completed or failed. Errors only set the notice
 * text. Tapping an issue not yet acquired starts its purchase, with this screen as the purchase
 * listener.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gelish.nailstyle.R;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the Store section lists every issue with its price, the Library section the
 * purchased ones. It starts the kiosk, and hands over to the forced login while none is linked.
 */
public class KioskMainTabActivity extends KioskBaseActivity implements KioskKitControllerListener, KioskKitPurchaseListener,
        AdapterView.OnItemClickListener {

    private KioskKitController _kkControl;
    private TextView _noticeTextView;
    private ListView _issuesView;
    /**
     * Issues in the order shown, so a list position indexes it directly; it is replaced on each
     * refresh.
     */
    private List<Issue> _issues = new ArrayList<Issue>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KioskKitController.initHandler();
        _kkControl = KioskKitController.getInstance(this);
        _kkControl.connect();

        // The resource must read exactly "true" for the login to be forced; any other text lets an
        // unlinked user through.
        if (getResources().getString(R.string.afdptek_public_force_user_login).contentEquals("true") && !_kkControl.isLinked()) {
            startActivity(new Intent(this, KioskForcedLoginActivity.class));
            // finish drops this screen from the back stack. The return skips building the views
            // and registering the listener.
            finish();
            return;
        }

        // The store section is shown first.
        _currentTabID = SECTION_ID_STORE;
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        _noticeTextView = new TextView(this);
        content.addView(_noticeTextView);
        _issuesView = new ListView(this);
        _issuesView.setOnItemClickListener(this);
        content.addView(_issuesView);
        setContentView(content);

        // Registered only once the views exist, since the callbacks write to them.
        _kkControl.addKioskKitControllerListener(this);
        refreshIssues();
    }

    @Override
    protected void onDestroy() {
        if (_kkControl != null) {
            // Unregisters so the controller stops calling back into a destroyed screen.
            _kkControl.removeKioskKitControllerListener(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, SECTION_ID_STORE, Menu.NONE, R.string.store).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, SECTION_ID_LIBRARY, Menu.NONE, R.string.library).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, SECTION_ID_ACCOUNT, Menu.NONE, R.string.account).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, SECTION_ID_SUBSCRIPTION, Menu.NONE, R.string.subscriptions)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return selectSection(item.getItemId());
    }

    /**
     * Shows the Store or Library section, or opens the account or subscribe dialog.
     */
    boolean selectSection(int sectionId) {
        // Store and Library only switch which list refreshIssues loads. Account and subscriptions
        // call the dialog openers and leave the section unchanged.
        if (sectionId == SECTION_ID_STORE || sectionId == SECTION_ID_LIBRARY) {
            _currentTabID = sectionId;
            refreshIssues();
        } else if (sectionId == SECTION_ID_ACCOUNT) {
            openAccountDialog();
        } else if (sectionId == SECTION_ID_SUBSCRIPTION) {
            openSubscribeDialog();
        } else {
            // Unknown ids return false so the menu's default handling still runs.
            return false;
        }
        return true;
    }

    private void refreshIssues() {
        // Library shows the purchased issues; any other section shows all issues.
        _issues = _currentTabID == SECTION_ID_LIBRARY ? _kkControl.getPurchasedIssues() : _kkControl.getAllIssues();
        List<String> lines = new ArrayList<String>();
        for (Issue issue : _issues) {
            String state;
            // Owned beats free, so an acquired free issue reads as owned. Only issues that are
            // neither acquired nor free ask the product controller for a formatted price.
            if (issue.isAcquired()) {
                state = getString(R.string.owned);
            } else if (issue.isFree()) {
                state = getString(R.string.free);
            } else {
                state = KioskKitProductController.getInstance().getFormatedPriceForIssue(this, issue);
            }
            // Name and state are joined by two spaces, e.g. "May" and "2,99" give "May  2,99".
            lines.add(issue.getName() + "  " + state);
        }
        // A new adapter on each refresh keeps the rows matching the freshly fetched _issues.
        _issuesView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Issue issue = _issues.get(position);
        // Taps on owned issues do nothing. The purchase's outcome comes back through
        // onPurchaseCompleted or onPurchaseFailed.
        if (!issue.isAcquired()) {
            _kkControl.buyIssue(this, issue, this);
        }
    }

    @Override
    public void performAccountLinked() {
        refreshIssues();
    }

    @Override
    public void onLoginCompleted(KioskKitController controller) {
    }

    @Override
    public void onLoginFailed(KioskKitController controller, ConnectionError error) {
        _noticeTextView.setText(error.getMessage());
    }

    @Override
    public void onIssueListUpdated(KioskKitController controller) {
        refreshIssues();
    }

    @Override
    public void canRemoveDataForIssue(List<Issue> issues) {
    }

    @Override
    public void onError(KioskKitController controller, ConnectionError error) {
        _noticeTextView.setText(error.getMessage());
    }

    @Override
    public void onPurchaseCompleted(String requestId, String issueId) {
        refreshIssues();
    }

    @Override
    public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown) {
        _noticeTextView.setText(error.getMessage());
        // The list is rebuilt after a failure too, so it shows the issues as the controller now
        // holds them.
        refreshIssues();
    }
}
