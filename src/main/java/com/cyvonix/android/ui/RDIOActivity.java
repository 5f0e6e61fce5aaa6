/*
 * Base screen for the app's activities. Each lifecycle step logs to the trace log, sets the
 * application's foreground and screen flags, hands the subscription monitor its context and, where
 * the platform allows, registers the media-button receiver. As a session listener it shows a login
 * spinner or an offline indicator to match the session's state. As a player listener it raises a
 * blocking dialog when playback moves to another device. It also builds the shared options menu
 * and dialogs, passes sign-out results back up the activity stack, and can resume a remembered
 * paused track once the session is ready.
 */
package com.cyvonix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvonix.android.RDIOApplication;
import com.cyvonix.android.RdioExceptionHandler;
import com.cyvonix.android.player.RemoteControlReceiver;
import com.cyvonix.android.services.PlayerService;
import com.cyvonix.android.utils.AndroidSubscriptionMonitor;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.local.OfflineStore;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses inherit the menu, dialogs and indicators, and tune them through the protected hooks
 * showOfflineIndicator and shouldCheckPlayingElsewhere.
 */
public class RDIOActivity extends Activity implements Session.SessionListener {

	/**
	 * These item ids double as menu positions, because onCreateOptionsMenu adds the items in id
	 * order; onPrepareOptionsMenu depends on that when it calls getItem(MENU_SUBMITLOG).
	 */
	protected static final int MENU_HOME = 0;
	protected static final int MENU_SETTINGS = 1;
	protected static final int MENU_SYNC = 2;
	protected static final int MENU_SEARCH = 3;
	protected static final int MENU_SUBMITLOG = 4;
	protected static final String RDIO_ACTION_STANDARD_SUBSCRIBE = "RDIO_ACTION_STANDARD_SUBSCRIBE";
	protected static final int REQUEST_SIGNIN = 20;
	protected static final int REQUEST_SETTINGS = 21;
	/**
	 * onActivityResult treats this code and RESULT_SIGNIN_CANCELLED alike: it finishes the
	 * activity and hands RESULT_SIGNOUT to its own caller.
	 */
	protected static final int RESULT_SIGNOUT = 100;
	protected static final int RESULT_SIGNIN_CANCELLED = 101;
	private static final int DIALOG_RDIO_OFFLINE = 10;
	public static final int DIALOG_RDIO_SUBSCRIPTION = 11;
	public static final int DIALOG_RDIO_DEBUG_LOG = 12;
	private static final int DIALOG_RDIO_NOWPLAYING_ELSEWHERE = 20;
	/**
	 * Sits above every dialog id declared in this class.
	 */
	protected static final int DIALOG_PRIVATE_BASE = 100;

	public static final int REQUEST_GENERIC = 10;
	public static final int REQUEST_NOWPLAYING = 15;
	protected static final int REQUEST_EULA = 22;
	protected static final int RESULT_EULA_REJECTED = 102;
	protected static final int RESULT_EULA_ACCEPTED = 103;
	protected static final int RESULT_ACCOUNT_CREATED = 104;

	protected static final int RESULT_ACCOUNT_CREATED_TELUS_FAILED = 105;
	protected static final int RESULT_ACCOUNT_CREATED_TELUS_SUCCESS = 106;

	protected static final String TELUS_BILLING_FAILURE_MESSAGE_KEY = "TELUS_BILLING_FAILURE_MESSAGE_KEY";

	private static final String TAG = "RDIOActivity";

	/**
	 * Static, so every instance shares it. It is assigned only in onCreate when
	 * showOfflineIndicator() is true, and updateOfflineState and the offline dialog read it.
	 */
	private static Session session;
	private View offlineIndicator;
	private View loginIndicator;

	/**
	 * Written by the player listener just before the playing-elsewhere dialog is shown. It is read
	 * when that dialog is built and again when its button is pressed.
	 */
	private boolean logoutOnPlayingElsewhere;
	private SearchRequestHandler searchRequestHandler;

	/**
	 * Counts menu preparations since the menu was last created; onCreateOptionsMenu resets it to
	 * zero.
	 */
	private int logEasterEggCount = 0;
	private AudioManager audioManager;
	private ComponentName remoteControlResponder;
	/**
	 * Looked up by reflection in the static initializer. While either stays null, the matching
	 * register or unregister call does nothing.
	 */
	private static Method registerMediaButtonEventReceiver;
	private static Method unregisterMediaButtonEventReceiver;

	static {
		// Runs once per class load, before any instance exists, so priorityHack is settled before
		// onCreate reads it.
		initializeRemoteControlRegistrationMethods();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchRequestHandler = new SearchRequestHandler(this);
		RdioExceptionHandler.addActivityToTracelog(getLocalClassName() + " -- created");
		// Must be created before onPause, onDestroy or trackDialog run, because they synchronize
		// on this map and synchronizing on null throws NullPointerException.
		this.childDialogs = new HashMap<Integer,Dialog>();
		if (showOfflineIndicator()) {
		    Log.info(TAG, "Offline indicator is true");
		    session = Session.getInstance();
	        session.addListener(this);
	        // Both indicator views must already be in the content view by this point. Otherwise
	        // findViewById returns null and the listener calls below throw.
	        offlineIndicator = findViewById(R.id.offlineStatusButton);
	        offlineIndicator.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		showOfflineDialog();
	        	}
	        });

	        loginIndicator = findViewById(R.id.loginSpinner);
	        loginIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(RDIOActivity.this, "Logging into Rdio, please wait a moment..", Toast.LENGTH_SHORT).show();
                }
            });

	        // Brings the spinner and the offline indicator in line with the session's state at
	        // creation, before any listener callback arrives.
	        updateOfflineState();
	    }

		// priorityHack is false only when the static initializer found both AudioManager methods,
		// so the receiver is registered only on platforms that have them.
		if (!RemoteControlReceiver.priorityHack) {
			audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			remoteControlResponder = new ComponentName(getPackageName(),
					RemoteControlReceiver.class.getName());
			// Registered here and again in every onResume; onPause unregisters it each time.
			registerRemoteControl();
		}

		Session.getInstance().addListener(this);

		if (shouldCheckPlayingElsewhere()) {
			// Only the playingElsewhere callback of this listener does anything; onDestroy removes
			// it whether or not it was added here.
			RDIOPlayer.getPlayer().addListener(this.playerListener);
		}
	}

	/**
	 * Subclasses return false to stop the playing-elsewhere dialog from appearing on their screen.
	 */
	protected boolean shouldCheckPlayingElsewhere() {
		return true;
	}

	public boolean onSearchRequested() {
	    return searchRequestHandler.onSearchRequested();
	}

	/**
	 * When a subclass returns false, the session field is not set here, the indicator views are
	 * never looked up, and updateOfflineState returns at once.
	 */
	protected boolean showOfflineIndicator() {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		RdioExceptionHandler.addActivityToTracelog(getLocalClassName() + " -- resumed");
		RDIOApplication.getInstance().setForeground(true);
		RDIOApplication.isScreenOn = true;
		// Paired with setContext(null) in onPause, so the monitor holds a context only while this
		// activity is in the foreground.
		AndroidSubscriptionMonitor.getInstance().setContext(this);

		if (!RemoteControlReceiver.priorityHack) {
			registerRemoteControl();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	    // Dismisses every tracked dialog that is still showing so none outlives the activity's
	    // window, then clears the map so it holds no stale dialogs.
	    synchronized (this.childDialogs) {
	        for (Map.Entry<Integer, Dialog> pair : this.childDialogs.entrySet()) {
	            Dialog dialog = pair.getValue();
	            if (null != dialog && dialog.isShowing()) {
	                dialog.dismiss();
	            }
	        }
	        this.childDialogs.clear();
	    }
		RdioExceptionHandler.addActivityToTracelog(getLocalClassName() + " -- paused");
		RDIOApplication.getInstance().setForeground(false);
		AndroidSubscriptionMonitor.getInstance().setContext(null);
		if (!RemoteControlReceiver.priorityHack) {
			unregisterRemoteControl();
		}
	}

    /**
     * Filled only through trackDialog. Only the dialogs recorded here are dismissed in onPause and
     * onDestroy.
     */
    private HashMap<Integer, Dialog> childDialogs = null;

    /**
     * Putting a second dialog under the same id replaces the first, so only the newer one is
     * dismissed later.
     */
    public void trackDialog(final int dlgId, final Dialog dlg) {
        synchronized (this.childDialogs) {
            this.childDialogs.put(dlgId, dlg);
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		RdioExceptionHandler.addActivityToTracelog(getLocalClassName() + " -- destroyed");
		synchronized (this.childDialogs) {
			for (Map.Entry<Integer, Dialog> pair : this.childDialogs.entrySet()) {
				Dialog dialog = pair.getValue();
				if (null != dialog && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			this.childDialogs.clear();
		}
		if (showOfflineIndicator()) {
			// Drops the click listener, an inner class that holds this activity, before the static
			// session lets go of this listener.
			offlineIndicator.setOnClickListener(null);
			session.removeListener(this);
		}
		Session.getInstance().removeListener(this);
		RDIOPlayer.getPlayer().removeListener(this.playerListener);
	}

	/* SessionListener */
	@Override
	public void onSessionConnecting() {
		Log.info(TAG, "Session Connecting");
		updateOfflineState();
	}

	@Override
	public void onSessionError(Exception e) {
		Log.error(TAG, "Session error! ", e);
		// A rejected email or password means the stored credentials no longer work, so the user is
		// sent to sign in again.
		if (e instanceof Session.SessionEmailOrPasswordException) {
		    // key is wrong, force login
		    showSignin();
		}
        updateOfflineState();
	}

	@Override
	public void onSessionReady() {
		// A ready session with no user key cannot act for the user, so sign-in takes priority over
		// refreshing the indicators.
		if (Session.getInstance().getUserKey() == null) {
		    Log.info(TAG, "Offline, with no user key... going to sign in page.");
		    showSignin();
		} else {
			Log.info(TAG, "Session ready, updating offline state");
		    updateOfflineState();
		}
	}

	protected void showSignin() {
		// if we don't have a user key, sign in first.
	    Intent i = new Intent(this, SigninActivity.class).addFlags(
	                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
	                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
	                                );
	    // SINGLE_TOP with REORDER_TO_FRONT brings an existing SigninActivity forward rather than
	    // stacking a new copy. Its result comes back through onActivityResult.
	    startActivityForResult(i, REQUEST_SIGNIN);
	}

	/* Global Menu Bits */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(0, MENU_HOME, 0, getResources().getString(R.string.menu_Home)).setIcon(R.drawable.icn_dashboard);
	    menu.add(0, MENU_SETTINGS, 0, getResources().getString(R.string.menu_Settings)).setIcon(R.drawable.icn_settings);
	    menu.add(0, MENU_SYNC, 0, getResources().getString(R.string.menu_Sync)).setIcon(R.drawable.icn_sync);
	    menu.add(0, MENU_SEARCH, 0, getResources().getString(R.string.menu_Search)).setIcon(android.R.drawable.ic_menu_search);
	    MenuItem sendLog = menu.add(0, MENU_SUBMITLOG, 0, getResources().getString(R.string.menu_SendLog));
	    sendLog.setIcon(android.R.drawable.ic_menu_upload);
	    // Starts hidden; onPrepareOptionsMenu reveals it after repeated openings of the menu.
	    sendLog.setVisible(false);
	    logEasterEggCount = 0;
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Called each time the menu is about to show. The count reaches 6 on the sixth
		// preparation, and 6 > 5 reveals the send-log item from then on. Returning true lets the
		// menu display.
		logEasterEggCount++;
		if(logEasterEggCount > 5)
		{
			MenuItem sendLog = menu.getItem(MENU_SUBMITLOG);
			sendLog.setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Intent i = null;
	    switch (item.getItemId()) {
	    case MENU_HOME:
	        i = new Intent(this, HomeActivity.class);
            // clear top to remove any pushed activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivityForResult(i, REQUEST_GENERIC);
	        break;
	    case MENU_SETTINGS:
	        i = new Intent(this, SettingsActivity.class);
            // CLEAR_WHEN_TASK_RESET drops the settings screen if the task is later reset from the
            // launcher.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	        startActivityForResult(i, REQUEST_SETTINGS);
	        break;
	    case MENU_SYNC:
	        i = new Intent(this, SyncActivity.class);
	        startActivityForResult(i, REQUEST_GENERIC);
	        break;
	    case MENU_SEARCH:
	    	// Goes through the same handler as the hardware search key, so both paths act alike.
	    	onSearchRequested();
	        break;
	    case MENU_SUBMITLOG:
	    	showDialog(DIALOG_RDIO_DEBUG_LOG);
	    	break;
	    default:
	        // Do nothing.
	    }
	    // Returns true for every id, including unknown ones, so an unmatched item still counts as
	    // handled.
	    return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // User signed out, bubble the event up the chain
	    if (resultCode == RESULT_SIGNOUT || resultCode == RESULT_SIGNIN_CANCELLED) {
	        Log.warning(TAG, "User signed out, propogating");
	        setResult(RESULT_SIGNOUT);
	        finish();
	        return;
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	protected void showOfflineDialog() {
	    // Shown through the managed-dialog API, which builds the dialog in onCreateDialog under
	    // this id.
	    showDialog(DIALOG_RDIO_OFFLINE);
	}

	/**
	 * Has three visible outcomes: spinner only while connecting, offline indicator only while
	 * offline, and neither once online. Each fade is started before the view is set to GONE, and
	 * views already in the target state are left alone, which keeps animations from restarting on
	 * repeated calls.
	 */
	protected void updateOfflineState() {
	    if (!showOfflineIndicator()) {
	        return;
	    }

	    // We're in the middle of connecting, display the loading indicator.
	    if (session.isConnecting()) {
	        // Repeated connecting callbacks stop here, so the fade-in does not replay while the
	        // spinner is up.
	        if (loginIndicator.getVisibility() == View.VISIBLE) {
	            Log.info(TAG, "Login spinner is already visible, returning..");
	            return;
	        }

	        Log.info(TAG, "Session connecting, showing login spinner");
	        loginIndicator.setVisibility(View.VISIBLE);
	        loginIndicator.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
	        offlineIndicator.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            offlineIndicator.setVisibility(View.GONE);
	        return;
	    } else {
    	    // Turn off the loading indicator
    	    if (loginIndicator.getVisibility() == View.VISIBLE) {
                loginIndicator.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                loginIndicator.setVisibility(View.GONE);
    	    }
	    }

	    // Reached only when the session is not connecting, after the spinner has been hidden.
	    if (session.isOffline()) {
	        if (offlineIndicator.getVisibility() != View.VISIBLE) {
	            Log.info(TAG, "Showing offline indicator");
	            offlineIndicator.setVisibility(View.VISIBLE);
	            offlineIndicator.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
	        }
	    } else {
	        if (offlineIndicator.getVisibility() != View.GONE) {
	            Log.info(TAG, "Hiding offline indicator");
              offlineIndicator.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
	            offlineIndicator.setVisibility(View.GONE);
	        }
	    }
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                // The search key does nothing while offline. Returning true consumes the event so
                // the default handling does not run.
                if (Session.getInstance().isOffline()) {
                    Log.warning(TAG, "Temporarily disabled offline search.");
                    return true;
                }
                // else fall through
            default:
                return super.onKeyDown(keyCode, event);

        }
    }

	/**
	 * Finds the two AudioManager methods by reflection. If either lookup throws
	 * NoSuchMethodException, priorityHack is left unchanged and the class keeps whatever method
	 * was found before the failure.
	 */
	private static void initializeRemoteControlRegistrationMethods() {
		try {
			if (registerMediaButtonEventReceiver == null) {
				registerMediaButtonEventReceiver = AudioManager.class
						.getMethod("registerMediaButtonEventReceiver",
								new Class[] { ComponentName.class });
			}
			if (unregisterMediaButtonEventReceiver == null) {
				unregisterMediaButtonEventReceiver = AudioManager.class
						.getMethod("unregisterMediaButtonEventReceiver",
								new Class[] { ComponentName.class });
			}
			/* success, this device will take advantage of better remote */
			RemoteControlReceiver.priorityHack = false;
		} catch (NoSuchMethodException e) {
			/* failure, must be older device */
		}
	}

	/**
	 * Uses audioManager and remoteControlResponder, which onCreate sets only when priorityHack is
	 * false. Any exception from invoke is swallowed, so a failed registration goes unnoticed.
	 */
	public void registerRemoteControl() {
		try {
			if (registerMediaButtonEventReceiver != null) {
				registerMediaButtonEventReceiver.invoke(audioManager,
						remoteControlResponder);
				Log.info(TAG, "Registered remote control receiver");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Mirrors registerRemoteControl with the same fields. It is silent when the method is missing
	 * or the call throws.
	 */
	public void unregisterRemoteControl() {
		try {
			if (unregisterMediaButtonEventReceiver != null) {
				unregisterMediaButtonEventReceiver.invoke(audioManager,
						remoteControlResponder);
				Log.info(TAG, "Unregistered remote control receiver");
			}
		} catch (Exception e) {
		}
	}

    /**
     * Reports true only when the supplicant state is ASSOCIATED or COMPLETED. It returns false
     * when there is no connection info or for any other state, such as SCANNING.
     */
    protected boolean connectedToWifi() {
        // check if we're on wifi
        WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
        WifiInfo winfo = wifi.getConnectionInfo();
        if (winfo != null) {
            SupplicantState supState = winfo.getSupplicantState();
            if (supState == SupplicantState.ASSOCIATED ||
                    supState == SupplicantState.COMPLETED) {
                return true;
            }
        }
        return false;
    }

    protected RDIOPlayer.Listener playerListener = new RDIOPlayer.Listener() {

        @Override
        public void playerStateChanged(final int state) {
            // no-op
        }

        @Override
        public void playerSourceChanged(final SongSourceModel source) {
            // no-op
        }

        @Override
        public void playerSongChanged(final Song track) {
            // no-op
        }

        @Override
        public void playerIsBuffering(final boolean isBuffering) {
            // no-op
        }

        @Override
        public void playbackProgressChanged(final int positionSeconds, final int total, final int percent, final int bufferingPercent) {
            // no-op
        }

        @Override
        public void playerPlayingElsewhere(final boolean logoutOnPlayingElsewhere) {
            // Turns manual sync off before warning the user that playback has moved to another
            // device.
            OfflineStore.getInstance().setManualSync(false);
            // The field must be set before showDialog, because onCreateDialog reads it to choose
            // the title and text. A managed dialog is built once per id, so later calls reuse that
            // first text, while the button handler reads the field each time it is pressed.
            RDIOActivity.this.logoutOnPlayingElsewhere = logoutOnPlayingElsewhere;
            Log.error(TAG, "RDIOActivity spawning now playing elsewhere dialog from: " + getClass().getSimpleName());
            showDialog(DIALOG_RDIO_NOWPLAYING_ELSEWHERE);
        }

    };

    /**
     * Builds the dialogs this class owns. Any other id goes to the superclass.
     */
    protected Dialog onCreateDialog(int id) {
	    switch (id) {
	        case DIALOG_RDIO_DEBUG_LOG: {
	        	AlertDialog debugDialog = new AlertDialog.Builder(this).create();
	        	debugDialog.setTitle("Debug Log");
	        	debugDialog.setMessage("Please briefly describe the problem you encountered.");

	        	// The text field is final so the Submit handler can read whatever the user typed.
	        	final EditText description = new EditText(RDIOActivity.this);
	        	debugDialog.setView(description);

	        	debugDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new Dialog.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			dialog.dismiss();
	        		}
	        	});

	        	debugDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Submit", new Dialog.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			dialog.dismiss();
	        			description.clearComposingText();
	        			// sendDebugLog reports whether the log was sent. The failure toast tells
	        			// the user it will be sent at the next startup.
	        			if(RdioExceptionHandler.sendDebugLog("Debug Log\n\nDescription: " + description.getText().toString()))
	        				Toast.makeText(RDIOActivity.this, "Debug log submitted successfully", Toast.LENGTH_LONG).show();
	        			else
	        				Toast.makeText(RDIOActivity.this, "Unable to submit debug log, log was written out and will be submitted upon next application startup.", Toast.LENGTH_LONG).show();
	        		}
	        	});

	        	return debugDialog;
	        }

	        case DIALOG_RDIO_OFFLINE: {
	            // noNetwork stays true unless some interface is connected or connecting, so an
	            // empty network list also counts as no network.
	            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	            NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
	            boolean noNetwork = true;
	            for (NetworkInfo info : allNetworkInfo) {
	                if (info.isConnectedOrConnecting()) {
	                    noNetwork = false;
	                    break;
	                }
	            }
	            AlertDialog offlineDialog = new AlertDialog.Builder(this).create();
	            offlineDialog.setTitle(getText(R.string.offlineDialog_Title));
	            // With no network, going online cannot work, so the dialog offers only a dismiss
	            // button.
	            if (noNetwork) {
	                offlineDialog.setMessage(getText(R.string.offlineDialog_NoNetworkText));
	                offlineDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.offlineDialog_NoNetworkButtonLabel), new Dialog.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	            }
	            else {
	                offlineDialog.setMessage(getText(R.string.offlineDialog_Text));
	                offlineDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.offlineDialog_ButtonOnlineLabel),  new Dialog.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();

	                        String username = SettingsStore.getUserName();
	                        String password = SettingsStore.getPassword();

	                        // Three cases. If the user chose offline manually, clearing that flag
	                        // is enough. If the saved username or password is null or empty, the
	                        // user is sent to sign in. Otherwise the client logs in again with the
	                        // saved credentials; for example, a saved name with an empty password
	                        // goes to sign-in.
	                        if (session.getManualOffline()) {
	                            session.setManualOffline(false);
	                        }
	                        else if (username == null || password == null ||
	                                username.length() <= 0 || password.length() <= 0) {
	                            showSignin();
	                            return;
	                        }
	                        else {
	                            session.logIn(username, password);
	                        }
	                    }
	                });
	                offlineDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.offlineDialog_ButtonOfflineLabel),  new Dialog.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	            }
	            return offlineDialog;
	        }

	        case DIALOG_RDIO_NOWPLAYING_ELSEWHERE:
	            AlertDialog playingElsewhereDialog = new AlertDialog.Builder(this).create();
	            if (logoutOnPlayingElsewhere) {
	                playingElsewhereDialog.setTitle(getText(R.string.playingElsewhereLogoutDialog_Title));
	                playingElsewhereDialog.setMessage(getText(R.string.playingElsewhereLogoutDialog_Text));
	            }
	            else {
	                playingElsewhereDialog.setTitle(getText(R.string.playingElsewhereDialog_Title));
	                playingElsewhereDialog.setMessage(getText(R.string.playingElsewhereDialog_Text));
	            }
	            // Not cancelable, so the back key cannot close it; only the button can.
	            playingElsewhereDialog.setCancelable(false);
	            playingElsewhereDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.playingElsewhereDialog_ButtonLabel), new Dialog.OnClickListener() {
	                @Override
	                public void onClick(final DialogInterface dialog, final int which) {
	                    dialog.dismiss();
	                    // Reads the field when pressed, so the sign-in screen opens only when the
	                    // latest playing-elsewhere event asked for logout.
	                    if (logoutOnPlayingElsewhere) {
	                        Intent i = new Intent(RDIOActivity.this, SigninActivity.class).addFlags(
	                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
	                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
	                            );
	                        // Passed to SigninActivity as a boolean extra under this key.
	                        i.putExtra("com.cyvonix.android.ui.SigninActivity.signin_directly", true);
	                        startActivityForResult(i, REQUEST_SIGNIN);
	                    }
	                }
	            });
	            return playingElsewhereDialog;

	        default:
	            return super.onCreateDialog(id);
	    }
	}

    /**
     * Returns true when both a saved source key and a saved track key exist, and false otherwise
     * without touching the player. A missing position starts from 0. If the session is neither
     * logged in nor offline, loading waits for the session to become ready; otherwise it loads at
     * once.
     */
    protected boolean loadPausedTrack() {
        final String sourceKey = SettingsStore.get("rdio.player.paused.source");
        final String trackKey = SettingsStore.get("rdio.player.paused.track");
        Log.info(TAG, "remembered state: " + sourceKey + " / " + trackKey);
        if (!TextUtils.isEmpty(sourceKey) && !TextUtils.isEmpty(trackKey)) {
            final String positionStr = SettingsStore.get("rdio.player.paused.position");
            long lastPosition = 0;
            if(!TextUtils.isEmpty(positionStr)){
            	lastPosition = Long.parseLong(positionStr);
            }
            // An effectively final copy so the anonymous listener below can capture the parsed
            // position.
            final long finalPosition = lastPosition;
            Log.info(TAG, "remembered position: " + lastPosition);

            Log.info(TAG, "Found saved paused track, attempting to login, load, and resume playback");
            if (!Session.getInstance().isLoggedIn() && !Session.getInstance().isOffline()) {
                Toast.makeText(this, "Restoring your last Rdio session...", Toast.LENGTH_LONG).show();

                Log.info(TAG, "waiting for session to connect");
                // A one-shot listener: it removes itself on the first error or ready callback, so
                // the track loads at most once. An error cancels the restore silently.
                Session.SessionListener listener = new Session.SessionListener() {
                    @Override
                    public void onSessionError(final Exception e) {
                        Session.getInstance().removeListener(this);
                    }
                    @Override
                    public void onSessionConnecting() {
                        // no-op
                    }
                    @Override
                    public void onSessionReady() {
                        Session.getInstance().removeListener(this);
                        PlayerService.load(sourceKey, trackKey, finalPosition);
                    }
                };
                // Added before logIn, so a ready callback that fires during the login call is not
                // missed.
                Session.getInstance().addListener(listener);

                final String username = SettingsStore.getUserName();
                final String password = SettingsStore.getPassword();
                Session.getInstance().logIn(username, password);
            } else {
                PlayerService.load(sourceKey, trackKey, lastPosition);
            }
            return true;
        }
        return false;
    }

}
