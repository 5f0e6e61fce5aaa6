/*
 * Android service that hosts a fixed list of plugins and fans out start-command, foreground,
 * session and destroy events to them. onCreate publishes the instance through a static accessor,
 * registers with the session, and builds the plugins in order: player, sync, then pub/sub. Every
 * later event walks that list in the same order. Each plugin call has its own try/catch, so an
 * exception is logged and the remaining plugins still get the event. The service also offers
 * foreground mode, using startForeground and stopForeground found by reflection, and otherwise
 * falls back to setForeground plus a notification it posts itself.
 */
package com.cyvonix.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.cyvonix.android.api.services.IRdioService;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.Log;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

public class RdioService extends Service implements Session.SessionListener {
  private static final String TAG = "RdioService";
  /**
   * Looked up once in the static initializer; a null value selects the fallback path.
   */
  private static final Method startForegroundMethod;
  private static final Method stopForegroundMethod;
  public static RdioService getInstance() {
    return instance;
  }

  /**
   * Set in onCreate and cleared in onDestroy, so getInstance returns null while no service is
   * alive.
   */
  private static RdioService instance;
  private final IBinder localBinder = new LocalBinder();
  /**
   * Creating RemoteAPI here registers it as a session listener as soon as this service object is
   * constructed.
   */
  private final IRdioService.Stub remoteBinder = new RemoteAPI();

  private Vector<ServicePluginBase> plugins;

  @Override
  public IBinder onBind(Intent intent) {
    // A client that binds with the interface's class name as its action gets the remote stub; any
    // other intent gets the in-process binder, which hands back this object.
    if (IRdioService.class.getName().equals(intent.getAction())) {
      return remoteBinder;
    } else {
      return localBinder;
    }
  }

  public class LocalBinder extends Binder {
    public RdioService getService() {
      return RdioService.this;
    }
  }

  public RdioService() {
    super();
  }

  @Override
  public void onCreate() {
    instance = this;
    this.plugins = new Vector<ServicePluginBase>();

    Session.getInstance().addListener(this);

    plugins.add(new PlayerService(this));
    plugins.add(new SyncService(this));
    // Plugins are added after the session listener is registered, and every dispatch loop follows
    // this insertion order.
    plugins.add(new PubSubService(this));
  }

  private void handleCommand(Intent intent, int flags) {
    // Forwards to the framework's onStart before the plugins see the command.
    super.onStart(intent, flags);
    Enumeration<ServicePluginBase> services = plugins.elements();
    while (services.hasMoreElements()) {
      ServicePluginBase plugin = services.nextElement();
      try {
        plugin.handleCommand(intent, flags);
      } catch (Exception ex) {
        Log.error(TAG, "Couldn't call handleCommand for plugin", ex);
      }
    }
  }

  /**
   * Legacy start callback; forwards to handleCommand.
   */
  @Override
  public void onStart(Intent intent, int flags) {
    handleCommand(intent, flags);
  }

  /**
   * New framework based onStart command.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The start id, not the flags, is what reaches the plugins on this path.
    handleCommand(intent, startId);

    // Asks the system to restart the service if it is killed, without guaranteeing that the start
    // command is called again.
    return START_STICKY_COMPATIBILITY;
  }

  public void onDestroy() {
    // Cleared first, so getInstance stops returning a service that is shutting down.
    instance = null;

    Log.info(TAG, "RDIOService being destroyed, dispatch onDestroy to registered services.");
    // Unregistering before plugin teardown stops this service from relaying session events to
    // plugins during and after their onDestroy.
    Session.getInstance().removeListener(this);
    Enumeration<ServicePluginBase> services = plugins.elements();
    while (services.hasMoreElements()) {
      ServicePluginBase plugin = services.nextElement();
      try {
        plugin.onDestroy();
      } catch (Exception ex) {
        Log.error(TAG, "Couldn't call onDestroy for plugin", ex);
      }
    }
  }

  static {
    Method foreground = null;
    Method background = null;
    try {
      foreground = Service.class.getMethod("startForeground", int.class, Notification.class);
      background = Service.class.getMethod("stopForeground", boolean.class);
      Log.info(TAG, "Found start/stopForeground methods on Service class");
    } catch (Exception ex) {
      // Both are reset together, so a device that has only one of the two methods still uses the
      // fallback for both.
      foreground = background = null;
      Log.error(TAG, "Couldn't find start/stopForeground methods, falling back to using setForeground", ex);
    }
    startForegroundMethod = foreground;
    stopForegroundMethod = background;
  }

  /**
   * This method will call the startForeground method if it's available on
   * the device, otherwise falls back to use the deprecated setForeground.
   */
  public void enableForeground(int id, Notification notification) {
    // Example: on a device without startForeground the method field is null, invoked stays false,
    // and the notification is posted directly.
    boolean invoked = false;

    if (startForegroundMethod != null) {
      try {
        startForegroundMethod.invoke(this, id, notification);
        invoked = true;
        Log.warning(TAG, "Enabled foreground mode w/ startForeground, notification id: " + id);
      } catch (Exception e) {
        invoked = false;
        Log.error(TAG, "Failed to invoke startForegroundMethod even though we found it, falling back to setForeground");
      }
    }

    // fallback to deprecated method
    if (!invoked) {
      // The fallback posts the notification itself because setForeground does not display one.
      setForeground(true);
      NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      nm.notify(id, notification);
      Log.info(TAG, "Enabled foreground mode w/ setForeground");
    }
  }

  /**
   * This method will call the stopForeground method if it's available on
   * the device, otherwise falls back to use the deprecated setForeground.
   */
  public void disableForeground(int id) {
    boolean invoked = false;

    if (stopForegroundMethod != null) {
      try {
        // Passing true also removes the foreground notification.
        stopForegroundMethod.invoke(this, true);
        invoked = true;
        Log.info(TAG, "Disabled foreground mode w/ stopForeground");
      } catch (Exception e) {
        invoked = false;
        Log.error(TAG, "Failed to invoke stopForegroundMethod even though we found it, falling back to setForeground");
      }
    }
    // fallback to deprecated method
    if (!invoked) {
      setForeground(false);
      Log.error(TAG, "Disabled foreground mode w/ setForeground");

      NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      // Cancels by the caller's id, so callers must pass the same id they gave to
      // enableForeground.
      nm.cancel(id);
    }
  }

  /**
   * Relays the application's foreground change to each plugin; PubSubService reacts by scheduling
   * a connection re-check.
   */
  public void onForegroundStateChanged(boolean inForeground) {
    Enumeration<ServicePluginBase> services = plugins.elements();
    while (services.hasMoreElements()) {
      ServicePluginBase plugin = services.nextElement();
      try {
        plugin.onForegroundStateChanged(inForeground);
      } catch (Exception ex) {
        Log.error(TAG, "Couldn't call onForegroundStateChanged for plugin", ex);
      }
    }
  }

  public void onSessionConnecting() {
    Enumeration<ServicePluginBase> services = plugins.elements();
    while (services.hasMoreElements()) {
      ServicePluginBase plugin = services.nextElement();
      try {
        plugin.onSessionConnecting();
      } catch (Exception ex) {
        Log.error(TAG, "Couldn't call onSessionConnecting for plugin", ex);
      }
    }

  }

  public void onSessionError(Exception ex) {
    Enumeration<ServicePluginBase> services = plugins.elements();
    while (services.hasMoreElements()) {
      ServicePluginBase plugin = services.nextElement();
      try {
        plugin.onSessionError(ex);
      } catch (Exception ex2) {
        Log.error(TAG, "Couldn't call onSessionError for plugin", ex2);
      }
    }
  }

  /**
   * Relayed to each plugin; PubSubService uses it to re-check whether it should connect.
   */
  public void onSessionReady() {
    Enumeration<ServicePluginBase> services = plugins.elements();
    while (services.hasMoreElements()) {
      ServicePluginBase plugin = services.nextElement();
      try {
        plugin.onSessionReady();
      } catch (Exception ex) {
        Log.error(TAG, "Couldn't call onSessionReady for plugin", ex);
      }
    }
  }
}
