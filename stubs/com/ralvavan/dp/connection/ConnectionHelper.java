/*
 * STAND-IN, not the real SDK: replaces the publishing platform's server and its client SDK, which
 * can't be had. It works in-process on its own catalogue, kiosk-server.json beside this file
 * (titles, products, issues, featured items; its tester list ships empty), and keeps accounts,
 * device links, purchases, library and subscriptions itself, in the app's private storage; a
 * subscription lasts its offer's interval, and an offer without SKU (a free trial) is granted once
 * to each owner. Each request is answered later on the main thread, as a network reply would be,
 * and with NoConnectionError while the device is offline. Its licence check always refuses: every
 * connect reports demo mode.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueImageType;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.PurchasedIssuesListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SearchIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;

public class ConnectionHelper {

    private static final String STATE_FILE = "kiosk-server-state.json";
    private static final int MAX_DEVICES = 5;

    private static ConnectionHelper sInstance;
    private static Handler sHandler;

    private final Context _context;
    private final ConnectionErrorFactory _errorFactory;
    private final Gson _gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
    private final JSONObject _catalogue;
    private final JSONObject _state;
    private final UserData _userData;

    private OnConnectionHelperInitializedListener _initializedListener;
    private ConnectionListener _connectionListener;
    private DemoListener _demoListener;
    private boolean _initialized;
    private boolean _sessionOpen;
    private int _requestCount;

    /**
     * A request's work, run on the main thread when it is answered.
     */
    private interface Reply {
        void run() throws JSONException;

        /**
         * The same request's answer with an error.
         */
        interface Error {
            void run(ConnectionError error);
        }
    }

    public static synchronized ConnectionHelper getInstance(Context context) {
        if (sInstance == null) {
            initHandler();
            sInstance = new ConnectionHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public static synchronized void initHandler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
    }

    private ConnectionHelper(Context context) {
        _context = context;
        _errorFactory = ConnectionErrorFactory.getInstance(context);
        _userData = UserData.load(context);
        try {
            _catalogue = new JSONObject(read(ConnectionHelper.class.getResourceAsStream("kiosk-server.json")));
            File stateFile = new File(context.getFilesDir(), STATE_FILE);
            _state = stateFile.exists() ? new JSONObject(read(new FileInputStream(stateFile)))
                    : new JSONObject().put("deviceId", UUID.randomUUID().toString()).put("accounts", new JSONObject())
                            .put("device", rights());
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("The server stand-in can't read its data", e);
        }
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                _initialized = true;
                if (_initializedListener != null) {
                    _initializedListener.onConnectionHelperInitialized(true);
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    private static JSONObject rights() throws JSONException {
        return new JSONObject().put("purchases", new JSONObject()).put("library", new JSONObject())
                .put("subscriptions", new JSONObject());
    }

    public void setOnConnectionHelperInitializedListener(OnConnectionHelperInitializedListener listener) {
        _initializedListener = listener;
    }

    public void setOnConnectionEstablishedListener(ConnectionListener listener) {
        _connectionListener = listener;
    }

    public void setDemoListener(DemoListener listener) {
        _demoListener = listener;
    }

    public ConnectionErrorFactory getErrorFactory() {
        return _errorFactory;
    }

    public boolean isInitialized() {
        return _initialized;
    }

    public boolean hasSessionOpen() {
        return _sessionOpen;
    }

    public void closeSession() {
        _sessionOpen = false;
    }

    // Device user data

    public UserData getUserData() {
        return _userData;
    }

    public void saveUser(String email, String password) {
        _userData._login = email;
        _userData._password = password;
        _userData.save(_context);
    }

    public void resetUserData() {
        saveUser(null, null);
    }

    public boolean isLinked() {
        return _userData._login != null;
    }

    public boolean isTester() {
        JSONArray testers = _catalogue.optJSONArray("testers");
        for (int i = 0; isLinked() && i < testers.length(); i++) {
            if (testers.optString(i).equalsIgnoreCase(_userData._login)) {
                return true;
            }
        }
        return false;
    }

    public String getLinkedLogin() {
        return _userData._login;
    }

    public String getLinkedPassword() {
        return _userData._password;
    }

    // Replies

    /**
     * Runs the reply later on the main thread, or answers NoConnectionError through onNoConnection
     * while the device is offline.
     */
    private void answer(final Reply reply, final Reply.Error onNoConnection) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Internet.checkInternetConnection(_context)) {
                        reply.run();
                    } else {
                        onNoConnection.run(error(ConnectionErrorType.NoConnectionError));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    private ConnectionError error(ConnectionErrorType type) {
        return _errorFactory.getError(type);
    }

    private void saveState() throws JSONException {
        try (FileOutputStream out = new FileOutputStream(new File(_context.getFilesDir(), STATE_FILE))) {
            out.write(_state.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            throw new JSONException("State not saved: " + e);
        }
    }

    private String nextRequestId() {
        return String.valueOf(++_requestCount);
    }

    // Session and accounts

    private JSONObject account(String login) throws JSONException {
        return login == null ? null : _state.getJSONObject("accounts").optJSONObject(login.toLowerCase(Locale.US));
    }

    /**
     * @return the rights of the linked account, or of the device when none is linked
     */
    private JSONObject owner() throws JSONException {
        JSONObject account = account(_userData._login);
        return account != null ? account.getJSONObject("rights") : _state.getJSONObject("device");
    }

    public void connect(final ConnectionListener listener) {
        final ConnectionListener target = listener != null ? listener : _connectionListener;
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                JSONObject account = account(_userData._login);
                if (isLinked() && (account == null || !account.getString("password").equals(_userData._password))) {
                    target.onConnectionEtablished(error(ConnectionErrorType.BadLoginError));
                } else {
                    _sessionOpen = true;
                    target.onConnectionEtablished(error(ConnectionErrorType.NoError));
                }
                if (_demoListener != null) {
                    _demoListener.onDemoEnabled();
                }
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                target.onConnectionEtablished(error);
            }
        });
    }

    public void lookupUser(final String user, final ConnectionListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                listener.onLookUpAccountFinished(error(account(user) != null ? ConnectionErrorType.NoError
                        : ConnectionErrorType.UserNotFoundError));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onLookUpAccountFinished(error);
            }
        });
    }

    public void createAccountWithUser(final String user, final String password, final boolean checkMailFormat,
            final ConnectionListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                ConnectionErrorType result = ConnectionErrorType.NoError;
                if (checkMailFormat && !user.matches("[^@\\s]+@[^@\\s]+")) {
                    result = ConnectionErrorType.InvalidLoginError;
                } else if (account(user) != null) {
                    result = ConnectionErrorType.LoginAlreadeyUsedError;
                } else {
                    _state.getJSONObject("accounts").put(user.toLowerCase(Locale.US), new JSONObject()
                            .put("password", password).put("devices", new JSONObject()).put("rights", rights()));
                    saveState();
                }
                listener.onAccountCreationFinished(error(result));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onAccountCreationFinished(error);
            }
        });
    }

    public void linkDeviceWithUser(final String user, final String password, final ConnectionListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                JSONObject account = account(user);
                String deviceId = _state.getString("deviceId");
                ConnectionErrorType result = ConnectionErrorType.NoError;
                if (account == null) {
                    result = ConnectionErrorType.UserNotFoundError;
                } else if (!account.getString("password").equals(password)) {
                    result = ConnectionErrorType.InvalidPasswordError;
                } else if (!account.getJSONObject("devices").has(deviceId)
                        && account.getJSONObject("devices").length() >= MAX_DEVICES) {
                    result = ConnectionErrorType.UserLimitReachedError;
                } else {
                    account.getJSONObject("devices").put(deviceId, true);
                    saveState();
                    _sessionOpen = true;
                }
                listener.onAccountLinked(error(result));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onAccountLinked(error);
            }
        });
    }

    public void unlinkDeviceWithUser(final String login, final String password, final ConnectionListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                JSONObject account = account(login);
                if (account == null || !account.getString("password").equals(password)) {
                    listener.onAccountUnlinked(error(ConnectionErrorType.BadLoginError));
                    return;
                }
                account.getJSONObject("devices").remove(_state.getString("deviceId"));
                saveState();
                listener.onAccountUnlinked(error(ConnectionErrorType.NoError));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onAccountUnlinked(error);
            }
        });
    }

    // Catalogue

    private List<TitleInfo> titles() throws JSONException {
        List<TitleInfo> titles = new ArrayList<TitleInfo>();
        JSONArray all = _catalogue.getJSONArray("titles");
        for (int i = 0; i < all.length(); i++) {
            titles.add(_gson.fromJson(all.getJSONObject(i).toString(), TitleInfo.class));
        }
        return titles;
    }

    private JSONObject findIssue(String issueId) throws JSONException {
        JSONArray issues = _catalogue.getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++) {
            if (issues.getJSONObject(i).getString("id").equals(issueId)) {
                return issues.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * @return the subscription offers of a title
     */
    private List<JSONObject> offers(String titleId) throws JSONException {
        List<JSONObject> offers = new ArrayList<JSONObject>();
        JSONArray titles = _catalogue.getJSONArray("titles");
        for (int i = 0; i < titles.length(); i++) {
            JSONArray products = titles.getJSONObject(i).getJSONArray("products");
            for (int j = 0; titleId.equals(titles.getJSONObject(i).getString("id")) && j < products.length(); j++) {
                JSONArray subscriptions = products.getJSONObject(j).optJSONArray("subscriptionProducts");
                for (int k = 0; subscriptions != null && k < subscriptions.length(); k++) {
                    offers.add(subscriptions.getJSONObject(k));
                }
            }
        }
        return offers;
    }

    private boolean subscribesTo(String titleId) throws JSONException {
        for (JSONObject offer : offers(titleId)) {
            if (subscribed(offer.getString("productId"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the issue with the current owner's rights on it
     */
    private IssueInfo issueInfo(JSONObject issue) throws JSONException {
        String id = issue.getString("id");
        JSONObject info = new JSONObject(issue.toString())
                .put("acquired", owner().getJSONObject("purchases").has(id))
                .put("inLibrary", owner().getJSONObject("library").has(id))
                .put("acquirableViaSubscription", issue.optBoolean("subscription") && subscribesTo(issue.getString("titleBundleId")));
        return _gson.fromJson(info.toString(), IssueInfo.class);
    }

    /**
     * @return the issues of the title (all titles when null) published since the date, latest first
     */
    private List<IssueInfo> issues(String titleId, Date since, IssueAvailability availability) throws JSONException {
        List<JSONObject> selected = new ArrayList<JSONObject>();
        JSONArray issues = _catalogue.getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++) {
            JSONObject issue = issues.getJSONObject(i);
            Date published = _gson.fromJson('"' + issue.getString("publicationDate") + '"', Date.class);
            if ((titleId == null || titleId.equals(issue.getString("titleBundleId"))) && (since == null || !published.before(since))
                    && (availability == null || availability == IssueAvailability.All
                            || availability.name().equals(issue.getString("availability")))) {
                // The dates are written yyyy-MM-dd, so their text sorts as they do.
                int position = 0;
                while (position < selected.size()
                        && selected.get(position).getString("publicationDate").compareTo(issue.getString("publicationDate")) > 0) {
                    position++;
                }
                selected.add(position, issue);
            }
        }
        List<IssueInfo> result = new ArrayList<IssueInfo>();
        for (JSONObject issue : selected) {
            result.add(issueInfo(issue));
        }
        return result;
    }

    public void getAllTitles(final AllTitlesListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                listener.onAllTitlesFinished(titles(), error(ConnectionErrorType.NoError));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onAllTitlesFinished(null, error);
            }
        });
    }

    public void getIssuesForTitle(final String titleId, final Date since, final IssueAvailability availability,
            final AllIssuesListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                listener.onAllIssuesFinished(titleId, issues(titleId, since, availability), error(ConnectionErrorType.NoError));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onAllIssuesFinished(titleId, null, error);
            }
        });
    }

    public void getIssuesWithSimpleQuery(final List<TitleQuery> queries, final AllIssuesWithSimpleQueryListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                HashMap<String, Object> result = new HashMap<String, Object>();
                for (TitleQuery query : queries) {
                    List<IssueInfo> issues = issues(query.getTitleId(), null, IssueAvailability.All);
                    HashMap<String, Object> titleResult = new HashMap<String, Object>();
                    titleResult.put("issues", new ArrayList<IssueInfo>(query.getLimit() < 0 ? issues
                            : issues.subList(0, Math.min(query.getLimit(), issues.size()))));
                    result.put(query.getTitleId(), titleResult);
                }
                listener.onAllIssuesWithSimpleQueryFinished(result, error(ConnectionErrorType.NoError));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onAllIssuesWithSimpleQueryFinished(null, error);
            }
        });
    }

    /**
     * Matches the issues whose name or description holds every word of the term.
     */
    public void searchIssuesWithTerm(final String term, final SearchIssuesListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                List<IssueInfo> found = new ArrayList<IssueInfo>();
                JSONArray issues = _catalogue.getJSONArray("issues");
                for (int i = 0; i < issues.length(); i++) {
                    JSONObject issue = issues.getJSONObject(i);
                    String text = (issue.optString("name") + " " + issue.optString("description")).toLowerCase(Locale.US);
                    boolean matches = true;
                    for (String word : term.toLowerCase(Locale.US).split("\\s+")) {
                        matches &= text.contains(word);
                    }
                    if (matches) {
                        found.add(issueInfo(issue));
                    }
                }
                listener.onSearchIssuesFinished(found, error(ConnectionErrorType.NoError));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onSearchIssuesFinished(null, error);
            }
        });
    }

    /**
     * Answers the featured items of the key and language ("key", "languageCode", "entries"), an
     * empty map when there are none.
     */
    public void getFeaturedItemsWithKey(final String key, final String locale, final OnConnectionHelperFeaturedItemsListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                HashMap<String, Object> result = new HashMap<String, Object>();
                JSONArray featured = _catalogue.getJSONArray("featured");
                for (int i = 0; i < featured.length(); i++) {
                    JSONObject items = featured.getJSONObject(i);
                    if (items.getString("key").equals(key) && items.getString("languageCode").equals(locale)) {
                        result = _gson.fromJson(items.toString(), result.getClass());
                    }
                }
                listener.onGetFeaturedItems(result, error(ConnectionErrorType.NoError));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onGetFeaturedItems(null, error);
            }
        });
    }

    public String getImageUrlForIssue(IssueImageType type, String issueId) {
        return _catalogue.optString("baseUrl") + "/issues/" + issueId + "/thumb";
    }

    public String getImageUrlForIssue(IssueImageType type, String issueId, Point size) {
        return getImageUrlForIssue(type, issueId) + "?width=" + size.x + "&height=" + size.y;
    }

    public String getImageUrlForTitle(String titleId) {
        return _catalogue.optString("baseUrl") + "/titles/" + titleId + "/image";
    }

    public String getImageUrlForTitle(String titleId, Point size) {
        return getImageUrlForTitle(titleId) + "?width=" + size.x + "&height=" + size.y;
    }

    // Purchases, library and subscriptions of the current owner

    private void grant(String rights, String id) throws JSONException {
        owner().getJSONObject(rights).put(id, true);
        saveState();
    }

    /**
     * Grants the offer for its subscriptionInterval (Week, Month or Year) from now.
     */
    private void subscribe(JSONObject offer) throws JSONException {
        Calendar until = Calendar.getInstance();
        String interval = offer.getString("subscriptionInterval");
        until.add("Week".equals(interval) ? Calendar.WEEK_OF_YEAR : "Month".equals(interval) ? Calendar.MONTH : Calendar.YEAR, 1);
        owner().getJSONObject("subscriptions").put(offer.getString("productId"), until.getTimeInMillis());
        saveState();
    }

    /**
     * @return whether the owner's subscription to the offer is still running
     */
    private boolean subscribed(String productId) throws JSONException {
        return owner().getJSONObject("subscriptions").optLong(productId) > System.currentTimeMillis();
    }

    /**
     * @return the product id a store receipt names, or null
     */
    private static String receiptProduct(String receipJson) {
        try {
            return new JSONObject(receipJson).getString("productId");
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Grants a free issue, a tester's issue without receipt, or an issue whose receipt names its
     * SKU; refuses anything else.
     */
    public void addIssueToCurrentAccount(final String issueId, final String receipJson, final String signature,
            final String apiVersion, final OnIssueAddedListener listener) {
        final String requestId = nextRequestId();
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                JSONObject issue = findIssue(issueId);
                ConnectionErrorType result = ConnectionErrorType.ActionFailedError;
                if (issue != null && (issue.optBoolean("free") || (isTester() && StringUtils.isNullOrEmpty(receipJson))
                        || issue.optString("sku").equals(receiptProduct(receipJson)))) {
                    grant("purchases", issueId);
                    result = ConnectionErrorType.NoError;
                }
                listener.onIssueAdded(issueId, error(result), requestId);
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onIssueAdded(issueId, error, requestId);
            }
        });
    }

    /**
     * Grants an issue that comes with a subscription the owner has.
     */
    public void addSelectedIssueToCurrentAccount(final String issueId, final OnIssueAddedListener listener) {
        final String requestId = nextRequestId();
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                JSONObject issue = findIssue(issueId);
                ConnectionErrorType result = ConnectionErrorType.ActionFailedError;
                if (issue != null && issue.optBoolean("subscription")
                        && subscribesTo(issue.getString("titleBundleId"))) {
                    grant("purchases", issueId);
                    result = ConnectionErrorType.NoError;
                }
                listener.onIssueAdded(issueId, error(result), requestId);
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onIssueAdded(issueId, error, requestId);
            }
        });
    }

    /**
     * Registers an offer of the title: one without SKU once to each owner, one with a SKU when the
     * receipt names it.
     */
    public void addSubscriptionToCurrentAccount(final String subscriptionId, final String titleId, final String receipJson,
            final String signature, final String apiVersion, final OnSubscriptionAddedListener listener) {
        final String requestId = nextRequestId();
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                ConnectionErrorType result = ConnectionErrorType.ActionFailedError;
                for (JSONObject offer : offers(titleId)) {
                    if (offer.getString("productId").equals(subscriptionId) && (offer.has("sku")
                            ? offer.getString("sku").equals(receiptProduct(receipJson))
                            : !owner().getJSONObject("subscriptions").has(subscriptionId))) {
                        subscribe(offer);
                        result = ConnectionErrorType.NoError;
                    }
                }
                listener.onSubscriptionAdded(titleId, subscriptionId, error(result), requestId);
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onSubscriptionAdded(titleId, subscriptionId, error, requestId);
            }
        });
    }

    /**
     * Grants the issue or the subscription offer whose SKU the receipt names.
     */
    public void restoreTransaction(final String receipJson, String signature, final String payload, String apiVersion,
            final OnTransactionRestoredListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                String sku = receiptProduct(receipJson);
                ConnectionErrorType result = ConnectionErrorType.ActionFailedError;
                JSONArray issues = _catalogue.getJSONArray("issues");
                for (int i = 0; sku != null && i < issues.length(); i++) {
                    if (sku.equals(issues.getJSONObject(i).optString("sku"))) {
                        grant("purchases", issues.getJSONObject(i).getString("id"));
                        result = ConnectionErrorType.NoError;
                    }
                }
                for (TitleInfo title : titles()) {
                    for (JSONObject offer : offers(title.getId())) {
                        if (sku != null && sku.equals(offer.optString("sku"))) {
                            subscribe(offer);
                            result = ConnectionErrorType.NoError;
                        }
                    }
                }
                listener.onTransactionRestored(error(result), payload);
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onTransactionRestored(error, payload);
            }
        });
    }

    /**
     * @return the owner's issues holding the given right
     */
    private List<IssueInfo> issuesWith(String rights) throws JSONException {
        List<IssueInfo> result = new ArrayList<IssueInfo>();
        for (IssueInfo info : issues(null, null, IssueAvailability.All)) {
            if (owner().getJSONObject(rights).has(info.getId())) {
                result.add(info);
            }
        }
        return result;
    }

    public void getPurchasedIssues(final PurchasedIssuesListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                listener.onPurchasedIssuesFinished(issuesWith("purchases"), error(ConnectionErrorType.NoError));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onPurchasedIssuesFinished(null, error);
            }
        });
    }

    /**
     * @param limit  the number of issues, -1 for all
     * @param offset the first issue, -1 for the first
     */
    public void getUserLibrary(final int limit, final int offset, final DisplayInLibraryIssuesListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                List<IssueInfo> library = issuesWith("library");
                int from = Math.min(Math.max(offset, 0), library.size());
                int to = limit < 0 ? library.size() : Math.min(from + limit, library.size());
                listener.onGetUserLibraryIssuesFinished(new ArrayList<IssueInfo>(library.subList(from, to)),
                        error(ConnectionErrorType.NoError));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onGetUserLibraryIssuesFinished(null, error);
            }
        });
    }

    /**
     * Adds the owned issues among the ids to the library.
     */
    public void addIssuesToUserLibrary(final List<String> issueIds, final DisplayInLibraryIssuesListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                for (String id : issueIds) {
                    if (owner().getJSONObject("purchases").has(id)) {
                        grant("library", id);
                    }
                }
                listener.onAddInUserLibraryIssuesFinished(issueIds, error(ConnectionErrorType.NoError));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onAddInUserLibraryIssuesFinished(issueIds, error);
            }
        });
    }

    public void removeIssuesFromUserLibrary(final List<String> issueIds, final DisplayInLibraryIssuesListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                for (String id : issueIds) {
                    owner().getJSONObject("library").remove(id);
                }
                saveState();
                listener.onRemoveFromUserLibraryIssuesFinished(issueIds, error(ConnectionErrorType.NoError));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onRemoveFromUserLibraryIssuesFinished(issueIds, error);
            }
        });
    }

    /**
     * Takes every issue purchase, and the library with them, from the owner.
     */
    public void resetPurchases(final ResetPurchasesListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                owner().put("purchases", new JSONObject()).put("library", new JSONObject());
                saveState();
                listener.onResetPurchasesWithError(error(ConnectionErrorType.NoError));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onResetPurchasesWithError(error);
            }
        });
    }

    /**
     * Answers the content URL of a free or acquired issue, ActionFailedError for another.
     */
    public void getSourceForIssue(final String issueId, final String accessMode, HashMap<String, Object> alternativeMedia,
            final SourceIssueListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                JSONObject issue = findIssue(issueId);
                if (issue != null && (issue.optBoolean("free") || owner().getJSONObject("purchases").has(issueId))) {
                    String source = _catalogue.optString("baseUrl") + "/issues/" + issueId + "/content?access="
                            + accessMode.toLowerCase(Locale.US);
                    listener.onIssueSourceFinished(issueId, source, null, "pdf", error(ConnectionErrorType.NoError));
                } else {
                    listener.onIssueSourceFinished(issueId, null, null, null, error(ConnectionErrorType.ActionFailedError));
                }
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onIssueSourceFinished(issueId, null, null, null, error);
            }
        });
    }

    /**
     * @return the owner's subscriptions to the title's offers (all titles when null), each under
     *         an id of its own
     */
    private List<ProductInfo> subscriptions(String titleId) throws JSONException {
        List<ProductInfo> result = new ArrayList<ProductInfo>();
        for (TitleInfo title : titles()) {
            for (JSONObject offer : offers(title.getId())) {
                String id = offer.getString("productId");
                if ((titleId == null || titleId.equals(title.getId())) && subscribed(id)) {
                    result.add(_gson.fromJson(new JSONObject(offer.toString()).put("productId", "user-" + id).toString(),
                            ProductInfo.class));
                }
            }
        }
        return result;
    }

    public void getUserSubscriptionsForTitle(final String titleId, final ConnectionListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                listener.onUserSubscriptionsFinished(titleId, subscriptions(titleId), error(ConnectionErrorType.NoError));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onUserSubscriptionsFinished(titleId, null, error);
            }
        });
    }

    public void getApplicationUserSubscriptions(final OnApplicationUserSubscriptionsFinishedListener listener) {
        answer(new Reply() {
            @Override
            public void run() throws JSONException {
                listener.onApplicationUserSubscriptionsFinished(subscriptions(null), error(ConnectionErrorType.NoError));
            }
        }, new Reply.Error() {
            @Override
            public void run(ConnectionError error) {
                listener.onApplicationUserSubscriptionsFinished(null, error);
            }
        });
    }
}
