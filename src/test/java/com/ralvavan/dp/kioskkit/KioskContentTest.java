/*
 * Tests KioskKitController and KioskKitProductController on the content side, each test starting
 * from a synced kiosk or from an empty one. Local flags are changed and then compared with what
 * the server reports. Searches, featured items and subscriptions are tried online and offline.
 * Month and year fetches are checked against the database and the server, and so are local
 * queries, saved read state and price formatting. The buy helper covers both free and paid issues,
 * using the receipt built in KioskPurchaseTest.
 */
package com.ralvavan.dp.kioskkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.ralvavan.TestHost;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSearchIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * The kiosk library's content jobs, through KioskKitController and KioskKitProductController as a
 * caller uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskContentTest extends TestHost {

    /**
     * GregorianCalendar counts months from 0, so month 1 becomes index 0 (January). The time is
     * local midnight.
     */
    private static Date day(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    /** Buys the issue, paying in the store when it is not free. */
    private void buy(KioskKitController kk, String issueId) {
        Recorder recorder = new Recorder();
        Issue issue = kk.getIssue(issueId);
        kk.buyIssue(app, issue, recorder);
        if (!issue.isFree()) {
            answerStore(android.app.Activity.RESULT_OK, KioskPurchaseTest.paidReceipt(issue.getSku()));
        }
        waitFor(() -> recorder.completed != null);
    }

    /**
     * UPDATED_ONLY_TITLES is a static flag that freshProcess does not reset, so it is set back to
     * its default after every test.
     */
    @After
    public void defaultSettings() {
        KioskKitController.UPDATED_ONLY_TITLES = false;
    }

    /**
     * The test expects two issues for the nails title, newest first, and with -1 the trends title
     * still yields its single issue.
     */
    @Test
    public void issuesWithSimpleQueryComeByTitle() {
        KioskKitController kk = startKiosk();
        final HashMap<String, List<Issue>> result = new HashMap<String, List<Issue>>();
        kk.addKioskKitIssuesWithSimpleQueryListener(new KioskKitIssuesWithSimpleQueryListener() {
            @Override
            public void onIssuesWithSimpleQueryRetrieved(HashMap<String, List<Issue>> issuesByTitle, ConnectionError error) {
                result.putAll(issuesByTitle);
            }
        });
        kk.requestIssuesWithSimpleQuery(Arrays.asList(new TitleQuery("title-nails", 2), new TitleQuery("title-trends", -1)));
        // The wait ends once both titles have come back.
        waitFor(() -> result.size() == 2);
        assertEquals("nails-2026-12", result.get("title-nails").get(0).getId());
        assertEquals(2, result.get("title-nails").size());
        assertEquals(1, result.get("title-trends").size());
    }

    /**
     * Local acquired flags are flipped in both directions, then the server's purchase list is
     * expected to restore both.
     */
    @Test
    public void purchasedIssuesFollowTheServer() {
        KioskKitController kk = startKiosk();
        buy(kk, "nails-2026-10");
        Issue owned = kk.getIssue("nails-2026-10");
        // The bought issue is marked not acquired locally, while the server still records the
        // purchase.
        owned.setAcquired(false);
        kk.saveIssue(owned);
        Issue notOwned = kk.getIssue("nails-2026-11");
        // The issue the server does not record as owned is marked acquired locally.
        notOwned.setAcquired(true);
        kk.saveIssue(notOwned);
        Recorder recorder = new Recorder();
        kk.addKioskKitControllerListener(recorder);

        kk.requestPurchasedIssues();
        waitFor(() -> recorder.updates > 0);
        assertTrue(kk.getIssue("nails-2026-10").isAcquired());
        assertFalse(kk.getIssue("nails-2026-11").isAcquired());
        // The issue the server does not own is offered to canRemoveDataForIssue, meaning its local
        // data may be deleted.
        assertEquals("nails-2026-11", recorder.removable.get(0).getId());
        assertEquals(1, kk.numberOfPurchasedIssues());
    }

    /**
     * Library changes count locally at once, and a request to the server then replaces any local
     * flag the server does not hold.
     */
    @Test
    public void userLibraryIsChangedLocallyAndOnTheServer() {
        KioskKitController kk = startKiosk();
        buy(kk, "nails-2026-10");
        buy(kk, "trends-2026-09");

        kk.addIssuesToUserLibrary(Arrays.asList(kk.getIssue("nails-2026-10")));
        // This is checked without a wait, so the local count must change within
        // addIssuesToUserLibrary itself.
        assertEquals(1, kk.numberOfinLibraryIssues());
        Issue notInLibrary = kk.getIssue("trends-2026-09");
        // This issue is put in the library only locally; requestUserLibrary is then expected to
        // drop it.
        notInLibrary.setInLibrary(true);
        kk.saveIssue(notInLibrary);
        kk.requestUserLibrary();
        waitFor(() -> kk.getInLibraryIssues().size() == 1);
        idle();
        assertEquals("nails-2026-10", kk.getInLibraryIssues().get(0).getId());

        kk.removeIssuesFromUserLibrary(kk.getInLibraryIssues());
        waitFor(() -> kk.numberOfinLibraryIssues() == 0);
        // A second request, made after the removal, checks that the server also holds an empty
        // library.
        kk.requestUserLibrary();
        idle();
        assertEquals(0, kk.numberOfinLibraryIssues());
    }

    /**
     * Resetting is expected to clear purchases and read dates, then connect again.
     */
    @Test
    public void resetPurchasesClearsEveryIssueAndReconnects() {
        KioskKitController kk = startKiosk();
        buy(kk, "nails-2026-10");
        Issue read = kk.getIssue("nails-2026-10");
        read.setReadDate(new Date());
        kk.saveIssue(read, false);
        final ConnectionError[] result = new ConnectionError[1];

        kk.resetPurchases(new OnKioskKitPurchasesResetListener() {
            @Override
            public void onPurchasesReset(ConnectionError error) {
                result[0] = error;
            }
        });
        waitFor(() -> result[0] != null);
        assertEquals(ConnectionErrorType.NoError, result[0].getType());
        assertEquals(0, kk.numberOfPurchasedIssues());
        assertNull(kk.getIssue("nails-2026-10").getReadDate());
        // A method reference serves as the condition, waiting until the reconnect has ended.
        waitFor(kk::isConnected);
    }

    /**
     * A source is given for the owned free issue, while the unowned paid issue fails with
     * ActionFailedError.
     */
    @Test
    public void sourceIsGivenForOwnedOrFreeIssuesAndImagesHaveTheirSize() {
        KioskKitController kk = startKiosk();
        final HashMap<String, Object[]> sources = new HashMap<String, Object[]>();
        SourceIssueListener listener = new SourceIssueListener() {
            @Override
            public void onIssueSourceFinished(String issueId, String source, String hash, String kind, ConnectionError error) {
                // error.getType() is read on every reply, so this listener relies on an error
                // object arriving even on success.
                sources.put(issueId, new Object[] { source, error.getType() });
            }
        };
        kk.requestSourceForIssue("nails-2026-10", null, listener);
        kk.requestSourceForIssue("nails-2026-11", null, listener);
        waitFor(() -> sources.size() == 2);
        assertTrue(((String) sources.get("nails-2026-10")[0]).contains("nails-2026-10"));
        assertEquals(ConnectionErrorType.ActionFailedError, sources.get("nails-2026-11")[1]);

        // The URL is expected to contain the issue id and both dimensions, 120 and 160.
        String thumb = kk.getThumbUrlForIssue("nails-2026-11", new Point(120, 160));
        assertTrue(thumb.startsWith("http://localhost") && thumb.contains("nails-2026-11") && thumb.contains("120")
                && thumb.contains("160"));
        assertTrue(kk.getUrlForImageTitleWithId("title-trends").contains("title-trends"));
    }

    /**
     * The trial subscription completes without the store. Per-title and app-wide requests then
     * report it, and a failed request keeps it.
     */
    @Test
    public void subscriptionsOfTheUserAreStored() {
        KioskKitController kk = startKiosk();
        assertTrue(kk.hasSubscriptions());
        assertFalse(kk.isSubscribed());
        Recorder recorder = new Recorder();
        kk.subscribeForProduct(kk.getProductWithId("sub-nails-trial"), recorder);
        waitFor(() -> recorder.completed != null);
        final int[] updates = new int[1];
        kk.addKioskKitSubscriptionsListener(new KioskKitSubscriptionsListener() {
            @Override
            public void onSubscriptionsUpdated() {
                updates[0]++;
            }
        });

        // isSubscribed changes only after this request reports an update, even though the
        // subscribe call has already completed.
        kk.requestUserSubscriptionsForTitleId("title-nails");
        waitFor(() -> updates[0] > 0);
        assertTrue(kk.isSubscribed());

        updates[0] = 0;
        kk.requestApplicationUserSubscriptions();
        waitFor(() -> updates[0] > 0);
        assertEquals(1, kk.getAllSubscribedProducts().size());
        // The stored subscription has its own id, different from the product id used to subscribe.
        assertEquals("user-sub-nails-trial", kk.getAllSubscribedProducts().get(0).getId());

        // A failed request keeps the stored subscriptions and reports the error.
        kk.addKioskKitControllerListener(recorder);
        setOnline(false);
        kk.requestApplicationUserSubscriptions();
        waitFor(() -> !recorder.errors.isEmpty());
        assertEquals(ConnectionErrorType.NoConnectionError, recorder.errors.get(0).getType());
        assertTrue(kk.isSubscribed());
    }

    /**
     * The first online answer is expected to be cached, and it comes back alongside the
     * NoConnectionError when the network is off.
     */
    @Test
    public void featuredItemsAreCachedForWhenTheServerFails() {
        KioskKitController kk = startKiosk();
        final Object[] last = new Object[2];
        kk.addKioskKitFeaturedItemsListener(new KioskKitFeaturedItemsListener() {
            @Override
            public void onFeaturedItemsRetrieved(List<Object> entries, String key, String locale, ConnectionError error) {
                last[0] = entries;
                last[1] = error;
            }
        });
        kk.requestFeaturedItemsForKey("home", "en");
        waitFor(() -> last[0] != null);
        assertEquals(1, ((List<?>) last[0]).size());

        // last[0] is cleared so the second wait ends only on the offline reply.
        last[0] = null;
        setOnline(false);
        kk.requestFeaturedItemsForKey("home", "en");
        waitFor(() -> last[0] != null);
        assertEquals(ConnectionErrorType.NoConnectionError, ((ConnectionError) last[1]).getType());
        // The cached entry is read back as a map, with its caption taken from the first answer.
        assertEquals("Party nails", ((HashMap<?, ?>) ((List<?>) last[0]).get(0)).get("caption"));
    }

    /**
     * Search is answered before the first sync with an empty list. It goes to the server online
     * and to the stored issues offline.
     */
    @Test
    public void searchAsksTheServerOnlineAndTheDatabaseOffline() {
        KioskKitController.initHandler();
        KioskKitController kk = KioskKitController.getInstance(app);
        final HashMap<String, List<Issue>> found = new HashMap<String, List<Issue>>();
        kk.addKioskKitSearchIssuesListener(new KioskKitSearchIssuesListener() {
            @Override
            public void onIssuesWithSearchTermRetrieved(List<Issue> issues, String searchTerm, ConnectionError error) {
                found.put(searchTerm, issues);
            }
        });
        // A search made before the first sync is answered too, with no stored title to hold its issues.
        kk.requestIssuesWithSearchTerm("party");
        waitFor(() -> found.containsKey("party"));
        // remove clears the key, so the next wait ends only on the new answer.
        assertEquals(0, found.remove("party").size());

        startKiosk();
        kk.requestIssuesWithSearchTerm("party");
        waitFor(() -> found.containsKey("party"));
        assertEquals("nails-2026-12", found.get("party").get(0).getId());

        setOnline(false);
        kk.requestIssuesWithSearchTerm("shades copper");
        kk.requestIssuesWithSearchTerm("shades glitter");
        // Three keys are expected: "party" from the online search and the two offline terms.
        waitFor(() -> found.size() == 3);
        assertEquals(1, found.get("shades copper").size());
        assertEquals("nails-2026-10", found.get("shades copper").get(0).getId());
        // A term that matches nothing still gets an answer, with an empty list.
        assertEquals(0, found.get("shades glitter").size());
    }

    /**
     * A month missing from the database stays missing while offline and is fetched from the server
     * once online; a year with no issues reports NoIssuesError exactly once.
     */
    @Test
    public void monthAndYearAreServedFromTheDatabaseOrTheServer() {
        KioskKitController kk = startKiosk();
        Recorder recorder = new Recorder();
        kk.addKioskKitControllerListener(recorder);
        // The issue is deleted straight from the DAO, so only the server still holds it.
        KioskKitDataController.getCurrent().getIssueDao().delete("id", "nails-2026-12");
        setOnline(false);
        kk.updateIssuesForMonthInDate(day(2026, 12, 5));
        idle();
        assertNull(kk.getIssue("nails-2026-12"));

        // Asked again online, the month that only the server holds comes with no error first, and
        // the title's other stored issues stay.
        setOnline(true);
        recorder.errors.clear();
        kk.updateIssuesForMonthInDate(day(2026, 12, 5));
        // The wait also ends on an error, so a failure shows in the next assertion and not as a
        // timeout.
        waitFor(() -> recorder.updates > 0 || !recorder.errors.isEmpty());
        assertTrue(recorder.errors.isEmpty());
        // The drain is followed by a second check, so an error reported late is caught as well.
        idle();
        assertTrue(recorder.errors.isEmpty());
        assertEquals("nails-2026-12", kk.getIssue("nails-2026-12").getId());
        assertEquals("nails-2026-10", kk.getIssue("nails-2026-10").getId());

        recorder.updates = 0;
        kk.updateIssuesForYearInDate(day(2026, 6, 1));
        idle();
        assertTrue(recorder.updates > 0);
        kk.updateIssuesForYearInDate(day(2020, 6, 1));
        idle();
        assertEquals(1, recorder.errors.size());
        assertEquals(ConnectionErrorType.NoIssuesError, recorder.errors.get(0).getType());
    }

    /**
     * Tests local queries. getIssues with a limit of 2 and false returns the newest first, as the
     * expected order shows. A full titles sync then keeps the read state saved locally.
     */
    @Test
    public void localQueriesAndSavesKeepTheirRules() {
        KioskKitController kk = startKiosk();
        List<Issue> latest = kk.getIssues(2, null, IssueAvailability.ReadyForSale, "publicationDate", false);
        assertEquals(Arrays.asList("nails-2026-12", "nails-2026-11"), Arrays.asList(latest.get(0).getId(), latest.get(1).getId()));
        assertEquals(2, kk.getIssuesBetweenDates(day(2026, 10, 1), day(2026, 11, 30)).size());
        assertEquals(day(2026, 9, 15), kk.getFirstDate());
        assertEquals("nails-2026-12", kk.getLastIssue().getId());
        assertEquals(1, kk.getIssueForTitleWithId("title-trends").size());
        assertEquals("sub-nails-month", kk.getProductWithSku("com.gelish.nailstyle.sub.month").getId());

        Issue read = kk.getIssue("nails-2026-11");
        read.setRead(true);
        read.setReadDate(day(2026, 12, 2));
        kk.saveIssue(read, false);
        Recorder recorder = new Recorder();
        kk.addKioskKitControllerListener(recorder);
        // The read flag and read date saved above must survive this full sync.
        kk.requestAllTitles();
        waitFor(() -> recorder.updates >= 2);
        assertTrue(kk.getIssue("nails-2026-11").isRead());
        assertEquals(day(2026, 12, 2), kk.getIssue("nails-2026-11").getReadDate());
    }

    /**
     * Tests prices. A price formatted by the store is kept as it is, a bare number gets " $"
     * appended, and the free issue gets an empty string.
     */
    @Test
    public void pricesComeFromTheStoreAndGetASymbolOnlyWhenBare() {
        KioskKitController kk = startKiosk();
        KioskKitProductController prices = KioskKitProductController.getInstance();
        // Store prices arrive after the sync, so the wait ends only once the paid issue carries
        // one.
        waitFor(() -> "$4.99".equals(kk.getIssue("nails-2026-11").getPrice()));
        assertEquals("$4.99", prices.getFormatedPriceForIssue(app, kk.getIssue("nails-2026-11")));
        assertEquals("2.99 $", prices.getFormatedPriceForIssue(app, kk.getIssue("trends-2026-09")));
        assertEquals("", prices.getFormatedPriceForIssue(app, kk.getIssue("nails-2026-10")));

        Product monthly = kk.getProductWithId("sub-nails-month");
        assertEquals("$3.99", prices.getFormatedPriceForProduct(app, monthly));
        // Replacing the store price with a bare number shows the suffix rule: "3.99" becomes "3.99
        // $".
        monthly.setPrice("3.99");
        assertEquals("3.99 $", prices.getFormatedPriceForProduct(app, monthly));
    }
}
