/*
 * Builds the settings screen, where the user can sign out, switch between online and manual
 * offline, choose background sync, refresh interval and streaming quality, view account and trial
 * status, and start a trial or subscription. The three preference choices are picked in managed
 * list dialogs, written as int constants to the shared preferences, and shown again through
 * updateValues. Connection state is drawn by the SessionListener callbacks. onCreate calls
 * onSessionReady itself before it registers the listener, so the screen is filled in before the
 * first session event. The subscription URL is looked up once per activity, either while online or
 * on the first subscribe tap, and kept in subscriptionUrl.
 */
package com.cyvonix.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cyvonix.android.RdioExceptionHandler;
import com.cyvonix.android.local.AndroidSettingsStore;
import com.cyvonix.android.subscription.CarrierSubscriptionHelper;
import com.cyvonix.android.utils.AndroidSubscriptionMonitor;
import com.cyvonix.android.utils.DialogUtils;
import com.cyvonix.common.local.FileStore;
import com.cyvonix.common.local.FileStoreFactory;
import com.cyvonix.common.local.OfflineStore;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Server.ServerCallback;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.subscription.CarrierSubscription;
import com.cyvonix.common.utils.CarrierInfoHelper;
import com.cyvonix.common.utils.DateHelper;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.request.Response;

import java.util.Date;

/**
 * Activity for viewing/changing settings. This is a place to:
 *
 *      signout
 *      check reachability (and force)
 *      subscribe
 *      set background sync freq and refresh wifi-only
 *      set streaming mode
 */
public class SettingsActivity extends RDIOActivity implements Session.SessionListener {
    
    /**
     * Log tag used by every Log call in this activity.
     */
    private static final String TAG = "SettingsActivity";
    
    /**
     * Online/offline icon, set by onSessionConnecting and onSessionReady.
     */
    private ImageView connectedIndicator;
    private TextView  connectedText;
    /**
     * Child index chosen from 0..2 by the session callbacks, depending on whether the session is
     * connecting, online, manually offline or offline for another reason.
     */
    private ViewFlipper connectedAction;
    /**
     * Switched between child 0 and child 1; only onSessionReady, when offline without manual mode,
     * selects child 1.
     */
    private ViewFlipper connectedStateFlipper;
    
    /**
     * Shows the stored user name, filled once in onCreate.
     */
    private TextView email;
    
    /**
     * Disabled while the session is connecting and enabled again once onSessionReady reports
     * offline.
     */
    private Button onlineButton;
    private Button offlineButton;
    
    /**
     * Value labels for the three preference rows, rewritten by updateValues after each change.
     */
    private TextView   backgroundSyncLabel;
    private TextView   refreshIntervalLabel;
    /**
     * Title of the refresh interval row; updateValues gives it a disabled style while background
     * sync is off.
     */
    private TextView   refreshIntervalTitle;
    private TextView   highQualityLabel;
    
    /**
     * Preference key for the background sync mode; it holds one of the SYNC_ constants below.
     */
    public static final String  PREF_BKG_SYNC          = "backgroundSync";
    
    /**
     * Stored sync modes; the background sync dialog maps item positions 0, 1 and 2 to these in
     * order.
     */
    public static final int     SYNC_DISABLED          = 0;
    public static final int     SYNC_WIFIONLY          = 1;
    public static final int     SYNC_AUTO              = 2;
    
    /**
     * Preference key for the refresh interval; it holds one of the REFRESH_ values, stored as the
     * raw int.
     */
    public static final String  PREF_REFRESH_INTERVAL  = "refreshInterval";
    
    /**
     * The refresh interval dialog maps item positions 0..5 to these six values in this order, so
     * the item array and the constants must stay aligned.
     */
    public static final int     REFRESH_0              = 0;
    public static final int     REFRESH_15             = 15;
    public static final int     REFRESH_30             = 30;
    public static final int     REFRESH_60             = 60;
    public static final int     REFRESH_120            = 120;
    public static final int     REFRESH_480            = 480;
    
    /**
     * Preference key for the streaming quality mode; it holds one of the HQ_ constants.
     */
    public static final String  PREF_HIGH_QUALITY_STREAM   = "highQualityStream2";
    
    /**
     * The quality dialog maps item positions 0, 1 and 2 to these in order.
     */
    public static final int     HQ_OFF   = 0;
    public static final int     HQ_WIFI  = 1;
    public static final int     HQ_ON    = 2;
    
    /**
     * Ids passed to showDialog and matched in onCreateDialog; each must differ from the others and
     * from any id the superclass handles.
     */
    private static final int DIALOG_SETTINGS_BACKGROUNDSYNC = 100;
    private static final int DIALOG_SETTINGS_REFRESHINTERVAL  = 101;
    private static final int DIALOG_SETTINGS_HIGHQUALITY = 102;
    private static final int DIALOG_TELUS_SUBSCRIBE_SUCCESS = 103;
    private static final int DIALOG_TELUS_SUBSCRIBE_FAILURE = 104;
    /**
     * Null means the URL has not been obtained yet; onSessionReady and doStandardSubscribe fetch
     * it only in that state and then keep it for later taps.
     */
    private String subscriptionUrl = null;

    /**
     * Set in onCreate before the first updateValues call; every dialog handler and updateValues
     * read from it.
     */
    private SharedPreferences prefs;
    
    /**
     * Message for the carrier subscribe failure dialog; it must be assigned before that dialog is
     * shown, because onPrepareDialog copies it in each time.
     */
    private String telusOptInFailMessage = null;
    
    /**
     * Signs the user out locally, with no server request in this method.
     */
    private OnClickListener signOutListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.info(TAG, "Signing out");
            // The offline store is shut down first, before the credentials and user key it may
            // depend on are cleared.
            OfflineStore.getInstance().shutdown();
            Session session = Session.getInstance();
            // Manual offline is cleared so that a later sign-in does not start in forced offline
            // mode.
            session.setManualOffline(false);
            // Credentials are replaced with empty strings instead of being removed from the store.
            SettingsStore.setPassword("");
            SettingsStore.setUserName("");
            session.resetUserKey();
            session.setUserKey(null);
            // Playback is stopped so nothing keeps playing for the signed-out user.
            RDIOPlayer.getPlayer().stop();
            
            // The cached collection and user data stores are emptied so the next user does not see
            // them.
            FileStore fs = FileStoreFactory.get("collection");
            fs.clear();
            
            fs = FileStoreFactory.get("userdata");
            fs.clear();
            
            // RESULT_SIGNOUT tells the calling activity that a sign-out happened; finish returns
            // control to that caller.
            SettingsActivity.this.setResult(RESULT_SIGNOUT);
            SettingsActivity.this.finish();
        }
    };
    
    /**
     * Only sets the manual offline flag; the screen is redrawn later, when the session notifies
     * this listener.
     */
    private OnClickListener offlineListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.info(TAG, "Forcing offline");
            Session.getInstance().setManualOffline(true);
        }
    };

    /**
     * Clears manual offline; the screen changes only when the session reports its new state
     * through the listener callbacks.
     */
    private OnClickListener onlineListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.info(TAG, "Forcing online");
            Session.getInstance().setManualOffline(false);
        }
    };
    
    
    /**
     * Builds each managed dialog. Android calls this once per id and reuses the result, so any
     * text that changes later must be set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        
        // Item order matches the SYNC_ constants: position 0 means disabled, 1 means wifi only, 2
        // means always.
        CharSequence[] bkgSyncItems = { 
                getResources().getString(R.string.settings_BackgroundSyncDisabled),
                getResources().getString(R.string.settings_BackgroundSyncWifiOnly),
                getResources().getString(R.string.settings_BackgroundSyncAlways)
            };
        
        // Six labels whose positions 0..5 map to REFRESH_0 through REFRESH_480 in the dialog
        // handler below.
        CharSequence[] refreshItems = { 
                getResources().getString(R.string.settings_SyncInterval0),
                getResources().getString(R.string.settings_SyncInterval15),
                getResources().getString(R.string.settings_SyncInterval30),
                getResources().getString(R.string.settings_SyncInterval60),
                getResources().getString(R.string.settings_SyncInterval120),
                getResources().getString(R.string.settings_SyncInterval480)
            };
        
        // Positions 0..2 map to HQ_OFF, HQ_WIFI and HQ_ON.
        CharSequence[] hqItems = { 
                getResources().getString(R.string.settings_QualityDisabled),
                getResources().getString(R.string.settings_QualityWifiOnly),
                getResources().getString(R.string.settings_QualityAlways)
            };
        
        Dialog dialog;
        switch (id) {
        case DIALOG_SETTINGS_BACKGROUNDSYNC:
            AlertDialog.Builder bkgBuilder = new AlertDialog.Builder(this);
            bkgBuilder.setTitle(R.string.settings_BackgroundSyncTitle);
            // A list tap saves the mapped constant and redraws the labels. For example, tapping
            // the second item stores SYNC_WIFIONLY (1), which also restores the normal style of
            // the refresh interval row.
            bkgBuilder.setItems(bkgSyncItems, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int item) {
                   SharedPreferences.Editor editor = prefs.edit();
                   switch(item) {
                   case 0:
                       editor.putInt(PREF_BKG_SYNC, SYNC_DISABLED);
                     break;
                   case 1:
                       editor.putInt(PREF_BKG_SYNC, SYNC_WIFIONLY);
                     break;
                   case 2:
                       editor.putInt(PREF_BKG_SYNC, SYNC_AUTO);
                     break;
                }
                // commit writes synchronously, so updateValues on the next line reads the new
                // value back.
                editor.commit();
                updateValues();
               }
            });
            dialog = bkgBuilder.create();
            break;
            
        case DIALOG_SETTINGS_REFRESHINTERVAL:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.settings_SyncIntervalTitle);
            // Position 3, for example, stores REFRESH_60 (60) under PREF_REFRESH_INTERVAL, and
            // updateValues then shows the SyncInterval60 label.
            builder.setItems(refreshItems, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int item) {
                   SharedPreferences.Editor editor = prefs.edit();
                   switch(item) {
                   case 0:
                       editor.putInt(PREF_REFRESH_INTERVAL, REFRESH_0);
                     break;
                   case 1:
                       editor.putInt(PREF_REFRESH_INTERVAL, REFRESH_15);
                     break;
                   case 2:
                       editor.putInt(PREF_REFRESH_INTERVAL, REFRESH_30);
                     break;
                   case 3:
                       editor.putInt(PREF_REFRESH_INTERVAL, REFRESH_60);
                     break;
                   case 4:
                       editor.putInt(PREF_REFRESH_INTERVAL, REFRESH_120);
                     break;
                   case 5:
                       editor.putInt(PREF_REFRESH_INTERVAL, REFRESH_480);
                     break;
                }
                editor.commit();
                updateValues();
               }
            });
            dialog = builder.create();
            break;
            
        case DIALOG_SETTINGS_HIGHQUALITY:
            AlertDialog.Builder hqBuilder = new AlertDialog.Builder(this);
            hqBuilder.setTitle(R.string.settings_QualityTitle);
            // A selection here only saves HQ_OFF, HQ_WIFI or HQ_ON; this method does not touch the
            // player.
            hqBuilder.setItems(hqItems, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int item) {
                   SharedPreferences.Editor editor = prefs.edit();
                   switch(item) {
                   case 0:
                       editor.putInt(PREF_HIGH_QUALITY_STREAM, HQ_OFF);
                     break;
                   case 1:
                       editor.putInt(PREF_HIGH_QUALITY_STREAM, HQ_WIFI);
                     break;
                   case 2:
                       editor.putInt(PREF_HIGH_QUALITY_STREAM, HQ_ON);
                     break;
                }
                editor.commit();
                updateValues();
               }
            });
            dialog = hqBuilder.create();
            break;
            
        // Shown after a carrier subscription succeeds; its text never changes, so it needs no
        // preparation.
        case DIALOG_TELUS_SUBSCRIBE_SUCCESS:
            AlertDialog.Builder subBuilder = new AlertDialog.Builder(this);
            subBuilder.setTitle(getResources().getString(R.string.settings_TelusSubscribeSuccessTitle));
            subBuilder.setMessage(getResources().getString(R.string.settings_TelusSubscribeSuccessMessage));
            AlertDialog subDialog = subBuilder.create();
            // The button is added to the created AlertDialog instead of the builder; its only
            // action is to dismiss the dialog.
            subDialog.setButton(getResources().getString(R.string.ok), new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog = subDialog;
            break;
            
        // Builds the failure dialog from the current message. Later showings get a fresh message
        // from onPrepareDialog, because this method is not called again for the same id.
        case DIALOG_TELUS_SUBSCRIBE_FAILURE:
            AlertDialog.Builder subFailBuilder = new AlertDialog.Builder(this);
            subFailBuilder.setTitle(getResources().getString(R.string.settings_TelusSubscribeFailureTitle));
            subFailBuilder.setMessage(telusOptInFailMessage);
            AlertDialog subFailDialog = subFailBuilder.create();
            subFailDialog.setButton(getResources().getString(R.string.ok), new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog = subFailDialog;
            break;
            
        default:
            // Any other id is passed to the superclass, which may return null for ids it does not
            // know.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }



    /**
     * Runs before every showing of a managed dialog. It replaces the cached failure dialog's
     * message with the latest telusOptInFailMessage, so a second failure does not show the first
     * failure's text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TELUS_SUBSCRIBE_FAILURE) {
            ((AlertDialog) dialog).setMessage(telusOptInFailMessage);
        }
    }

    /**
     * Wires the views and listeners, picks either the trial button or the subscribe button, fills
     * in the labels, and then registers for session events.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);
        
        // prefs must be assigned before updateValues runs below and before any dialog handler can
        // fire.
        prefs = AndroidSettingsStore.getPrefs();
        
        connectedIndicator = (ImageView) this.findViewById(R.id.connectedStateIndicator);
        connectedText      = (TextView)  this.findViewById(R.id.connectedStateText);
        connectedAction    = (ViewFlipper)     this.findViewById(R.id.connectedStateAction);
        connectedStateFlipper = (ViewFlipper) this.findViewById(R.id.connectedStateFlipper);
        
        email = (TextView) this.findViewById(R.id.email);
        email.setText(SettingsStore.getUserName());
         
        final Button signOutButton = (Button) this.findViewById(R.id.signOutButton);
        signOutButton.setOnClickListener(signOutListener);
        
        offlineButton = (Button) this.findViewById(R.id.connectedStateOfflineButton);
        offlineButton.setOnClickListener(offlineListener);
        
        onlineButton  = (Button) this.findViewById(R.id.connectedStateOnlineButton);
        onlineButton.setOnClickListener(onlineListener);
        
        final ImageButton bkgSyncButton        = (ImageButton) this.findViewById(R.id.backgroundSyncButton);
        final ImageButton refreshIntervalButton = (ImageButton) this.findViewById(R.id.refreshIntervalButton);
        final ImageButton highQualityButton    = (ImageButton) this.findViewById(R.id.highQualityButton);
        
        backgroundSyncLabel    = (TextView)   this.findViewById(R.id.backgroundSyncValue);
        refreshIntervalLabel   = (TextView)   this.findViewById(R.id.refreshIntervalLabel);
        refreshIntervalTitle   = (TextView)   this.findViewById(R.id.refreshIntervalTitle);
        highQualityLabel       = (TextView)   this.findViewById(R.id.highQualityValue);
        
        bkgSyncButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_SETTINGS_BACKGROUNDSYNC);
                
            }
        });
        
        refreshIntervalButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_SETTINGS_REFRESHINTERVAL);
                
            }
        });
        
        highQualityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_SETTINGS_HIGHQUALITY);
                
            }
        });
        
        
        Button redeemButton = (Button) this.findViewById(R.id.redeemGiftCardButton);
        Button helpButton   = (Button) this.findViewById(R.id.helpButton);
        
        redeemButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, RedeemCodeActivity.class);
                startActivity(intent);
            }
        });

        helpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, HelpActivity.class);
                startActivity(intent);
            }
        });
        
        try {
            ComponentName comp = new ComponentName(this, this.getClass());
            PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            TextView version = (TextView) findViewById(R.id.copyrightVersion);
            version.append("  Version " + pinfo.versionName);
        } catch (Exception ex) {
            
        }
        
        Session session = Session.getInstance();
        // Only one of the two buttons gets a click handler here. Trial-eligible users get the
        // trial handler; everyone else gets the subscribe handler.
        if (session.getCurrentUser().canGetMobileTrial()) {
            Button startTrialButton = (Button) this.findViewById(R.id.startFreeTrialButton);
            startTrialButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Session session = Session.getInstance();
                    // Offline taps only show a toast, and no request is sent.
                    if (session.isOffline()) {
                        Toast.makeText(SettingsActivity.this, "You must be online in order to start your trial.", Toast.LENGTH_LONG).show();
                    } else {
                        // The start trial request is asynchronous. The callback switches to the
                        // subscribe button only when the message it receives is the very
                        // START_TRIAL_SUCCESS instance, since the test compares by reference.
                        AndroidSubscriptionMonitor.getInstance().sendStartTrialRequest(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                if (message == AndroidSubscriptionMonitor.START_TRIAL_SUCCESS) {
                                    showSubscribeButton();
                                }
                                // Returns true, so every message is reported as handled, whether
                                // or not it was the success message.
                                return true;
                            }
                        });
                    }
                }
            });
            // The trial button is shown first, and the subscribe button stays hidden until a
            // successful trial start.
            showTrialButton();
        } else {
            final Button subButton = (Button) this.findViewById(R.id.subscribeButton);
            subButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Session session = Session.getInstance();
                    // A subscribe tap while offline shows a toast; otherwise it goes down the
                    // carrier path or the standard path.
                    if (session.isOffline()) {
                        Toast.makeText(SettingsActivity.this, "You must be online in order to subscribe.", Toast.LENGTH_LONG).show();
                    } else {
                        // need to do special stuff if we are Telus:
                        if (CarrierInfoHelper.determineIsCarrier("TELUS")) {
                            doTelusSubscribe();
                        } else {
                            doStandardSubscribe();
                        }
    
                    }
                }
            });
            showSubscribeButton();
        }
        
        
        // Puts the stored preference values into the labels before the screen is first drawn.
        updateValues();
        // Called directly so the connection widgets match the current session state even before
        // the session sends an event.
        this.onSessionReady();
        
        // we care about connected state, so listen for it...
        session.addListener(this);
    }
    
    /**
     * Hides the subscribe button and shows the trial button.
     */
    private void showTrialButton() {
        Button startTrialButton = (Button) this.findViewById(R.id.startFreeTrialButton);
        Button subButton = (Button) this.findViewById(R.id.subscribeButton);
        subButton.setVisibility(View.GONE);
        startTrialButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Shows the subscribe button and hides the trial button; it is also used after a trial starts.
     */
    private void showSubscribeButton() {
        Button startTrialButton = (Button) this.findViewById(R.id.startFreeTrialButton);
        Button subButton = (Button) this.findViewById(R.id.subscribeButton);
        subButton.setVisibility(View.VISIBLE);
        startTrialButton.setVisibility(View.GONE);
    }
    
    /**
     * Refreshes the account text on every resume. With a carrier implementation the refresh waits
     * for its asynchronous callback; without one it runs at once with no carrier information.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        if (CarrierSubscription.hasCarrierImplementation()) {
            CarrierSubscription csub = CarrierSubscription.getCarrierImplementation();
            // The allowMobileUse argument is not used; only the subscription type is passed on,
            // along with a true flag.
            csub.getSubscriptionTypeWithCallback(new CarrierSubscription.Callback() {
                @Override
                public void onSubscriptionTypeAvailable(boolean allowMobileUse, int subscriptionType) {
                    updateSubscriptionText(true, subscriptionType);
                }
            });
        } else {
            updateSubscriptionText(false, -1);
        }
    }
    
    /**
     * Sends the carrier opt-in request behind a blocking progress dialog. The callback shows
     * either the success dialog or the failure dialog, and success also logs in again.
     */
    private void doTelusSubscribe() {
        final Dialog pd = DialogUtils.createProgressDialog(this, 
                getResources().getString(R.string.settings_SubscribeLoading));
        // The progress dialog cannot be cancelled, so it stays up until the server callback
        // dismisses it.
        pd.setCancelable(false);
        pd.show();
        
        // The arguments 1 and true are passed unchanged to
        // CarrierSubscriptionHelper.setCarrierSubscription.
        CarrierSubscriptionHelper.setCarrierSubscription(1, 
                      true, this, new ServerCallback() {
            @Override
            public void serverResponse(Response result) {
                // Dismissed first, so the progress dialog closes on every outcome, including the
                // exception path.
                pd.dismiss();

                // make sure wifi is enabled again once the request has finished
                WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                // Runs before the response is examined, so wifi is turned back on whether the
                // request succeeded or failed.
                wifi.setWifiEnabled(true);
                
                // Any failure in this block, including a non-200 code or an unreadable result,
                // ends in the catch below, which shows the generic failure text.
                try {
                    Log.info(TAG, "setCarrierSubscription completed with HTTP code: " + result.getCode());
                    if (result.getCode() == 200) {
                        Log.info(TAG, "setCarrierSubscription success: " + result.getResult().getAsString("success"));
                        Log.info(TAG, "setCarrierSubscription message: " + result.getResult().getAsString("message"));
                        // A 200 reply can still report failure through its success field; in that
                        // case the server's own message text is shown.
                        if (result.getResult().getAsBoolean("success")) {
                            // log back in with the stored username/password
                            Session session = Session.getInstance();
                            // Logs in again with the stored credentials, so the session picks up
                            // the new subscription.
                            session.logIn(SettingsStore.getUserName(), SettingsStore.getPassword());
                            
                            Button subButton = (Button) findViewById(R.id.subscribeButton);
                            // The subscribe button is hidden at once so the user cannot send a
                            // second opt-in.
                            subButton.setVisibility(View.GONE);
                            
                            showDialog(DIALOG_TELUS_SUBSCRIBE_SUCCESS);

                         } else {
                             // The server message replaces the stored text, and onPrepareDialog
                             // puts it into the cached dialog.
                             telusOptInFailMessage = result.getResult().getAsString("message");
                             showDialog(DIALOG_TELUS_SUBSCRIBE_FAILURE);
                        }
                    } else {
                        // A non-200 response is turned into an exception so that it follows the
                        // same generic failure path as parse errors.
                        throw new Exception("Telus subscribe failed with code " + result.getCode());
                    }
                } catch (Exception e) {
                    Log.error(TAG, "Telus billing failed on settings activity. error " + e);
                    // Falls back to the generic failure string from resources.
                    telusOptInFailMessage = getResources().getString(R.string.settings_TelusSubscribeFailureMessage);
                    showDialog(DIALOG_TELUS_SUBSCRIBE_FAILURE);
                }
            }
        });
    }
    
    /**
     * Opens the subscription URL in a browser. There are three cases: a non-empty cached URL is
     * opened directly, a null URL is looked up first, and a URL that is non-null but empty matches
     * neither branch, so the tap does nothing.
     */
    private void doStandardSubscribe() {
        if (!TextUtils.isEmpty(subscriptionUrl)) {
            Intent subscribeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(subscriptionUrl));
            startActivity(subscribeIntent);
        } else if (subscriptionUrl == null) {
            // The lookup is keyed by the static device id on Session.
            String deviceId = Session.deviceID;
            Log.warning(TAG, "finding subscription URL for device id: " + deviceId);
            
            if (CarrierSubscription.hasCarrierImplementation()) {
                CarrierSubscription carrier = CarrierSubscription.getCarrierImplementation();
                // The carrier's URL is cached and opened without the emptiness check used above.
                subscriptionUrl = carrier.getSubscriptionUrl();
                Intent subscribeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(subscriptionUrl));
                startActivity(subscribeIntent);
            } else {
                // The server lookup is asynchronous, and the browser opens only from inside the
                // callback.
                Server.getInstance().getSubscriptionUrl(
                        deviceId,   // deviceID
                        new ServerCallback() {
                            @Override
                            public void serverResponse(Response result) {
                                try {
                                    if (result.getCode() == 200) {
                                        // The URL is the first string of the result's array, read
                                        // with an empty key. It is cached, so later taps open it
                                        // directly.
                                        subscriptionUrl = result.getResult().getAsArray("").getString(0);
                                        
                                        Intent subscribeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(subscriptionUrl));
                                        startActivity(subscribeIntent);
                                    } else {
                                        // A non-200 code and any exception while parsing both show
                                        // the same retry toast. subscriptionUrl then stays null,
                                        // so the next tap tries again.
                                        Toast.makeText(SettingsActivity.this, "Network error, please try again momentarily.", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(SettingsActivity.this, "Network error, please try again momentarily.", Toast.LENGTH_LONG).show();
                                    Log.error(TAG, "exception getting subscription URL", e);
                                }
                            }
                        }
                );
            }
        }
    }
    
    /**
     * Sets the account label and the subscribe button to match the current user's subscription
     * type, billed type, trial or comp end date, and any carrier subscription type. The
     * carrierSubscription flag and carrierSubType count only when deciding whether the account is
     * unlimited.
     */
    private void updateSubscriptionText(boolean carrierSubscription, int carrierSubType) {
        Session session = Session.getInstance();
        Button subButton = (Button) this.findViewById(R.id.subscribeButton);
        int upgradeStringId = R.string.settings_UpgradeButtonLabel;
        TextView telusSubHelpText = (TextView) findViewById(R.id.settingsTelusSubHelp);
        // The carrier help text is always set, but it is made visible only on the carrier branch
        // below. On that branch the button label and the upgrade label also change.
        telusSubHelpText.setText(getResources().getString(R.string.settings_TelusSubscribeHelp));
        if (CarrierInfoHelper.determineIsCarrier("TELUS")) {
            telusSubHelpText.setVisibility(View.VISIBLE);
            subButton.setText(getResources().getString(R.string.settings_TelusSubscribeButtonLabel));
            upgradeStringId = R.string.settings_TelusUpgrageButtonLabel;
        }
        
        // The comp end date, when present, replaces the trial end date for the checks below, and
        // hasComp records that the replacement happened.
        Date endDate = session.getCurrentUser().getTrialEndDate();
        long nowTime = (new Date()).getTime();
        
        boolean hasComp = false;
        if (session.getCurrentUser().getCompEndDate() != null) {
            endDate = session.getCurrentUser().getCompEndDate();
            hasComp = true;
        }
        
        Log.info(TAG, "Subscription type: " + session.getCurrentUser().getSubscriptionType());
        Log.info(TAG, "Subscription expiration: " + endDate);
        
        TextView accountType = (TextView) this.findViewById(R.id.accountLabel);
        // setText resets the label before the appends below, so repeated calls from onResume and
        // onSessionReady do not pile up text.
        accountType.setText(getResources().getString(R.string.settings_AccountLabel));

        // The account counts as unlimited only when the subscription type is 2 and there is no end
        // date, or there is a comp, or the carrier reports unlimited. A type 2 user with a trial
        // end date, no comp and no carrier unlimited falls through to the trial countdown branch
        // below.
        if (session.getCurrentUser().getSubscriptionType() == 2 &&
               (endDate == null || hasComp || ( carrierSubscription && carrierSubType == CarrierSubscription.CARRIER_SUBSCRIPTION_UNLIMITED))) {
            
            accountType.append(" " + getResources().getString(R.string.settings_AccountUnlimited));
            
            if (hasComp) {
                TextView compRemainingLabel = (TextView) this.findViewById(R.id.compRemainingLabel);
                compRemainingLabel.setVisibility(View.VISIBLE);
                // The comp date is read again from the user instead of reusing endDate; the two
                // hold the same value whenever hasComp is true.
                long endTime = session.getCurrentUser().getCompEndDate().getTime();
                
                String compRemainingText;
                
                // Expiry is checked first, and only for positive times that are already past. An
                // end time of 0 goes on to the today, tomorrow and day count checks.
                if (endTime > 0 && endTime < nowTime) {
                    compRemainingText = getResources().getString(R.string.settings_AccountCompExpired);
                } else if (DateHelper.isToday(endTime)) {
                    compRemainingText = getResources().getString(R.string.settings_AccountCompDayToday);
                } else if (DateHelper.isTomorrow(endTime)) {
                    compRemainingText = getResources().getString(R.string.settings_AccountCompDay1);
                } else {
                    // Whole days, rounded down. For example, an end 3.5 days away is 302400000 ms,
                    // and dividing by 86400000 gives 3.
                    long daysLeft = (endTime - nowTime) / 86400000L;
                    
                    // The count is substituted by a plain text replace of "%s", not by format.
                    compRemainingText = getResources().getString(R.string.settings_AccountCompDays).replace("%s", 
                            (new Long(daysLeft)).toString());
                }
                compRemainingLabel.setText(compRemainingText);
            }
          
            // Already billed for unlimited -- do not allow subscribe
            if (session.getCurrentUser().getBilledSubscriptionType() == 2) {
                // Billed type 2 hides both the subscribe button and the help text; billed type 1
                // keeps the button but changes it to the upgrade label.
                subButton.setVisibility(View.GONE);
                telusSubHelpText.setVisibility(View.GONE);
            } else if (session.getCurrentUser().getBilledSubscriptionType() == 1) {
                subButton.setText(getResources().getString(upgradeStringId));
            }
        } else if (session.getCurrentUser().getSubscriptionType() == 1) {
            
            // Type 1 accounts get the web label and always see the upgrade wording on the button.
            accountType.append(" " + getResources().getString(R.string.settings_AccountWeb));
           
            subButton.setText(getResources().getString(upgradeStringId));
            
        } else if(endDate != null){
            // Uses the same expired, today, tomorrow and day count rules as the comp countdown
            // above, but appends the trial strings.
            long endTime = endDate.getTime();
            if (endTime > 0 && endTime < nowTime) {
                accountType.append(" " + getResources().getString(R.string.settings_AccountTrialExpired));
            } else if (DateHelper.isToday(endTime)) {
                accountType.append(" " + getResources().getString(R.string.settings_AccountTrialDayToday));
            } else if (DateHelper.isTomorrow(endTime)) {
                accountType.append(" " + getResources().getString(R.string.settings_AccountTrialDay1));
            } else {
                // For example, an end date 10 days and 5 hours ahead gives (10 * 86400000 +
                // 18000000) / 86400000 = 10.
                long daysLeft = (endTime - nowTime) / 86400000L;
                String type = getResources().getString(R.string.settings_AccountTrialDays).replace("%s", 
                                (new Long(daysLeft)).toString());
                accountType.append(" " + type);
            }
        } else {
            // Reached when the user is neither unlimited nor type 1 and has no end date. The
            // session state and a stack trace are logged, and a debug log is sent, but the label
            // keeps only the account prefix.
            Log.error(TAG, "User is not unlimited or web, but somehow has no end date.  Subscription type: "
                    + session.getCurrentUser().getSubscriptionType());
            Log.error(TAG, "Session connecting? " + session.isConnecting()
                    + " -- logged in? " + session.isLoggedIn()
                    + " -- offline? " + session.isOffline());
            Log.error(TAG, "Stack trace: ", new Exception());
            RdioExceptionHandler.sendDebugLog("SUBSCRIPTION CRASH IN SETTINGS");
        }
    }
    
    /**
     * Reads the three preferences and sets their labels. A missing key gets a default, and a
     * stored value that matches no case leaves that label unchanged.
     */
    private void updateValues() {
        // With no saved value, background sync is shown as SYNC_AUTO.
        int bkgMode = prefs.getInt(PREF_BKG_SYNC, SYNC_AUTO);
        
        switch (bkgMode) {
            // While sync is disabled, the refresh interval row gets the disabled styles. The other
            // two modes put back the normal styles, so switching in either direction redraws
            // correctly.
            case SYNC_DISABLED:
                backgroundSyncLabel.setText(R.string.settings_BackgroundSyncDisabled);
                refreshIntervalTitle.setTextAppearance(this, R.style.PreferenceListTitleDisabled);
                refreshIntervalLabel.setTextAppearance(this, R.style.PreferenceListValueDisabled);
                break;
            case SYNC_WIFIONLY:
                backgroundSyncLabel.setText(R.string.settings_BackgroundSyncWifiOnly);
                refreshIntervalTitle.setTextAppearance(this, R.style.PreferenceListTitle);
                refreshIntervalLabel.setTextAppearance(this, R.style.PreferenceListValue);
                break;
            case SYNC_AUTO:
                backgroundSyncLabel.setText(R.string.settings_BackgroundSyncAlways);
                refreshIntervalTitle.setTextAppearance(this, R.style.PreferenceListTitle);
                refreshIntervalLabel.setTextAppearance(this, R.style.PreferenceListValue);
                break;
            
        }
        
        // Defaults to REFRESH_120 when the key has never been written.
        int refreshInterval = prefs.getInt(PREF_REFRESH_INTERVAL, REFRESH_120);
        
        switch (refreshInterval) {
            case REFRESH_0:
                refreshIntervalLabel.setText(R.string.settings_SyncInterval0);
                break;
            case REFRESH_15:
                refreshIntervalLabel.setText(R.string.settings_SyncInterval15);
                break;
            case REFRESH_30:
                refreshIntervalLabel.setText(R.string.settings_SyncInterval30);
                break;
            case REFRESH_60:
                refreshIntervalLabel.setText(R.string.settings_SyncInterval60);
                break;
            case REFRESH_120:
                refreshIntervalLabel.setText(R.string.settings_SyncInterval120);
                break;
            case REFRESH_480:
                refreshIntervalLabel.setText(R.string.settings_SyncInterval480);
                break;
        
        }
        
        // Quality defaults to HQ_OFF when unset.
        int qualitySetting = prefs.getInt(PREF_HIGH_QUALITY_STREAM, HQ_OFF);
        
        switch (qualitySetting) {
            case HQ_OFF:
                highQualityLabel.setText(R.string.settings_QualityDisabled);
                break;
            case HQ_WIFI:
                highQualityLabel.setText(R.string.settings_QualityWifiOnly);
                break;
            case HQ_ON:
                highQualityLabel.setText(R.string.settings_QualityAlways);
                break;
        }
    }
    

    ///////////////////////////////////////////////////////////////
    //////  Session Listener implementation
    ///////////////////////////////////////////////////////////////

    @Override
    public void onSessionConnecting() {
        // Shows the logging-in state: offline icon, flipper child 0, action child 1, and the
        // online button disabled so it cannot be pressed mid-connection.
        connectedText.setText(R.string.settings_LoggingInLabel);
        connectedIndicator.setImageDrawable(getResources().getDrawable(R.drawable.indicator_offline));
        connectedStateFlipper.setDisplayedChild(0);
        
        connectedAction.setDisplayedChild(1);
        onlineButton.setEnabled(false);
    }


    /**
     * Errors change nothing here; the screen keeps its last drawn state.
     */
    @Override
    public void onSessionError(Exception error) {
        // nothing to do here
    }


    /**
     * Redraws the connection widgets from the session. When online, it also starts the
     * subscription URL lookup if it has not run yet.
     */
    @Override
    public void onSessionReady() {
        Session session = Session.getInstance();
        if (session.isOffline()) {
            connectedText.setText(R.string.settings_OfflineLabel);
            connectedIndicator.setImageDrawable(getResources().getDrawable(R.drawable.indicator_offline));
            onlineButton.setEnabled(true);
            // Manual offline shows action child 1 in flipper child 0. Offline for any other reason
            // shows action child 2 and flipper child 1.
            if (session.getManualOffline()) {
                connectedAction.setDisplayedChild(1);
                connectedStateFlipper.setDisplayedChild(0);
            } else {
                connectedAction.setDisplayedChild(2);
                connectedStateFlipper.setDisplayedChild(1);
            }
        } else {
            // The online state always uses action child 0 in flipper child 0.
            connectedText.setText(R.string.settings_OnlineLabel);
            connectedIndicator.setImageDrawable(getResources().getDrawable(R.drawable.indicator_online));
            connectedAction.setDisplayedChild(0);
            connectedStateFlipper.setDisplayedChild(0);
            
            // Fetched only while online and only once, since any non-null value stops later
            // lookups. doStandardSubscribe also checks for null, so it does not repeat this work.
            if (subscriptionUrl == null) {
                String deviceId = Session.deviceID;
                Log.warning(TAG, "finding subscription URL for device id: " + deviceId);
                
                // A carrier implementation supplies the URL synchronously; otherwise the server is
                // asked and the field is filled in later by the callback.
                if (CarrierSubscription.hasCarrierImplementation()) {
                    CarrierSubscription carrier = CarrierSubscription.getCarrierImplementation();
                    subscriptionUrl = carrier.getSubscriptionUrl();
                } else {
                    Server.getInstance().getSubscriptionUrl(
                            deviceId,	// deviceID
                            new ServerCallback() {
                                @Override
                                public void serverResponse(Response result) {
                                    try {
                                        if (result.getCode() == 200) {
                                            // Only a 200 response stores the URL; failures are
                                            // logged and leave the field null, so the next
                                            // onSessionReady tries again.
                                            subscriptionUrl = result.getResult().getAsArray("").getString(0);
                                            Log.info(TAG, "subscription URL: " + subscriptionUrl);
                                        }
                                    } catch (Exception e) {
                                        Log.error(TAG, "exception getting subscription URL", e);
                                    }
                                }
                            }
                    );
                }
            }
        }
        
        Log.info(TAG, "connected state: " + connectedStateFlipper.getDisplayedChild());
        
        // On the carrier device, every session change also refreshes the account text, without
        // carrier subscription information.
        if (CarrierInfoHelper.determineIsCarrier("TELUS")) {
            updateSubscriptionText(false, -1);
        }
    }
    
    /**
     * Returning false tells the base activity not to show its offline indicator, since this screen
     * reports connection state itself through connectedIndicator and the flippers.
     */
    @Override
    protected boolean showOfflineIndicator() {
        return false;
    }


    /**
     * Returning false means Android shows no options menu for this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
    
    /**
     * Reports every item as handled without doing anything with it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
}
