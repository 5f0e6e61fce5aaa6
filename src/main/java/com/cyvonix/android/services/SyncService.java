/*
 * Decides when offline music and metadata may download in the background, and keeps the device
 * awake and a status notification shown while that work runs. OfflineStore state changes drive
 * everything. Busy states start system observers, take the wake and Wi-Fi locks and may show the
 * notification. "paused" and "idle" release the locks. "idle" also stops the observers. Each
 * battery, connectivity, telephony, player, session or preference event re-runs one gate that sets
 * OfflineStore's automatic sync flag. A separate AlarmManager alarm and a 30-second in-app timer
 * periodically refresh the user's library or log back in with stored credentials.
 */
package com.cyvonix.android.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cyvonix.android.RDIOApplication;
import com.cyvonix.android.local.AndroidSettingsStore;
import com.cyvonix.android.ui.R;
import com.cyvonix.android.ui.SettingsActivity;
import com.cyvonix.android.ui.SyncActivity;
import com.cyvonix.common.data.LibraryCollection;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.local.AudioStore;
import com.cyvonix.common.local.FileStoreFactory;
import com.cyvonix.common.local.MetadataStore;
import com.cyvonix.common.local.OfflineStore;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.Log;

import java.util.Vector;

public class SyncService extends ServicePluginBase implements OfflineStore.Listener, AudioStore.Listener, MetadataStore.Listener, SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String REFRESH_ACTION = "refresh!";
	private static final String TAG = "SyncService";
	/**
	 * Set in the constructor and cleared in onDestroy; store callbacks compare against it so that
	 * events arriving after destruction are ignored.
	 */
	private static SyncService instance;
	private boolean isCharging = false;
	/**
	 * Percentage from 0 to 100, or -1 when the battery extras are unusable; the download gate
	 * treats any value under 25 as low.
	 */
	private int batteryLevel = 0;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	private NotificationManager notificationManager;
	private Notification notification;
	private boolean notificationHidden = true;
	/**
	 * Holds the background sync preference, loaded in the constructor and on each preference
	 * change, and checked last in the download gate.
	 */
	private int bkgSyncMode;
	private BroadcastReceiver batteryReceiver;
	private BroadcastReceiver connectivityReceiver;
	private PhoneStateListener phoneListener;
	private RDIOPlayer.Listener playerListener;
	/**
	 * Id of the pending deferred re-evaluation scheduled by the player listener, or -1 when none
	 * is pending.
	 */
	private int delayedUpdateId = -1;
	/**
	 * Id of the periodic library refresh task, or -1 when it is not running; refreshFrequently and
	 * onForegroundStateChanged use -1 to decide whether to start it.
	 */
	private int frequentRefreshId = -1;
	private OfflineStore offlineStore;
	private MetadataStore metadataStore;
	private SharedPreferences prefs;
	
	public SyncService(RdioService service)
	{
		super(service);
		instance = this;
		
		// Registering with a null receiver only returns the last sticky battery broadcast, so this
		// reads the current charge state without subscribing.
		Intent batteryStatus = service.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryStatus == null)
		{
			batteryLevel = 0;
			isCharging = false;
		}
		else
		{
			updateBatteryValues(batteryStatus);
		}

		notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

		offlineStore = OfflineStore.getInstance();
		offlineStore.addListener(this);

		metadataStore = MetadataStore.getInstance();
		metadataStore.addListener(this);
		
		prefs = AndroidSettingsStore.getPrefs();
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Calling the listener by hand loads the sync mode and schedules the refresh alarm from
		// the stored values, because registration alone does not report current values.
		onSharedPreferenceChanged(prefs, SettingsActivity.PREF_BKG_SYNC);
		onSharedPreferenceChanged(prefs, SettingsActivity.PREF_REFRESH_INTERVAL);
		offlineStore.setAutomaticFetchMetadata(true);
		
		PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		
		WifiManager wm = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(TAG);

		// Must run after both locks are created, because the busy-state path acquires them; this
		// applies the store's current state at startup.
		onOfflineStoreStateChanged(offlineStore.getState());

		// The in-app refresh timer only runs while the user can see the app; otherwise the
		// repeating alarm alone triggers refreshes.
		if (RDIOApplication.isScreenOn || RDIOApplication.isInForeground())
		{
			refreshFrequently();
		}
	}

	public static SyncService getInstance()
	{
		return instance;
	}
	
	public static void setupAutoSync(Context context)
	{
		// The stored preference is in minutes: 3600000 / 60 is 60000 ms per minute, so a stored 30
		// gives 1,800,000 ms between refreshes.
		long interval = 3600000l / 60 * AndroidSettingsStore.getPrefs().getInt(SettingsActivity.PREF_REFRESH_INTERVAL, SettingsActivity.REFRESH_120);
		scheduleAutoSync(context, interval);
	}
	
	/**
	 * The intent always has the same action and request code, so cancelling first replaces any
	 * earlier alarm. A non-positive interval leaves the alarm cancelled.
	 */
	public static void scheduleAutoSync(Context context, long intervalInMillis)
	{
		AlarmManager man = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, RdioService.class);
		intent.setAction(REFRESH_ACTION);
		PendingIntent pending = PendingIntent.getService(context, 0, intent, 0);
		man.cancel(pending);
		if (intervalInMillis > 0)
		{
			Log.info(TAG, "Setting up sync alarm for " + intervalInMillis);
			// The first refresh fires 15 seconds from now and then about once per interval;
			// RTC_WAKEUP lets it wake a sleeping device.
			man.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15000, intervalInMillis, pending);
		}
		else
		{
			Log.info(TAG, "Sync alarm stopped");
		}
	}
	
	/**
	 * The refresh alarm arrives here as a service start command; a null intent or any other action
	 * is ignored.
	 */
	@Override
	protected void handleCommand(Intent intent, int startId)
	{
		if (intent == null)
		{
			return;
		}
		
		String action = intent.getAction();
		if (REFRESH_ACTION.equals(action))
		{
			Log.info(TAG, "Refresh alarm received");
			refreshCollection();
		}
	}
	
	/**
	 * Undoes the constructor and any busy state: clears the static instance, releases held locks,
	 * and detaches every listener and receiver. It also removes the notification and stops the
	 * refresh timer.
	 */
	public void onDestroy()
	{
		instance = null;
		
		if (wakeLock.isHeld())
		{
			Log.warning(TAG, "Releasing wake lock");
			wakeLock.release();
		}

		if (wifiLock.isHeld())
		{
			Log.warning(TAG, "Releasing wifi lock");
			wifiLock.release();
		}
		
		stopObservingSystem();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		offlineStore.removeListener(this);
		metadataStore.removeListener(this);
		hideNotification();
		
		if (frequentRefreshId >= 0)
		{
			EventQueue.cancelInvokeLater(frequentRefreshId);
			frequentRefreshId = -1;
		}
	}
	
	@Override
	public void onForegroundStateChanged(boolean inForeground)
	{
		if (inForeground && frequentRefreshId == -1)
		{
			refreshFrequently();
		}
	}

	/**
	 * The task first runs 30000 ms after scheduling. Once it finds the screen off or the app in
	 * the background, it cancels itself and resets the id to -1. The next foreground change can
	 * then start it again.
	 */
	private void refreshFrequently()
	{
		if (frequentRefreshId < 0)
		{
			Log.info(TAG, "Starting frequent library refresh timer");
			frequentRefreshId = EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					Log.info(TAG, "Refreshing from server");
					refreshCollection();
					if (!RDIOApplication.isScreenOn || !RDIOApplication.isInForeground())
					{
						Log.info(TAG, "Stopping frequent library fresh timer");
						EventQueue.cancelInvokeLater(frequentRefreshId);
						frequentRefreshId = -1;
					}
				}
			}, 30000, true);
		}
	}
	
	/**
	 * Three cases. Logged in and online: refresh the collection only if it exists and is ready.
	 * Logged out and not already connecting: log in again with stored credentials when both are
	 * non-empty. Logged in but offline: do nothing.
	 */
	private void refreshCollection()
	{
		Session session = Session.getInstance();
		if (session.isLoggedIn() && !session.isOffline())
		{
			LibraryCollection collection = session.getCurrentUser().getCollection();
			if (collection != null && collection.isReady())
			{
				session.getCurrentUser().getCollection().refresh(true);
			}
		}
		else if (!session.isLoggedIn() && !session.isConnecting())
		{
			Log.warning(TAG, "Not refreshing, not logged in");
			
			String username = SettingsStore.getUserName();
			String token = SettingsStore.getPassword();
			if (username != null && token != null && username.length() > 0 && token.length() > 0)
			{
				session.logIn(username, token);
			}
		}
	}
	
	/**
	 * Derives isCharging from the plug extra and the percentage from level and scale, then stores
	 * that percentage only for the four recognised status values and 0 for any other status.
	 */
	private void updateBatteryValues(Intent batteryStatus)
	{
		// are we plugged in / charging?
		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		isCharging = (chargePlug != 0);
		
		// what is our battery level (%)
		int rawlevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);    
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int batteryStatusExtra = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);    
		int level = -1;
		if (rawlevel >= 0 && scale > 0) 
		{
			// Integer percentage: a raw level of 45 on a scale of 200 gives 4500 / 200 = 22. A
			// missing level or a zero scale leaves -1.
			level = (rawlevel * 100) / scale;
		}
		
		Log.info(TAG, "battery level status: " + batteryStatusExtra + " -- scale: " + scale + " -- rawlevel: " + rawlevel);
			
		switch (batteryStatusExtra)
		{
			case BatteryManager.BATTERY_STATUS_CHARGING:
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
			case BatteryManager.BATTERY_STATUS_FULL:
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				batteryLevel = level;
				break;

			default:
				Log.warning(TAG, "Unknown battery state, setting battery level to 0.");
				batteryLevel = 0;
				break;
		}
		
		Log.info(TAG, "isCharging: " + isCharging + " -- battery level: " + batteryLevel);
	}

	/**
	 * Guarded by connectivityReceiver so that repeated busy-state callbacks register each observer
	 * only once; stopObservingSystem undoes exactly this set.
	 */
	private void startObservingSystem()
	{
		if (connectivityReceiver == null)
		{
			Log.info(TAG, "Observing system state");
			connectivityReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(final Context context, Intent intent)
				{
					updateAudioStoreDownloadingState();
				}
			};
			service.registerReceiver(connectivityReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

			batteryReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(final Context context, Intent intent)
				{
					updateBatteryValues(intent);
					updateAudioStoreDownloadingState();
				}
			};
			service.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

			phoneListener = new PhoneStateListener()
			{
				public void onServiceStateChanged(ServiceState serviceState)
				{
					updateAudioStoreDownloadingState();
				}

				public void onDataConnectionStateChanged(int state)
				{
					Log.info(TAG, "Data connection state changed to: " + state);
					boolean onWifi = false;
					WifiManager wifiManager = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo != null)
					{
						SupplicantState suppState = wifiInfo.getSupplicantState();
						onWifi = suppState == SupplicantState.ASSOCIATED || suppState == SupplicantState.COMPLETED;
					}
					
					// When mobile data drops while Wi-Fi is associated, the current audio download
					// is cancelled before the gate is re-evaluated.
					if (state == TelephonyManager.DATA_DISCONNECTED && onWifi)
					{
						AudioStore.getInstance().cancelDownload(-1);
					}
					
					updateAudioStoreDownloadingState();
				}			
			};
			
			TelephonyManager tm = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(phoneListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
		
			playerListener = new RDIOPlayer.Listener()
			{
				public void playerStateChanged(int state)
				{
					// Each player state change drops any pending deferred update, so at most one
					// is outstanding and only the latest state counts.
					if (delayedUpdateId != -1)
					{
						EventQueue.cancelInvokeLater(delayedUpdateId);
						delayedUpdateId = -1;
					}
					
					// For state 3 the re-evaluation waits 5000 ms, so a brief pass through that
					// state does not toggle downloading; every other state re-evaluates at once.
					if (state == 3)
					{
						delayedUpdateId = EventQueue.invokeLater(new Runnable()
						{
							public void run()
							{
								updateAudioStoreDownloadingState();
								delayedUpdateId = -1;
							}
						}, 5000);
					}
					else
					{
						updateAudioStoreDownloadingState();
					}
				}
				
				public void playerSourceChanged(SongSourceModel song) {}
				public void playerSongChanged(Song song) {}
				public void playerIsBuffering(boolean buffering) {}
				public void playbackProgressChanged(int approximateCurrentPositionSeconds, int approximateTotalLengthSeconds, int percentComplete, int percentLoaded) {}
				public void playerPlayingElsewhere(boolean playing) {}
			};
			RDIOPlayer.getPlayer().addListener(playerListener);

			AudioStore.getInstance().addListener(this);
		}
	}

	/**
	 * Checks batteryReceiver only, which relies on startObservingSystem having set every observer
	 * together.
	 */
	private void stopObservingSystem()
	{
		if (batteryReceiver != null)
		{
			Log.info(TAG, "No longer observing system state");
			service.unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
			service.unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
			
			TelephonyManager tm = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			
			RDIOPlayer.getPlayer().removeListener(playerListener);
			playerListener = null;

			AudioStore.getInstance().removeListener(this);
		}
	}

	/**
	 * Recomputes from live system state whether automatic background sync may run, pushes that to
	 * OfflineStore, and may also stop a manual sync.
	 */
	private void updateAudioStoreDownloadingState()
	{
		boolean onWifi = false;
		boolean needToKillSpace = false;
		boolean forcedOffline = false;
		boolean onWireless = false;
		boolean lowBattery = false;
		boolean playing = false;
		boolean disconnected = false;
		boolean doDownload = false;
		boolean appOpen = false;
		
		WifiManager wifiManager = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null)
		{
			SupplicantState suppState = wifiInfo.getSupplicantState();
			onWifi = suppState == SupplicantState.ASSOCIATED || suppState == SupplicantState.COMPLETED;
		}

		needToKillSpace = FileStoreFactory.getInstance().isAlmostOutOfSpace();
		forcedOffline = Session.getInstance().isOffline();
		TelephonyManager tm = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		// Only network roaming is read here, so onWireless is true only when the phone reports
		// roaming.
		onWireless = tm.isNetworkRoaming();
		lowBattery = (batteryLevel < 25);
		playing = RDIOPlayer.getPlayer().getState() == 1;
		disconnected = Session.getInstance().isOffline();
		

		if (lowBattery)
		{
			Log.warning(TAG, "Battery level low: " + batteryLevel); 
		}

		ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Downloads are allowed in the background only if the system background-data setting
		// permits it.
		if (RDIOApplication.isInForeground() || cm.getBackgroundDataSetting())
		{
			appOpen = true;
		}
		
		// Example: on Wi-Fi, not playing, battery 60, not charging, app in front, online gives
		// true. Off Wi-Fi and not charging always gives false. Off Wi-Fi while charging works
		// unless roaming. Battery under 25 needs the charger.
		if (!playing && (onWifi || isCharging) && ( onWifi || !onWireless) && (!lowBattery || isCharging) && appOpen && !disconnected)
		{
			doDownload = true;
		}
		else
		{
			doDownload = false;
		}
		
		// The user preference can only veto: disabled blocks every download, and Wi-Fi-only blocks
		// downloads off Wi-Fi, whatever the conditions above decided.
		if (bkgSyncMode == SettingsActivity.SYNC_DISABLED || (bkgSyncMode == SettingsActivity.SYNC_WIFIONLY && !onWifi))
		{
			doDownload = false;
		}

	    Log.info("Updating AudioStore Download State, setting pause = " + Boolean.toString(!doDownload) +
		         " using: wifi = " + Boolean.toString(onWifi) +
		         ", roaming = " + Boolean.toString(onWireless) +
		         ", charging = " + Boolean.toString(isCharging) + 
		         ", lowBattery = " + Boolean.toString(lowBattery) +
		         ", playing = " + Boolean.toString(playing) +
		         ", bkgdata = " + Boolean.toString(appOpen) +
		         ", disconnected = " + Boolean.toString(disconnected));
	    
	    Log.info("Setting OfflineStore autosync state: " + Boolean.toString(doDownload));
		OfflineStore.getInstance().setAutomaticSync(doDownload);
		
		// A manual sync is stopped when the session is offline or storage is nearly full. It is
		// also stopped on low battery without a charger, but only while a sync is running.
		if (forcedOffline || needToKillSpace || (lowBattery && !isCharging && OfflineStore.getInstance().isSyncing()))
		{
			OfflineStore.getInstance().setManualSync(false);
		}
	}

	/**
	 * Builds the ongoing notification once per shown period and promotes the service to the
	 * foreground with it. Later progress updates reuse this notification object, keyed by the same
	 * id.
	 */
	private void showNotification()
	{
		if (notificationHidden)
		{
			CharSequence tickerText = service.getText(R.string.notification_TextPrep);
			notification = new Notification(R.drawable.icn_syncing, tickerText, System.currentTimeMillis());

			Intent notificationIntent = new Intent(service, SyncActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, 0);

			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			CharSequence contentTitle = service.getText(R.string.notification_Title);
			CharSequence contentText = tickerText;
			notification.setLatestEventInfo(service, contentTitle, contentText, contentIntent);
			service.enableForeground(R.string.notification_TextPrep, notification);

			notificationHidden = false;
		}
	}
	
	/**
	 * Uses the same id as showNotification for both the foreground state and the posted
	 * notification, so both are cleared; safe to call when already hidden.
	 */
	private void hideNotification()
	{
		Log.info(TAG, "Hiding notification");
		notificationHidden = true;
		service.disableForeground(R.string.notification_TextPrep);
		notificationManager.cancel(R.string.notification_TextPrep);
	}

	// OfflineStore.Listener
	public void onOfflineStoreReady() { }
	/**
	 * "paused" and "idle" release both locks and hide the notification. "paused" keeps observing
	 * so downloads can resume, while "idle" stops observing and turns automatic sync off. Every
	 * other state is treated as busy.
	 */
	public void onOfflineStoreStateChanged(String newState) 
	{
		if (instance != this)
		{
			return;
		}
		Log.info(TAG, "OfflineStore state changed: " + newState);

		if (newState == "paused" || newState == "idle")
		{
			hideNotification();
			if (wakeLock.isHeld())
			{
				Log.warning(TAG, "Releasing wake lock");
				wakeLock.release();
			}
			
			if (wifiLock.isHeld())
			{
				Log.warning(TAG, "Released wifi lock");
				wifiLock.release();
			}

			if (newState == "idle")
			{
				stopObservingSystem();
				offlineStore.setAutomaticSync(false);
			}
			else
			{
				startObservingSystem();
				updateAudioStoreDownloadingState();
			}
		}
		else
		{
			startObservingSystem();
			updateAudioStoreDownloadingState();

			// The notification is shown for audio downloads, and for metadata only when the fetch
			// queue is large, so small metadata updates stay silent.
			if (newState == "downloading" || (newState == "metadata" && MetadataStore.getInstance().isLargeFetchQueue()))
			{
				Log.info(TAG, "Showing notification");
				showNotification();
			}
			
			// The CPU wake lock is only taken while charging, and Wi-Fi is held only when Wi-Fi is
			// associated at this moment.
			if (!wakeLock.isHeld() && isCharging)
			{
				Log.warning(TAG, "Acquiring wake lock");
				wakeLock.acquire();
			}

			boolean onWifi = false;
			WifiManager wifiManager = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null)
			{
				SupplicantState suppState = wifiInfo.getSupplicantState();
				onWifi = suppState == SupplicantState.ASSOCIATED || suppState == SupplicantState.COMPLETED;
			}

			if (onWifi && !wifiLock.isHeld())
			{
				Log.warning(TAG, "Acquiring wifi lock");
				wifiLock.acquire();
			}
		}
	}
	public void onOfflineStoreSourceChanged(String sourceKey, String newState)  { }
	public void onOfflineStoreSourceFetching(String sourceKey, int percentOfSource, int songNum, int totalNumSongs, int songPercentOfOverall) { }

	// AudioStore.Listener
	public void onAudioStoreInitialized() { }
	/**
	 * Redraws the shown notification with a custom layout. The bar tracks the current song, and
	 * the text gives session totals, for example 3 of 10 songs at 30% reads as "3 <separator> 10:
	 * 30% <done>". It does nothing while the notification is hidden.
	 */
	public void onAudioStoreProgress(Song song, int percentOfCurrent, int percentOfOverall)
	{
		if (!notificationHidden)
		{
			Intent notificationIntent = new Intent(service, SyncActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, 0);
			int totalSongs = OfflineStore.getInstance().getTotalSongsThisSession();
			int downloadedSongs = OfflineStore.getInstance().getDownloadedSongsThisSession();
			int overallPercent = OfflineStore.getInstance().getOverallPercentComplete();
			String overallPercentString = downloadedSongs + " " + service.getText(R.string.notification_OverallSeparator) + " " + totalSongs + ": " + overallPercent + "% " + service.getText(R.string.notification_OverallDone);
			
			RemoteViews view = new RemoteViews(service.getPackageName(), R.layout.sync_notification);
			view.setImageViewResource(R.id.image, R.drawable.icn_syncing);
			view.setTextViewText(R.id.songTitle, song.getName());
			view.setTextViewText(R.id.textProgress, overallPercentString);
			view.setProgressBar(R.id.progress, 100, percentOfCurrent, false);
			
			notification.contentView = view;
			notification.contentIntent = contentIntent;
			notificationManager.notify(R.string.notification_TextPrep, notification);
		}
	}
	public void onAudioStoreDownloadEnded(Song song, boolean success) 
	{ 
		// Reports a finished song as a full bar so the last progress shown is not partial.
		onAudioStoreProgress(song, 100, 0);
	}
	
	public void onAudioStoreDownloadNotAllowed(Song song) { }
	public void onAudioStoreWrongSongVersions(Vector songIDs) { }
	public void onAudioStoreInvalidKeySet() { }

	// Session.Listener
	public void onSessionConnecting() { }
	/**
	 * A session becoming ready or failing changes the online state, so the download gate is
	 * re-evaluated.
	 */
	public void onSessionReady() 
	{
		updateAudioStoreDownloadingState(); 
	}
	public void onSessionError(Exception e) 
	{ 
		updateAudioStoreDownloadingState(); 
	}
	
	// SharedPreferences.Listener
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		if (key.equals(SettingsActivity.PREF_BKG_SYNC))
		{
			bkgSyncMode = sharedPreferences.getInt(SettingsActivity.PREF_BKG_SYNC, SettingsActivity.SYNC_AUTO);  // 0 = Off, 1 = Wifi Only, 2 = Wifi and Wireless
			Log.info(TAG, "Background sync mode changed: " + bkgSyncMode);
			updateAudioStoreDownloadingState();
		}
		else if (key.equals(SettingsActivity.PREF_REFRESH_INTERVAL))
		{
			Log.info(TAG, "Refresh interval changed");
			setupAutoSync(RDIOApplication.getInstance().getApplicationContext());
		}
	}

	// AudioStore.Listener 
	public void onAudioStoreBeginMigration() 
	{ 
		Toast.makeText(RDIOApplication.getInstance().getApplicationContext(), "Starting offlined audio migration.. depending on how much content you have marked for offline playback, this may take a while...", Toast.LENGTH_LONG).show();
	}

	// AudioStore.Listener
	public void onAudioStoreEndMigration() 
	{ 
		Toast.makeText(RDIOApplication.getInstance().getApplicationContext(), "Offline audio migration complete, some resyncing of songs or metadata may now occur.", Toast.LENGTH_LONG).show();
	}

	// MetadataStore.Listener
	public void onMetadataStoreReady() { }
	/**
	 * Covers a large metadata queue that appears after the store has already entered the
	 * "metadata" state, when the state-change callback would not show the notification.
	 */
	public void onMetadataStoreModelAvailable(SongSourceModel model) 
	{ 
		if (instance != this)
		{
			return;
		}
		if (MetadataStore.getInstance().isLargeFetchQueue() && OfflineStore.getInstance().getState() == "metadata")
		{
			Log.info(TAG, "Showing notification");
			showNotification();
		}
	}
}
