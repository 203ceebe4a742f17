package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueImageType;
import com.ralvavan.dp.connection.ConnectionGlobals.ProductKind;
import com.ralvavan.dp.connection.ConnectionHelper;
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
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSearchIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.inapp.InAppManager;
import com.ralvavan.inapp.InAppManager.InAppBillingPurchaseListener;
import com.ralvavan.inapp.InAppManager.InAppBillingRestoreListener;
import com.ralvavan.inapp.InAppManagerFactory;
import com.ralvavan.inapp.InAppManagerFactory.InAppStoreProfile;
import com.ralvavan.inapp.InAppManagerFactory.OnInAppManagerInitializedListener;
import com.ralvavan.inapp.model.PurchaseData;
import com.ralvavan.inapp.model.TransactionData;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.DialogUtils.SimpleQuestionListener;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the controller of the KioskKit library. The controller perform all management of Server interaction and data persistence. 
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, PurchasedIssuesListener, DisplayInLibraryIssuesListener {
	
	/** to activate or not the log */
	public static boolean LOG_ENABLE = false; 
	
	/** At true, the issues of each title are not requested when the titles are updated */
	public static boolean UPDATED_ONLY_TITLES = false;
	
	/** At true, the user subscriptions are not requested when the titles are updated */
	public static boolean DONT_REQUEST_USER_SUBSCRIPTIONS = false;
	
	/** a booleen to mention if the application will use multiple title subscriptions  */
	public static boolean MULTIPLE_TITLES_SUBSCRIPTIONS = false; 
	
	/** a booleen to mention if the issue sources are requested with the multi part access */ 
	public static boolean MULTI_PART_ACCESS = false;
	
	/** prefix of the keys of the featured items cache */
	public static String FEATURED_ITEM_CACHE_FOLDER_NAME = "featured";
	
	/** name of the KioskKit preferences */
	public static final String KIOSKKIT_PREFERENCES = "KioskKitPreferences";
	
	private static final String LOG_TAG = "KioskKitController";
	private static final Handler sHandler = SafeHandler.getInstance().createHandler();
	private static final String SUBSCRIPTIONS_PENDGING_MAP_KEY = "SubscriptionsPendingMapKey";
	private static final String SUBSCRIPTIONS_PENDING_KEY = "SubscriptionsPendingKey";
	private static final String SUBSCRIPTIONS_PENDGING_PREF = "SubscriptionsPendingPref";
	private static KioskKitController sInstance = null;	

	private ConnectionHelper _connectionHelper;
	private KioskKitDataController _dataController;
	
	private List<KioskKitControllerListener> _kioskKitControllerListeners;
	private List<KioskKitSubscriptionsListener> _kioskKitSubscriptionsListeners;
	private List<KioskKitConnectionListener> _kioskKitConnectionListeners;
	private List<KioskKitTitlesListener> _kioskKitTitlesListeners;
	private List<KioskKitFeaturedItemsListener> _kioskKitFeaturedItemsListeners;
	private List<KioskKitIssuesWithSimpleQueryListener> _kioskKitIssuesWithSimpleQueryListeners;
	private List<KioskKitSearchIssuesListener> _kioskKitSearchIssuesListeners;
	
	private OnKioskKitInitializedListener _onKioskKitInitializedListener;
	
	private Context _context;
	private boolean _isInitialized;
	private AtomicBoolean _isInitializationInProgress;	
	private ConnectionErrorFactory _connectionErrorFactory;
	
	private CopyOnWriteArrayList<Runnable> _pendingDPConnectionRequest;

	private String _userMailTmp;
	private String _passwordTmp;
	
	private ControllerIssueRequestType _issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
	private Date _issueRequestDate;
	private Date _issueRequestFetchedFrom;
	
	private ConnectionGlobals.IssueAvailability _issueAvailability;
	
	private Object _restoreInProgressLock = new Object();
	private AtomicBoolean _isTransactionsRestoring = new AtomicBoolean(false);
	private int _restoreTransactionIndex = 0;
	private int _restoreTransactionTotal = 0;
	private ConnectionError _restoreConnectiontError = null;
	
	protected enum ControllerIssueRequestType
	{
		/** request all issues */
		ControllerIssueRequestAll(1),
		/** request last publications */
		ControllerIssueRequestLast(2),
		/** request last month publications */
		ControllerIssueRequestMonth(3),
		/** request last year publications */
		ControllerIssueRequestYear(4);

		private int _issueRequest;

	    private ControllerIssueRequestType(int issueRequest)
	    {
	    	_issueRequest = issueRequest;
	    }

	    /**
	     * Returns the numeric code given in the constructor, the inverse of
	     * getControllerIssueRequestType.
	     */
	    public int getIssueRequest()
	    {
	    	return _issueRequest;
	    }

		/**
		 * Codes 1 to 4 map to All, Last, Month and Year. Any other value falls back to All.
		 */
		static public ControllerIssueRequestType getControllerIssueRequestType(int issueRequest) 
		{
			ControllerIssueRequestType controllerIssueRequestType;
			switch (issueRequest) 
			{
			
				case 1:
					controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestAll;
					break;
				case 2:
					controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestLast;
					break;
				case 3:
					controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestMonth;
					break;
				case 4:
					controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestYear;
					break;
				default:
					controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestAll;
			}

			return controllerIssueRequestType;
		}
	}		

	/**
	 * Singleton
	 */
	public synchronized static KioskKitController getInstance(Context context)
	{
		// Returns null when no instance exists yet and context is null. The first non-null context
		// creates the singleton, and later contexts are ignored.
		if (sInstance == null)
		{
			if (context != null)
			{
				sInstance = new KioskKitController(context);
			}
		}
		
		return sInstance;
	}
	
	/**
	 * Private constructor
	 * @param context
	 */
	private KioskKitController(Context context)
	{
		_context = context;
		_isInitialized = false;
		// Starts true so that every request issued before onConnectionHelperInitialized is queued
		// by executeDPConnectionTask rather than run against a helper that is not ready.
		_isInitializationInProgress = new AtomicBoolean(true);
		_kioskKitControllerListeners = new ArrayList<KioskKitControllerListener>();
		_kioskKitSubscriptionsListeners = new ArrayList<KioskKitSubscriptionsListener>();
		_kioskKitConnectionListeners = new ArrayList<KioskKitConnectionListener>();
		_kioskKitTitlesListeners = new ArrayList<KioskKitTitlesListener>();
		_kioskKitFeaturedItemsListeners = new ArrayList<KioskKitFeaturedItemsListener>();
		_kioskKitIssuesWithSimpleQueryListeners = new ArrayList<KioskKitIssuesWithSimpleQueryListener>();
		_kioskKitSearchIssuesListeners = new ArrayList<KioskKitSearchIssuesListener>();
		_pendingDPConnectionRequest = new CopyOnWriteArrayList<Runnable>();
		_issueAvailability = ConnectionGlobals.IssueAvailability.All;	
		
		_onKioskKitInitializedListener = null;
		_dataController = new KioskKitDataController(context);
		
		// The helper receives the application context, while _context keeps the caller's context
		// for the life of the singleton.
		_connectionHelper = ConnectionHelper.getInstance(context.getApplicationContext());
		_connectionHelper.setOnConnectionHelperInitializedListener(this);
		_connectionHelper.setOnConnectionEstablishedListener(this);
		_connectionHelper.setDemoListener(this);
		
		_connectionErrorFactory = _connectionHelper.getErrorFactory();
	}
	
	@Override
	public void onConnectionHelperInitialized(boolean isInitialized)
	{
		// MARKET_TYPE_ID "2" allows the GOOGLE store profile and "4" the AMAZON one. Any other
		// value adds no store here. The in-app manager is initialized either way, and the sandbox
		// flag is set only when its own callback fires.
		if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
			InAppManagerFactory.getInstance().addAllowedStore(InAppStoreProfile.GOOGLE);
		} else if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("4")) {
			InAppManagerFactory.getInstance().addAllowedStore(InAppStoreProfile.AMAZON);
		}

		InAppManagerFactory.getInstance().initializeInAppManager(_context, new OnInAppManagerInitializedListener() {
			@Override
			public void onInAppManagerInitialized(boolean isSandboxMode) {
				ConnectionGlobals.MARKET_INN_APP_SANDBOX_MODE = isSandboxMode;
			}
		});
		
		// The flag is cleared before the queued tasks run. A task that issues a further request
		// therefore runs it directly. The CopyOnWriteArrayList loop below iterates over a snapshot
		// and would not see anything added to the list before clear().
		_isInitialized = isInitialized;
		_isInitializationInProgress.set(false);
		
		if (_onKioskKitInitializedListener != null) {
			_onKioskKitInitializedListener.onKioskKitInitialized(_isInitialized);
		}
			
		for (Runnable t : _pendingDPConnectionRequest)
		{
			t.run();
		}
		
		_pendingDPConnectionRequest.clear();
	}

	public static void initHandler() {
		// Touching sHandler makes sure this class, and its static handler with it, is initialized
		// now rather than at first use.
		sHandler.getLooper();
		ConnectionHelper.initHandler();
	}
	
	public void isInitialized(OnKioskKitInitializedListener onKioskKitInitializedListener) {
		_onKioskKitInitializedListener = onKioskKitInitializedListener;
		
		// Only one listener is kept, and a later call replaces the earlier one. If initialization
		// has already finished, the listener is called at once. Otherwise
		// onConnectionHelperInitialized calls it.
		if (!_isInitializationInProgress.get()) {
			if (_onKioskKitInitializedListener != null) {
				_onKioskKitInitializedListener.onKioskKitInitialized(_isInitialized);
			}
		}
	}
	
	public String getInAppStoreDisplayName() {
		return InAppManagerFactory.getInstance().getCurrentStore().getDisplayName();
	}
	
	/**
	 * @return true if the ConnectionHelper is connected to the DP Kiosk
	 */
	public boolean isConnected() {
		return _connectionHelper.hasSessionOpen();
	}
	
	@Override
	public void onDemoEnabled()
	{
		// Demo mode is reported to controller listeners as a DemoEnable error.
		this.performError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.DemoEnable));
	}

	/**
	 * 
	 * @param listener
	 */
	public void addKioskKitControllerListener(KioskKitControllerListener listener)
	{
		if (_kioskKitControllerListeners.contains(listener) == false)
		{	
			_kioskKitControllerListeners.add(listener);
		}
	}
	
	/**
     * 
     * @param subscriptionListener
     */
    public void addKioskKitSubscriptionsListener(KioskKitSubscriptionsListener subscriptionListener)
    {
        if (_kioskKitSubscriptionsListeners.contains(subscriptionListener) == false)
        {
                _kioskKitSubscriptionsListeners.add(subscriptionListener);
        }
    }

	/**
	 * 
     * @param connectionListener
	 */
	public void addKioskKitConnectionListener(KioskKitConnectionListener connectionListener)
	{
		if (_kioskKitConnectionListeners.contains(connectionListener) == false)
		{	
			_kioskKitConnectionListeners.add(connectionListener);
		}
	}
	
	/**
	 * 
	 * @param kioskKitTitlesListener
	 */
	public void addKioskKitTitlesListener(KioskKitTitlesListener kioskKitTitlesListener)
	{
		if (_kioskKitTitlesListeners.contains(kioskKitTitlesListener) == false)
		{	
			_kioskKitTitlesListeners.add(kioskKitTitlesListener);
		}
	}
	
	/**
	 * 
	 * @param listener
	 */
	public void addKioskKitFeaturedItemsListener(KioskKitFeaturedItemsListener listener) {
		if (!_kioskKitFeaturedItemsListeners.contains(listener)) {
			_kioskKitFeaturedItemsListeners.add(listener);
		}
	}
	
	/**
	 * 
	 * @param listener
	 */
	public void addKioskKitIssuesWithSimpleQueryListener(KioskKitIssuesWithSimpleQueryListener listener) {
		if (!_kioskKitIssuesWithSimpleQueryListeners.contains(listener)) {
			_kioskKitIssuesWithSimpleQueryListeners.add(listener);
		}
	}
	
	/**
	 * 
	 * @param listener
	 */
	public void addKioskKitSearchIssuesListener(KioskKitSearchIssuesListener listener) {
		if (!_kioskKitSearchIssuesListeners.contains(listener)) {
			_kioskKitSearchIssuesListeners.add(listener);
		}
	}
	
	/**
	 * 
	 * @param listener
	 */
	public void removeKioskKitControllerListener(KioskKitControllerListener listener)
	{
		if (_kioskKitControllerListeners.contains(listener))
		{	
			_kioskKitControllerListeners.remove(listener);
		}
	}
	
	/**
	 * 
     * @param subscriptionListener
	 */
    public void removekioskKitSubscriptionsListener(KioskKitSubscriptionsListener subscriptionListener)
	{
		if (_kioskKitSubscriptionsListeners.contains(subscriptionListener))
		{
			_kioskKitSubscriptionsListeners.remove(subscriptionListener);
		}
	}

	/**
	 * 
     * @param connectionListener
	 */
	public void removekioskKitConnectionListener(KioskKitConnectionListener connectionListener)
	{
		if (_kioskKitConnectionListeners.contains(connectionListener))
		{	
			_kioskKitConnectionListeners.remove(connectionListener);
		}
	}	
	
	/**
	 * 
	 * @param kioskKitTitlesListener
	 */
	public void removeKioskKitTitlesListener(KioskKitTitlesListener kioskKitTitlesListener)
	{
		if (_kioskKitTitlesListeners.contains(kioskKitTitlesListener))
		{	
			_kioskKitTitlesListeners.remove(kioskKitTitlesListener);
		}
	}
	
	/**
	 * 
	 * @param listener
	 */
	public void removeKioskKitFeaturedItemsListener(KioskKitFeaturedItemsListener listener) {
		if (_kioskKitFeaturedItemsListeners.contains(listener)) {
			_kioskKitFeaturedItemsListeners.remove(listener);
		}
	}
	
	/**
	 * 
	 * @param listener
	 */
	public void removeKioskKitIssuesWithSimpleQueryListener(KioskKitIssuesWithSimpleQueryListener listener) {
		if (_kioskKitIssuesWithSimpleQueryListeners.contains(listener)) {
			_kioskKitIssuesWithSimpleQueryListeners.remove(listener);
		}
	}
	
	/**
	 * 
	 * @param listener
	 */
	public void removeKioskKitSearchIssuesListener(KioskKitSearchIssuesListener listener) {
		if (_kioskKitSearchIssuesListeners.contains(listener)) {
			_kioskKitSearchIssuesListeners.remove(listener);
		}
	}
	
	//	Login
	
	/**
	 * Save the current user information
	 * @param email The email
	 * @param password The password
	 */
	public void saveUser(String email, String password)
	{
		_connectionHelper.saveUser(email, password);
	}
	
	/**
	 * Remove the current user data
	 */
	public void resetUserData()
	{
		_connectionHelper.resetUserData();
	}
	
	/**
	 * Check if a linked account exists 
	 * @return If a linked account exists
	 */
	public boolean isLinked()
	{
		return _connectionHelper.isLinked();
	}
	
	/**
	 * Check if the linked account is a tester account
	 * @return If the linked account is a tester account
	 */
	public boolean isTester()
	{
		return _connectionHelper.isTester();
	}
	
	/**
	 * Get the linked login
	 * @return the linked login
	 */
	public String getLinkedLogin()
	{
		return _connectionHelper.getLinkedLogin();
	}
	
	/**
	 * Get the linked password
	 * @return the linked password
	 */
	public String getLinkedPassword()
	{
		return _connectionHelper.getLinkedPassword();
	}
	
	private void executeDPConnectionTask(Runnable t)
	{
		// Requests made before onConnectionHelperInitialized are queued and replayed there, in
		// order. Once initialization is over, a task runs at once only if the ConnectionHelper
		// reports itself initialized. Otherwise it is neither run nor kept, and no listener hears
		// about it.
		if (_isInitializationInProgress.get())
		{
			_pendingDPConnectionRequest.add(t);
		}
		else if (_connectionHelper.isInitialized())
		{
			t.run();
		}
	}
	
	/**
	 * Connects to the DP Kiosk
	 */
	public void connect()
	{
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				_connectionHelper.connect(null);
			}
		};
		executeDPConnectionTask(t);
	}
	
	/**
	 * Link the account with the device
	 * @param user the user login
	 * @param password the user password
	 */
	public void linkDeviceWithUser(final String user, final String password)
	{
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				// Both a user and a password are needed to attempt the link. If either is empty,
				// onAccountLinked listeners receive BadParameterError. The pair is held until
				// onAccountLinked saves it.
				if (user.length() > 0 && password.length() > 0)
				{
					_userMailTmp = user;
					_passwordTmp = password;
					_connectionHelper.linkDeviceWithUser(user, password, KioskKitController.this);
				}
				else
				{
					KioskKitController.this.performAccountLinked(user,
							ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.BadParameterError));
				}
			}
		};
		executeDPConnectionTask(t);
	}
	
	/**
	 * Unlink the account from the device
	 */
	public void unlinkDeviceWithUser()
	{
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				_connectionHelper.unlinkDeviceWithUser(getLinkedLogin(), getLinkedPassword(), KioskKitController.this);
			}
		};
		executeDPConnectionTask(t);
	}
	
	/**
	 * Look up the account for a given user
	 * @param user the user login
	 */
	public void lookUpUserAccount(final String user)
	{
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				// An empty user is reported to onAccountFounded as not found.
				if (user.length() > 0)
				{
					_connectionHelper.lookupUser(user, KioskKitController.this);
				}
				else
				{
					KioskKitController.this.performAccountFounded(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.BadParameterError));
				}
			}
		};
		executeDPConnectionTask(t);
	}
	
	/**
	 * Create an account for a given user and a given password
	 * @param user the user login
	 * @param password the user password
	 * @param checkMailFormat true to check the format of the email
	 */
	public void createUserAccount(final String user, final String password, final boolean checkMailFormat)
	{
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				// Both user and password must be non-empty.
				if (user.length() > 0 && password.length() > 0)
				{
					_connectionHelper.createAccountWithUser(user, password, checkMailFormat, KioskKitController.this);
				}
				else
				{
					KioskKitController.this.performAccountCreated(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.BadParameterError));
				}
			}
		};
		executeDPConnectionTask(t);
	}
	
	/**
	 * Send a request to connectionHelper for title updates
	 */
	public void requestAllTitles()
	{
    	Runnable t = new Runnable() {
			
			@Override
			public void run() 
			{
				// Resets the request mode to Last and drops any date left by a month or year
				// request. The reply arrives in onAllTitlesFinished.
				_issueRequest = ControllerIssueRequestType.ControllerIssueRequestLast;
				_issueRequestDate = null;
				_connectionHelper.getAllTitles(KioskKitController.this);
			}
		};
		executeDPConnectionTask(t);
	}
	
	public void requestIssuesWithSimpleQuery(final List<TitleQuery> queries) {
    	Runnable t = new Runnable() {
			
			@Override
			public void run() {
				_connectionHelper.getIssuesWithSimpleQuery(queries, new AllIssuesWithSimpleQueryListener() {
					@Override
					public void onAllIssuesWithSimpleQueryFinished(HashMap<String, Object> result, final ConnectionError error) {
						// On failure, listeners receive a null map along with the error.
						if (error.getType() == ConnectionErrorType.NoError) {
							BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
								private HashMap<String, List<Issue>> _result;
								
								@Override
								protected Void doInBackground(Void... params) {														
									_result = new HashMap<String, List<Issue>>();
						
									List<String> titles = new ArrayList<String>();		
										
									Set<String> keys = result.keySet();		
									
									Gson gson = new Gson();
									Set<String> skus = new HashSet<String>();
									
									Iterator<String> i = keys.iterator();
									while (i.hasNext()) {
										String key = i.next();
										titles.add(key);
									}
									
									List<Issue> issueToSave = new ArrayList<Issue>();
									HashMap<String, Title> allTitles = titleListToHashmap(getTitles());									
									
									for (String title: titles) {
										List<Issue> issues = new ArrayList<Issue>();
										// Each result value is expected to be a map holding an
										// "issues" list of IssueInfo. A title none of whose issues
										// convert is left out of the map handed to listeners.
										HashMap<String, Object> dict = (HashMap<String, Object>) result.get(title);
										List<IssueInfo> issueInfos = (ArrayList<IssueInfo>) dict.get("issues");
										
										for (IssueInfo issueInfo : issueInfos) {
											// The title may be absent locally, and
											// Issue.getIssueFromIssueInfo then receives null for
											// it.
											Title atitle = allTitles.get(title);
											
											Issue issue = Issue.getIssueFromIssueInfo(issueInfo, atitle, gson);
											if (issue != null) {
												issueToSave.add(issue);
												issues.add(issue);
											}
											
											if (issue != null && !StringUtils.isNullOrEmpty(issue.getSku())) {
												skus.add(issue.getSku());
											}
										}
										
										if (issues.size() > 0) {
											_result.put(title, issues);
										}
									}
									
									if (issueToSave.size() > 0) {
										saveIssues(issueToSave);
									}
									
									if (skus.size() > 0) {
										KioskKitProductController.getInstance().updateDataForIssues(_context, skus);
									}
			
									return null;
								}
								
								@Override
								protected void onPostExecute(Void result) {
									super.onPostExecute(result);								
									
									for (KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
										listener.onIssuesWithSimpleQueryRetrieved(_result, error);
									}
								}
							};
							saveIssueAsyncTask.submit();
						} else {
							for (KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
								listener.onIssuesWithSimpleQueryRetrieved(null, error);
							}
						}
					}
				});
				
			}
		};
		executeDPConnectionTask(t);		
	}
	
	/**
	 * Send a request to connectionHelper for all the issues purchased by the current account
	 */
	public void requestPurchasedIssues()
	{
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				_issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
				_issueRequestDate = null;
	        	_connectionHelper.getPurchasedIssues(KioskKitController.this);
			}
		};
		executeDPConnectionTask(t);
	}
	
	/**
	 * Send a request to connectionHelper for the user's library
	 */
	public void requestUserLibrary()
	{
		// Passes -1 for both limit and offset.
		requestUserLibrary(-1, -1);
	}
	
	/**
	 * Send a request to connectionHelper for the user's library
	 * @param offset The offset of the first issue
	 * @param limit The limit of the number of issues
	 */
	public void requestUserLibrary(final int limit, final int offset)
	{
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				_issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
				_issueRequestDate = null;
				// Arguments go to the ConnectionHelper in limit, offset order, which is the order
				// of this method's signature.
				_connectionHelper.getUserLibrary(limit, offset, KioskKitController.this);
			}
		};
		executeDPConnectionTask(t);
	}
	
	/**
	 * Remove a list of issues from the user's library 
	 * @param issues the list of the issues to remove
	 */
	public void removeIssuesFromUserLibrary(final List<? extends Issue> issues)
	{
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				// The local flag is changed and saved before the server call. Issues without an id
				// are saved locally but not sent. The server reply triggers requestUserLibrary,
				// which realigns the local flags.
				List<String> issueIds = new ArrayList<String>();
				List<Issue> issueToSave = new ArrayList<Issue>();
				for (Issue issue : issues)
				{
					issue.setInLibrary(false);
					issueToSave.add(issue);
					if (issue.getId() != null)
					{
						issueIds.add(issue.getId());
					}
				}
				saveIssues(issueToSave);
				
				_connectionHelper.removeIssuesFromUserLibrary(issueIds, KioskKitController.this);
			}
		};
		executeDPConnectionTask(t);
	}
	
	/**
	 * Add a list of issues to the user's library 
	 * @param issues The issues to add
	 */
	public void addIssuesToUserLibrary(final List<? extends Issue> issues)
	{
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				List<String> issueIds = new ArrayList<String>();
				List<Issue> issueToSave = new ArrayList<Issue>();
				for (Issue issue : issues)
				{
					issue.setInLibrary(true);
					issueToSave.add(issue);
					if (issue.getId() != null)
					{
						issueIds.add(issue.getId());
					}
				}
				saveIssues(issueToSave);
				
				_connectionHelper.addIssuesToUserLibrary(issueIds, KioskKitController.this);
			}
		};
		executeDPConnectionTask(t);
	}

	/**
	 * Remove the purchase of all issues
	 * @param listener The listener
	 */
	public void resetPurchases(final OnKioskKitPurchasesResetListener listener) {
		Runnable t = new Runnable() {
			@Override
			public void run() {			
				_connectionHelper.resetPurchases(new ResetPurchasesListener() {
					@Override
					public void onResetPurchasesWithError(final ConnectionError error) {
						if (error.getType() == ConnectionErrorType.NoError) 
						{
							BaseAsyncTask<Void, Void, Void> saveIssuesAsyncTask = new BaseAsyncTask<Void, Void, Void>() 
							{
								ArrayList<Issue> _allIssues;
								
								@Override
								protected Void doInBackground(Void... params) {																
									
									_allIssues = new ArrayList<Issue>();
										
									_allIssues.addAll(getAllIssues());
									
									// With no stored issues, the save and the removal callback are
									// skipped. The listener, session close and reconnect in
									// onPostExecute still run.
									if (_allIssues.size() == 0) return null;
									
									for (Issue issue: _allIssues) {
										issue.setAcquired(false);
										issue.setReadDate(null);								
									}
									
									// Passing false keeps saveIssues from preserving old read
									// values, so the read dates cleared above are what gets
									// stored.
									saveIssues(_allIssues, false);
									
									performRemoveListIssue(_allIssues);
									
									return null;
								}
								
								@Override
								protected void onPostExecute(Void result) {
									super.onPostExecute(result);	
									if (listener != null) listener.onPurchasesReset(error);	
									
									// The session is closed and reopened, so the fresh login
									// reloads titles through onConnectionEtablished.
									_connectionHelper.closeSession();
									connect();
								}
							};
							saveIssuesAsyncTask.submit();							
						} else {
							if (listener != null) listener.onPurchasesReset(error);
							
							// On failure, titles are requested again to resync the local state.
							requestAllTitles();
						}
					}
				});
			}
		};
		executeDPConnectionTask(t);
	}
	
	/**
	 * Send a source request to connectionHelper for a given issue
	 * @param issueId the ID of the issue
	 */
	public void requestSourceForIssue(final String issueId, final HashMap<String, Object> alternativeMedia, final SourceIssueListener listener)
	{
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				// MULTI_PART_ACCESS is read when the task runs, not when it is queued.
				if (MULTI_PART_ACCESS) {
					_connectionHelper.getSourceForIssue(issueId, "MULTI_PART", alternativeMedia, listener);
				} else {
					_connectionHelper.getSourceForIssue(issueId, "DEFAULT", alternativeMedia, listener);
				}
				
			}
		};
		executeDPConnectionTask(t);
	}
	
	/**
	 * getThumbUrlForIssue returns the url of the thumbnail of the issue
	 * @param issueId
	 * @return
	 */
	public String getThumbUrlForIssue(String issueId) {
		return _connectionHelper.getImageUrlForIssue(IssueImageType.AFDPConnectionIssueImageThumb, issueId);
	}
	
	/**
	 * getThumbUrlForIssue
	 * @param issueId
	 * @param size
	 * @return
	 */
	public String getThumbUrlForIssue(String issueId, Point size) {
		return _connectionHelper.getImageUrlForIssue(IssueImageType.AFDPConnectionIssueImageThumb, issueId, size);
	}
	
	/**
	 * getUrlForImageTitleWithId
	 * @param titleId
	 * @param size
	 * @return
	 */
	public String getUrlForImageTitleWithId(String titleId, Point size) {
		return _connectionHelper.getImageUrlForTitle(titleId, size);
	}
	
	/**
	 * getUrlForImageTitleWithId
	 * @param titleId
	 * @return
	 */
	public String getUrlForImageTitleWithId(String titleId) {
		return _connectionHelper.getImageUrlForTitle(titleId);
	}
	
	public void requestUserSubscriptionsForTitleId(final String titleId)
	{
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				if (!StringUtils.isNullOrEmpty(titleId)) {
					_connectionHelper.getUserSubscriptionsForTitle(titleId, KioskKitController.this);
				}
			}
		};
		
		executeDPConnectionTask(t);
	}
	
	
	public void requestApplicationUserSubscriptions()
	{
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				_connectionHelper.getApplicationUserSubscriptions(new OnApplicationUserSubscriptionsFinishedListener() {
					
					@Override
					public void onApplicationUserSubscriptionsFinished(List<ProductInfo> subscriptions, ConnectionError connectionError)
					{
						// On success the stored subscribed products are replaced wholesale. All of
						// them are deleted with their child subscriptions, and the server list is
						// saved as subscribed. An error is reported and changes nothing.
						if (connectionError.getType() != ConnectionErrorType.NoError) {
							performError(connectionError);
							return;
						}
						List<Product> products = getAllSubscribedProducts();
						
						for (Product product : products) {
							deleteProduct(product);
						}
						
						for (ProductInfo info : subscriptions) {
							Product currentSubscription = Product.getProductFromProductInfo(info, null);
							currentSubscription.setSubscribed(true);
							saveProduct(currentSubscription);
						}
						performSubscriptionsUpdated();
					}
				});
			}
		};
		executeDPConnectionTask(t);
	}
	
	/**
	 * Requesting the issues of a given title
	 * @param titleId The XML identifier of the title
	 * @param kioskKitIssuesListener kioskKitIssuesListener who MUST receive the calls
	 */
	public void requestIssuesForTitleWithId(final String titleId, final KioskKitIssuesListener kioskKitIssuesListener)
	{
		
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				// A null or empty titleId does nothing, and the listener is never called.
				if (!StringUtils.isNullOrEmpty(titleId)) {
					// Passes the epoch, new Date(0), as the date and the controller-wide
					// availability, which is All by default.
					_connectionHelper.getIssuesForTitle(titleId, new Date(0), _issueAvailability, new AllIssuesListener() {
						
						@Override
						public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final ConnectionError error)
						{
							BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
								private List<Issue> _issuesFromTitle;
								private ConnectionError _connectionError;
								private Title _currentTitle;
								
								@Override
								protected Void doInBackground(Void... params) {			
									ArrayList<Issue> issuesToSave = new ArrayList<Issue>();
									
									_connectionError = error;
									_issuesFromTitle = new ArrayList<Issue>();
									// May be null when the title is not stored. The listener then
									// receives a null title.
									_currentTitle = getTitleWithId(titleId);
									
									Gson gson = new Gson();
									
									Set<String> skus = new HashSet<String>();
									
									if (error.getType() == ConnectionErrorType.NoError) 
									{						
										if (allIssues.size() != 0)
										{
											// Local issues of this title that are missing from the
											// server list are deleted before the new ones are
											// saved.
											clearDifferencesForIssues(allIssues, _currentTitle);
											
											for (IssueInfo issueInfo : allIssues) 
											{				
												Issue issue = Issue.getIssueFromIssueInfo(issueInfo, _currentTitle, gson);
												if (issue != null) {
													issuesToSave.add(issue);
													_issuesFromTitle.add(issue);
												}
												
												if (issue != null && !StringUtils.isNullOrEmpty(issue.getSku())) {
													skus.add(issue.getSku());
												}
											}	
											
											saveIssues(issuesToSave);
											
											if (skus.size() > 0) {
												KioskKitProductController.getInstance().updateDataForIssues(_context, skus);
											}
										}

										// No issue for this title
										else {
											// A successful but empty reply is reported as
											// NoIssuesError with an empty list. Stored issues are
											// left as they are.
											_connectionError = _connectionErrorFactory.getError(ConnectionErrorType.NoIssuesError);
											
											return null;
										}
									}
									
									return null;
								}
								
								@Override
								protected void onPostExecute(Void result) {
									super.onPostExecute(result);
									if (kioskKitIssuesListener != null) {
										kioskKitIssuesListener.onIssuesUpdated(_currentTitle, _issuesFromTitle, _connectionError);
									}
								}
							};
							saveIssueAsyncTask.submit();									
						}
					});
				}
			}
		};
		
		executeDPConnectionTask(t);
		
	}
	
	/**
	 * Requesting the featured items with a given language of a given title
	 * @param key the key of the featured items
	 * @param locale the language of the featured items
	 */
	public void requestFeaturedItemsForKey(final String key, final String locale) {
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				if (!StringUtils.isNullOrEmpty(key) && !StringUtils.isNullOrEmpty(locale)) {
					_connectionHelper.getFeaturedItemsWithKey(key, locale, new OnConnectionHelperFeaturedItemsListener() {
						@Override
						public void onGetFeaturedItems(HashMap<String, Object> result, ConnectionError error) {
							List<Object> entries = new ArrayList<Object>();
							String akey = null;
							String alocale = null;
							
							// On success with a non-empty result, the response is cached, and the
							// key and locale reported come from the response rather than the
							// request. On success with an empty result, both are null and entries
							// is whatever the response holds under "entries".
							if (error.getType() == ConnectionErrorType.NoError) {
								if (result.size() > 0) {
									saveFeaturedItems(result);
									
									akey = (String) result.get("key");
									alocale = (String) result.get("languageCode");
								}							
								
							} else {
								akey = key;
								alocale = locale;
							}
							
							if (error.getType() == ConnectionErrorType.NoError) {							
								entries = (List<Object>) result.get("entries");
							} else {
								// On failure, the entries cached for the requested key and locale
								// are delivered together with the original error, or null if
								// nothing was cached.
								entries = getFeaturedItemsForKey(akey, alocale);
							}
							
							for (KioskKitFeaturedItemsListener kioskKitFeaturedItemsListener : _kioskKitFeaturedItemsListeners) {
								kioskKitFeaturedItemsListener.onFeaturedItemsRetrieved(entries, akey, alocale, error);
							}
						}
					});				
				}
			}
		};
		
		executeDPConnectionTask(t);
	}
	
	public void saveFeaturedItems(HashMap<String, Object> featuredItems) {
		Gson gson = new Gson();	
		
		String featuredItemsString = gson.toJson(featuredItems);
				
		String key = (String) featuredItems.get("key");
		String locale = (String) featuredItems.get("languageCode");
		
		// The cache key format is shared with getFeaturedItemsForKey. For key "home" and
		// languageCode "fr" with the default prefix, the entry is stored under "featured-home_fr".
		// Changing either method alone makes cached items unreadable.
		String featuredItemsName = key + "_" + locale;
		
		SharedPreferences prefs = _context.getSharedPreferences(KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + featuredItemsName, featuredItemsString);
		editor.commit();
	}
	
	public List<Object> getFeaturedItemsForKey(String key, String locale) {
		String featuredItemsName = key +"_" + locale;
		List<Object> featuredItems = new ArrayList<Object>();
		HashMap<String, Object> feturedItemsEntries = new HashMap<String, Object>();
		
		SharedPreferences prefs = _context.getSharedPreferences(KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);		
		String featuredItemsString = prefs.getString(FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + featuredItemsName, null);		
		
		if (!StringUtils.isNullOrEmpty(featuredItemsString)) {
			feturedItemsEntries = JSONUtils.dictionaryWithJSONString(featuredItemsString);
			
			if (feturedItemsEntries.size() > 0) {
				featuredItems = (List<Object>) feturedItemsEntries.get("entries");
			}
		}

		// Returns null rather than an empty list when nothing is cached or the cached entries are
		// empty.
		if (featuredItems.size() <= 0) {
			featuredItems = null;
		}
		
		return featuredItems;
	}
	
	/**
	 * Requesting the issues related a term 
	 * @param searchTerm the term used for the search in issues
	 */
	public void requestIssuesWithSearchTerm(final String searchTerm)
	{
		// A null or empty term returns without notifying any listener.
		if (!StringUtils.isNullOrEmpty(searchTerm)) {
			// Connectivity is checked once, when the call is made. Offline calls search the local
			// database and always report NoError.
			if (Internet.checkInternetConnection(_context)) {
				Runnable t = new Runnable() {
					
					@Override
					public void run()
					{
						_connectionHelper.searchIssuesWithTerm(searchTerm, new SearchIssuesListener() {

							@Override
							public void onSearchIssuesFinished(final List<IssueInfo> searchIssuesInfo, 
									final ConnectionError error) 
							{
								if (error.getType() == ConnectionErrorType.NoError) {
									BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
										ArrayList<Issue> issuesToSave;
										
										@Override
										protected Void doInBackground(Void... params) {									
											issuesToSave = new ArrayList<Issue>();
											HashMap<String, Title> titles = titleListToHashmap(getTitles());
											
											Gson gson = new Gson();
											
											Set<String> skus = new HashSet<String>();
											
											for (IssueInfo issueInfo : searchIssuesInfo){
												// Results whose title is not stored locally are
												// dropped, because an Issue is built against its
												// local Title.
												Title title = titles.get(issueInfo.getTitleBundleId());
												
												if (title != null) {
													Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title, gson);
													if (issue != null) {
														issuesToSave.add(issue);	

														if (!StringUtils.isNullOrEmpty(issue.getSku())) {
															skus.add(issue.getSku());
														}
													}
												}
											}
											saveIssues(issuesToSave);
											
											if (skus.size() > 0) {
												KioskKitProductController.getInstance().updateDataForIssues(_context, skus);
											}
											
											return null;
										}
										
										@Override
										protected void onPostExecute(Void result) {
											super.onPostExecute(result);
											
											// Are we getting the monthly or yearly issues?
											// If we do, don't deliver these to the app!
											switch (_issueRequest)
											{
												case ControllerIssueRequestMonth:
												case ControllerIssueRequestYear:
													break;
												default:
													for (KioskKitSearchIssuesListener listener : _kioskKitSearchIssuesListeners) {
														listener.onIssuesWithSearchTermRetrieved(issuesToSave, searchTerm, error);
													}
													break;
											}
										}
									};
									saveIssueAsyncTask.submit();									
								} else {
									// A failed online search reaches the controller listeners
									// through onError, not the search listeners.
									performError(error);
								}
							}
						});
					}
				};
				
				executeDPConnectionTask(t);
			} else {
				BaseAsyncTask<Void, Void, Void> searchAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
					List<Issue> searchIssues;
					
					@Override
					protected Void doInBackground(Void... params) {
						searchIssues = new ArrayList<Issue>();
						
						searchIssues.addAll(performLocalSearchWithTerm(searchTerm));
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);		
			
						for (KioskKitSearchIssuesListener listener : _kioskKitSearchIssuesListeners) {
							listener.onIssuesWithSearchTermRetrieved(searchIssues, searchTerm, _connectionErrorFactory.getError(ConnectionErrorType.NoError));
						}
					}
				};
				searchAsyncTask.submit();
			}
		}
	}

	public List<Issue> performLocalSearchWithTerm(String searchTerm) {
		List<Issue> searchIssues = new ArrayList<Issue>();
		
		// Words are split on spaces only. A term made only of spaces yields no words, and then
		// every stored issue matches.
		StringTokenizer tokens = new StringTokenizer(searchTerm, " ");
		List<String> words = new ArrayList<String>();
        while (tokens.hasMoreElements()) {
        	String resultString = tokens.nextElement().toString();
            if (!StringUtils.isNullOrEmpty(resultString)) {
            	words.add(resultString);
            }
        }
        
		List<Issue> searchableIssues = getAllIssues();
		
		for (Issue issue : searchableIssues) {
			// An issue is kept only if every word is found in its name, description or metadata.
			// Example: "sport 2020" matches an issue named "Sport weekly" whose description
			// contains "2020". An issue that contains only "sport" does not match.
			boolean found = true;
			
			for (String word : words) {
				if (!issueContainsTerm(issue, word)) {
					// if the issue is already on the list, we don't remove it 
					if (!searchIssues.contains(issue)) {
						found = false;
					}
				}
			}
			
			if (found) {
				searchIssues.add(issue);
			}
		}
		
		return searchIssues;
	}
	
	private boolean issueContainsTerm(Issue issue, String searchTerm) {
		// Matching is case-insensitive, and both sides are lowercased with the device's default
		// locale.
		String searchLowercaseString = searchTerm.toLowerCase(Locale.getDefault());
		String issueName = issue.getName().toLowerCase(Locale.getDefault());
		
		if (!StringUtils.isNullOrEmpty(issueName) && issueName.contains(searchLowercaseString)) {
			return true;
		}
		
		String issueDesc = issue.getDescription().toLowerCase(Locale.getDefault());
		
		if (!StringUtils.isNullOrEmpty(issueDesc) && issueDesc.contains(searchLowercaseString)) {
			return true;
		}
		
		HashMap<String, Object> metadatas = issue.getMetaDatas();
		
		if (metadatas != null && metadatas.size() > 0) {
			// Only metadata values that are ArrayLists are searched, and within them only String
			// elements. Values of any other type never match.
			for (String key : metadatas.keySet()) {		
				if (metadatas.get(key) instanceof ArrayList<?>) {
					ArrayList<Object> valuesMetadata = ( ArrayList<Object>) metadatas.get(key);

					if (valuesMetadata != null && valuesMetadata.size() > 0) {
						for (Object metadata : valuesMetadata) {
							if (metadata instanceof String) {
								String metadataString = (String)metadata;
								if (!StringUtils.isNullOrEmpty(metadataString) && metadataString.toLowerCase(Locale.getDefault()).contains(searchLowercaseString)) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		
		return false;
	}
	
    /**
     * @return First date of Library
     */
    public Date getFirstDate(){
    	
    	Date date = null ;
    	// The earliest ReadyForSale issue by publication date, or null when there is none.
    	List<Issue> firstIssueArray = getIssues(-1, null, IssueAvailability.ReadyForSale, "publicationDate", true);
        if (firstIssueArray != null && firstIssueArray.size() >=1) {
            Issue issue = firstIssueArray.get(0);
            date = issue.getPublicationDate();
        }
    	return date ;
    }
	
    /**
     * @return Gets last issue
     */
    public Issue getLastIssue() 
    {
    	// The latest ReadyForSale issue by publication date, or null when there is none.
    	List<Issue> lastIssueArray = getIssues(-1, null, IssueAvailability.ReadyForSale, "publicationDate", false);
        return (lastIssueArray != null && lastIssueArray.size() >=1) ? lastIssueArray.get(0) : null;
    }	
	
	/**
	 * Get All the existing issues
	 * @return the list of all issues
	 */
	public List<Issue> getAllIssues()
	{				
		return getIssues(-1);
	}
	
	/**
	 * Get N issues from existing ones
	 * @param limit the maximum of issues to return
	 * @return the list of the first N issues
	 */
	public List<Issue> getIssues(int limit)
	{			
		return getIssues(limit, null);
	}
	
	/**
	 * Get N issues from existing ones
	 * @param limit the maximum of issues to return
	 * @param equalCond a condition to fetch all matching issues
	 * @return the list of the first N issues
	 */
	public List<Issue> getIssues(int limit, HashMap<String, Object> equalCond)
	{
		return getIssues(limit, equalCond, IssueAvailability.All);		
	}
	
	/**
	 * Get N issues from existing ones
     * @param limit the maximum of issues to return : -1 for all
     * @param equalCond a condition to fetch all matching issues
     * @param availability
     * @return the list of N issues matching condition with availability, ordered by publication date
     */
	public List<Issue> getIssues(int limit, HashMap<String, Object> equalCond, IssueAvailability availability)
	{
		return getIssues(limit, equalCond, availability, "publicationDate", false);
	}

	/**
	 * Get N issues from existing ones
	 * @param limit the maximum of issues to return : -1 for all
	 * @param equalCond a condition to fetch all matching issues
	 * @param availability
	 * @param orderByColumnName
	 * @param ascending
	 * @return the list of N issues for one title matching condition with availability objects, in a given ordering
	 */
	public List<Issue> getIssues(long limit, HashMap<String, Object> equalCond, IssueAvailability availability, String orderByColumnName, boolean ascending)
	{
		// A null condition becomes an empty map, which places no equality constraint on the query.
		if(equalCond == null){
			equalCond = new HashMap<String, Object>();
		}

		// ReadyForSale filters on available = true. Any other value except All or null filters on
		// available = false. The condition map passed in is modified, so a map the caller reuses
		// keeps the "available" entry.
		if(availability != null && availability != IssueAvailability.All){
			if(availability == IssueAvailability.ReadyForSale){
				equalCond.put("available", true);
			}
			else{
				equalCond.put("available", false);
			}
			
		}
		

		return _dataController.getIssueDao().query(equalCond, orderByColumnName, ascending, limit);		

	}
	
	/**
     * 
     * @return all issues purchased
     */
     public List<Issue> getPurchasedIssues()
     {
    	 HashMap<String, Object> equalCond = new HashMap<String, Object>();
    	 equalCond.put("acquired", true);
    	 return getIssues(-1, equalCond, IssueAvailability.All, "publicationDate", false);
     }	
     
     /**
     * 
     * @return all purchased issues in the user library
     */
     public List<Issue> getInLibraryIssues()
     {
    	 HashMap<String, Object> equalCond = new HashMap<String, Object>();
    	 equalCond.put("inLibrary", true);
    	 // An issue counts as in the library only if it is also acquired. numberOfinLibraryIssues
    	 // uses the same pair of flags.
    	 equalCond.put("acquired", true);
    	 return getIssues(-1, equalCond, IssueAvailability.All, "publicationDate", false);
     }  
	
	/**
	 * Returns the count of issues in the User Library
	 * @return
	 */
	public long numberOfinLibraryIssues() {
		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		equalCond.put("acquired" , true);
		equalCond.put("inLibrary" , true);

		return _dataController.getIssueDao().countQuery(equalCond, null);
	}
	
	/**
	 * Get a list of existing issues between a fromDate and a toDate
	 * @param fromDate
	 * @param toDate
	 * @return the list of existing issues between a fromDate and a toDate
	 */
	public List<Issue> getIssuesBetweenDates(Date fromDate, Date toDate)
	{	
		return _dataController.getIssueDao().queryBetween("publicationDate", fromDate, toDate, "publicationDate", true, -1L);
	}
	
	/**
	 * Prepare the data inside the controller to receive the issues for a month given by date
	 * @param date The date to fetch a whole month of data
	 */
	public void updateIssuesForMonthInDate(Date date)
	{
		// Month mode is set immediately and holds until requestAllTitles, requestPurchasedIssues
		// or requestUserLibrary resets it. While it holds, online search results are not delivered
		// to search listeners.
		_issueRequest = ControllerIssueRequestType.ControllerIssueRequestMonth;
		_issueRequestDate = date;
		_issueRequestFetchedFrom = null;
		
		updateIssueInDate(_issueRequestDate, Calendar.MONTH);
		
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				_connectionHelper.getAllTitles(new AllTitlesListener() {
					
					@Override
					public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error)
					{
						updateIssueInDate(_issueRequestDate, Calendar.MONTH);
					}
				});
				
			}
		};
		executeDPConnectionTask(t);
	}
	
	/**
	 * Prepare the data inside the controller to receive the issues for a year given by date
	 * @param date The date to fetch a whole year of data
	 */
	public void updateIssuesForYearInDate(Date date)
	{
		// Year mode holds under the same rules as month mode, including the suppression of online
		// search results.
		_issueRequest = ControllerIssueRequestType.ControllerIssueRequestYear;
		_issueRequestDate = date;
		_issueRequestFetchedFrom = null;
		updateIssueInDate(date, Calendar.YEAR);
	}
	
	/**
	 * Serves the month (Calendar.MONTH) or year (Calendar.YEAR) holding the date: listeners are told
	 * the issue list is updated when the local database holds issues published in it, otherwise
	 * each stored title's whole issue list is asked of the server, once per request. The replies
	 * come back through onAllIssuesFinished, which saves them and calls this method again; a
	 * check queued behind their saves ends a period still empty in one NoIssuesError.
	 */
	private void updateIssueInDate(Date date, int timeInterval)
	{
		final Calendar from = Calendar.getInstance();
		from.setTime(date);
		from.set(Calendar.DAY_OF_MONTH, 1);
		if (timeInterval == Calendar.YEAR) {
			from.set(Calendar.MONTH, Calendar.JANUARY);
		}
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);
		final Calendar to = (Calendar) from.clone();
		to.add(timeInterval, 1);
		to.add(Calendar.MILLISECOND, -1);
		
		if (getIssuesBetweenDates(from.getTime(), to.getTime()).size() > 0) {
			performIssueListUpdated();
		} else if (!from.getTime().equals(_issueRequestFetchedFrom)) {
			_issueRequestFetchedFrom = from.getTime();
			final List<Title> titles = getTitles();
			final BaseAsyncTask<Void, Void, Void> checkAfterSaves = new BaseAsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					if (getIssuesBetweenDates(from.getTime(), to.getTime()).isEmpty()) {
						performError(_connectionErrorFactory.getError(ConnectionErrorType.NoIssuesError));
					}
				}
			};
			final AtomicInteger pendingReplies = new AtomicInteger(titles.size());
			final AllIssuesListener replyListener = new AllIssuesListener() {
				@Override
				public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, ConnectionError error) {
					KioskKitController.this.onAllIssuesFinished(titleId, allIssues, error);
					if (pendingReplies.decrementAndGet() == 0) {
						checkAfterSaves.submit();
					}
				}
			};
			// The whole list, as requestIssuesForTitleWithId asks it: a reply takes the place of
			// the title's stored issues.
			for (final Title title : titles) {
				executeDPConnectionTask(new Runnable() {
					@Override
					public void run() {
						_connectionHelper.getIssuesForTitle(title.getId(), new Date(0), _issueAvailability, replyListener);
					}
				});
			}
			if (titles.isEmpty()) {
				checkAfterSaves.submit();
			}
		}
	}
	
	
	/**
	 * @return the list of all titles
	 */
	public List<Title> getTitles()
	{
		return _dataController.getTitleDao().fetchAll();		
	}
	
	/**
	 * Give titles sorted by name
	 * @param ascending
	 * @return List of titles
	 */
	public List<Title> getTitlesSortedByName(boolean ascending){
        return getTitlesWithConditions(null, ascending);
    }

    /**
     * Give titles sorted with conditions and sort
     * @param equalCond : mapped couples of columns and values to select
     * @param ascending : true to set ascending order sort. False if desc order sort.
     * 
     * @return List of titles
     */
    public List<Title> getTitlesWithConditions(HashMap<String, Object> equalCond, boolean ascending){
    	if(equalCond == null){
    		equalCond = new HashMap<String, Object>();
    	}
        return _dataController.getTitleDao().query(equalCond, "name", ascending, -1L);
    }
	
	/**
	 * Get an issue for a given identifier
	 * @param issueId the XML identifier of the Issue
	 * @return A matching issue or null
	 */
	public Issue getIssue(String issueId)
	{
		Issue result = null;
		if (issueId != null && issueId.length() > 0)
		{
			List<Issue> issues = _dataController.getIssueDao().queryEqual("id", issueId);
		
			if (issues.size() > 0)
			{	
				result = issues.get(0);		
			}
		}
		return result;
	}
	
	/**
	 * Get an issues for a given title identifier
	 * @param titleId the XML identifier of the Title
	 * @return A matching issue
	 */
	public List<Issue> getIssueForTitleWithId(String titleId) {
		// Always returns a new list, which is empty when the id is empty or no title matches.
		List<Issue> issues = new ArrayList<Issue>();
		
		if (!StringUtils.isNullOrEmpty(titleId)) {
			List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);
			
			if (titles.size() > 0 && titles.get(0).getIssues().size() > 0) {
				issues.addAll(titles.get(0).getIssues());
			}
		}
		
		return issues;
	}
	
	/**
	 * Get a title for a given identifier
	 * @param titleId the XML identifier of the Title
	 * @return A matching title or null
	 */
	public Title getTitleWithId(String titleId)
	{
		Title title = null;
		if (titleId != null && titleId.length() > 0)
		{
			List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);
		
			if (titles.size() > 0)
			{	
				title = titles.get(0);
			}
		}
		return title;
	}
	
	/**
	 * Get the list of all the product
	 * @return the list of all the product
	 */
	public List<Product> getAllProducts()
	{
		return _dataController.getProductDao().fetchAll();		
	}
	

	
	/**
	 * Get the product for a given identifier
	 * @param productId the XML identifier of the Product
	 * @return A matching produt or null
	 */
	public Product getProductWithId(String productId)
	{
		Product product = null;
		if (productId != null && productId.length() > 0)
		{
			List<Product> products = _dataController.getProductDao().queryEqual("id", productId);
		
			if (products.size() > 0)
			{	
				product = products.get(0);
			}
		}
		return product;
	}
	
	public Product getProductWithSku(String sku)
	{
		Product product = null;
		if (sku != null && sku.length() > 0)
		{
			List<Product> products = _dataController.getProductDao().queryEqual("sku", sku);
		
			if (products.size() > 0)
			{	
				product = products.get(0);
			}
		}
		return product;
	}
	
	/**
	 * Get an issue for a given SKU identifier
	 * @param sku the SKU of the Issue
	 * @return A matching issue or null
	 */
	public Issue getIssueWithSku(String sku)
	{
		Issue issue = null;
		if (sku != null && sku.length() > 0)
		{
			List<Issue> issues = _dataController.getIssueDao().queryEqual("sku", sku);
		
			if (issues.size() > 0)
			{	
				issue = issues.get(0);
			}
		}
		return issue;
	}
	
	/**
	 * Get the issues for given SKU identifiers
	 * @param skus the SKUs of the Issues
	 * @return The matching issues
	 */
	public List<Issue> getIssuesWithSkus(Set<String> skus)
	{
		List<Object> skusTmp = new ArrayList<Object>();
		
		for (String sku : skus) {
			if (sku != null && sku.length() > 0)
			{
				skusTmp.add(sku);
			}
		}
		
		// Null and empty SKUs are dropped first, and the results are sorted by SKU in descending
		// order.
		return _dataController.getIssueDao().query("sku", skusTmp, "sku", false, null);
	}
	
	/**
	 * Get the issues for given identifiers
	 * @param ids the identifiers of the Issues
	 * @return The matching issues
	 */
	public List<Issue> getIssuesWithIds(Set<String> ids)
	{
		List<Object> idsTmp = new ArrayList<Object>();
		
		for (String id : ids) {
			if (id != null && id.length() > 0)
			{
				idsTmp.add(id);
			}
		}
		
		// Empty ids are dropped, and the results are sorted newest first by publication date.
		return _dataController.getIssueDao().query("id", idsTmp, "publicationDate", false, null);
	}
	
	/**
	 * Get the issues for given identifiers
	 * @param ids the identifiers of the Issues
	 * @param orderByWithColumnNameAndAscending the ordering columns and their directions
	 * @return The matching issues
	 */
	public List<Issue> getIssuesWithIds(Set<String> ids, HashMap<String, Boolean> orderByWithColumnNameAndAscending)
	{
		List<Object> idsTmp = new ArrayList<Object>();
		
		for (String id : ids) {
			if (id != null && id.length() > 0)
			{
				idsTmp.add(id);
			}
		}
		
		return _dataController.getIssueDao().query("id", idsTmp, orderByWithColumnNameAndAscending, null);
	}
	
	/**
	 * Get the product for a given type of issue identifier
	 * @param typeOfIssue The Type of the Issue
	 * @return A matching produt or null
	 */
	public Product getProductWithTypeOfIssue(String typeOfIssue)
	{
		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		equalCond.put("typeOfIssue", typeOfIssue);
		
		// Only the matching product with the lowest id is fetched.
		List<Product> products = _dataController.getProductDao().query(equalCond, "id", true, 1L);
		
		Product result = null;
		
		if (products != null && !products.isEmpty()) {
			result = products.get(0);
		}
		return result;
	}
	
	/**
	 * Check if there is any subscriptions
     * 
     * Retourne vrai si il y a souscription
     */
	public boolean hasSubscriptions()
	{
		HashMap<String, Object> andEquals = new HashMap<String, Object>();		
		andEquals.put("kind", ProductKind.Subscription.getProductKind());
		HashMap<String, Object> andNotEquals = new HashMap<String, Object>();
		andNotEquals.put("subscriptionInterval", null);
		andNotEquals.put("subscriptionInterval", "unlimited");
		
		return _dataController.getProductDao().countQuery(andEquals, andNotEquals) > 0;
	}
	
	/**
	 * User has a subscribed product
	 * @return
	 */
	public boolean isSubscribed() {
		HashMap<String, Object> andEquals = new HashMap<String, Object>();		
		andEquals.put("isSubscribed", true);
		
		return _dataController.getProductDao().countQuery(andEquals, null) > 0;
	}
	
	/**
	 * Returns the count of issues the user purchased (acquired) 
	 * @return
	 */
	public long numberOfPurchasedIssues() {
		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		equalCond.put("acquired" , true);

		return _dataController.getIssueDao().countQuery(equalCond, null);
	}
	
	/**
	 * Save a title in the database
	 * @param title the title to save
	 */
	private void saveTitle(Title title)
	{
		synchronized (_dataController)
		{
			_dataController.getTitleDao().createOrUpdate(title);
		}
	}
	
	/**
	 * Save a issue in the database
	 * @param issue the issue to save
	 */
	public void saveIssue(Issue issue)
	{
		saveIssue(issue, true);
	}
	
	/**
	 * Save a issue in the database
	 * @param issue the issue to save
	 * @param keepOldReadValues
	 */
	public void saveIssue(Issue issue, boolean keepOldReadValues)
	{
		// Same rule as in saveIssues: an issue that is not acquired and is RemoveFromSale or
		// SoldOut is deleted instead of saved.
		if (issue.isAcquired() == false && (issue.getAvailability() == IssueAvailability.RemoveFromSale
				|| issue.getAvailability() == IssueAvailability.SoldOut)) {
			deleteIssue(issue);
		} else {
			// The read flag is always copied from the stored issue. The read date is copied only
			// when the stored one is non-null, so a new read date survives when none was stored
			// before.
			if (keepOldReadValues) {
				Issue oldIssue = getIssue(issue.getId());
				if (oldIssue != null) {
					if (oldIssue.getReadDate() != null) {
						issue.setReadDate(oldIssue.getReadDate());
					}
					issue.setRead(oldIssue.isRead());
				}
			}
			
			// Writes are serialized on _dataController because they come from several background
			// tasks at once.
			synchronized (_dataController)
			{
				_dataController.getIssueDao().createOrUpdate(issue);
			}
		}
	}
	
	
	
	/**
	 * Save a list of issues in the database
	 * @param issues the issues to save
	 */
	public void saveIssues(List<Issue> issues)
	{
		saveIssues(issues, true);
	}
	
	/**
	 * Save a list of issues in the database
	 * @param issues the issues to save
	 */
	public void saveIssues(List<Issue> issues, boolean keepOldReadValues)
	{	
		Iterator<Issue> i = issues.iterator();
		// An issue that is not acquired and is RemoveFromSale or SoldOut is deleted from the
		// database. It is also removed from the caller's list through the iterator. The list
		// passed in must therefore support removal, and it is shorter afterwards.
		while(i.hasNext()) {
			Issue issue = i.next();
			if (issue.isAcquired() == false && (issue.getAvailability() == IssueAvailability.RemoveFromSale
					|| issue.getAvailability() == IssueAvailability.SoldOut)) {
				i.remove();
				deleteIssue(issue);
			}
		}		

		Trigger trigger = null;
		if (keepOldReadValues) {
			// The trigger is created only when keepOldReadValues is true. resetPurchases passes
			// false after clearing read dates.
			trigger = new KeepOldReadValuesTrigger();		
		}

		synchronized (_dataController)
		{
			_dataController.getIssueDao().createOrUpdate(issues, trigger);
		}
	}
	
	/**
	 * Save a product in the database
	 * @param product the product to save
	 */
	protected final void saveProduct(Product product)
	{
		// Products whose subscription interval is exactly "Unlimited" (case-sensitive) are never
		// written. Every other product is created or updated, including one with no interval.
		if (product.getSubscriptionInterval() == null || !product.getSubscriptionInterval().contentEquals("Unlimited")) {
			synchronized (_dataController)
			{
				_dataController.getProductDao().createOrUpdate(product);
			}
		}
	}
	
	
	/**
	 * Clear the database from obsolete titles and updating titles
	 * @param allTitles the new titles completely updated
	 */
	private void clearDifferencesForTitles(List<TitleInfo> allTitles)
	{		
		List<Title> currentTitles = getTitles();
		for (Title t : currentTitles)
		{
			String id = t.getId();
			boolean found = false;
			// Each local title is compared with every server title. A match updates its name and
			// description, and no match deletes it.
			for (TitleInfo ti : allTitles)
			{
				if (ti.getId().contentEquals(id))
				{
					found = true;
					updateTitleFromTitleInfo(t, ti);
				}
			}
			
			if (found == false)
			{
				deleteTitle(t);
			}
		}
	}
	
	private void updateTitleFromTitleInfo(Title t, TitleInfo ti)
	{
		boolean changes = false;
		
		if (t.getId().contentEquals(ti.getId()))
		{
			if (t.getName().contentEquals(ti.getName()) == false)
			{
				Log.i(LOG_TAG, "Title update : name changes from \""+t.getName()+"\" to \""+ti.getName()+"\"");
				t.setName(ti.getName());
				changes = true;
			}
			if (t.getDescription().contentEquals(ti.getDescription()) == false)
			{
				Log.i(LOG_TAG, "Title update : description changes from \""+t.getDescription()+"\" to \""+ti.getDescription()+"\"");
				t.setDescription(ti.getDescription());
				changes = true;
			}
		}
				
		// Written only when the name or description actually changed.
		if (changes)
		{
			saveTitle(t);
		}
	}
	
	/**
	 * Clear the database from obsolete issues
	 * @param allIssues the new issues completely updated
	 * @param title The parent title
	 */
	private void clearDifferencesForIssues(List<IssueInfo> allIssues, Title title)
	{		
		List<Issue> currentIssues = title.getIssues();
		for (Issue i : currentIssues)
		{
			String id = i.getId();
			boolean found = false;
			for (IssueInfo ti : allIssues)
			{
				if (ti.getId().contentEquals(id))
				{
					found = true;
				}
			}
			
			if (found == false)
			{
				deleteIssue(i);
			}
		}
	}
	
	/**
	 * Remove the title from local DB
	 * 
	 * Delete of titles is delegated to the DataController
	 * @param toRemove the title to remove
	 * 
	 */
	private boolean deleteTitle(Title toRemove)
	{
		boolean result = true;
			
		List<Issue> issuesToDelete = toRemove.getIssues();
		for (Issue i : issuesToDelete)
		{				
			result &= deleteIssue(i);	
		}
		
		List<Product> productsToDelete = toRemove.getProducts();
		for (Product p : productsToDelete)
		{
			result &= deleteProduct(p);
		}
		// Relational > binds tighter than &, so this ANDs result with "at least one title row
		// deleted". Issues and products are deleted before the title.
		result = result & _dataController.getTitleDao().delete("id", toRemove.getId()) > 0;
		
		return result;
	}
	
	/**
	 * Remove the issue from local DB
	 * 
	 * Delete of issues is delegated to the DataController
	 * @param toRemove the issue to remove
	 */
	private boolean deleteIssue(Issue toRemove)
	{		
		// True only when exactly one row had that id.
		return (1 == _dataController.getIssueDao().delete("id", toRemove.getId()));
	}
	
	/**
	 * Remove the product and its subscriptions from local DB
	 * 
	 * @param toRemove the product to remove
	 */
	private boolean deleteProduct(Product toRemove)
	{
		boolean result = true;
		List<Product> productsToDelete = toRemove.getSubscriptions();
		
		for (Product p : productsToDelete)
		{
			result &= deleteProduct(p);
		}
		
		// Child subscriptions are deleted even when this product has no id. The product itself is
		// deleted only if it has one.
		if (toRemove.getId() != null) {
			result &= (1 == _dataController.getProductDao().delete("id", toRemove.getId()));
		}
		
		return result;
	}
	
	/**
	 * Get the list of all subscribe products in DB
	 * @return The list of subscribe products
	 */
	public List<Product> getAllSubscribedProducts() {
		return _dataController.getProductDao().queryEqual("isSubscribed", true);
	}
	
	/**
	 * delete autoProducts
	 * @return
	 */
	private int deleteAutoProducts(){
		return _dataController.getProductDao().deleteBeginWith("id", "auto");
	}
	
	
	// [Payment]
	
	
	/**
	 * 
	 * @return true the SDK allows the app to retrieve the in-app prices from the store
	 */
	public boolean canRetrievePrices() {
		boolean canRetrievePrices = false;
		InAppManager inAppManager = InAppManagerFactory.getInstance().getInAppManager(_context);
		if (inAppManager != null) {
			canRetrievePrices = inAppManager.isItemDataSupported();
		}
		return canRetrievePrices;
	}
		
	public boolean canRestoreInAppTransactions() {	
		boolean canRestoreInAppTransactions = false;
		InAppManager inAppManager = InAppManagerFactory.getInstance().getInAppManager(_context);
		if (inAppManager != null) {
			canRestoreInAppTransactions = inAppManager.isRestoreTransactionsEnabled();
		}
		return canRestoreInAppTransactions;
	}
	
	public ConnectionError buyIssue(Context c, final Issue issue, final KioskKitPurchaseListener purchaseListener)
	{
		ConnectionError result = _connectionErrorFactory.getError(ConnectionErrorType.NoError);
		
		String sku = null;
		// A free issue takes the no-SKU path even when it has a SKU.
		if (!issue.isFree()) {
			sku = issue.getSku();
		}
		
		if (StringUtils.isNullOrEmpty(sku)) {
			// No SKU needed
			issue.setBuying(true);
			// The buying flag is saved before the server call. createOnIssueAddedListener clears
			// it when the reply arrives.
			saveIssue(issue);
			
			Runnable t = new Runnable() {
				
				@Override
				public void run()
				{
					// No receipt, signature or API version is sent on this path; empty strings are
					// used instead.
					_connectionHelper.addIssueToCurrentAccount(issue.getId(), "", "", "", createOnIssueAddedListener(null, purchaseListener, true));
				}
			};
			executeDPConnectionTask(t);
		} else if (issue.isAcquirableViaSubscription()) {
			// Subscribed product needed				
			issue.setBuying(true);
			saveIssue(issue);
			
			Runnable t = new Runnable() {
				
				@Override
				public void run()
				{
					_connectionHelper.addSelectedIssueToCurrentAccount(issue.getId(), createOnIssueAddedListener(null, purchaseListener, true));
				}
			};
			executeDPConnectionTask(t);
		} else if (_connectionHelper.isTester()) {			
			// Tester accounts may skip the store. Answering yes adds the issue without a receipt,
			// answering no goes through the store, and cancelling reports UserCancelNoError.
			DialogUtils.showSimpleQuestionDial(c, 0, 
					_context.getResources().getString(R.string.buy_test_issue), 
					_context.getResources().getString(R.string.you_are_about_to_buy_a_test_issue__do_you_want_to_bypass_the_appstore__), 
					_context.getResources().getString(R.string.yes), 
					_context.getResources().getString(R.string.no) , new SimpleQuestionListener() {
				
				@Override
				public void dialogResponse(boolean positive, Object tag) {
					if (positive) {
						_connectionHelper.addIssueToCurrentAccount(issue.getId(), null, null, null, createOnIssueAddedListener(null, purchaseListener, true));
					} else {
						sendRequestToInAppBillingInterface(issue, purchaseListener);
					}
				}
				
				@Override
				public void dialogCancelled(Object tag) {
					ConnectionError userCancelError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.UserCancelNoError);
					purchaseListener.onPurchaseFailed(null, userCancelError, false);
				}
			});
		} else if (Internet.checkInternetConnection(c)) {			
			result = sendRequestToInAppBillingInterface(issue, purchaseListener);
		} else {
			result = _connectionErrorFactory.getError(ConnectionErrorType.NoConnectionError);
			purchaseListener.onPurchaseFailed(null, result, true);
		}
		
		// The returned error covers only what is known synchronously. The purchase outcome reaches
		// purchaseListener later. purchaseListener must be non-null on the tester-cancel and
		// offline paths, where it is called without a check.
		return result;
	}
	
	private ConnectionError sendRequestToInAppBillingInterface(Issue issue, KioskKitPurchaseListener purchaseListener) {
		ConnectionError result = _connectionErrorFactory.getError(ConnectionErrorType.NoError);
		
		String sku = issue.getSku();
		String issueId = issue.getId();
		
		// The payload carries both the issue id and the title id, so the issue must have a title.
		HashMap<String, String> developerPayload = new HashMap<String, String>();
		developerPayload.put(InAppManager.DEVELOPER_PAYLOAD_ISSUE_ID, issueId);
		developerPayload.put(InAppManager.DEVELOPER_PAYLOAD_TITLE_ID, issue.getTitle().getId());
		
		InnAppIssueValidator validator = new InnAppIssueValidator(issueId, purchaseListener);
		
		InAppManager inAppBillManager = InAppManagerFactory.getInstance().getInAppManager(_context);
		
		if (inAppBillManager != null) {
			// The buying flag is set only when a store manager exists.
			issue.setBuying(true);
			saveIssue(issue);
			inAppBillManager.requestPurchase(sku, "inapp", developerPayload, validator);
		} else {
			result = _connectionErrorFactory.getError(ConnectionErrorType.ActionFailedError);
			result.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
            purchaseListener.onPurchaseFailed(null, result, true);
		}
		
		return result;
	}
	
	public ConnectionError subscribeForProduct(final Product product, final KioskKitPurchaseListener purchaseListener)
	{
		return subscribeForProduct(product, null, purchaseListener);
	}
	
	public ConnectionError subscribeForProduct(final Product product, String titleId, final KioskKitPurchaseListener purchaseListener)
	{
		ConnectionError result = _connectionErrorFactory.getError(ConnectionErrorType.NoError);
		
		String sku = product.getSku();
		String productId = product.getId();
		// With a null titleId, the first stored title is used, so at least one title must be
		// stored.
		String finalTitleId = titleId == null ? getTitles().get(0).getId() : titleId;
		
		// A product without a SKU is registered on the server directly, with empty receipt data.
		if (StringUtils.isNullOrEmpty(sku)) {
			addSubscription(productId, finalTitleId, "", "", "", purchaseListener);
		} else {
			if (Internet.checkInternetConnection(_context))
			{
				HashMap<String, String> developerPayload = new HashMap<String, String>();
				developerPayload.put(InAppManager.DEVELOPER_PAYLOAD_SUBSCRIPTION_ID, product.getId());
				developerPayload.put(InAppManager.DEVELOPER_PAYLOAD_TITLE_ID, product.getTitle().getId());
				
				InnAppSubscriptionValidator subscribeValidator = new InnAppSubscriptionValidator(productId, finalTitleId, purchaseListener);
				InAppManager inAppBillManager = InAppManagerFactory.getInstance().getInAppManager(_context);
				
				if (inAppBillManager != null) {
					inAppBillManager.requestPurchase(sku, "subs", developerPayload, subscribeValidator);
				} else {
					result = _connectionErrorFactory.getError(ConnectionErrorType.ActionFailedError);
					result.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
		            purchaseListener.onPurchaseFailed(null, result, true);
				}
			} else {
				result = _connectionErrorFactory.getError(ConnectionErrorType.NoConnectionError);
				purchaseListener.onPurchaseFailed(null, result, true);
			}			
		}
		
		return result;
	}
	
	/**
	 * Return true if the restore transactions process is running
	 * @return 
	 */
	public boolean isTransactionsRestoring()
	{
		return _isTransactionsRestoring.get();
	}
	
	/**
	 * Restore inApp transactions
	 * @param restoreTransactionsListener The listener
	 */
	public void restoreInAppTransactions(final KioskKitRestoreTransactionsListener restoreTransactionsListener) {
		// Set before the store is queried. Every exit path below clears it before reporting
		// onAllTransactionsRestored.
		_isTransactionsRestoring.set(true);
		InAppManager inAppBillManager = InAppManagerFactory.getInstance().getInAppManager(_context);
		if (inAppBillManager != null) {
			if (inAppBillManager.isRestoreTransactionsEnabled()) {
				inAppBillManager.requestRestoreTransactions(new InAppBillingRestoreListener() {
					@Override
					public void onTransactionsRestored(final List<TransactionData> transactions) {
						BaseAsyncTask<Void, Void, Void> restoreAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								_restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoError);
								// Listeners receive the full transaction list with NoError before
								// any restore starts, even when the list is empty.
								performAllTransactionsRetrieved(restoreTransactionsListener, transactions, _restoreConnectiontError);

								if (transactions.size() == 0) {
									// An empty list ends with NoTransactionsToRestore, which
									// onPostExecute reports to the listener.
									_restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoTransactionsToRestore);								
								} else {
									OnTransactionRestoredListener onTransactionRestoredListener = new OnTransactionRestoredListener() {
										@Override
										public void onTransactionRestored(ConnectionError error, String payload)
										{
											incrTransactionRestoredSync(error);
										}
									};

									// Resets the shared counters under the lock before any
									// transaction is sent, so callbacks from this run count from
									// zero. Example: 3 transactions give index 0 and total 3. The
									// loop ends when the third callback raises the index to 3, or
									// earlier on the first error.
									initRestoreSync(transactions.size());									

									// Transactions are restored one after the other, waiting for each result
									while (_restoreTransactionIndex < _restoreTransactionTotal && _restoreConnectiontError.getType() == ConnectionErrorType.NoError) {
										// Copied before the request because the callback
										// increments _restoreTransactionIndex. The copy is the
										// position reported to onTransactionRestoring.
										int currentTransactionIndex = _restoreTransactionIndex;
										TransactionData transaction = transactions.get(_restoreTransactionIndex);	
										
										// The server call is posted to sHandler and does not run
										// on this thread. This thread then blocks in
										// waitRestoreTransactionSync until
										// incrTransactionRestoredSync notifies. This loop must
										// therefore stay inside doInBackground.
										restoreTransaction(transaction.getReceipJson(), transaction.getSignature(), transaction.getApiVersion(), onTransactionRestoredListener);
										waitRestoreTransactionSync();
										
										if (_restoreConnectiontError.getType() == ConnectionErrorType.NoError) {
											performTransactionRestoring(restoreTransactionsListener, transaction, currentTransactionIndex, _restoreTransactionTotal);
										}
									}
								}

								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								
								// finally we request all title to update the list of acquired issues
								requestAllTitles();
								
								// Cleared before the final callback is posted, so
								// isTransactionsRestoring() already returns false when
								// onAllTransactionsRestored runs.
								_isTransactionsRestoring.set(false);
								performAllTransactionsRestored(restoreTransactionsListener, _restoreConnectiontError);
							};
						};
						
						restoreAsyncTask.submit();
					}

					@Override
					public void onTransactionsFailed(int error, String message) {
						ConnectionError transactionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ActionFailedError);
						_isTransactionsRestoring.set(false);
						performAllTransactionsRestored(restoreTransactionsListener, transactionError);
					}
				});
			} else {
				ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionErrorType.ActionFailedError);
				connectionError.setAditionalMessage("Can't restore transactions from this market place.");
				
				_isTransactionsRestoring.set(false);
				performAllTransactionsRestored(restoreTransactionsListener, connectionError);
			}
		} else {
			ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionErrorType.ActionFailedError);
			connectionError.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
			
			_isTransactionsRestoring.set(false);
			performAllTransactionsRestored(restoreTransactionsListener, connectionError);
		}
	}
	
	public void incrTransactionRestoredSync(ConnectionError transactionConnectionError) {
		synchronized (_restoreInProgressLock) {
			// Each server reply advances the index and stores its error. A value other than
			// NoError stops the restore loop once the current wait ends.
			_restoreTransactionIndex++;
			_restoreConnectiontError = transactionConnectionError;
			_restoreInProgressLock.notify();
		}		
	}

	public boolean waitRestoreTransactionSync()
	{
		boolean notInterrupted = true;
		try
		{
			synchronized (_restoreInProgressLock)
			{
				// Waits only while replies are still outstanding, so a reply that has already
				// brought the index up to the total does not leave this thread waiting.
				if (_restoreTransactionIndex < _restoreTransactionTotal)
					_restoreInProgressLock.wait();
			}
		}
		catch (InterruptedException e)
		{
			Log.w(LOG_TAG, "waitRestoreTransactionSync interrupted : "+e.toString());
			notInterrupted = false;
		}

		return notInterrupted;
	}
	
	private void initRestoreSync(int totalTransactions) {
		synchronized (_restoreInProgressLock) {
			_restoreTransactionIndex = 0;
			_restoreTransactionTotal = totalTransactions;
			_restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoError);
		}	
	}
	
	private void performAllTransactionsRetrieved(final KioskKitRestoreTransactionsListener restoreTransactionsListener, final List<TransactionData> transactions, final ConnectionError connectionError) {
		sHandler.post(new Runnable()
		{	
			@Override
			public void run()
			{
				if (restoreTransactionsListener != null) {
					restoreTransactionsListener.onAllTransactionsRetrieved(transactions, connectionError);
				}
			}	
		});
	}
	
	private void performAllTransactionsRestored(final KioskKitRestoreTransactionsListener restoreTransactionsListener, final ConnectionError connectionError) {
		sHandler.post(new Runnable()
		{	
			@Override
			public void run()
			{
				if (restoreTransactionsListener != null) {
					restoreTransactionsListener.onAllTransactionsRestored(connectionError);
				}
			}	
		});
	}
	
	private void performTransactionRestoring(final KioskKitRestoreTransactionsListener restoreTransactionsListener, final TransactionData transaction, final int transactionIndex, 
			final int totalTransactions) {
		sHandler.post(new Runnable()
		{	
			@Override
			public void run()
			{
				if (restoreTransactionsListener != null) {
					restoreTransactionsListener.onTransactionRestoring(transaction, transactionIndex, totalTransactions);
				}
			}	
		});
	}
	
	/** 
	 * Methode de {@link ConnectionListener} appele a la fin d'un appel a {@link ConnectionHelper#connect()}.
	 * 
	 * Notifie les listeners ajoutes via {@link #addKioskKitControllerListener(KioskKitControllerListener)}, 
	 * via {@link KioskKitControllerListener#onLoginCompleted(KioskKitController)} ou
	 * via {@link KioskKitControllerListener#onLoginFailed(KioskKitController, ConnectionError)}.
	 * 
	 * Utilise {@link KioskKitController#requestAllTitles()} pour demander la liste des titres si on est connecte.
	 */
	@Override
	public void onConnectionEtablished(ConnectionError error)
     {		
		// SessionExistError counts as a successful login.
		if (error.getType() == ConnectionErrorType.NoError || 
            error.getType() == ConnectionErrorType.SessionExistError)
		{
			performLoginCompleted();	
			requestAllTitles();
		}
		else
		{
			performLoginFailed(error);
		}
		
		// A BadLoginError with stored credentials clears them and reconnects without them.
		// Listeners have already received onLoginFailed at this point.
		if (error.getType() == ConnectionErrorType.BadLoginError && isLinked())
		{
			resetUserData();
			connect();
	     }
     }

	/** 
	 * Methode de {@link ConnectionListener} appele a la fin d'un appel a {@link ConnectionHelper#createAccountWithUser(String, String, boolean, ConnectionListener)}.
	 * Notifie les listeners ajoutes via {@link #addKioskKitConnectionListener(KioskKitConnectionListener)}, 
	 * via {@link KioskKitConnectionListener#onAccountCreated(KioskKitController, ConnectionError)} 
	 * @param error 
	 */
	@Override
	public void onAccountCreationFinished(ConnectionError error) 
	{		
		performAccountCreated(error);
	}
	
	/** 
	 * Methode de {@link ConnectionListener} appele a la fin d'un appel a {@link ConnectionHelper#lookupUser(String, ConnectionListener)}.
	 * 
	 * Notifie les listeners ajoutes via {@link #addKioskKitConnectionListener(KioskKitConnectionListener)}, 
	 * via {@link KioskKitConnectionListener#onAccountFounded(KioskKitController, boolean)}
	 * 
	 * @param error 
	 */
	@Override
	public void onLookUpAccountFinished(ConnectionError error) 
	{	
		performAccountFounded(error);
	}
	
	/** 
	 * Methode de {@link ConnectionListener} appele a la fin d'un appel a {@link ConnectionHelper#linkDeviceWithUser(String, String, ConnectionListener)}.
	 * 
	 * Notifie les listeners ajoutes via {@link #addKioskKitConnectionListener(KioskKitConnectionListener)}, 
	 * via {@link KioskKitConnectionListener#onAccountLinked(KioskKitController, String, ConnectionError)}
	 * 
	 * Si la requete s'est passee sans erreur, sauve l'utilisateur et utilise {@link KioskKitController#requestAllTitles()} 
	 * 
	 * La resultat de la requete sera envoye par un appel a la methode {@link ConnectionListener#onAllTitlesFinished(List, ConnectionError)}
	 * 
	 *  @param connectionError The error connection result
	 */
	@Override
	public void onAccountLinked(ConnectionError connectionError) 
	{		
		// Captured before the temporary credentials are cleared, so listeners still receive the
		// email.
		String userMail = _userMailTmp;
		
		if (connectionError.getType() == ConnectionErrorType.NoError) 
		{			
			saveUser(_userMailTmp, _passwordTmp);
			
			performLoginCompleted();					
			requestAllTitles();
		}				
		// The temporary credentials are cleared whatever the outcome. They are saved only on
		// success.
		_userMailTmp = null;
		_passwordTmp = null;
		performAccountLinked(userMail, connectionError);
	}

	/** 
	 * Methode de {@link ConnectionListener} appelee a la fin d'un appel a {@link ConnectionHelper#unlinkDeviceWithUser(String, String, ConnectionListener)}.
	 * 
	 * Notifie les listeners ajoutes via {@link #addKioskKitConnectionListener(KioskKitConnectionListener)}, 
	 * via {@link KioskKitConnectionListener#onAccountUnlinked(KioskKitController, ConnectionError)}
	 * 
	 * Si la requete s'est passee sans erreur, reset toutes les donnees utilisateurs et reconnecte automatiquement l'application.
	 * 
	 *  @param connectionError 
	 */
	@Override
	public void onAccountUnlinked(ConnectionError connectionError) 
	{		
		if (connectionError.getType() == ConnectionErrorType.NoError) 
		{
			// The steps run in this order: close the session, clear local purchase state and
			// subscribed products, drop the stored credentials, then reconnect with a fresh
			// session. Listeners are told the result on success and on failure alike.
			_connectionHelper.closeSession();
			
			resetAllAcquiredIssues();
			resetAllSubscribedProducts();
			resetUserData();
			connect();
		}
		performAccountUnlinked(connectionError);
	}
	
	private void resetAllAcquiredIssues() {
		HashMap<String, Object> newValues = new HashMap<String, Object>();
		newValues.put("acquirableViaSubscription" , false);
		newValues.put("acquired" , false);
		newValues.put("inLibrary" , false);

		HashMap<String, Object> orCondEquals = new HashMap<String, Object>();
		orCondEquals.put("acquired", true);
		orCondEquals.put("acquirableViaSubscription", true);
		orCondEquals.put("inLibrary", true);

		// A single update clears all three flags on every issue where any one of them is true.
		int updatedIssues = _dataController.getIssueDao().updateAll(newValues, orCondEquals);
		if (LOG_ENABLE) Log.i(LOG_TAG, updatedIssues + " updated issues");

		if (updatedIssues > 0) {
			performIssueListUpdated();
		}
	}
	
	private void resetAllSubscribedProducts() {
		int deletedProducts = _dataController.getProductDao().delete("isSubscribed", true);
		if (LOG_ENABLE) Log.i(LOG_TAG, deletedProducts + " deleted products");

		if (deletedProducts > 0) {
			performSubscriptionsUpdated();
		}
	}
	
	/** 
	 * Methode de {@link ConnectionListener} appelee a la fin d'un appel a {@link ConnectionHelper#getAllTitles(ConnectionListener)}.
	 * 
	 *  Termine l'initialisation de la lirairie avec les titres.
	 *  
	 * @param allTitles liste des titres parus
	 * @param connectionError  The error connection result
	 */
	@Override
	public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError connectionError) {
		if (connectionError.getType() == ConnectionErrorType.NoError) {
			initKioskContentWithTitles(allTitles);
		}
	}
		
	/**
	 * Finish the Kiosk init with titles
	 * @param allTitles the list of all updated titles
	 */
	private void initKioskContentWithTitles(final List<TitleInfo> allTitles)
	{
		BaseAsyncTask<Void, Void, Void> contentTitlesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {		
			@Override
			protected Void doInBackground(Void... params) {
				// Insert title information to base
				
				Set<String> skus = new HashSet<String>();
				
				if (allTitles.size() == 0 && LOG_ENABLE) {
					Log.e(LOG_TAG, "allTitles.size() == 0");
				}
				
				// Runs first: titles missing from the server list are deleted along with their
				// issues and products, and surviving titles get name and description updates. The
				// loop below then only saves.
				clearDifferencesForTitles(allTitles);
				
				// With MULTIPLE_TITLES_SUBSCRIPTIONS, the user's subscriptions are requested once
				// for the whole application. Otherwise they are requested once per title below.
				// DONT_REQUEST_USER_SUBSCRIPTIONS suppresses both.
				if (DONT_REQUEST_USER_SUBSCRIPTIONS == false && MULTIPLE_TITLES_SUBSCRIPTIONS) {
					requestApplicationUserSubscriptions();
				}
				
				for (final TitleInfo titleInfo : allTitles)
				{
					String titleId = titleInfo.getId();
					
					Title title = getTitleWithId(titleId);
					// An existing title is reused as stored rather than rebuilt from titleInfo.
					// Only its name and description follow the server, through
					// clearDifferencesForTitles.
					if (title == null) {
						title = Title.getTitleFromTitleInfo(titleInfo);
					}
					
					saveTitle(title);
					
					// Manage Product Synch
					for (ProductInfo productInfo : titleInfo.getProducts()) {
						Product parentSubscriptionProduct = getProductWithId(productInfo.getProductId());
						
						// Existing products are likewise kept as stored. Only new product ids are
						// built from ProductInfo.
						if (parentSubscriptionProduct == null) {
							parentSubscriptionProduct = Product.getProductFromProductInfo(productInfo, title);							
						}
						
						saveProduct(parentSubscriptionProduct);	

						if (!StringUtils.isNullOrEmpty(parentSubscriptionProduct.getSku())) {
							skus.add(parentSubscriptionProduct.getSku());
						}

						if (productInfo.getSubscriptionProducts() != null) {
							for (ProductInfo productInfoSubscription : productInfo.getSubscriptionProducts()) {
								Product subscriptionProduct = getProductWithId(productInfoSubscription.getProductId());

								if (subscriptionProduct == null) {
									subscriptionProduct = Product.getProductFromProductInfo(productInfoSubscription, title);
								}

								// Every subscription product is re-linked to its parent on each
								// sync, even if it already existed.
								subscriptionProduct.setSubscriptionFamily(parentSubscriptionProduct);
								saveProduct(subscriptionProduct);
								
								if (!StringUtils.isNullOrEmpty(subscriptionProduct.getSku())) {
									skus.add(subscriptionProduct.getSku());
								}
							}
						}
					}
					
					// Manage issue synch
					if (title.getId() != null){
						// These static flags are read during each sync, so they must be set before
						// requestAllTitles to take effect.
						if (UPDATED_ONLY_TITLES == false) {
							requestIssuesForTitleWithId(title.getId(), new KioskKitIssuesListener(){
								
								@Override
								public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError connectionError) {
									// Inform the app only if some issues are available 
			                        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
										// Issue requests run separately for each title. Each
										// successful non-empty reply triggers its own
										// onIssueListUpdated, and an empty one reports
										// NoIssuesError.
										if (issues.size() != 0) {
			                                performIssueListUpdated();
			                            } else {
			                                performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
			                            }
			                        } else {
			                            performError(connectionError);
			                        }
			                    }});
	                	}
						
						if (DONT_REQUEST_USER_SUBSCRIPTIONS == false && MULTIPLE_TITLES_SUBSCRIPTIONS == false) {
							requestUserSubscriptionsForTitleId(title.getId());
						}
					}
				}

				// Products whose id starts with "auto" are deleted on every title sync.
				int nOfDeleteItem = deleteAutoProducts();
				if (LOG_ENABLE) Log.e(LOG_TAG, " autoProduct deletion : "+nOfDeleteItem);
	
				// An empty title list is reported as NoTitlesError instead of onTitlesUpdated.
				if (allTitles.size() == 0) {
					performError(_connectionErrorFactory.getError(ConnectionErrorType.NoTitlesError));
				}				
				else {
					performTitlesUpdated();
				}
				
				if (!skus.isEmpty()) {
					KioskKitProductController.getInstance().updateDataForProducts(_context, skus);
				}
				
				// Send again the subscriptions whose purchase is still pending
				try {
					// Subscriptions whose server registration has not been confirmed are sent
					// again on every sync. An entry is removed only by clearSubscriptionPurchasing
					// after a successful reply.
					List<PurchaseData> subscriptionsPurchasing = loadSubscriptionsPurchasing();
					for (final PurchaseData subscriptionPurchased : subscriptionsPurchasing) {
						Runnable t = new Runnable() {
							
							@Override
							public void run()
							{
								OnSubscriptionAddedListener onSubscriptionAddedListener = createOnSubscriptionAddedListener(null);
								_connectionHelper.addSubscriptionToCurrentAccount(subscriptionPurchased.getSubscriptionId(), subscriptionPurchased.getTitleId(),
										subscriptionPurchased.getReceipJson(), subscriptionPurchased.getSignature(),
										subscriptionPurchased.getApiVersion(), onSubscriptionAddedListener);
							}
						};
						
						executeDPConnectionTask(t);							
					}
				} catch (Exception e) {
					e.printStackTrace();
					// If reading or resending fails, the whole pending list is wiped, and those
					// purchases are not retried later.
					clearSuscriptionsPurchasing();
				}

				return null;
			}
		};
		
		contentTitlesAsyncTask.submit();
	}
	
	/** 
	 * Methode de {@link ConnectionListener} ignoree par la bibliotheque
	 */
	@Override
	public void onAllCategoriesFinished(List<CategoryInfo> categories, ConnectionError error) {
		
	}
	
	/** 
	 * Methode de {@link ConnectionListener} ignoree par la bibliotheque
	 */
	@Override
	public void onIssuesForCategoriesFinished(List<IssueInfo> issues,
			List<CategoryInfo> categories, HashMap<String, Object> info, ConnectionError error) {
		
	}

	/** 
	 * Methode de {@link ConnectionListener} appelee avec les issues d'un titre.
	 * 
	 * Update la liste des issues pour le titre donne puis appelle {@link KioskKitController#performIssueListUpdated()} 
	 * ou {@link KioskKitController#updateIssueInDate(Date, int)} selon la requete en cours.
	 * 
	 * Notifie les listeners ajoute via {@link #addKioskKitControllerListener(KioskKitControllerListener)} par l'appel a la methode
	 * {@link KioskKitControllerListener#onIssueListUpdated(KioskKitController)}
	 * 
	 * @param allIssues la liste des issues recues par le serveur
	 * @param error The error connection result
	 */
	@Override
	public void onAllIssuesFinished(String titleId, final List<IssueInfo> allIssues, ConnectionError error) {
		if (error.getType() == ConnectionErrorType.NoError)
		{			
			if (allIssues.size() != 0)
			{
				BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {		
					@Override
					protected Void doInBackground(Void... params) {						
						final Title title = getTitleWithId(titleId);						
						
						Gson gson = new Gson();
						
						Set<String> skus = new HashSet<String>();
						
						List<Issue> issueToSave = new ArrayList<Issue>();
						
						// Local issues of the title that are missing from the reply are deleted
						// before the new ones are saved.
						clearDifferencesForIssues(allIssues, title);
						
						for (IssueInfo issueInfo : allIssues) 
						{						
							Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title, gson);
							
							if (issue != null) {
								issueToSave.add(issue);
							}
							
							if (issue != null && !StringUtils.isNullOrEmpty(issue.getSku())) {
								skus.add(issue.getSku());
							}						
						}
						
						saveIssues(issueToSave);
						
						if (skus.size() > 0) {
							KioskKitProductController.getInstance().updateDataForIssues(_context, skus);
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// The request mode set by the last request decides the follow-up. All and
						// Last notify onIssueListUpdated, while Month and Year go to
						// updateIssueInDate.
						switch (_issueRequest) 
						{
							case ControllerIssueRequestAll:
								performIssueListUpdated();
								break;
							case ControllerIssueRequestLast:
								performIssueListUpdated();
								break;
							case ControllerIssueRequestMonth:
								updateIssueInDate(_issueRequestDate, Calendar.MONTH);
								break;
							case ControllerIssueRequestYear:
								updateIssueInDate(_issueRequestDate, Calendar.YEAR);
								break;
						}
					}
				};
				
				saveIssueAsyncTask.submit();
			}
			else
			{
				// An empty list is reported as NoIssuesError and leaves the stored issues
				// untouched.
				performError(_connectionErrorFactory.getError(ConnectionErrorType.NoIssuesError));
			}
		}
		else
		{
			performError(error);
		}
	}

	/** 
	 * Methode de {@link ConnectionListener} appele a la fin d'un appel a {@link ConnectionHelper#getPurchasedIssues(ConnectionListener)}.
	 * 
	 * Ajoute ces issues a la liste et notifie les listeners ajoutes via {@link #addKioskKitControllerListener(KioskKitControllerListener)}
	 * par l'appel a la methode {@link KioskKitControllerListener#onIssueListUpdated(KioskKitController)} via 
	 * 
	 * @param newPurchasedIssues la liste des issues recues par le serveur
	 * @param error The error connection result
	 */
	@Override
	public void onPurchasedIssuesFinished(final List<IssueInfo> newPurchasedIssues, ConnectionError error) {
		if (error.getType() == ConnectionErrorType.NoError)
		{
			BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {		
				@Override
				protected Void doInBackground(Void... params) {				
					// Keyed by issue id. Every id still present after the loop is an issue stored
					// as acquired that the server no longer lists.
					HashMap<String, Issue> oldPurchasedIssues = issuesListToHashMap(getPurchasedIssues());
					
					ArrayList<Issue> issuesToSave = new ArrayList<Issue>();
					
					HashMap<String, Title> titles = titleListToHashmap(getTitles());
					
					Gson gson = new Gson();
					
					for (IssueInfo newPurchasedIssueInfo : newPurchasedIssues)
					{
						// An issue whose title is not stored is neither saved nor removed from
						// oldPurchasedIssues. If it was stored as acquired, it is marked
						// unacquired below.
						Title title = titles.get(newPurchasedIssueInfo.getTitleBundleId());
						
						if (title != null) 
						{
							Issue issue = Issue.getIssueFromIssueInfo(newPurchasedIssueInfo, title, gson);
							issuesToSave.add(issue);
							oldPurchasedIssues.remove(issue.getId());
						}
					}
					
					saveIssues(issuesToSave);
					
					if (oldPurchasedIssues.size() > 0) 
					{
						List<Issue> issuesToRemove = new ArrayList<Issue>();
						
						for (String key : oldPurchasedIssues.keySet())
						{
							final Issue issueToRemoveFromLibrary = oldPurchasedIssues.get(key);
							// These issues lose the acquired flag and are offered to
							// canRemoveDataForIssue, so listeners can delete their content.
							// saveIssues deletes those that are also off sale.
							issueToRemoveFromLibrary.setAcquired(false);
							issuesToRemove.add(issueToRemoveFromLibrary);
						}
						
						saveIssues(issuesToRemove);	
						performRemoveListIssue(issuesToRemove);				
					}
							
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					switch (_issueRequest) 
					{
						case ControllerIssueRequestAll:
							performIssueListUpdated();
							break;
						case ControllerIssueRequestLast:
							performIssueListUpdated();
							break;
						case ControllerIssueRequestMonth:
							updateIssueInDate(_issueRequestDate, Calendar.MONTH);
							break;
						case ControllerIssueRequestYear:
							updateIssueInDate(_issueRequestDate, Calendar.YEAR);
							break;
					}
				}
			};
			
			saveIssueAsyncTask.submit();
		}
		else
		{
			// Failures are reported as NoIssuesError, not as the server's own error.
			performError(_connectionErrorFactory.getError(ConnectionErrorType.NoIssuesError));
		}
	}

	/** 
	 * Methode de {@link ConnectionListener} appelee a la fin d'un appel a {@link ConnectionHelper#getUserLibrary(int, int, ConnectionListener)}.
	 * 
	 * Ajoute ces issues a la liste et notifie les listeners ajoutes via {@link #addKioskKitControllerListener(KioskKitControllerListener)}
	 * par l'appel a la methode {@link KioskKitControllerListener#onIssueListUpdated(KioskKitController)} via 
	 * 
	 * @param userLibraryIssues la liste des issues recues par le serveur
	 * @param error The error connection result
	 */
	@Override
	public void onGetUserLibraryIssuesFinished(final List<IssueInfo> userLibraryIssues, ConnectionError error)
	{
		if (error.getType() == ConnectionErrorType.NoError)
		{
			BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {		
				@Override
				protected Void doInBackground(Void... params) {				
					List<Issue> localUserLibraryIssues = getInLibraryIssues();
					
					ArrayList<Issue> issuesToSave = new ArrayList<Issue>();
					
					HashMap<String, Title> titles = titleListToHashmap(getTitles());
					
					Gson gson = new Gson();
					
					for (IssueInfo issueInfo : userLibraryIssues)
					{
						// Only entries that are both acquired and in the library count. For any
						// other entry, the matching local issue is taken out of the library below.
						if(issueInfo.isAcquired() && issueInfo.isInLibrary()){
							Title title = titles.get(issueInfo.getTitleBundleId());
							
							if (title != null) 
							{
								Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title, gson);
								if (issue != null) 
								{
									issuesToSave.add(issue);
									
									for(Issue localIssue : localUserLibraryIssues){
										// Issue ids are compared ignoring case.
										if(issue.getId().equalsIgnoreCase(localIssue.getId())){
											// The break right after remove stops the for-each loop
											// from continuing over the modified list, which would
											// throw ConcurrentModificationException.
											localUserLibraryIssues.remove(localIssue);
											break;
										}
									}
								}								
							}
						}
					}
					
					saveIssues(issuesToSave);
					
					if (localUserLibraryIssues.size() > 0) 
					{
						List<Issue> issuesToRemove = new ArrayList<Issue>();
						
						for (Issue issueToRemoveFromLibrary : localUserLibraryIssues)
						{
							// Reloaded so that the flag change applies to the current stored row.
							final Issue issue = getIssue(issueToRemoveFromLibrary.getId());
							issue.setInLibrary(false);
							issuesToRemove.add(issue);
						}
						
						saveIssues(issuesToRemove);					
						performRemoveListIssue(issuesToRemove);
						
					}
							
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					switch (_issueRequest) 
					{
						case ControllerIssueRequestAll:
							performIssueListUpdated();
							break;
						case ControllerIssueRequestLast:
							performIssueListUpdated();
							break;
						case ControllerIssueRequestMonth:
							updateIssueInDate(_issueRequestDate, Calendar.MONTH);
							break;
						case ControllerIssueRequestYear:
							updateIssueInDate(_issueRequestDate, Calendar.YEAR);
							break;
					}
				}
			};
			
			saveIssueAsyncTask.submit();
		}
		else
		{
			performError(_connectionErrorFactory.getError(ConnectionErrorType.NoIssuesError));
		}
	}

	/** 
	 * Methode de {@link ConnectionListener} appelee a la fin d'un appel a {@link ConnectionHelper#addIssuesToUserLibrary(java.util.List, ConnectionListener)}.
	 * 
	 * Rappelle une requete pour déterminer les issues de la libraries de l'utilisateur {@link #requestUserLibrary()}
	 * 
	 * @param userLibraryIssueIds la liste des IDs des issues recus par le serveur
	 * @param connectionError The error connection result
	 */
	@Override
	public void onAddInUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError connectionError)
	{
		// The library is reloaded whatever the outcome, to realign local flags with the server.
		requestUserLibrary();
	}
	
	/** 
	 * Methode de {@link ConnectionListener} appelee a la fin d'un appel a {@link ConnectionHelper#removeIssuesFromUserLibrary(java.util.List, ConnectionListener)}.
	 * 
	 * Rappelle une requete pour déterminer les issues de la libraries de l'utilisateur {@link #requestUserLibrary()}
	 * 
	 * @param userLibraryIssueIds la listes des IDs des issues recus par le serveur
	 * @param connectionError The error connection result
	 */
	@Override
	public void onRemoveFromUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError connectionError)
	{
		requestUserLibrary();
	}

	/** 
	 * Methode de {@link ConnectionListener} ignoree par la bibliotheque
	 */
	@Override
	public void onIssueSourceFinished(String issueId, String source,
			String hashUBIH, String kind, ConnectionError error) {
		
	}
	
	/** 
	 * Ignoree par la library.
	 * 
	 * @param metadataInfo la map correspondant aux metadata recues par le serveur
	 * @param error The error connection result
	 */
	public void onMetadataValueFinished(HashMap<String, Object> metadataInfo, ConnectionError error)
	{
		
	}

	/** 
	 * Methode de {@link ConnectionListener} appelee a la fin d'un appel a {@link ConnectionHelper#getUserSubscriptionsForTitle(String, ConnectionListener)}.
	 * 
	 * Recoit la liste de toutes les souscriptions pour cet utilisateur et cree les Product locaux.
	 * 
	 * @param newUserSubscriptions the list of user subscriptions
	 * @param error The error connection result
	 */
	@Override
	public void onUserSubscriptionsFinished(final String titleId, final List<ProductInfo> newUserSubscriptions,
			ConnectionError error)
	{
		if (error.getType() == ConnectionErrorType.NoError)
		{
			BaseAsyncTask<Void, Void, Void> saveSubscriptions = new BaseAsyncTask<Void, Void, Void>() {		
				@Override
				protected Void doInBackground(Void... params) {
					if(newUserSubscriptions != null && !newUserSubscriptions.isEmpty()){
					
						for (ProductInfo pi : newUserSubscriptions)
						{
							
							Title currentTitle = getTitleWithId(titleId);
							
							List<Product> subscriptionFamilies = new ArrayList<Product>();
							
							// The title must be stored locally. Its products are looked up again
							// on each pass.
							List<Product> allProducts = currentTitle.getProducts();
							
							for (Iterator<Product> iterator = allProducts.iterator(); iterator.hasNext();) 
							{
								Product p = iterator.next();
								List<Product> subscriptions = p.getSubscriptions();
								if (p.getKind() == ProductKind.Subscription && subscriptions != null && !subscriptions.isEmpty())
								{
									subscriptionFamilies.add(p);
								}
							}
							
							Product p = Product.getProductFromProductInfo(pi, currentTitle);
							
							
							boolean needToAddAfamily = true;
							
							// A product joins the family whose label matches exactly. If none
							// matches and no family already lists it, a family with an auto id,
							// marked as subscribed, is created and saved first.
							for (Product familyP : subscriptionFamilies)
							{
								if(familyP.getSubscriptions().contains(p)) needToAddAfamily = false;
								if (familyP.getLabel().contentEquals(p.getLabel()))
								{
									p.setSubscriptionFamily(familyP);
									needToAddAfamily = false;
								}
							}
							
							if (needToAddAfamily)
							{
								Product newFamily = new Product();
								newFamily.setId(Product.getAutoId());
								newFamily.setKind(ProductKind.Subscription);
								newFamily.setTitle(currentTitle);
								newFamily.setSubscribed(true);
								
								newFamily.setLabel(p.getLabel());
								
								p.setSubscriptionFamily(newFamily);
								
								saveProduct(newFamily);
							}
							
							saveProduct(p);
	
							// Each returned product is marked valid in the user data. A null or
							// empty list marks the title id invalid instead. The user data is
							// saved once at the end.
							_connectionHelper.getUserData().setSubscriptionValid(pi.getProductId(), true);
						}
					}
					else {
						_connectionHelper.getUserData().setSubscriptionValid(titleId, false);
					}
					
					_connectionHelper.getUserData().save(_context);
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					
					performSubscriptionsUpdated();
				}
			};
			saveSubscriptions.submit();
		}
		else
		{
			performError(error);
			if (LOG_ENABLE) Log.e(LOG_TAG, "AllsubscriptionsDidFinish Error:"+error.getMessage());
		}
	}
	
	/** 
	 * Methode de {@link ConnectionListener} ignoree par la library.
	 * 
	 * @param issueInfo the data received by DPAPI
	 */
	@Override
	public void onIssueThumbFinished(final HashMap<String, Object> issueInfo)
	{
		
	}

	/** 
	 * Methode de {@link ConnectionListener} ignoree par la library.
	 * 
	 * @param issueInfo the data received by DPAPI
	 */
	@Override
	public void onIssueMiniThumbFinished(final HashMap<String, Object> issueInfo)
	{
	
	}

	/** 
	 * Methode de {@link ConnectionListener} ignoree par la library.
	 * 
	 * @param issueInfo the data received by DPAPI
	 */
	@Override
	public void onIssuePreviewFinished(final HashMap<String, Object> issueInfo)
	{
	
	}

	/** 
	 * Methode de {@link ConnectionListener} ignoree par la library.
	 * 
	 * @param issueInfo the data received by DPAPI
	 */
	@Override
	public void onIssueSummaryFinished(final HashMap<String, Object> issueInfo)
	{
	
	}


	// [NOTIFICATIONS]

	@Override
	public void onIssuesMetadataFinished(HashMap<String, Object> metadataNamesAndValues, ConnectionError error) {
		
	}
	
	@Override
	public void onNotificationSubscribed(ConnectionError error) {
		
	}

	
	@Override
	public void onNotificationUnsubscribed(ConnectionError error) {
	}
	
	/**
	 * Execute les appels des listeners ajoutees via {@link #addKioskKitConnectionListener(KioskKitConnectionListener)} via 
	 * {@link KioskKitConnectionListener#onAccountCreated(KioskKitController, ConnectionError)}
	 * @param connectionError 
	 */
	private void performAccountCreated(final ConnectionError connectionError)
	{
		// Listeners are called on sHandler, not on the caller's thread. The lists are plain
		// ArrayLists, so a listener must not add or remove listeners of the same list from inside
		// its callback.
		sHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
				{
					listener.onAccountCreated(KioskKitController.this, connectionError);
				}
			}
		});
	}
	
	/**
	 * Execute les appels des listeners ajoutees via {@link #addKioskKitConnectionListener(KioskKitConnectionListener)} via 
	 * {@link KioskKitConnectionListener#onAccountFounded(KioskKitController, boolean)}
	 * @param connectionError 
	 */
	private void performAccountFounded(final ConnectionError connectionError)
	{
		sHandler.post(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
				{
					listener.onAccountFounded(KioskKitController.this, connectionError.getType() == ConnectionErrorType.NoError);
				}
			}
		});
	}
	
	/**
	 * Execute les appels des listeners ajoutees via {@link #addKioskKitConnectionListener(KioskKitConnectionListener)} via 
	 * {@link KioskKitConnectionListener#onAccountLinked(KioskKitController, String, ConnectionError)}
	 * @param email the mail of the linked account
     * @param connectionError 
	 */
	private void performAccountLinked(final String email, final ConnectionError connectionError)
	{
		sHandler.post(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
				{
					listener.onAccountLinked(KioskKitController.this, email, connectionError);
				}
			}
		});
	}
	
	/**
	 * Execute les appels des listeners ajoutees via {@link #addKioskKitConnectionListener(KioskKitConnectionListener)} via 
	 * {@link KioskKitConnectionListener#onAccountUnlinked(KioskKitController, ConnectionError)}
	 * @param connectionError 
	 */
	private void performAccountUnlinked(final ConnectionError connectionError)
	{
		sHandler.post(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
				{
					listener.onAccountUnlinked(KioskKitController.this, connectionError);
				}
			}
		});
	}	
	
	/**
	 * Execute les appels des listeners ajoutees via {@link #addKioskKitControllerListener(KioskKitControllerListener)} via 
	 * {@link KioskKitControllerListener#onLoginCompleted(KioskKitController)}
	 */
	private void performLoginCompleted()
	{
		sHandler.post(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				for (KioskKitControllerListener listener : _kioskKitControllerListeners)
				{
					listener.onLoginCompleted(KioskKitController.this);
				}
			}
		});
	}
	
	/**
	 * Execute les appels des listeners ajoutee via {@link #addKioskKitControllerListener(KioskKitControllerListener)} via 
	 * {@link KioskKitControllerListener#onLoginFailed(KioskKitController, ConnectionError)}
	 * @param error the error
	 */
	private void performLoginFailed(final ConnectionError error)
	{
		sHandler.post(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				for (KioskKitControllerListener listener : _kioskKitControllerListeners)
				{
					listener.onLoginFailed(KioskKitController.this, error);
				}
			}
		});
	}
	
	/**
	 * Execute les appels des listeners ajoutee via {@link #addKioskKitControllerListener(KioskKitControllerListener)} via 
	 * {@link KioskKitControllerListener#onIssueListUpdated(KioskKitController)}
	 */
	private void performIssueListUpdated()
	{
		sHandler.post(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				for (KioskKitControllerListener listener : _kioskKitControllerListeners)
				{
					listener.onIssueListUpdated(KioskKitController.this);
				}
			}
		});
	}
	
	/**
	 * Execute les appels des listeners ajoutee via {@link #addKioskKitControllerListener(KioskKitControllerListener)} via 
	 * {@link KioskKitControllerListener#canRemoveDataForIssue(List)}
	 * 
	 * @param issues the list of issues to delete
	 */
	private void performRemoveListIssue(final List<Issue> issues) 
	{
		sHandler.post(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				for (KioskKitControllerListener listener : _kioskKitControllerListeners)
				{
					listener.canRemoveDataForIssue(issues);
				}
			}
		});
	}
	
	/**
	 * Execute les appels des listeners ajoutee via {@link #addKioskKitTitlesListener(KioskKitTitlesListener)} via 
	 * via {@link KioskKitTitlesListener#onTitlesUpdated(KioskKitController)}
	 */
	private void performTitlesUpdated()
	{
		sHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				for (KioskKitTitlesListener listener : _kioskKitTitlesListeners)
				{
					listener.onTitlesUpdated(KioskKitController.this);
				}
			}
		});
	}
	
	/**
	 * Execute les appels des listeners ajoutee via {@link #addKioskKitControllerListener(KioskKitControllerListener)} via 
	 * via {@link KioskKitControllerListener#onError(KioskKitController, ConnectionError)}
	 * @param error the error
	 */
	private void performError(final ConnectionError error)
	{
		sHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				for (KioskKitControllerListener listener : _kioskKitControllerListeners)
				{
					listener.onError(KioskKitController.this, error);
				}
			}
		});
	}
	
	private void performSubscriptionsUpdated()
    {
            sHandler.post(new Runnable()
            {

                    @Override
                    public void run()
                    {
                            for (KioskKitSubscriptionsListener listener : _kioskKitSubscriptionsListeners)
                            {
                                    listener.onSubscriptionsUpdated();
                            }
                    }
            });
    }
	
	/**
	 * Execute les appels des callback du listener lorsque la requete retourne
	 * @return
	 */
	private OnIssueAddedListener createOnIssueAddedListener(final String requestId, final KioskKitPurchaseListener purchaseListener, final boolean errorMessageAlreadyShown) {
		return new OnIssueAddedListener()
		{			
			@Override
			public void onIssueAdded(final String issueId, final ConnectionError error, final String requestId)
			{
				BaseAsyncTask<Void, Void, Issue> issueAddedAsyncTask = new BaseAsyncTask<Void, Void, Issue>() {
					@Override
					protected Issue doInBackground(Void... params) {
						// The stored issue is reloaded. If it is not stored, nothing is saved, but
						// the listener is still notified.
						final Issue issue = getIssue(issueId);
						
						if (issue != null) {
							issue.setBuying(false);
							// acquired is set only on success, while buying is cleared either way.
							if (error.getType() == ConnectionErrorType.NoError) {
								issue.setAcquired(true);
							}
							saveIssue(issue);
						}
						
						return issue;
					}				
					
					@Override
					protected void onPostExecute(Issue result) {
						super.onPostExecute(result);			
						
						if (error.getType() == ConnectionErrorType.NoError) {
							if (purchaseListener != null) {
								purchaseListener.onPurchaseCompleted(requestId, issueId);
							}
							performIssueListUpdated();				
						} else {
							if (purchaseListener != null) {
								purchaseListener.onPurchaseFailed(requestId, error, errorMessageAlreadyShown);
							}
						}
					}
				};
				
				issueAddedAsyncTask.submit();															
			}
		};
	}
	
	/**
	 * Execute les appels des callback du listener lorsque la requete retourne
	 * @return
	 */
	private OnSubscriptionAddedListener createOnSubscriptionAddedListener(final KioskKitPurchaseListener purchaseListener) {
		return new OnSubscriptionAddedListener()
		{
			@Override
			public void onSubscriptionAdded(String titleId, String subscriptionId, ConnectionError error, String requestId)
			{
				// Only success is handled: the pending entry is cleared, the title's issues are
				// reloaded and the listener is told. On error nothing is called, and the pending
				// purchase stays saved, so initKioskContentWithTitles sends it again.
				if (error.getType() == ConnectionErrorType.NoError)
				{
					_connectionHelper.getUserData().setSubscriptionValid(subscriptionId, true);

					requestIssuesForTitleWithId(titleId, new KioskKitIssuesListener() {

						@Override
						public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
							performIssueListUpdated();
						}
					});

					clearSubscriptionPurchasing(subscriptionId);
					performSubscriptionsUpdated();
					
					if (purchaseListener != null) {
						purchaseListener.onPurchaseCompleted(requestId, subscriptionId);
					}					
				}
			}
		};
	}
	
	
	/**
	 * Add a product to current account
	 * @param purchaseData contains datas of purchase (receiptJson, signature, subscriptionId and more..)
	 * @param purchaseListener to received response of the query of purchase
	 * @return true if a purchase was launched
	 */
	protected boolean addProductToCurrentAccount(PurchaseData purchaseData, KioskKitPurchaseListener purchaseListener)
    {
		boolean requestlaunch = false;
		final String requestId = purchaseData.getRequestId();
		// The branches are tried in order. Without receipt and signature, the issue is added
		// without proof and false is returned. Subscription ids are checked before issue ids, and
		// data matching neither is sent as a restore.
		if(purchaseData.getReceipJson() == null && purchaseData.getSignature() == null){
			// no receipt nor signature
			Log.i(LOG_TAG, "inapp google test");
			if(purchaseData.getIssueId() != null){
				addIssue(purchaseData.getIssueId(), null, null, purchaseData.getApiVersion(), createOnIssueAddedListener(requestId, purchaseListener, true));
			}
		}
		else if(purchaseData.getSubscriptionId() != null && purchaseData.getTitleId() != null){
			// arrive only by subscriptions

			Log.i(LOG_TAG, "inapp addsubscripion");
			addSubscription(purchaseData.getSubscriptionId(), purchaseData.getTitleId(), purchaseData.getReceipJson(), purchaseData.getSignature(), purchaseData.getApiVersion(), purchaseListener);
			requestlaunch = true;
		}
		else if(purchaseData.getIssueId() != null && purchaseData.getTitleId() != null){
			// arrive only by purchase of issues

			Log.i(LOG_TAG, "inapp addissue");
			addIssue(purchaseData.getIssueId(), purchaseData.getReceipJson(), purchaseData.getSignature(), purchaseData.getApiVersion(), createOnIssueAddedListener(requestId, purchaseListener, true));
			requestlaunch = true;
		}		
		else{
			Log.i(LOG_TAG, "inapp restore receipt");
			restoreTransaction(purchaseData.getReceipJson(), purchaseData.getSignature(), purchaseData.getApiVersion());
			requestlaunch = true;
		}
		
		return requestlaunch;
    }
	
	private void addIssue(String issueID, String receipJson, String signature, String apiVersion,
			final OnIssueAddedListener onIssueAddedListener)
    {
		if (KioskKitController.LOG_ENABLE) {
			Log.d(LOG_TAG, "addIssue =>");
			Log.d(LOG_TAG, "issueID = " + issueID);
			Log.d(LOG_TAG, "receipJson = " + receipJson);
			Log.d(LOG_TAG, "signature = " + signature);
		}
				
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				ConnectionHelper.getInstance(_context).addIssueToCurrentAccount(issueID, receipJson, signature, apiVersion, onIssueAddedListener);
			}
		};
		executeDPConnectionTask(t);
		
    }
	
	/**
	 * try to add a subscription with receipJson and signature.
	 * The subscription is kept in the pending purchasing list until it is added.
	 * @param productID is the Id of subscription
	 * @param titleId
	 * @param receipJson is the receipt
	 * @param signature is signature
	 */
    public void addSubscription(final String productID, final String titleId, final String receipJson, final String signature, final String apiVersion, final KioskKitPurchaseListener purchaseListener)
    {
    	if (KioskKitController.LOG_ENABLE) {
			Log.d(LOG_TAG, "addSubscription =>");
			Log.d(LOG_TAG, "productID = " + productID);
			Log.d(LOG_TAG,"titleId = "+titleId);
			Log.d(LOG_TAG, "receipJson = " + receipJson);
			Log.d(LOG_TAG, "signature = " + signature);
		}
    	
    	// Saved as pending before the request is sent, so a purchase whose registration never
    	// completes is resent by the next title sync.
    	saveSubscriptionPurchasing(productID, titleId, receipJson, signature, apiVersion);    	
		
		Runnable t = new Runnable() {
			
			@Override
			public void run()
			{
				_connectionHelper.addSubscriptionToCurrentAccount(productID, titleId, receipJson, signature, apiVersion, createOnSubscriptionAddedListener(purchaseListener));
			}
		};
		
		executeDPConnectionTask(t);
    }
    
    public void saveSubscriptionPurchasing(String productId, String titleId, String receipJson, String signature, String apiVersion){
    	try {
    		PurchaseData purchaseData = new PurchaseData();
    		purchaseData.setSubscriptionId(productId);
    		purchaseData.setTitleId(titleId);
    		purchaseData.setReceipJson(receipJson);
    		purchaseData.setSignature(signature);
    		purchaseData.setApiVersion(apiVersion);

    		List<PurchaseData> purchasesDatas = new ArrayList<PurchaseData>();
    		purchasesDatas.addAll(loadSubscriptionsPurchasing());

    		// At most one pending entry is kept per subscription id. An older entry with the same
    		// id is replaced by the new one.
    		for (Iterator<PurchaseData> iterator = purchasesDatas.iterator(); iterator.hasNext();) {
    			PurchaseData purchaseSaved = iterator.next();
    			if (purchaseSaved.getSubscriptionId().equals(purchaseData.getSubscriptionId())) {
    				iterator.remove();
    			}
    		}
    		purchasesDatas.add(purchaseData);

    		SharedPreferences subscriptionsPref = _context.getSharedPreferences(SUBSCRIPTIONS_PENDGING_PREF, Context.MODE_PRIVATE);
    		SharedPreferences.Editor subscriptionsEditorPref = subscriptionsPref.edit();

    		HashMap<String, Object> purchasesHashMap = new HashMap<String, Object>();
    		// Stored shape: a JSON object whose SubscriptionsPendingMapKey member is the list of
    		// Gson-serialized PurchaseData. It is kept under SubscriptionsPendingKey in the
    		// SubscriptionsPendingPref file.
    		purchasesHashMap.put(SUBSCRIPTIONS_PENDGING_MAP_KEY, purchasesDatas);

    		Gson gson = new Gson();
			String purchasesJSON = gson.toJson(purchasesHashMap);
			subscriptionsEditorPref.putString(SUBSCRIPTIONS_PENDING_KEY, purchasesJSON);
    		subscriptionsEditorPref.commit();

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    public List<PurchaseData> loadSubscriptionsPurchasing(){
    	List<PurchaseData> purchasesSaved = new ArrayList<PurchaseData>();

    	try {
    		SharedPreferences prefs = _context.getSharedPreferences(SUBSCRIPTIONS_PENDGING_PREF, Context.MODE_PRIVATE);
    		// Missing data reads as "{}", which gives an empty list. Any parse failure also yields
    		// an empty list.
    		String purchaseJSONSaved = prefs.getString(SUBSCRIPTIONS_PENDING_KEY, "{}");
    		HashMap<String, Object> purchasesSavedHashMap = JSONUtils.dictionaryWithJSONString(purchaseJSONSaved);

    		List<HashMap<String, Object>> subscriptionsData = null;
    		if(purchasesSavedHashMap.containsKey(SUBSCRIPTIONS_PENDGING_MAP_KEY)){
    			subscriptionsData = (List<HashMap<String, Object>>) purchasesSavedHashMap.get(SUBSCRIPTIONS_PENDGING_MAP_KEY);
    		}
    		if(subscriptionsData != null){
    			for (HashMap<String, Object> subscriptionData : subscriptionsData) {
    				PurchaseData purchaseData = transformToPurchaseData(subscriptionData);
    				if (purchaseData != null) {
    					purchasesSaved.add(purchaseData);
    				}
    			}
    			return purchasesSaved;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return purchasesSaved;
    }

    public PurchaseData transformToPurchaseData(HashMap<String, Object> purchaseDataHashMap){
    	PurchaseData purchaseData = null;

    	if(purchaseDataHashMap != null && !purchaseDataHashMap.isEmpty()){
    		purchaseData = new PurchaseData();
    		// These keys must match the field names Gson writes for PurchaseData in
    		// saveSubscriptionPurchasing. A null or empty map gives null, which the caller skips.
    		purchaseData.setApiVersion((String) purchaseDataHashMap.get("_apiVersion"));
    		purchaseData.setIssueId((String) purchaseDataHashMap.get("_issueId"));
    		purchaseData.setPayload((String) purchaseDataHashMap.get("_payload"));    	
    		purchaseData.setReceipJson((String) purchaseDataHashMap.get("_receipJson"));
    		purchaseData.setRequestId((String) purchaseDataHashMap.get("_requestId"));
    		purchaseData.setSignature((String) purchaseDataHashMap.get("_signature"));
    		purchaseData.setSubscriptionId((String) purchaseDataHashMap.get("_subscriptionId"));
    		purchaseData.setTitleId((String) purchaseDataHashMap.get("_titleId"));
    	}
    	return purchaseData;
    }
    
    public void clearSuscriptionsPurchasing(){
    	try {
    		SharedPreferences subscriptionsPref = _context.getSharedPreferences(SUBSCRIPTIONS_PENDGING_PREF, Context.MODE_PRIVATE);
    		SharedPreferences.Editor subscriptionsEditorPref = subscriptionsPref.edit();
    		
    		// Stores an empty string instead of removing the key. loadSubscriptionsPurchasing
    		// turns content it cannot read into an empty list.
    		subscriptionsEditorPref.putString(SUBSCRIPTIONS_PENDING_KEY, "");
    		subscriptionsEditorPref.commit();
    		
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void clearSubscriptionPurchasing(String subscriptionId) {
    	List<PurchaseData> subscriptionsPurchased = loadSubscriptionsPurchasing();
    	
    	// Rewrites the whole list: everything is wiped, then each entry is saved again unless its
    	// id equals subscriptionId. Example: pending A, B and C with subscriptionId B leaves A and
    	// C. Entries with an empty id are always kept, and so is every entry when subscriptionId
    	// is empty.
    	clearSuscriptionsPurchasing();
    	
    	for (PurchaseData subscriptionPurchased : subscriptionsPurchased) {
    		if (TextUtils.isEmpty(subscriptionPurchased.getSubscriptionId()) || TextUtils.isEmpty(subscriptionId)
    				|| !subscriptionPurchased.getSubscriptionId().equals(subscriptionId))
    		{
    			saveSubscriptionPurchasing(subscriptionPurchased.getSubscriptionId(), subscriptionPurchased.getTitleId(), 
    					subscriptionPurchased.getReceipJson(), subscriptionPurchased.getSignature(), subscriptionPurchased.getApiVersion());
    		}
    	}
    }
	
	/**
     * Log the result of adding a product
     */
    public void onProductAdded(String receipJson, String signature, ConnectionError error)
    {
    	// A null error is logged as not OK.
    	if(error != null && error.getType() == ConnectionErrorType.NoError){
    		Log.w(LOG_TAG,"addProductToCurrentAccount RESULT_OK");
    	}else if(error != null && (error.getType() == ConnectionErrorType.ConnectionCouldNotBeEstablishedError
                || error.getType() == ConnectionErrorType.TimeOutError)){
    		Log.w(LOG_TAG,"addProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
    		
    	}else{
    		Log.w(LOG_TAG,"addProductToCurrentAccount RESULT_NOT_OK "+(error != null ? error.getMessage() : null));
    	}
    }
    
    
    public void restoreTransaction(String receipJson, String signature, String apiVersion)
    {	    	
    	restoreTransaction(receipJson, signature, apiVersion, null);
    }
    
    public void restoreTransaction(final String receipJson, final String signature, final String apiVersion,
    		final OnTransactionRestoredListener onTransactionRestoredListener)
    {	    	
    	
		String payloadValue = "";
		try {
			// The payload is the receipt's "purchaseToken". A receipt that is not valid JSON, or
			// that lacks this member, sends an empty payload.
			payloadValue = new JSONObject(receipJson).getString("purchaseToken");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String payload = payloadValue;	
		
    	// Posted to sHandler, which lets restoreInAppTransactions block its own thread while it
    	// waits for the reply.
    	sHandler.post(new Runnable() {		
			@Override
			public void run() {		
				ConnectionHelper.getInstance(_context).restoreTransaction(receipJson, signature, payload, apiVersion, new OnTransactionRestoredListener(){
					
					@Override
					public void onTransactionRestored(ConnectionError error, String payload){					
						logProductRestored(receipJson, signature, error);
						
						if (onTransactionRestoredListener != null) {
							onTransactionRestoredListener.onTransactionRestored(error, payload);
						}
					}					
				});	
			}
		});		
		
    }
    
    // logProductRestored
    public void logProductRestored(String receipJson, String signature, ConnectionError error)
    {
    	if(error != null && error.getType() == ConnectionErrorType.NoError){
    		Log.w(LOG_TAG,"restore ProductToCurrentAccount RESULT_OK");
    	}else if(error != null && (error.getType() == ConnectionErrorType.ConnectionCouldNotBeEstablishedError
                || error.getType() == ConnectionErrorType.TimeOutError)){
    		Log.w(LOG_TAG,"restore ProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
    		
    	}else{
    		Log.w(LOG_TAG,"restore ProductToCurrentAccount RESULT_NOT_OK : "+(error != null ? error.getMessage() : null));
    	}
    }
	
	private static HashMap<String, Title> titleListToHashmap(List<Title> titles)
	{
		HashMap<String, Title> res = new HashMap<String, Title>();
		
		for (Title title : titles)
		{
			// A later title with the same id replaces the earlier one in the map.
			res.put(title.getId(), title);
		}
		
		return res;
	}
	
	private static HashMap<String, Issue> issuesListToHashMap(List<Issue> issues) {
		HashMap<String, Issue> res = new HashMap<String, Issue>();
		
		for (Issue issue : issues)
		{
			// A later issue with the same id replaces the earlier one in the map.
			res.put(issue.getId(), issue);
		}
		
		return res;
	}
	
	private class InnAppIssueValidator implements InAppBillingPurchaseListener
	{		
		private String _purchaseRequestId;
		private String _issueId;
		private KioskKitPurchaseListener _purchaseListener;

		public InnAppIssueValidator(String issueId, final KioskKitPurchaseListener purchaseListener)
		{
			_issueId = issueId;
			_purchaseListener = purchaseListener;			
		}
		
		/**
		 * Always returns false after starting the server registration. The outcome arrives through
		 * the listener.
		 */
		@Override
		public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
			addProductToCurrentAccount(purchaseData, _purchaseListener);		
			return false;
		}

		@Override
		public void onInAppPurchaseValidated(String productId, String purchaseRequestId)
		{			
			ConnectionError noError = _connectionErrorFactory.getError(ConnectionErrorType.NoError);

			createOnIssueAddedListener(_purchaseRequestId, _purchaseListener, true).onIssueAdded(_issueId, noError, _purchaseRequestId);
		}

		@Override
		public void onInAppPurchaseError(int error, String message, boolean errorMessageAlreadyShown)
		{
			ConnectionError connectionError = null;
            // Each store error code maps to its own ConnectionError type. Any other code becomes
            // ActionFailedError.
            if (error == InAppManager.INAPP_ERROR_ALREADY_PURCHASED)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.IssueAlreadyBoughtError);
            }
            else if (error == InAppManager.INAPP_ERROR_SKU_INVALID)
            {
            	connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.InAppProductSkuError);
            }
            else if (error == InAppManager.INAPP_ERROR_USER_CANCEL)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.UserCancelNoError);
            }
            else if (error == InAppManager.INAPP_ERROR_CONSUMABLE_ALREADY_PURCHASED)
            {
            	connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ConsumableAlreadyBoughtError);
            }
            else
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ActionFailedError);
            }
            
            connectionError.setAditionalMessage(message);
            _purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, errorMessageAlreadyShown);
		}
	}
	
	private class InnAppSubscriptionValidator implements InAppBillingPurchaseListener
	{		
		private String _purchaseRequestId;
		private String _titleId;
		private KioskKitPurchaseListener _purchaseListener;

		public InnAppSubscriptionValidator(String id, String titleId, final KioskKitPurchaseListener purchaseListener)
		{			
			// The title id given by subscribeForProduct is passed on once the purchase is
			// validated. The id argument is not stored.
			_titleId = titleId;
			_purchaseListener = purchaseListener;			
		}
		
		@Override
		public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
			addProductToCurrentAccount(purchaseData, _purchaseListener);
			return false;
		}

		@Override
		public void onInAppPurchaseValidated(String productId, String purchaseRequestId)
		{			
			createOnSubscriptionAddedListener(_purchaseListener).onSubscriptionAdded(_titleId, productId, _connectionErrorFactory.getError(ConnectionErrorType.NoError), _purchaseRequestId);
		}

		@Override
		public void onInAppPurchaseError(int error, String message, boolean errorMessageAlreadyShown)
		{
			ConnectionError connectionError = null;
            // Same mapping as for issues, except that an item already purchased becomes
            // SubscriptionAlreadyBoughtError and there is no case for a consumable.
            if (error == InAppManager.INAPP_ERROR_ALREADY_PURCHASED)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.SubscriptionAlreadyBoughtError);
            }
            else if (error == InAppManager.INAPP_ERROR_SKU_INVALID)
            {
            	connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.InAppProductSkuError);
            }
            else if (error == InAppManager.INAPP_ERROR_USER_CANCEL)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.UserCancelNoError);
            }
            else
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ActionFailedError);
            }
            
            connectionError.setAditionalMessage(message);
            _purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, errorMessageAlreadyShown);
		}
	}

	@Override
	public void onTransactionRestored(ConnectionError error, String payload)
	{
		
	}
	
}
