package com.ralvavan.inapp;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * This class is the one to instantiate to get an operational InAppManager
 *
 */
public class InAppManagerFactory
{

    public interface OnInAppManagerInitializedListener
    {
        /**
         * Called from the billing-support answer of each store manager that could be created, so
         * it may fire more than once.
         */
        void onInAppManagerInitialized(boolean sandboxMode);
    }

    /**
     * Enumeration of the different Available InApp Store Profiles
     */
    public static enum InAppStoreProfile
    {
        /**
         * UNDEFINED means initialization has not run yet. NONE means it ran with no usable store,
         * or the manager was disabled. Neither has a class path, so no manager is ever created for
         * them.
         */
        UNDEFINED(null, DEFAULT_STORE_NAME),
        GOOGLE("com.ralvavan.vending.inapp.GoogleInAppBillManager", "Google Play Store"),
        AMAZON("com.ralvavan.inapp.amazon.AmazonInAppManager", "Amazon App-Shop"),
        NONE(null, DEFAULT_STORE_NAME);

        private String _managerClassPath;
        private String _displayName;

        private InAppStoreProfile(String className, String displayName)
        {

            this._managerClassPath = className;
            this._displayName = displayName;
        }


        /**
         * This method is used to get the class path to the InAppManager associated to this
         * profile
         *
         * @return managerClassPath
         */
        public String getManagerClassPath()
        {
            return _managerClassPath;
        }

        /**
         * This method is used to set the class path to the InAppManager associated to this
         * profile
         *
         * @param managerClassPath
         */
        public void setManagerClassPath(String managerClassPath)
        {
            this._managerClassPath = managerClassPath;
        }

        /**
         * This method is used to set the specific Name of the profile.
         *
         * @param displayName the Display Name
         */
        public void setDisplayName(String displayName)
        {
            this._displayName = displayName;
        }

        /**
         * This method is used to get the specific Name of the profile.
         *
         * @return the displayName
         */
        public String getDisplayName()
        {
            return _displayName;
        }


    }


    private static final String DEFAULT_STORE_NAME = "Application Store";

    private static InAppManagerFactory sInstance;
    private static InAppManager sInAppManagerInstance = null;

    private ArrayList<InAppStoreProfile> _allowedStores = new ArrayList<InAppStoreProfile>();
    private InAppStoreProfile _currentStore = InAppStoreProfile.UNDEFINED;

    /**
     * This method returns the singleton instance of the InAppManagerFactory
     *
     * @return the unique static InAppManagerFactory
     */
    public static InAppManagerFactory getInstance()
    {

        if (sInstance == null)
        {
            sInstance = new InAppManagerFactory();
        }

        return sInstance;
    }

    /**
     * This method is used to return the current store defined
     *
     * @return current store type
     */
    public InAppStoreProfile getCurrentStore()
    {
        return _currentStore;
    }

    /**
     * This method is used to disable the InApp Manager.
     */
    public void disableInAppManager()
    {
        _currentStore = InAppStoreProfile.NONE;
        // Because the store becomes NONE rather than UNDEFINED, a later initializeInAppManager
        // call does nothing.
        sInAppManagerInstance = null;
    }

    /**
     * This method is used to get the InApp Store Type to be used and set _currentStore.
     */
    private void defineStore(final Context context, final OnInAppManagerInitializedListener onStoreInitializedListener)
    {

        // Leaving UNDEFINED first means a second initializeInAppManager call, made before any
        // answer arrives, does not start another round. If no manager can be created, the store
        // stays NONE and the listener is never called.
        _currentStore = InAppStoreProfile.NONE;

        // Profiles are tried in declaration order. An empty allowed list means every profile is
        // tried, including those with no class path.
        for (InAppStoreProfile profile : InAppStoreProfile.values())
        {

            // Return the specific store defined if no allowedStore has been defined or if store is
            // "accepted"
            if (_allowedStores.isEmpty() || _allowedStores.contains(profile))
            {

                InAppManager inAppManagerTmp = createInAppManagerInstance(context, profile);
                if (inAppManagerTmp != null)
                {

                    inAppManagerTmp.requestInAppBillingSupported(new InAppManager.InAppBillingSupportedListener()
                    {

                        @Override
                        public void onInAppBillingSupported(InAppManager inAppManager, boolean supported, boolean sandBoxMode)
                        {

                            // Every answer overwrites the shared state. With several managers, the
                            // last answer to arrive decides the store, and an unsupported answer
                            // clears an earlier supported one.
                            if (supported)
                            {
                                _currentStore = inAppManager.getInAppStoreProfile();
                                sInAppManagerInstance = inAppManager;
                            }
                            else
                            {
                                _currentStore = InAppStoreProfile.NONE;
                                sInAppManagerInstance = null;
                            }

                            onStoreInitializedListener.onInAppManagerInitialized(sandBoxMode);
                        }
                    });
                    // Assigned after the request is issued. Until a callback reassigns it, the
                    // current store is the last profile whose manager could be created. A callback
                    // that runs before the request returns is overwritten here.
                    _currentStore = profile;
                }
            }
        }
    }

    public void addAllowedStore(InAppStoreProfile allowedStore)
    {
        _allowedStores.add(allowedStore);
    }

    public void initializeInAppManager(final Context context, final OnInAppManagerInitializedListener onStoreInitializedListener)
    {
        // Runs at most once per factory. After the first call the store is NONE or a concrete
        // profile.
        if (_currentStore == InAppStoreProfile.UNDEFINED)
        {
            defineStore(context, onStoreInitializedListener);
        }
    }

    public InAppManager getInAppManager(Context context)
    {
        // The context is not used. This returns null until a manager reports billing supported,
        // and null again after disableInAppManager or an unsupported answer.
        return sInAppManagerInstance;
    }

    /**
     * This method is used to create an InAppManager associated to the Store sent
     *
     * @param inAppStore the InAppStoreProfile
     * @return an instance of inAppManager corresponding, or null if nothing found
     */
    private InAppManager createInAppManagerInstance(Context context, InAppStoreProfile inAppStore)
    {
        InAppManager result = null;

        if (inAppStore.getManagerClassPath() == null)
        {
            return null;
        }

        try
        {
            Class<?> c = Class.forName(inAppStore.getManagerClassPath());
            Constructor<?> co = c.getDeclaredConstructor(Context.class);
            // The class must extend InAppManager and declare a constructor taking one Context. A
            // missing class, a missing constructor, a failed construction or a wrong type is
            // caught and yields null, so that profile is skipped.
            result = (InAppManager) co.newInstance(context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The manager field is static, so this also clears any manager already stored. getInstance
     * calls this constructor only while no instance exists.
     */
    private InAppManagerFactory()
    {
        sInAppManagerInstance = null;
    }



}
