/*
 * Runs KioskKitController the way the app does, starting from a fresh process each time. The tests
 * cover the first connect and sync, then account lookup, creation, linking and unlinking, and
 * checks on the credentials given for linking. Each test waits on the controller's callbacks
 * through the Recorder and the helpers of TestHost.
 */
package com.ralvavan.dp.kioskkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralvavan.TestHost;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start-up sync and the account jobs, through KioskKitController as the app uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskAccountTest extends TestHost {

    /**
     * On a first connect the test expects one login, one titles update, two titles, four stored
     * issues and DemoEnable as the first reported error.
     */
    @Test
    public void startUpSyncStoresTheCatalogueAndReportsDemoMode() {
        KioskKitController.initHandler();
        final KioskKitController kk = KioskKitController.getInstance(app);
        final Recorder recorder = new Recorder();
        final int[] titlesUpdated = new int[1];
        kk.addKioskKitControllerListener(recorder);
        kk.addKioskKitTitlesListener(new KioskKitTitlesListener() {
            @Override
            public void onTitlesUpdated(KioskKitController controller) {
                titlesUpdated[0]++;
            }
        });
        kk.connect();
        // The checks below run only after at least two issue-list updates have arrived.
        waitFor(() -> recorder.updates >= 2);

        assertEquals(1, recorder.logins);
        assertEquals(1, titlesUpdated[0]);
        assertTrue(kk.isConnected());
        assertEquals(2, kk.getTitles().size());
        assertNotNull(kk.getProductWithId("sub-nails-trial"));
        // The off-sale issue is not stored; the other four are.
        assertEquals(4, kk.getAllIssues().size());
        assertEquals(ConnectionErrorType.DemoEnable, recorder.errors.get(0).getType());
    }

    /**
     * A new login is not found. Once linked, a free issue is bought without the store, and after
     * unlinking it is no longer acquired.
     */
    @Test
    public void accountIsLookedUpCreatedLinkedAndUnlinked() {
        KioskKitController kk = startKiosk();
        Recorder recorder = new Recorder();
        kk.addKioskKitConnectionListener(recorder);

        kk.lookUpUserAccount("ann@nailstyle.test");
        waitFor(() -> recorder.found != null);
        // The lookup is made before any account exists, so the expected answer is false.
        assertFalse(recorder.found);

        link(kk, "ann@nailstyle.test", "secret");
        assertEquals("ann@nailstyle.test", kk.getLinkedLogin());

        // The free issue needs no store answer, so completion is awaited directly.
        kk.buyIssue(app, kk.getIssue("nails-2026-10"), recorder);
        waitFor(() -> recorder.completed != null);
        assertTrue(kk.getIssue("nails-2026-10").isAcquired());

        kk.unlinkDeviceWithUser();
        waitFor(() -> recorder.unlinked != null);
        assertEquals(ConnectionErrorType.NoError, recorder.unlinked.getType());
        assertFalse(kk.isLinked());
        // The acquired flag is checked only after the work started by the unlink has drained.
        idle();
        assertFalse(kk.getIssue("nails-2026-10").isAcquired());
    }

    /**
     * The account is created and then unlinked, so the later link attempts fail only because of
     * the password given.
     */
    @Test
    public void linkRefusesAWrongPasswordAndAnEmptyOne() {
        KioskKitController kk = startKiosk();
        link(kk, "bob@nailstyle.test", "secret");
        kk.unlinkDeviceWithUser();
        Recorder recorder = new Recorder();
        kk.addKioskKitConnectionListener(recorder);
        // The recorder is added after the unlink call, so its linked field is still null when the
        // first failing link begins.
        waitFor(() -> !kk.isLinked());

        kk.linkDeviceWithUser("bob@nailstyle.test", "wrong");
        waitFor(() -> recorder.linked != null);
        assertEquals(ConnectionErrorType.InvalidPasswordError, recorder.linked.getType());

        // The field is reset so that the wait which follows ends on the second reply and not on
        // the first.
        recorder.linked = null;
        kk.linkDeviceWithUser("bob@nailstyle.test", "");
        waitFor(() -> recorder.linked != null);
        assertEquals(ConnectionErrorType.BadParameterError, recorder.linked.getType());
        assertFalse(kk.isLinked());
    }
}
