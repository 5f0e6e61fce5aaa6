/*
 * Lists the song sources waiting to be synced for offline use, under a header with a sync or pause
 * button, progress details and an error message. Two paths drive it: offline store callbacks and
 * battery-change broadcasts. Both decide whether to hold a partial wake lock, kept only while
 * syncing on a charger, and a Wi-Fi lock, taken only while syncing on Wi-Fi. The button pauses a
 * running sync, or refreshes the user's library and then starts a manual sync. Listeners and locks
 * are released in onDestroy.
 */
package com.cyvonix.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonix.android.RDIOApplication;
import com.cyvonix.android.ui.views.ListHeaderView;
import com.cyvonix.android.ui.views.SyncItemView;
import com.cyvonix.common.data.LibraryCollection;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.local.FileStoreFactory;
import com.cyvonix.common.local.OfflineStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.StringHelper;

public class SyncActivity extends
		BaseListActivity<SongSourceModel> implements OfflineStore.Listener {
	private static final String TAG = "SyncActivity";
	private View detailContainer;
	private Button syncButton;
	private TextView detail1;
	private TextView detail2;
	private TextView stateDescription;
	private OfflineStore offlineStore;
	/**
	 * Last syncing flag the button label was drawn for. Setting it to the opposite of the current
	 * flag forces the next updateHeader call to redraw the label.
	 */
	private boolean oldSyncingState;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	private BroadcastReceiver batteryReceiver;
	/**
	 * Stays false until the first battery broadcast; ACTION_BATTERY_CHANGED is sticky, so
	 * registering the receiver delivers the current status straight away.
	 */
	private boolean isCharging = false; // Updated from battery change broadcasts

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ListView list = getListView();
		// Hides the list's empty view because the header already covers the empty case.
		list.getEmptyView().setVisibility(View.GONE); // Don't need an empty view
														// as the header takes
														// care of that
		list.setEmptyView(null);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(TAG);

		// Listen to battery changed events to manage wake and wi-fi locks
		batteryReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Only discharging and not-charging count as unplugged; any other status,
				// including the -1 default for a missing extra, counts as charging.
				int battery = intent.getIntExtra("status", -1);
				// Check if charger is plugged
				switch (battery) {
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					isCharging = false;
					break;
				default:
					isCharging = true;
				}
				// Keep the device awake only while syncing on the charger
				if (isCharging && offlineStore.isSyncing() && !wakeLock.isHeld()) {
					wakeLock.acquire();
					Log.warning(TAG, "Wake lock acquired");
				} else if (wakeLock.isHeld()) {
					if (!offlineStore.isSyncing() || !isCharging) {
						wakeLock.release();
						Log.warning(TAG, "Wake lock released");
					}
				}

				// Only acquire the wifi lock when connected to wifi
				if ((connectedToWifi() && offlineStore.isSyncing()) && !wifiLock.isHeld()) {
					wifiLock.acquire();
					Log.warning(TAG, "Wifi lock acquired");
				} else if (wifiLock.isHeld() && !offlineStore.isSyncing()) {
					wifiLock.release();
					Log.warning(TAG, "Wifi lock released");
				}
			}
		};
		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		offlineStore = OfflineStore.getInstance();
		offlineStore.addListener(this);
		onOfflineStoreStateChanged(offlineStore.getState());
		// Inverting the flag makes the next updateHeader call rewrite the button label.
		oldSyncingState = !offlineStore.isSyncing();
		updateHeader();
	}

	@Override
	protected void onDestroy() {
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
		}
		offlineStore.removeListener(this);
		// Releases any held locks so the device is not kept awake or on Wi-Fi after the screen is
		// gone.
		if (wakeLock.isHeld())
			wakeLock.release();
		if (wifiLock.isHeld())
			wifiLock.release();

		super.onDestroy();
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
						HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
			}
			// Returning false lets the click listener still receive the tap after the haptic
			// feedback.
			return false;
		}
	};
	private View.OnClickListener syncButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (offlineStore.isSyncing()) {
				Log.info(TAG, "pausing sync");
				offlineStore.setManualSync(false);
			} else {
				Log.info(TAG, "triggering library refresh");

				// Don't allow sync clickage while its refreshing
				syncButton
						.setText(R.string.sync_RefreshingLibraryButtonLabel);
				// The button stays disabled until the refresh callback runs. The callback forces a
				// label redraw, because the label still reads "refreshing", and starts a manual
				// sync unless one is already running.
				syncButton.setEnabled(false);

				Session.getInstance().
				getCurrentUser().
				getCollection().
				refresh(true, new LibraryCollection.LibraryRefreshCallback() {
					public void onLibraryRefreshed() {
						Log.info(TAG, "library refresh completed");
						updateHeader(true);
						syncButton.setEnabled(true);
	
						if (!offlineStore.isSyncing()) {
							offlineStore.setManualSync(true);
						}
					}
				});
			}
		}
	};

	protected void addHeaderView() {
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = inflator.inflate(R.layout.sync_header, null);

		ListHeaderView headerView = (ListHeaderView) header.findViewById(R.id.title);
		headerView.setText(RDIOApplication.getInstance().getString(
				R.string.sync_Title));
		syncButton = (Button) header.findViewById(R.id.syncButton);
		syncButton.setOnClickListener(syncButtonListener);
		syncButton.setOnTouchListener(touchListener);
		detail1 = (TextView) header.findViewById(R.id.syncDetail1);
		detail2 = (TextView) header.findViewById(R.id.syncDetail2);
		stateDescription = (TextView) header.findViewById(R.id.syncStateDescription);
		detailContainer = header.findViewById(R.id.syncDetail);
		// The header is added as non-selectable and takes position 0, which is why onListItemClick
		// subtracts one.
		getListView().addHeaderView(header, null, false);
	}

	private void updateHeader() {
		updateHeader(false);
	}
	
	/**
	 * If still syncing, the label shows the syncing text. If not syncing, it shows the not-syncing
	 * text when the pending list is empty, or the paused text when items remain.
	 * explicitButtonUpdate forces this even when the flag has not changed.
	 */
	private void updateHeader(boolean explicitButtonUpdate) {
		// State change performance optimization
		boolean syncingState = offlineStore.isSyncing();
		if (oldSyncingState != syncingState || explicitButtonUpdate) {
			oldSyncingState = syncingState;

			if (syncingState) {
				syncButton.setText(R.string.sync_SyncingButtonLabel);
			} else if (adapter.getCount() == 0) {
				syncButton.setText(R.string.sync_NotSyncingButtonLabel);
			} else {
				syncButton.setText(R.string.sync_PausedButtonLabel);
			}
		}

		// A count of 0 or less hides the detail row.
		int count = offlineStore.getTotalSongsThisSession();
		detail1.setText(StringHelper.pluralize(count, "song"));
		detail2.setText(offlineStore.getOverallPercentComplete() + "% complete");

		// Details are hidden when there are no songs and shown otherwise.
		if (count <= 0) {
			detailContainer.setVisibility(View.GONE);
		} else {
			detailContainer.setVisibility(View.VISIBLE);
		}

		// Runs last, so an error state overrides the label and detail visibility set above.
		updateErrorState();
	}

	/**
	 * Sync is blocked when there is no storage base path, storage is almost full, or the session
	 * is offline. The message checks missing storage first, then offline, then full. Storage
	 * shared over USB gets the unmounted message. Inverting oldSyncingState makes the normal label
	 * come back once the error clears.
	 */
	private void updateErrorState() {
		FileStoreFactory fsFactory = FileStoreFactory.getInstance();
		boolean hasStore = fsFactory.getBasePath() != null;
		boolean isFull = fsFactory.isAlmostOutOfSpace();
		boolean isOffline = Session.getInstance().isOffline();
		if (!hasStore || isFull || isOffline) {
			syncButton.setEnabled(false);
			syncButton.setText(R.string.sync_CantSyncButtonLabel);
			oldSyncingState = !offlineStore.isSyncing();
			detailContainer.setVisibility(View.GONE);
			stateDescription.setVisibility(View.VISIBLE);

			if (!hasStore) {
				String mountState = Environment.getExternalStorageState();
				if (Environment.MEDIA_SHARED.equals(mountState)) {
					stateDescription.setText(R.string.sync_DiskUnmountedErrorLabel);
				} else {
					stateDescription.setText(R.string.sync_NoDiskErrorLabel);
				}
			} else if (isOffline) {
				stateDescription.setText(R.string.sync_NetworkErrorLabel);
			} else if (isFull) {
				stateDescription.setText(R.string.sync_DiskFullErrorLabel);
			}
		} else {
			stateDescription.setVisibility(View.GONE);
			syncButton.setEnabled(true);
		}
	}

	/**
	 * When logged out, the adapter is left without a model.
	 */
	public void loadModel() {
		if (Session.getInstance().isLoggedIn()) {
			adapter.setModel(OfflineStore.getInstance().getPending());
			updateHeader();
		}
	}

	@Override
	public void onModelLoaded(Model model) {
		super.onModelLoaded(model);
		// Forces a label redraw, because the empty-or-not choice depends on the newly loaded
		// count.
		oldSyncingState = !offlineStore.isSyncing();
		updateHeader();
	}

	protected void createAdapter() {
		adapter = new ListAdapter(this, null) {

			@Override
			public View newView(int position, ViewGroup parent) {
				return new SyncItemView(SyncActivity.this);
			}

			// Show requests are ignored unless the store state is "metadata". Hide requests are
			// turned into show requests while that state lasts, so the indicator stays up until
			// metadata preparation ends.
			@Override
			protected void showLoadingIndicator(boolean show) {
				// Only update the indicator when hiding it or while the
				// offline store is preparing metadata
				if (!show
						|| OfflineStore.getInstance().getState() == "metadata") {
					if (!show
							&& OfflineStore.getInstance().getState() == "metadata") {
						// Keep the indicator while metadata is still being
						// prepared
						super.showLoadingIndicator(true);
					} else {
						super.showLoadingIndicator(show);
					}
				}
			}
		};

		// Starts with the indicator visible until the pending list has loaded.
		adapter.showLoadingIndicator(true);
	}

	// Offset the position by the header view
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Subtracts one to remove the header's offset before the base class looks up the model.
		super.onListItemClick(l, v, position - 1, id);
	}

	@Override
	public void onModelSelected(SongSourceModel model, int position) {
		// Opens the song list for the chosen source.
		Intent intent = SongListActivity.getActivityForModel(this, model);
		startActivityForResult(intent, RDIOActivity.REQUEST_GENERIC);
	}

	// --------- offline store listener -----------

	public void onOfflineStoreReady() {
		updateHeader();
	}

	/**
	 * Per-source state changes need no header update here.
	 */
	public void onOfflineStoreSourceChanged(String key, String state) {
	}

	/**
	 * Updates the song count and percent complete on each progress callback.
	 */
	public void onOfflineStoreSourceFetching(String key, int percent,
			int songsComplete, int songsTotal, int kbps) {
		updateHeader();
	}

	/**
	 * In the "metadata" state, the list is replaced by the loading view with the preparing text.
	 * Any other state restores the list and the default loading text. The lock rules below repeat
	 * the battery receiver's, so changes in sync state update the locks without waiting for a
	 * battery broadcast.
	 */
	public void onOfflineStoreStateChanged(String state) {
		updateHeader();

		// Show the preparing message while metadata is being fetched
		if (state == "metadata") {
			ListView listView = (ListView) findViewById(android.R.id.list);
			listView.setVisibility(View.GONE);
			LinearLayout loadingView = (LinearLayout) findViewById(R.id.loading);
			loadingView.setVisibility(View.VISIBLE);
			TextView loadingText = (TextView) findViewById(R.id.loading_text);
			loadingText.setText(R.string.sync_PreparingToSync);
		} else {
			LinearLayout loadingView = (LinearLayout) findViewById(R.id.loading);
			loadingView.setVisibility(View.GONE);
			ListView listView = (ListView) findViewById(android.R.id.list);
			listView.setVisibility(View.VISIBLE);
			TextView loadingText = (TextView) findViewById(R.id.loading_text);
			loadingText.setText(R.string.loading);
		}

		// Handle wake and wi-fi locking independently
		if (isCharging && offlineStore.isSyncing() && !wakeLock.isHeld()) {
			wakeLock.acquire();
			Log.warning(TAG, "Wake lock acquired");
		} else if (wakeLock.isHeld()) {
			if (!offlineStore.isSyncing() || !isCharging) {
				wakeLock.release();
				Log.warning(TAG, "Wake lock released");
			}
		}

		// Only acquire the wifi lock when connected to wifi
		if ((connectedToWifi() && offlineStore.isSyncing()) && !wifiLock.isHeld()) {
			wifiLock.acquire();
			Log.warning(TAG, "Wifi lock acquired");
		} else if (wifiLock.isHeld() && !offlineStore.isSyncing()) {
			wifiLock.release();
			Log.warning(TAG, "Wifi lock released");
		}
	}

}
