package com.cyvonix.myspin;

import android.app.Application;
import android.app.Dialog;
import android.util.Log;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

public class MySpinSession {

	private final String TAG = "MySpinServerSDK Wrapper";

	private static MySpinSession session;
	protected MySpinConnectionStateListener listener;
	private MySpinListener mySpinListener = new MySpinListener();

	private int connections = 0;

	private MySpinSession() {}

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static MySpinSession getInstance() {
		if (session == null)
			session = new MySpinSession();

		return session;
	}

	/**
	 * Replaces any earlier listener and returns false only when the SDK throws MySpinException.
	 */
	public boolean registerApplication(Application application, MySpinConnectionStateListener listener) {
		Log.d(TAG, "registerApplication");
		this.listener = listener;

		boolean success = true;

		try {
			MySpinServerSDK.sharedInstance().registerApplication(application);
		} catch (MySpinException e) {
			success = false;
		}

		return success;
	}

	public void registerDialog(Dialog dialog) {
		Log.d(TAG, "registerDialog");
		try {
			MySpinServerSDK.sharedInstance().registerDialog(dialog);
		} catch (MySpinException me) {
			Log.e(TAG, "Error registering dialog", me);
		}
	}

	/**
	 * Each call adds one start and registers the same listener object again.
	 */
	public void onStart() {
		connections++;

		try {
			MySpinServerSDK.sharedInstance().registerConnectionStateListener(mySpinListener);
		} catch (MySpinException e) {
			Log.e(TAG, "Error registering ConnectionStateListener", e);
		}
	}

	/**
	 * The count never drops below zero, and a stop at zero unregisters again. The listener is
	 * removed when stops catch up with starts.
	 */
	public void onStop() {
		if (connections > 0)
			connections--;

		if (connections == 0) {
			try {
				MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(mySpinListener);
			} catch (MySpinException e) {
				Log.e(TAG, "Error unregistering ConnectionStateListener", e);
			}
		}	
	}

	public boolean isConnected() {
		return MySpinServerSDK.sharedInstance().isConnected();
	}

	private class MySpinListener implements MySpinServerSDK.ConnectionStateListener {

		private final String TAG = "MySpinServerSDK.ConnectionStateListener";

		@Override
		public void onConnectionStateChanged(boolean isConnected) {
			Log.d(TAG, "onConnectionStateChanged isConnected = " + isConnected);
			// Events that arrive before registerApplication sets a listener are only logged.
			if (listener != null) {
				Log.d(TAG, "listener.onConnectionStateChanged");
				listener.onConnectionStateChanged(isConnected);
			}
		}

	}
}
