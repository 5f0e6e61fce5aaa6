/*
 * Base for plugins run by the hosting service; it keeps a reference to that service and declares
 * the command, foreground and teardown callbacks the service relays.
 */
package com.cyvonix.android.services;

import android.content.Intent;

import com.cyvonix.common.net.Session;

public abstract class ServicePluginBase implements Session.SessionListener {
  protected RdioService service;

  public ServicePluginBase(RdioService service) {
    super();
    this.service = service;
  }

  protected abstract void handleCommand(Intent intent, int flags);
  public abstract void onForegroundStateChanged(boolean inForeground);
  protected abstract void onDestroy();
}
