/*
 * Reads carrier details from the platform TelephonyManager, which is fetched once from the Context
 * passed to init; init replaces the shared instance. The carrier name and MCC/MNC come from the
 * SIM on GSM phones and from the registered network on CDMA phones, and any other radio type
 * yields an empty string.
 */
package com.cyvonix.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.cyvonix.common.utils.CarrierInfoHelper;
import com.cyvonix.common.utils.Log;

public class AndroidCarrierInfoHelper extends CarrierInfoHelper {
    private static String TAG = "AndroidCarrierInfoHelper";
    private TelephonyManager telephonyManager;

    AndroidCarrierInfoHelper(Context ctx) {
	telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static synchronized void init(Context ctx) {
	instance = new AndroidCarrierInfoHelper(ctx);
    }

    /**
     * Starts empty, so a device with neither radio type returns "" rather than null.
     */
    protected String _currentCarrierName() {
	String carrierName = "";
	if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
	    carrierName = telephonyManager.getSimOperatorName();
	} else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
	    Log.info(TAG, "CDMA device must use network operator");

	    carrierName = telephonyManager.getNetworkOperatorName();
	} else {
	    Log.warning(TAG, "Not a phone device, i.e. no GSM or CDMA radio");
	}

	Log.info(TAG, "Detected carrier named: " + carrierName);
	return carrierName;
    }

    protected String _currentMCCMNC() {
	String mccMnc = "";
	if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
	    mccMnc = telephonyManager.getSimOperator();
	} else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
	    Log.info(TAG, "CDMA device must network carrier");

	    mccMnc = telephonyManager.getNetworkOperator();
	} else {
	    Log.warning(TAG, "Not a phone device, i.e. no GSM or CDMA radio");
	}

	return mccMnc;
    }

    /**
     * Unlike the lookups above, this ignores the phone type.
     */
    protected String _currentIMSI() {
	return telephonyManager.getSubscriberId();
    }

    /**
     * Always asks the network operator, whatever the phone type, unlike _currentCarrierName.
     */
    protected String _currentNetworkCarrierName() {
	return telephonyManager.getNetworkOperatorName();
    }
}
