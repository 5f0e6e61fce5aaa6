/*
 * Sets up process-wide state when the Android application starts. It records the installed version
 * name, installs the crash handler, sets static flags, initializes the platform helper singletons,
 * starts the background service, tracks screen state and builds the network session. initSession
 * picks a device identifier: the secure Android ID first, then the telephony device ID, then a
 * saved or newly generated UUID. It may also switch to a development server on emulators or
 * debuggable builds, applies per-device player limits, then initializes Session, caching and the
 * content server. Foreground and screen state live in static fields, and shutdown tears down
 * storage, player, service and file stores in that order.
 */
package com.cyvonix.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyvonix.android.crypto.AndroidCryptoHelper;
import com.cyvonix.android.httpserver.ContentServer;
import com.cyvonix.android.local.AndroidFileStoreFactory;
import com.cyvonix.android.local.AndroidSettingsStore;
import com.cyvonix.android.net.AndroidConnectionFactory;
import com.cyvonix.android.net.AndroidSession;
import com.cyvonix.android.player.AndroidAudioPlayerFactory;
import com.cyvonix.android.services.RdioService;
import com.cyvonix.android.subscription.VerizonCarrierSubscription;
import com.cyvonix.android.utils.AndroidArrayHelper;
import com.cyvonix.android.utils.AndroidCarrierInfoHelper;
import com.cyvonix.android.utils.AndroidDateHelper;
import com.cyvonix.android.utils.AndroidDateParser;
import com.cyvonix.android.utils.AndroidEventQueue;
import com.cyvonix.android.utils.AndroidGZIPInputStream;
import com.cyvonix.android.utils.AndroidLog;
import com.cyvonix.android.utils.AndroidMemoryHelper;
import com.cyvonix.common.data.LibraryCollection;
import com.cyvonix.common.local.FileStoreFactory;
import com.cyvonix.common.local.OfflineCollectionMonitor;
import com.cyvonix.common.local.OfflineStore;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.HttpSongConnection;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.CarrierInfoHelper;
import com.cyvonix.common.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.UUID;

public class RDIOApplication extends Application
{
  private static final String TAG = "RDIOApplication";
  /**
   * Set in onCreate and cleared in shutdown, so getInstance returns null before startup and after
   * shutdown.
   */
  private static RDIOApplication instance;
  /**
   * Changed only through setForeground and read statically through isInForeground.
   */
  private static boolean inForeground = false;
  /**
   * Settings key under which a generated UUID device ID is saved, so the same fallback ID is
   * reused on later launches.
   */
  private static final String SETTINGS_DEVICEID = "com.cyvonix.android.generated_deviceid";

  /**
   * Written by the receiver registered in observeScreenState; it stays false until the first
   * screen-on broadcast arrives after registration.
   */
  public static boolean isScreenOn = false;

  public static RDIOApplication getInstance()
  {
    return instance;
  }

  public static boolean isInForeground()
  {
    return inForeground;
  }

  private String version;

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Assigned first so that later startup code, and the crash handler's process report, can reach
    // the application through getInstance.
    instance = this;

    ComponentName comp = new ComponentName(this, getClass());
    try
    {
      // versionName is passed to both the crash handler and Session.init; if the lookup fails, the
      // string Unknown is used instead.
      version = getPackageManager().getPackageInfo(comp.getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      version = "Unknown";
      Log.error(TAG, "Unknown app version");
    }

    // Installed before the helper initialization below, so a failure there is still captured; the
    // handler saves the previous default handler and calls it afterwards.
    Thread.setDefaultUncaughtExceptionHandler(new RdioExceptionHandler(version, getApplicationContext()));
    
    LibraryCollection.AUTO_REFRESH_ENABLED = false;
    // 128k reads
    HttpSongConnection.READ_SIZE = 1024 * 128;

    // initialize static helpers
    AndroidLog.init();
    // These static initializers run before initSession, so its SettingsStore get and put calls
    // come after AndroidSettingsStore.init.
    AndroidSettingsStore.init();
    AndroidEventQueue.init(this);
    AndroidGZIPInputStream.init();
    AndroidConnectionFactory.init();
    AndroidAudioPlayerFactory.init();
    AndroidCryptoHelper.init();
    AndroidFileStoreFactory.init();
    AndroidArrayHelper.init();
    AndroidDateParser.init();
    AndroidDateHelper.init();

    AndroidMemoryHelper.init();
    AndroidCarrierInfoHelper.init(this);
    
    // setForeground starts the service again when no instance exists; this call starts it at
    // process launch.
    startService(new Intent(this, RdioService.class));
    
    observeScreenState();
    initSession();
    // Runs after initSession, so the session is already initialized when the carrier subscription
    // is set up.
    if (CarrierInfoHelper.determineIsCarrier("Verizon"))
      VerizonCarrierSubscription.init();

    // Pending crash files are read and uploaded on a separate thread so that this work does not
    // block onCreate.
    new Thread("CrashFiles") {
      public void run() {
        RdioExceptionHandler.processCrashFiles();
      }
    }.start();
    Updater.checkForUpdates();

    Log.info(TAG, "onCreate() Rdio App Started");
  }

  /**
   * Device ID example: if ANDROID_ID is null and getDeviceId returns null, the UUID saved under
   * SETTINGS_DEVICEID is used, or a new one is generated and saved. On an emulator the result is
   * then replaced by simulator.
   */
  private void initSession()
  {
    String deviceName = Build.DEVICE;

    String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    // known non-unique device ID value
    if(deviceID == null || deviceID.equalsIgnoreCase("9774d56d682e549c"))
    {
      Log.warning(TAG, "found null or bogus non-unique deviceID");
      // Cleared so that the fallbacks below keep only a value they actually found.
      deviceID = null;
      // use IMEI as a second choice device ID
      Context appContext = this.getApplicationContext();
      TelephonyManager man = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
      if(man != null)
      {
        String imei = man.getDeviceId();
        if(imei != null)
        {
          deviceID = imei;
          Log.warning(TAG, "using IMEI as deviceId: " + deviceID);
        }
      }
      
      if (deviceID == null) {
        // Reusing the stored UUID keeps the identifier stable across launches; a new one is
        // written only when none is saved.
        deviceID = SettingsStore.get(SETTINGS_DEVICEID);
        if (deviceID == null) {
          deviceID = UUID.randomUUID().toString();
          Log.warning(TAG, "no IMEI found, generating random deviceId: " + deviceID);
          SettingsStore.put(SETTINGS_DEVICEID, deviceID);
        }
        else
        {
          Log.warning(TAG, "using saved deviceId: " + deviceID);
        }
      }
    }

    String product = Build.PRODUCT;

    Log.warning(TAG, "product: " + product);
    // if the product name ends in sdk then we are being run in an emulator
    if (product.endsWith("sdk")) {
      Server.useDevServer = true;
      deviceID = "simulator";
    }

    ApplicationInfo ai = getApplicationInfo();
    // Only debuggable builds look for a development server override file; release builds skip this
    // whole block.
    if((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE ) == ApplicationInfo.FLAG_DEBUGGABLE)
    {

      // try to use getExternalFilesDir if available, otherwise fall back to manually creating
      // "/Android/data/" + ai.packageName + "/files" prefix to the dev server file.
      File externalFile = null;
      try {
        // Looked up by reflection so the code also runs on platform levels without
        // getExternalFilesDir; any exception, including a missing method, leaves externalFile
        // null.
        Method getExternalFilesDirMethod = Context.class.getMethod("getExternalFilesDir", new Class[] { String.class }); 
        
        // A null type argument asks for the app's root external files directory.
        File dir = (File) getExternalFilesDirMethod.invoke(this, (String)null);
        externalFile = new File(dir, "rdio.development.server");
        if (!externalFile.exists())
        {
          // A missing file is reset to null so that the hand-built path below is also tried.
          externalFile = null;
        }
        Log.info(TAG, "Used getExternalFilesDir method");

      } catch (Exception e) {
        Log.info(TAG, "Couldn't find getExternalFilesDir method");
      }
      
      if (externalFile == null)
      {
        // Builds the app-specific path by hand under external storage; from here externalFile is
        // non-null, so only exists() decides whether the override applies.
        externalFile = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + ai.packageName + "/files/rdio.development.server");
      }
      
      if(externalFile != null)
      {
        Log.error(TAG, "Debug build detected.  Looking for dev server file in: " + externalFile.getAbsolutePath());
      }

      if(externalFile != null && externalFile.exists())
      {
        // The dev server is selected as soon as the file exists; if its URL line is rejected, the
        // existing Server.DEV_URL is kept.
        Server.useDevServer = true;
        Log.error(TAG, "Using development server");
        BufferedReader reader = null;
        try {
          FileInputStream externalStream = new FileInputStream(externalFile);
          
          reader = new BufferedReader(new InputStreamReader(externalStream));
          String line = reader.readLine();
          if(line != null && line.startsWith("http://") && line.endsWith("/"))
          {
            Log.error(TAG, "Development server URL: " + line);
            Server.DEV_URL = line;
          }
          else
          {
            Log.error(TAG, "Failed to parse/read development server file.  Must start with http:// and end with /");
            Log.error(TAG, "Using development server: " + Server.DEV_URL);
          }
        }
        catch(Exception e)
        {
          Log.error(TAG, "Failed to parse/read development server file", e);
          Log.error(TAG, "Using development server: " + Server.DEV_URL);
        }
        finally
        {
          if (reader != null)
          {
            try { reader.close(); } catch (Exception e) {}
          }
        }
      }
      
    }

    boolean isAtrix = false;
    boolean isDroidX2 = false;
    boolean isLGP970 = false;
    String device = Build.DEVICE;
    String model = Build.MODEL;
    Log.info(TAG, "Device: " + device + " Model: " + model);
    
    // The first two cases match device and model together; the lgp970 case checks only the device
    // name.
    if(device.equalsIgnoreCase("olympus") && model.equalsIgnoreCase("MB860"))
    {
      isAtrix = true;
    }
    else if(device.equalsIgnoreCase("daytona") && model.equalsIgnoreCase("DROID X2"))
    {
      isDroidX2 = true;
    }
    else if(device.equalsIgnoreCase("lgp970"))
    {
        // LG optimus p970
      isLGP970 = true;
    }

    if(isAtrix || isDroidX2 || isLGP970)
    {
      Log.warning(TAG, "ATRIX, DroidX2, or LGP970 detected, limiting to one active audio player");
      RDIOPlayer.limitOnePlayerActive = true;
    }

    Log.info(TAG, "device id: " + deviceID);
    // The identity sent to Session joins Build.DEVICE and the chosen ID with a hyphen; for
    // example, device x1 with ID 42 gives x1-42.
    Session.init("Android", version, deviceName + "-" + deviceID, 3, "SHARED_SECRET_PLACEHOLDER", new AndroidSession(this));

    // init caching
    FileStoreFactory.get("collection");

    // Both offline singletons are requested here, before the image parameters are set and before
    // ContentServer.init.
    OfflineCollectionMonitor.getInstance();
    OfflineStore.getInstance();
    
    // Two image size parameter sets, 80x80 and 320x320, are passed as width and height pairs; the
    // capacity of 3 only sizes the table.
    Hashtable small = new Hashtable(3);
    small.put("w", "80");
    small.put("h", "80");
    
    Hashtable large = new Hashtable(3);
    large.put("w", "320");
    large.put("h", "320");
    
    Hashtable[] imageServerParams = { small, large };
    OfflineStore.getInstance().setImageServerParams(imageServerParams);
    
    ContentServer.init();
  }
  
  /**
   * Acts only when the state changes, so repeated calls with the same value do nothing. A running
   * service is notified; with no service, coming to the foreground restarts it, while going to the
   * background does nothing.
   */
  public void setForeground(boolean foreground)
  {
    if(inForeground != foreground)
    {
      inForeground = foreground;
    
      RdioService service = RdioService.getInstance();
      if(service != null)
      {
        service.onForegroundStateChanged(foreground);
      } else {
        if (foreground) {
          startService(new Intent(this, RdioService.class));
        }
      }
    }
  }
  
  private void observeScreenState()
  {
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    
    // Any action other than SCREEN_OFF counts as screen on; the filter admits only the two screen
    // actions.
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context,Intent intent) {
      if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
      {
        Log.info(TAG, "Screen off");
        isScreenOn = false;
      }
      else
      {
        Log.info(TAG, "Screen on");
        isScreenOn = true;
      }
      }
    };
    
    this.registerReceiver(receiver, intentFilter);
  }

  @Override
  public void onTerminate()
  {
    Log.info(TAG, "onTerminate");
    // Passes false so termination continues into super.onTerminate instead of ending the process
    // here.
    shutdown(false);
    super.onTerminate();
  }
  
  public void shutdown()
  {
    // The public no-argument form ends the process with System.exit(0) after cleanup.
    shutdown(true);
  }
  
  public void shutdown(boolean forceExit)
  {
    Log.info(TAG, "shutting down");
    // shut down offline storage and playback
    OfflineStore.getInstance().shutdown();
    // The offline store and player are shut down before the service is stopped and the file stores
    // are closed.
    RDIOPlayer.getPlayer().shutdown();
    
    stopService(new Intent(this, RdioService.class));
    FileStoreFactory.getInstance().shutdownAll();
    // Cleared so that getInstance returns null after shutdown.
    instance = null;
    
    if (forceExit) {
      System.exit(0);
    }
  }
}
