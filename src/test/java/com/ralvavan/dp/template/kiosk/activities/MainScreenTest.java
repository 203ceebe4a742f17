/*
 * Robolectric tests for the main screen's work: opening the subscription screen and acting on its
 * result, buying from the issue list, and a glass pane that covers the screen while TouchLocker
 * holds locks. list() finds the issue or plan ListView by descending the content view. The
 * TextView beside that list carries store errors. tap() clicks the first row that starts with a
 * given label, and screen() from AppStartTest reads rows back with their two-space indent.
 */
package com.ralvavan.dp.template.kiosk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gelish.nailstyle.R;
import com.ralvavan.TestHost;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.subscription.KioskSubscribeActivity;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The main screen's jobs: subscribing, buying from the store list and the glass pane.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestHost {

    private KioskMainTabActivity startMainScreen(KioskKitController kk) {
        // Links an account first, so the main screen stays open, then idles to let its list load.
        link(kk, "main@nailstyle.test", "secret");
        KioskMainTabActivity main = Robolectric.buildActivity(KioskMainTabActivity.class).setup().get();
        idle();
        return main;
    }

    private static ListView list(Activity screen) {
        // Follows first children down from the content root until it reaches a LinearLayout with
        // exactly two children. The second child is the list and the first is the status text
        // other tests read. A layout without such a LinearLayout fails with a cast or null error.
        ViewGroup content = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        while (!(content instanceof LinearLayout) || content.getChildCount() != 2) {
            content = (ViewGroup) content.getChildAt(0);
        }
        return (ListView) content.getChildAt(1);
    }

    private static void tap(ListView list, String line) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by prefix, because each row also carries a price or state after the title.
            // For example, "Autumn Shades" matches "Autumn Shades  Free".
            if (((String) list.getAdapter().getItem(i)).startsWith(line)) {
                // Clicks with a null view; the position doubles as the row id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when no row starts with the label.
        throw new AssertionError(line + " is not listed");
    }

    @Test
    public void subscribingWithoutSkuClosesAndAsksForAnAccount() {
        KioskKitController kk = startKiosk();
        KioskMainTabActivity main = startMainScreen(kk);
        main.selectSection(KioskBaseActivity.SECTION_ID_SUBSCRIPTION);
        assertEquals(KioskSubscribeActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        KioskSubscribeActivity subscribe = Robolectric.buildActivity(KioskSubscribeActivity.class).setup().get();
        // The subscription list shows each plan with its price, like the issue list.
        assertTrue(AppStartTest.screen(list(subscribe)).contains("  Monthly  $3.99"));
        tap(list(subscribe), "Free trial");
        waitFor(subscribe::isFinishing);
        // Choosing the free trial closes the screen with RESULT_OK without going to the store.
        assertEquals(Activity.RESULT_OK, shadowOf(subscribe).getResultCode());

        main.onActivityResult(KioskBaseActivity.REQUEST_SUBSCRIPTION, Activity.RESULT_OK, null);
        // With an account linked, a subscription result starts nothing further.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        kk.resetUserData();
        // After the user data is cleared, the same result opens the standard login for a result.
        main.onActivityResult(KioskBaseActivity.REQUEST_SUBSCRIPTION, Activity.RESULT_OK, null);
        assertEquals(KioskLoginStandardActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void subscribingWithSkuShowsTheStoreFailure() {
        startKiosk();
        KioskSubscribeActivity subscribe = Robolectric.buildActivity(KioskSubscribeActivity.class).setup().get();
        tap(list(subscribe), "Monthly");
        // The store answers with no result code and no data, which shows as the cancelled error.
        answerStore(null, null);
        // The status text is the first child of the list's parent.
        TextView status = (TextView) ((ViewGroup) list(subscribe).getParent()).getChildAt(0);
        waitFor(() -> status.length() > 0);
        assertEquals(app.getString(R.string.dp_connection_error_cancelled), status.getText().toString());
        // The subscribe screen stays open after the store failure.
        assertTrue(!subscribe.isFinishing());
    }

    @Test
    public void storeListBuysFreeIssuesAndSendsPaidOnesToTheStore() {
        KioskKitController kk = startKiosk();
        KioskMainTabActivity main = startMainScreen(kk);
        ListView issues = list(main);
        tap(issues, "Autumn Shades");
        // A free issue is acquired without the store; the test waits for the controller to mark it
        // acquired.
        waitFor(() -> kk.getIssue("nails-2026-10").isAcquired());
        // idle() lets the list refresh before its rows are read.
        idle();
        List<String> lines = AppStartTest.screen(issues);
        assertTrue(lines.contains("  Autumn Shades  Owned"));

        tap(issues, "Winter Gels");
        answerStore(null, null);
        TextView notice = (TextView) ((ViewGroup) issues.getParent()).getChildAt(0);
        // A paid issue goes to the store, and a cancelled answer shows in the notice above the
        // list.
        waitFor(() -> notice.getText().toString().equals(app.getString(R.string.dp_connection_error_cancelled)));

        main.selectSection(KioskBaseActivity.SECTION_ID_LIBRARY);
        // After switching to the library section, the same list shows a single row.
        assertEquals(1, issues.getAdapter().getCount());
    }

    @Test
    public void glassPaneCoversTheScreenWhileTouchesAreLocked() {
        link(startKiosk(), "main@nailstyle.test", "secret");
        ActivityController<KioskMainTabActivity> first = Robolectric.buildActivity(KioskMainTabActivity.class).setup();
        KioskMainTabActivity main = first.get();
        main.setContentView(R.layout.account_layout);
        // The glass pane is looked up in the decor view by its id, after the content has been
        // replaced.
        View pane = main.getWindow().getDecorView().findViewById(0x409);
        // A main screen opened over this one and closed again hands the locks back to this one.
        ActivityController<KioskMainTabActivity> second = Robolectric.buildActivity(KioskMainTabActivity.class).setup();
        // A second main screen is opened over the first and destroyed, while the first is resumed,
        // so the locks must come back to the first.
        first.pause();
        second.pause();
        first.resume();
        second.stop().destroy();

        TouchLocker.getInstance().lock();
        // Two locks are taken, so two unlocks are needed before the pane hides.
        TouchLocker.getInstance().lock();
        idle();
        assertEquals(View.VISIBLE, pane.getVisibility());
        long now = SystemClock.uptimeMillis();
        // While shown, the pane consumes a touch at (10, 10).
        assertTrue(pane.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        TouchLocker.getInstance().unlock();
        idle();
        // One unlock of two leaves the pane visible.
        assertEquals(View.VISIBLE, pane.getVisibility());
        TouchLocker.getInstance().unlock();
        idle();
        // The pane hides only after the second unlock.
        assertEquals(View.GONE, pane.getVisibility());
    }
}
