/*
 * Tests the carrier subscription paths and the subscription monitor's dialogs on phones simulated
 * by application subclasses. Each subclass sets the SIM operator name, and any telephony values,
 * before the app's own onCreate so that the carrier is chosen at start. It then clears the name in
 * a finally block, so the name applies to that start only. Per-process statics are reset around
 * each test and the account's trial end is zeroed afterwards. Dialogs are found by polling the
 * latest AlertDialog for a positive button with the expected text.
 */
package com.cyvonix.android.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;

import com.cyvonix.android.ui.R;
import com.cyvonix.android.ui.SettingsActivity;
import com.cyvonix.android.utils.AndroidSubscriptionMonitor;
import com.cyvonix.common.subscription.CarrierSubscription;
import com.cyvonix.common.utils.SubscriptionMonitor;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostApplication;
import com.cyvonix.host.HostTestRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Account;

/** Carrier subscriptions (the VCast licence, Telus billing) and the subscription monitor's dialogs. */
@RunWith(HostTestRunner.class)
public class CarrierSubscriptionTest {
    static final String EMAIL = "listener@example.com", PASSWORD = "listen-up";

    /** A phone whose SIM names the VCast carrier when the app starts. */
    public static class VCastPhone extends HostApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate because the carrier is picked while the app starts; the
            // finally block clears it even if the start throws.
            simOperatorName = "Verizon Wireless";
            try {
                super.onCreate();
            } finally {
                simOperatorName = "";
            }
        }
    }

    /** A Telus phone, with the device ID and line number the carrier request carries. */
    public static class TelusPhone extends HostApplication {
        @Override
        public void onCreate() {
            // The device ID and line number go on the shadow TelephonyManager before the start, so
            // the carrier request sent later carries them in its subscriptionInfo.
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            shadowOf(tm).setDeviceId("356938035643809");
            shadowOf(tm).setLine1Number("16045550123");
            simOperatorName = "TELUS";
            try {
                super.onCreate();
            } finally {
                simOperatorName = "";
            }
        }
    }

    /** The subscription monitor and the carrier are per process: each test starts as a new one. */
    @Before
    public void newProcess() {
        // Cleared by reflection because these statics would otherwise keep the previous test's
        // monitor and subscription URL.
        ReflectionHelpers.setStaticField(SubscriptionMonitor.class, "instance", null);
        ReflectionHelpers.setStaticField(AndroidSubscriptionMonitor.class, "subscriptionUrl", null);
    }

    @After
    public void tearDown() {
        // The carrier implementation is cleared so it isn't carried into the next test; a trial
        // end of 0 undoes the expired trial set below.
        ReflectionHelpers.setStaticField(CarrierSubscription.class, "implementation", null);
        AppHost.server().account(EMAIL).trialEnd = 0;
    }

    /** Settings in front, then a session that becomes ready: the monitor checks the account. */
    private static SettingsActivity settingsThenSessionReady() {
        // The first sign-in lets settings open signed in; the second, made with settings in front,
        // is the session becoming ready that the monitor reacts to.
        AppHost.signIn(EMAIL, PASSWORD);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppHost.signIn(EMAIL, PASSWORD);
        return settings;
    }

    private static AlertDialog awaitDialog(String button) {
        // A dialog counts only when it is showing and its positive button's text equals the wanted
        // label; contentEquals compares the button's CharSequence without converting it.
        AppHost.waitFor("a dialog with " + button, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.getButton(AlertDialog.BUTTON_POSITIVE) != null
                    && button.contentEquals(d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    @Config(application = VCastPhone.class)
    public void aRefusedVCastLicenceSendsTheUserToTheCarriersStore() {
        SettingsActivity settings = settingsThenSessionReady();
        CarrierSubscription vcast = CarrierSubscription.getCarrierImplementation();
        // With the carrier's licence refused, the type is CARRIER_SUBSCRIPTION_INVALID.
        assertEquals(CarrierSubscription.CARRIER_SUBSCRIPTION_INVALID, vcast.getSubscriptionType());

        awaitDialog("Subscribe").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work, which starts the store activity checked next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(vcast.getSubscriptionUrl(), store.getDataString());
        long id = AppHost.server().account(EMAIL).id;
        // No carrier call for this user reached the server: the refused licence leads to the
        // store, not to a carrier billing request.
        assertTrue(AppHost.server().carrierCalls().stream().noneMatch(c -> c.userID == id));
    }

    @Test
    @Config(application = TelusPhone.class)
    public void subscribingOnATelusPhoneSendsTheCarrierRequestAndShowsTheAnswer() throws Exception {
        AppHost.signIn(EMAIL, PASSWORD);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Button subscribe = settings.findViewById(R.id.subscribeButton);
        // On this carrier the subscribe button carries the carrier's own label before it is
        // tapped.
        assertEquals(settings.getString(R.string.settings_TelusSubscribeButtonLabel), subscribe.getText().toString());
        subscribe.performClick();

        AlertDialog answer = awaitDialog(settings.getString(R.string.ok));
        assertEquals(settings.getString(R.string.settings_TelusSubscribeFailureTitle), shadowOf(answer).getTitle().toString());
        assertEquals("Carrier billing isn't available for this account.", shadowOf(answer).getMessage().toString());
        // The last carrier call is the one this tap sent: operation "1" with a JSON
        // subscriptionInfo that holds the carrier constant plus the device ID and line number the
        // phone class set.
        Account.CarrierCall call = AppHost.server().carrierCalls().get(AppHost.server().carrierCalls().size() - 1);
        assertEquals(AppHost.server().account(EMAIL).id, call.userID);
        assertEquals("1", call.params.get("operation"));
        JSONObject info = new JSONObject(call.params.get("subscriptionInfo"));
        assertEquals(CarrierSubscription.SUBSCRIPTION_PROVIDER_TELUS, info.getInt("carrier"));
        assertEquals("356938035643809", info.getString("deviceId"));
        assertEquals("16045550123", info.getString("phoneNumber"));
    }

    @Test
    public void anExpiredTrialShowsTheTrialEndedDialog() {
        // Two days is 2 * 24 * 3600 * 1000 = 172,800,000 ms, so the trial has already ended when
        // the session becomes ready.
        AppHost.server().account(EMAIL).trialEnd = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        settingsThenSessionReady();
        AlertDialog dialog = awaitDialog("Subscribe");
        assertEquals("Your free trial has ended. Subscribe to keep the music playing.", shadowOf(dialog).getMessage().toString());
    }
}
