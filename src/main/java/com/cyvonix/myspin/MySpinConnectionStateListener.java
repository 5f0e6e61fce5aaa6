package com.cyvonix.myspin;

/**
 * Receives connection changes that MySpinSession forwards from the SDK.
 */
public interface MySpinConnectionStateListener {

	public void onConnectionStateChanged(boolean connected);
}
