/*
 * Keeps one platform-specific carrier subscription implementation and gives callers its
 * subscription type, either by blocking until the implementation reports it is ready or through
 * callbacks queued until then. Registering an implementation attaches a session listener. When a
 * logged-in, online session becomes ready, that listener reports the current type to the server as
 * an opt-in or opt-out, at most once per check interval. A subclass is expected to assign
 * subscriptionType, then call setReady to release waiting readers, then call notifyCallbacks to
 * dispatch the queued callbacks.
 */
package com.cyvonix.common.subscription;

import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.ListenerSet;
import com.cyvonix.common.utils.Log;

import java.util.Date;

/**
 * Class that provides an abstract API for carrier subscriptions platform-specific implementations to get the subscription type.
 * 
 */
public abstract class CarrierSubscription
{
    /**
     * Operation codes passed as the third argument of setCarrierSubscriptionStatus.
     */
    public static final int CARRIER_SUBSCRIPTION_OPERATION_OPT_IN = 1;
    public static final int CARRIER_SUBSCRIPTION_OPERATION_OPT_OUT = 2;
    public static final int CARRIER_SUBSCRIPTION_OPERATION_STORE_INFO = 3;
    private static String TAG = "CarrierSubscription";
    
    /**
     * The singleton reference to the platform-specific implementation of this
     * class.
     */
    private static CarrierSubscription implementation = null;
    
    /**
     * There was a failure determining what subscription type this user is.
     */
    public static int CARRIER_SUBSCRIPTION_NOT_AVAILABLE = -1;

    /**
     * User has not registered their phone number with Rdio yet.  Which should be indicated to them, possibly.
     */
    public static int CARRIER_SUBSCRIPTION_TRIAL = 0;
    
    /**
     * User should pay for an Rdio subscription directly from the Rdio website.
     */
    public static int CARRIER_SUBSCRIPTION_WEB = 1;
    
    /**
     * User has an Unlimited license granted by the carrier.
     */
    public static int CARRIER_SUBSCRIPTION_UNLIMITED = 2;
    
    /**
     * User has an Invalid license, likely because the subscription has expired.
     */
    public static int CARRIER_SUBSCRIPTION_INVALID = 3;
    
    public static int SUBSCRIPTION_PROVIDER_RDIO = 0;
    public static int SUBSCRIPTION_PROVIDER_TELUS = 3;
    
    // Rate to check license with Rdio server, every 3 hours.
    protected static int LICENSE_CHECK_FREQUENCY = (1000 * 60 * 60 * 3);
    /**
     * Shared by all instances and starts at 0, so the first qualifying session-ready event after
     * startup always passes the interval test.
     */
    protected static long lastLicenseCheckTimestamp = 0;
    
    /**
     * Remains -1 (not available) until code assigns it. Readers take whatever value is set when
     * they run.
     */
    protected int subscriptionType = CARRIER_SUBSCRIPTION_NOT_AVAILABLE;
    
    public interface Callback {
        void onSubscriptionTypeAvailable(boolean allowMobileUse, int subscriptionType);
    };
    
    /**
     * Reads allowMobileUse() and subscriptionType at dispatch time and ignores the args object it
     * is given.
     */
    private ListenerSet.Action actionSubscriptionTypeAvailable = new ListenerSet.Action() {
        public void apply(Object dispatchTo, Object args) throws Exception {
            Callback callback = (Callback)dispatchTo;
            callback.onSubscriptionTypeAvailable(allowMobileUse(), subscriptionType);
        }
    };
    
    /**
     * Written under readyLock. Nothing shown ever resets it to false.
     */
    private boolean isReady = false;
    private Object readyLock = new Object();
    
    protected ListenerSet callbacks = new ListenerSet();
    
    public CarrierSubscription() {
    }

    /**
     * The listener reads the static implementation field when each event fires, so it always acts
     * on the most recently registered implementation.
     */
    public static void registerCarrierImplementation(CarrierSubscription newImplementation) {
        implementation = newImplementation;
        
        Session.getInstance().addListener(new Session.SessionListener() {
                public void onSessionError(Exception ex) {
                }
                
                public void onSessionConnecting() {
                }

                public void onSessionReady() {
                    Session s = Session.getInstance();
                    // Reports only while logged in and online, so offline sessions neither call
                    // the server nor advance the timestamp.
                    if (s.isLoggedIn() && !s.isOffline()) {
                        Date currentDate = new Date();
                        long timeSinceLastCheck = (currentDate.getTime() - lastLicenseCheckTimestamp);
                        // The interval is 10,800,000 ms. For example, after a check at time T, a
                        // session-ready at T+7,200,000 is skipped, while one at T+10,800,001
                        // rechecks.
                        if (timeSinceLastCheck > LICENSE_CHECK_FREQUENCY) {
                            
                            Log.warning(TAG, "Last license check was at: " + (lastLicenseCheckTimestamp / 1000) + ", rechecking and updating on server");
                            // Returns before the timestamp is updated, so the next session-ready
                            // event tries again instead of waiting three hours.
                            if (!implementation.isReady) {
                                Log.warning(TAG, "CarrierSubscription isn't ready yet, skipping...");
                                return;
                            }
                            
                            Log.warning(TAG, "subscription type: " + implementation.subscriptionType);
                            
                            // An unlimited license sends OPT_OUT and a web subscription sends
                            // OPT_IN. Trial, invalid and not-available types send nothing.
                            if (implementation.subscriptionType == CARRIER_SUBSCRIPTION_UNLIMITED) {
                                Server.getInstance().setCarrierSubscriptionStatus(
                                    implementation.getId(),
                                    implementation.getProvider(),
                                    CARRIER_SUBSCRIPTION_OPERATION_OPT_OUT,
                                    null);
                                    
                            } else if (implementation.subscriptionType == CARRIER_SUBSCRIPTION_WEB) {
                                Server.getInstance().setCarrierSubscriptionStatus(
                                    implementation.getId(),
                                    implementation.getProvider(),
                                    CARRIER_SUBSCRIPTION_OPERATION_OPT_IN,
                                    null);
                            }
                            
                            // Set even when no server call was made, so every type waits a full
                            // interval before the next check.
                            lastLicenseCheckTimestamp = currentDate.getTime();
                        }
                        else {
                            Log.info(TAG, "Skipping carrier license subscription resolution with Rdio server since we last checked at: " + lastLicenseCheckTimestamp);
                        }
                    }                                                
                }
            });
    }
    
    public static boolean hasCarrierImplementation()
    {
        return implementation != null;
    }
    
    public static CarrierSubscription getCarrierImplementation()
    {
        return implementation;
    }

    public String getSubscriptionMessage() {
        return "Your carrier Rdio license is invalid, or expired.  Please visit your carrier's application store and re-download or purchase Rdio.";
    }
    
    public String getSubscriptionUrl() {
        return null;
    }
    
    public abstract String getId();
    
    public abstract int getProvider();
    
    protected void setReady() {
        synchronized(readyLock) {
            // Setting the flag and calling notifyAll under the same lock means a reader in
            // getSubscriptionType cannot miss the wakeup between testing the flag and waiting.
            isReady = true;
            readyLock.notifyAll();
        }
        
        Log.info(TAG, "CarrierSubscription is ready");
    }
    
    public int getSubscriptionType()
    {
        synchronized (readyLock) {
            // The loop re-tests the flag after each wakeup. An interrupt is swallowed and the wait
            // resumes, so the caller blocks until setReady runs.
            while (!isReady) {
                try {
                    readyLock.wait();
                } catch (InterruptedException e) { }
            }
        }
        return subscriptionType;
    }
    
    public void getSubscriptionTypeWithCallback(Callback cb)
    {
        Log.info(TAG, "asyncGetSubscriptionType - isready? " + isReady);
        
        // Once ready, the callback runs synchronously on the caller's thread. Before that it is
        // queued and runs only when notifyCallbacks is called.
        if (isReady) {
            cb.onSubscriptionTypeAvailable(allowMobileUse(), subscriptionType);
        }
        else {
            // Add to our callback list to execute later.
            callbacks.addListener(cb);
        }
    }
    
    protected void notifyCallbacks() {
        
        // Logs a fresh Exception to capture a stack trace, but dispatch still proceeds.
        if (!isReady) {
            Log.error(TAG, "notifyCallbacks() should only be invoked when the CarrierSubscription module is ready", new Exception());
        }
        
        Log.info(TAG, "Notifying CarrierSubscription callbacks of subscription type: " + subscriptionType);
        // Dispatch is deferred to the event queue, so callbacks see subscriptionType as it is when
        // the runnable executes.
        EventQueue.invokeLater(new Runnable() {
                public void run() {
                    callbacks.apply(actionSubscriptionTypeAvailable, new Integer(subscriptionType));
                }
            }
        );
        
    }
    
    /* Returns true if the user's carrier license will allow mobile use, false otherwise. */
    protected boolean allowMobileUse() {
        // Example: a type of 2 (unlimited) or 0 (trial) gives true. A type of 1 (web), 3 (invalid)
        // or -1 (not available) gives false.
        return (subscriptionType == CARRIER_SUBSCRIPTION_UNLIMITED || subscriptionType == CARRIER_SUBSCRIPTION_TRIAL);
    }
    
}
