/*
 * Keeps a publish/subscribe connection open only while it is wanted, working as a plugin of the
 * hosting service. Player state changes, foreground changes and session readiness each schedule a
 * delayed, coalesced re-check. That re-check compares the wanted state with the last requested one
 * and calls connect or disconnect only when they differ. Once the connection reports that it is
 * connected, the service subscribes to the user's topic.
 */
package com.cyvonix.android.services;

import android.content.Intent;

import com.cyvonix.android.RDIOApplication;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.net.PubSubConnection;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.Log;

import rdio.org.json.me.JSONObject;

public class PubSubService extends ServicePluginBase
    implements RDIOPlayer.Listener, PubSubConnection.Listener {
  private static final String TAG = "PubSubService";
  /**
   * Delay in milliseconds before a scheduled re-check runs; triggers that arrive within that
   * window share one check.
   */
  private static final int UPDATE_TIME = 500;

  private PubSubConnection connection;
  /**
   * shouldConnect records the state last requested of the connection, updatingState is set while a
   * delayed check is pending, and destroyed stops a pending check from acting after teardown.
   */
  private boolean shouldConnect = false,
    updatingState, destroyed;

  public PubSubService(RdioService host) {
    super(host);

    connection = PubSubConnection.getInstance();
    connection.addListener(this);
    
    RDIOPlayer.getPlayer().addListener(this);
    
    // Evaluates once at creation, so the connection matches the current state without waiting for
    // an event.
    updateConnectionStateNow();
  }

  @Override
  protected void onDestroy() {
    destroyed = true;
    RDIOPlayer.getPlayer().removeListener(this);
    connection.removeListener(this);
    // Disconnects only if a connect was last requested, so a connection that was never opened is
    // left alone.
    if (shouldConnect) {
      shouldConnect = false;
      connection.disconnect();
    }
  }

  private void updateConnectionState() {
    // Example: three player events within 500 ms post a single runnable, because the flag stays
    // set until that runnable runs and clears it.
    if (!updatingState) {
      updatingState = true;
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          updatingState = false;
          if (!destroyed) updateConnectionStateNow();
        }
      }, UPDATE_TIME);
    }
  }
  
  private void updateConnectionStateNow() {
    //
    // Connect if...
    // 1. Music is playing, it doesn't matter whether we are in the foreground or not, OR
    // 2. We are in the foreground
    // ... AND we are not in offline mode AND we are logged in.
    //
    boolean foreground = (RDIOApplication.isScreenOn && RDIOApplication.isInForeground()) ||
      RDIOPlayer.getPlayer().getState() == 1;
    boolean connect = foreground && !Session.getInstance().isOffline() && Session.getInstance().isLoggedIn();

    // Acting only on a change keeps repeated checks from calling connect or disconnect again.
    if (connect != shouldConnect) {
      shouldConnect = connect;
      Log.info(TAG, "Should connect: " + shouldConnect);

      if (connect) {
        // start the web socket
        connection.connect();
      } else {
        // stop the socket.
        connection.disconnect();
      }
    }
  }

  protected void handleCommand(Intent intent, int startId) {
  }

  public void onForegroundStateChanged(boolean inForeground) {
    updateConnectionState();
  }

  public void onSessionConnecting() { }

  public void onSessionError(Exception ex) { }

  public void onSessionReady() {
    updateConnectionState();
  }

  public void playbackProgressChanged(int currentTime, int maxTime,
      int currentPercentage, int totalPercentage) { }

  public void playerIsBuffering(boolean bufferingOn) { }

  public void playerPlayingElsewhere(boolean playingElsewhere) { }

  public void playerSongChanged(Song song) { }

  public void playerSourceChanged(SongSourceModel source) { }

  public void playerStateChanged(int newState) { 
    updateConnectionState();
  }

  public void onPubSubPublish(String topic, JSONObject message) {
  }

  public void onPubSubStateChanged(PubSubConnection obj, String newState) {
    // Subscribes each time the connection reports the connected state, so a later reconnect also
    // subscribes again.
    if (newState == "connected") {
      obj.subscribe(obj.getUserTopic());
    }
  }
}
