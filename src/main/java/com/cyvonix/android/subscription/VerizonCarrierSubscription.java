/*
 * Implements the carrier subscription for the VCast app store. init registers one instance with
 * the CarrierSubscription registry. Creating that instance starts a background thread that asks
 * the store's LicenseAuthenticator about the app keyword. The returned code sets the inherited
 * subscriptionType, and then the instance marks itself ready and notifies callbacks. The message,
 * URL, provider and id getters answer from constants or the phone's line number, so they never
 * wait for that check.
 */
package com.cyvonix.android.subscription;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.cyvonix.android.RDIOApplication;
import com.cyvonix.common.subscription.CarrierSubscription;
import com.cyvonix.common.utils.Log;
import com.verizon.vcast.apps.LicenseAuthenticator;

public class VerizonCarrierSubscription extends CarrierSubscription {

    private static String TAG = "VerizonCarrierSubscription";

    private static int SUBSCRIPTION_PROVIDER_VCAST = 2;

    private static final String VCAST_KEYWORD = "Rdio";

    protected String CARRIER_SUBSCRIPTION_MESSAGE = "Your VCast App Store license is invalid, or expired.  Please visit the VCast App Store and re-download or purchase Rdio.";
    protected String CARRIER_SUBSCRIPTION_URL = "vzw://ky/Rdio";

    // test mode constants
    private static final boolean ENABLE_TEST_MODE = false;  // disabled
    private static final int TEST_RETURN_CODE = 0;  // UNLIMITED
    
    public static void init() {
        CarrierSubscription.registerCarrierImplementation (new VerizonCarrierSubscription());
    }

    /**
     * The license check runs on its own thread, so the constructor returns at once; until the
     * check finishes, subscriptionType keeps the value given by the base class.
     */
    VerizonCarrierSubscription(){
        Log.info (TAG, "Instantiating license thread..");
        new Thread("VZW") {
            public void run() {
                try {
                    Log.info(TAG, "creating LicenseAuthenticator");
                    LicenseAuthenticator authenticator = new LicenseAuthenticator(RDIOApplication.getInstance().getApplicationContext());
                    Log.info(TAG, "checking VCast app store license");
                    int lic = authenticator.checkLicense(VCAST_KEYWORD);
                    Log.info(TAG, "licenseAuthenticator returned: " + lic);
                    // Code 1 maps to trial, 0 to unlimited and 52 to invalid; any other code, for
                    // example 7, is logged as an error and also treated as invalid.
                    switch (lic){
                        case 1 :
                            subscriptionType = CarrierSubscription.CARRIER_SUBSCRIPTION_TRIAL;
                            break;
                        case 0 :
                            subscriptionType = CarrierSubscription.CARRIER_SUBSCRIPTION_UNLIMITED;
                            break;
                        case 52 :
                            subscriptionType = CarrierSubscription.CARRIER_SUBSCRIPTION_INVALID;
                            break;
                        default:
                            Log.error(TAG, "Unhandled LicenseAuthenticator return code: " + lic + ", setting invalid");
                            subscriptionType = CarrierSubscription.CARRIER_SUBSCRIPTION_INVALID;
                            break;
                    }

                    // setReady runs before notifyCallbacks, so listeners that are woken here
                    // already see the new subscriptionType and a ready state.
                    setReady();
                    notifyCallbacks();

                } catch (Exception e) {
                    Log.error(TAG, "Exception attempting to validate VCast app store license", e);
                }
            }
        }.start();

    }

    @Override
    public String getSubscriptionMessage() {
        return CARRIER_SUBSCRIPTION_MESSAGE;
    }

    @Override
    public String getSubscriptionUrl() {
        return CARRIER_SUBSCRIPTION_URL;
    }

    @Override
    public String getId() {
        // The line number is read twice, once for the log and once for the result;
        // TelephonyManager may return null when the SIM does not expose it.
        TelephonyManager telManager = (TelephonyManager)RDIOApplication.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        Log.info(TAG, "VCast ID is device MDN: " + telManager.getLine1Number());
        return telManager.getLine1Number();
    }

    @Override
    public int getProvider() {
        return SUBSCRIPTION_PROVIDER_VCAST;
    }
}
