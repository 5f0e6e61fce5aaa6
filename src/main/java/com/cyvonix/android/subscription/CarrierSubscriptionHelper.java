/*
 * Builds a carrier subscription request that describes this device and sends it through the server
 * singleton. The public method either sends at once or first turns Wi-Fi off and waits ten seconds
 * on the event queue. The dev server flag skips that wait. Both paths end in the private builder.
 * It fills a table with a fixed carrier and subscription type plus the device model, manufacturer,
 * device id and line number.
 */
package com.cyvonix.android.subscription;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cyvonix.common.net.Server;
import com.cyvonix.common.subscription.CarrierSubscription;
import com.cyvonix.common.utils.EventQueue;

import java.util.Hashtable;

public class CarrierSubscriptionHelper
{
    private static final String TAG = "CarrierSubscriptionHelper";

    public static void setCarrierSubscription(final int operation, boolean killWiFi, final Context context, final Server.ServerCallback callback)
    {
        // On the dev server, or when Wi-Fi need not be dropped, the request is built and sent on
        // the calling thread with no delay.
        boolean skipDelay = Server.useDevServer ? true : false;
        if (skipDelay || killWiFi == false)
            _setCarrierSubscription(operation, context, callback);
        else{
            final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(false);
            
            // wait before sending the request so the connection can switch over from wifi
            EventQueue.invokeLater(new Runnable(){
                public void run()
                {
                    _setCarrierSubscription(operation, context, callback);
                }
            },10000);
        }
    }

    private static void _setCarrierSubscription(int operation, Context context, Server.ServerCallback callback)
    {
        TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        Hashtable<String,Object> info = new Hashtable<String, Object>();
        // Carrier and subscription type are constants here; they are not read from the device.
        info.put("carrier", new Integer(CarrierSubscription.SUBSCRIPTION_PROVIDER_TELUS));
        info.put("subType", new Integer(CarrierSubscription.CARRIER_SUBSCRIPTION_UNLIMITED));
        info.put("deviceModel", Build.MODEL);
        info.put("deviceManufacturer", (Build.MANUFACTURER));
        // Hashtable rejects null values, so a null device id or line number from TelephonyManager
        // makes put throw before anything is sent.
        info.put("deviceId", telManager.getDeviceId());
        info.put("phoneNumber", telManager.getLine1Number());

        Server.getInstance().setCarrierSubscription(operation, info, callback);
    }

}
