/*
 * Runs each test as if in a newly started process: it clears the app's singleton holders by
 * reflection, marks the network as online, and closes the data controller once the test's work has
 * drained. Tests drive the main looper through waitFor, which polls a condition, and idle, which
 * queues empty AsyncTasks behind whatever is under way. startKiosk and link bring the controller
 * to a synced or linked state before a test's own steps. answerStore carries a purchase through
 * ProxyActivity and the store screen. Recorder keeps what the controller reports for later
 * assertions.
 */
package com.ralvavan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitDataController;
import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.dal.RestoreManager;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;
import com.ralvavan.inapp.InAppManagerFactory;
import com.ralvavan.vending.inapp.BillingService;
import com.ralvavan.vending.inapp.ProxyActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the host for the tests: a fresh process for each test (the app's singletons cleared), the
 * main thread run until a condition holds, the network switch, and the Play screen that
 * ProxyActivity opens.
 */
public abstract class TestHost {

    /**
     * The Robolectric application, taken again in each freshProcess so no test keeps an earlier
     * one.
     */
    protected Application app;

    /**
     * Runs before every test, so singletons built by one test never reach the next.
     */
    @Before
    public void freshProcess() throws Exception {
        // Only these classes are reset; a singleton held by any other class keeps its instance
        // from test to test.
        for (Class<?> type : new Class<?>[] { KioskKitController.class, ConnectionHelper.class, ConnectionErrorFactory.class,
                InAppManagerFactory.class, KioskKitProductController.class, TouchLocker.class, KioskController.class,
                RestoreManager.class }) {
            for (Field field : type.getDeclaredFields()) {
                // The whole name must match. For example "sInstance" and "_instance" match,
                // "sDataInstance" matches the first pattern, and "sInstanceLock" matches none.
                if (field.getName().matches("s[A-Z].*Instance|sInstance|_instance")) {
                    // Holder fields may be private, so access is opened before the write.
                    field.setAccessible(true);
                    // A null target is accepted because these are static fields; the next
                    // getInstance call then builds a new object.
                    field.set(null, null);
                }
            }
        }
        // This is read only after the singletons are cleared, and setOnline below depends on it.
        app = RuntimeEnvironment.getApplication();
        // Every test starts online; a test that goes offline does so itself.
        setOnline(true);
    }

    /**
     * Work still under way is drained first, so the data controller is closed only once the test's
     * tasks and replies have finished.
     */
    @After
    public void quiet() {
        idle();
        if (KioskKitDataController.getCurrent() != null) {
            KioskKitDataController.getCurrent().close();
        }
    }

    /**
     * With no active network info the device looks disconnected; the tests expect
     * NoConnectionError from the calls made while offline.
     */
    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main thread, and lets the background tasks run, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) {
        try {
            // Up to 2000 rounds with a 5 ms sleep gives about ten seconds, plus the time spent in
            // looper work, before the wait fails.
            for (int i = 0; i < 2000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                // The condition is checked only after the looper has run, so callbacks posted to
                // the main thread are visible to it.
                if (condition.call()) {
                    return;
                }
                // The sleep gives background threads time to run between passes over the main
                // looper.
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // Any exception from the condition or the sleep becomes a test failure, so callers
            // need no throws clause.
            throw new AssertionError(e);
        }
        // Reached only when all 2000 rounds pass without the condition holding.
        throw new AssertionError("condition never held");
    }

    /**
     * Lets what is under way finish: background tasks run one after the other, so a task queued
     * behind them ends after them; a few rounds cover the replies and tasks they start in turn.
     */
    protected static void idle() {
        // Four rounds let replies posted by one round of tasks, and the tasks those replies start,
        // finish in later rounds.
        for (int round = 0; round < 4; round++) {
            // An array is used because the lambda and the anonymous task can only capture
            // effectively final locals.
            final boolean[] done = new boolean[1];
            // AsyncTask.execute runs tasks one at a time, so this empty task ends only after every
            // task queued before it.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    done[0] = true;
                }
            }.execute();
            // onPostExecute runs on the main looper, which waitFor runs, so done becomes true
            // there.
            waitFor(() -> done[0]);
        }
    }

    /** The kiosk as the app starts it, once connected and synced. */
    protected KioskKitController startKiosk() {
        // The handler is set up before the first getInstance, the same order every test here uses.
        KioskKitController.initHandler();
        final KioskKitController kk = KioskKitController.getInstance(app);
        final Recorder recorder = new Recorder();
        kk.addKioskKitControllerListener(recorder);
        kk.connect();
        // The wait ends only when an issue-list update has arrived and issues are stored; waiting
        // on the update alone could return before the sync has stored anything.
        waitFor(() -> recorder.updates > 0 && kk.getAllIssues().size() > 0);
        // The remaining sync work is drained so it does not run in the middle of the caller's
        // steps.
        idle();
        // The recorder is removed so that later listeners of the test receive only the events that
        // follow.
        kk.removeKioskKitControllerListener(recorder);
        return kk;
    }

    /** Creates the account and links this device to it, through the controller. */
    protected void link(KioskKitController kk, String login, String password) {
        // Each step waits for its own callback, so linking starts only after the account exists.
        Recorder recorder = new Recorder();
        kk.addKioskKitConnectionListener(recorder);
        kk.createUserAccount(login, password, true);
        waitFor(() -> recorder.created != null);
        kk.linkDeviceWithUser(login, password);
        waitFor(() -> recorder.linked != null);
        idle();
        kk.removekioskKitConnectionListener(recorder);
        // A linked reply alone does not prove success, since it carries an error object, so the
        // controller's state is checked as well.
        assertTrue(kk.isLinked());
    }

    /**
     * Shows the Play screen that the last purchase opened through ProxyActivity. With a null
     * result the stand-in's store screen answers; otherwise the test answers in its place.
     */
    protected void answerStore(Integer resultCode, Intent resultData) {
        // Started activities are dequeued in order, and any started before ProxyActivity are
        // dropped from the queue.
        Intent proxyIntent = shadowOf(app).getNextStartedActivity();
        while (proxyIntent != null && !ProxyActivity.class.getName().equals(proxyIntent.getComponent().getClassName())) {
            proxyIntent = shadowOf(app).getNextStartedActivity();
        }
        // setup runs the activity's creation, which starts the intent sender that the next line
        // reads.
        ActivityController<ProxyActivity> proxy = Robolectric.buildActivity(ProxyActivity.class, proxyIntent).setup();
        // Its request code must be passed back in onActivityResult for the result to be matched to
        // this request.
        ShadowActivity.IntentSenderRequest request = shadowOf(proxy.get()).getLastIntentSenderRequest();
        // With no given result, the store screen itself runs and its result is passed on.
        if (resultCode == null) {
            // The PendingIntent under INTENT_TO_LAUNCH wraps the intent that opens the store
            // screen; Robolectric keeps that intent, and the store screen is built from it.
            PendingIntent storeIntent = proxyIntent.getParcelableExtra("INTENT_TO_LAUNCH");
            Activity store = Robolectric.buildActivity(BillingService.StoreScreen.class,
                    shadowOf(storeIntent).getSavedIntent()).setup().get();
            // The store screen is expected to finish as soon as it is set up.
            assertTrue(store.isFinishing());
            resultCode = shadowOf(store).getResultCode();
            resultData = shadowOf(store).getResultIntent();
        }
        // The reply goes to ProxyActivity just as Android would deliver it, and the proxy must
        // then finish.
        proxy.get().onActivityResult(request.requestCode, resultCode, resultData);
        assertTrue(proxy.get().isFinishing());
    }

    /** Records what the controller tells its listeners. */
    public static class Recorder implements KioskKitControllerListener, KioskKitConnectionListener, KioskKitPurchaseListener {
        /**
         * The number of onIssueListUpdated calls. startKiosk and several tests wait until it is
         * above zero or above one.
         */
        public int updates;
        public int logins;
        /**
         * Both login failures and general errors end up here, in arrival order, so index 0 is the
         * first error reported.
         */
        public final List<ConnectionError> errors = new ArrayList<ConnectionError>();
        public final List<Issue> removable = new ArrayList<Issue>();
        /**
         * The created, linked and unlinked fields keep the last error object given. A null value
         * means no reply yet, and success arrives as an object of type NoError.
         */
        public ConnectionError created;
        public ConnectionError linked;
        public ConnectionError unlinked;
        /**
         * A boxed Boolean, so that null means the lookup has not answered yet.
         */
        public Boolean found;
        /**
         * The id of the issue or subscription from the last completed purchase; null until a
         * purchase completes.
         */
        public String completed;
        public ConnectionError failed;
        /**
         * The flag from the last failure, telling whether the message was already shown to the
         * user.
         */
        public boolean failureShown;

        @Override
        public void onLoginCompleted(KioskKitController controller) {
            logins++;
        }

        @Override
        public void onLoginFailed(KioskKitController controller, ConnectionError error) {
            errors.add(error);
        }

        @Override
        public void onIssueListUpdated(KioskKitController controller) {
            updates++;
        }

        @Override
        public void canRemoveDataForIssue(List<Issue> issues) {
            removable.addAll(issues);
        }

        @Override
        public void onError(KioskKitController controller, ConnectionError error) {
            errors.add(error);
        }

        @Override
        public void onAccountCreated(KioskKitController controller, ConnectionError error) {
            created = error;
        }

        @Override
        public void onAccountFounded(KioskKitController controller, boolean exists) {
            found = exists;
        }

        @Override
        public void onAccountLinked(KioskKitController controller, String email, ConnectionError error) {
            linked = error;
        }

        @Override
        public void onAccountUnlinked(KioskKitController controller, ConnectionError error) {
            unlinked = error;
        }

        @Override
        public void onAdvantageNumberTested(KioskKitController controller, ConnectionError error) {
        }

        @Override
        public void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError error) {
        }

        @Override
        public void onInformationsGot(KioskKitController controller, ConnectionError error, Map<String, String> map) {
        }

        @Override
        public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown) {
            failed = error;
            failureShown = errorMessageAlreadyShown;
        }

        @Override
        public void onPurchaseCompleted(String requestId, String issueOrSubscriptionId) {
            completed = issueOrSubscriptionId;
        }
    }
}
