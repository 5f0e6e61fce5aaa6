/*
 * Captures uncaught exceptions and on-demand debug reports as text files in a fixed crash
 * directory and can post them to a crash-log endpoint. Each report combines user and build
 * identification, process, memory and connection status, an in-memory activity trace, and the tail
 * of filtered logcat output. The preference stored under CRASHPREFKEY decides whether a crash is
 * uploaded at once and how processCrashFiles treats files left from earlier runs. The constructor
 * must run first, because it sets the static app version, context and activity list that the
 * static methods read.
 */
package com.cyvonix.android;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cyvonix.android.local.AndroidSettingsStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RdioExceptionHandler implements Thread.UncaughtExceptionHandler 
{
  private static final String TAG = "RdioExceptionHandler";
  
  /**
   * Holds the default handler that was installed when this handler was constructed;
   * uncaughtException passes the throwable on to it after saving the report.
   */
  private Thread.UncaughtExceptionHandler defaultUEH;
  private static String appVersion;
  private static Context appContext;
  /**
   * Shared by all instances; addActivityToTracelog and the report builder both lock on the class
   * while using it.
   */
  private static List<String> activityLog;
  private static final String basePath = "/sdcard/rdio/crashes";
  private static final String submitUrl = "https://m.musicservice.example/api/json/submitCrashLog/";

  /**
   * Values stored under CRASHPREFKEY; a missing preference reads as 0, meaning no choice has been
   * made.
   */
  public static final int CRASH_DONTSEND = 1;
  public static final int CRASH_SEND = 2;
  public static final String CRASHPREFKEY = "emailCrashes";

  public static int QUICK_LOG_SUBMISSION_SIZE = 32768; // 32 k
  /**
   * Counts of characters kept from the end of the logcat text: crashes use LOG_SUBMISSION_SIZE,
   * and sendDebugLog uses DEBUG_LOG_SUBMISSION_SIZE by default.
   */
  public static int LOG_SUBMISSION_SIZE = 65536; // 64 k
  public static int DEBUG_LOG_SUBMISSION_SIZE = 131072; // 128k
  
  public RdioExceptionHandler(String version, Context ctx) {
    // Read before RDIOApplication installs this handler as the default, so it holds the earlier
    // handler.
    defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    RdioExceptionHandler.appVersion = version;
    
    // make sure our crash directory is created if it doesn't exist...
    File file = new File(basePath);
    if (!file.exists()) {
      boolean created = file.mkdirs();
      // A failed mkdirs is only logged; later writes then fail inside writeToFile, where the error
      // is printed, not thrown.
      if (!created) {
        Log.error(TAG, "Unable to create crash log directory: " + basePath);
      }
    }
    
    RdioExceptionHandler.appContext = ctx;
    
    // Guarded so that a second handler instance keeps the existing trace instead of starting an
    // empty one.
    if (activityLog == null)
    {
      activityLog = new ArrayList<String>(50);
    }
  }
  
  static public void addActivityToTracelog(String logString)
  {
    // Requires a handler to have been constructed first, because the constructor is where
    // activityLog is created.
    synchronized (RdioExceptionHandler.class) {
      activityLog.add(logString);
    }
  }
  
  /**
   * Returns the tail of the logcat output.
   * @return at most logSize characters of the log, or null on failure
   */
  private static String getLog(int logSize)
  {
    String ret = null;
    BufferedReader reader = null;
    try {
      // Dumps the current log buffer (-d) filtered (-s) to the listed tags and priorities, then
      // exits, so readLine stops at the end of the dump instead of waiting for new output.
      Process mLogcatProc = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-s", "AndroidRuntime:E System.err:* RDIO:* MediaPlayer:*"});

      reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));

      StringBuilder log = new StringBuilder();
      String line;
      String separator = System.getProperty("line.separator");

      while ((line = reader.readLine()) != null) {
        log.append(line);
        log.append(separator);
      }
      if (log.length() > logSize) {
        // Keeps the last logSize characters; for example, a 100000-character dump with logSize
        // 65536 drops the first 34464.
        log.delete(0, log.length() - logSize);
      }
      // Any exception leaves ret null, so callers that concatenate the result add the text null.
      ret = log.toString();
    } catch (Exception e) {
    } finally {
      if (reader != null)
        try {reader.close();} catch (IOException e) {}
    }
    return ret;
  }
  
  private static String getIdInformation(String timestamp) {
    return getIdInformation(timestamp, true);
  }

  private static String getIdInformation(String timestamp, boolean includeUserInfo) {
    String contents = "";

    // Get some metadata....
    if(includeUserInfo && Session.getInstance() != null && Session.getInstance().getCurrentUser() != null)
    {
      contents = "User id     : " + Session.getInstance().getCurrentUser().getID() + "\n\n";
    }
    contents += "Manufacturer: " + Build.MANUFACTURER + "\n";
    contents += "Model       : " + Build.MODEL + "\n";
    contents += "Product     : " + Build.PRODUCT + "\n";
    contents += "Device      : " + Build.DEVICE + "\n";
    contents += "Android OS  : " + Build.VERSION.RELEASE + "\n\n";

    contents += "Timestamp   : " + timestamp + "\n";
    contents += "App build   : " + appVersion + "\n\n";
    
    return contents;
  }
  
  private static String getProcessAndMemoryInformation()
  {
    String contents = "Processes:\n";
    // Uses the application instance, while the wifi and telephony lookups below use the context
    // saved by the constructor.
    ActivityManager mgr = (ActivityManager) RDIOApplication.getInstance().getApplicationContext().getSystemService(android.content.Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processes = mgr.getRunningAppProcesses();
    for(ActivityManager.RunningAppProcessInfo proc : processes)
    {
      contents += proc.processName + " -- " + proc.importance + "\n";
    }
    contents += "\nMemory:\n";
    ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
    mgr.getMemoryInfo(mInfo);
    contents += "minfo.availMem : " + mInfo.availMem + "\n"
        + "minfo.lowMemory: " + mInfo.lowMemory + "\n"
        + "minfo.threshold: " + mInfo.threshold + "\n\n";
    
    contents += "Process VM:\n";
    Runtime runtime = Runtime.getRuntime();
    long maxMemory = runtime.maxMemory();
    long allocMemory = runtime.totalMemory();
    
    contents += "Max memory      : " + maxMemory + "\n"
        + "Allocated memory: " + allocMemory + "\n"
        + "Free memory     : " + (maxMemory - allocMemory) + "\n\n";

    contents += "\nConnection Status:\n";
    WifiManager wifiManager = (WifiManager) appContext.getSystemService(android.content.Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    if ( wifiInfo != null ) {
      SupplicantState supplicantState = wifiInfo.getSupplicantState();
      // Only ASSOCIATED or COMPLETED counts as connected; any other state adds no wifi line.
      if ( supplicantState == SupplicantState.ASSOCIATED || supplicantState == SupplicantState.COMPLETED ) {
        contents += "\tWifi Connected\n";
      }
    }
    TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
    // Each known data state maps to one line, and any other value is reported as unknown.
    switch(tm.getDataState()) {
    case TelephonyManager.DATA_CONNECTED:
      contents += "\tCellular data network connected\n";
      break;
    case TelephonyManager.DATA_CONNECTING:
      contents += "\tCellular data network connecting\n";
      break;
    case TelephonyManager.DATA_DISCONNECTED:
      contents += "\tCellular data network disconnected\n";
      break;
    case TelephonyManager.DATA_SUSPENDED:
      contents += "\tCellular data network suspended\n";
      break;
    default:
      contents += "\tUnknown data network state\n";
      break;
    }
    
    contents += "\nActivity Trace:\n";
    // Locks on the class, as addActivityToTracelog does, so no entry is added while the list is
    // being iterated.
    synchronized (RdioExceptionHandler.class) {
      contents += "total # of activities logged: " + activityLog.size() + "\n";
      for (String logString : activityLog)
      {
        contents += logString + "\n";
      }
    }
    
    return contents;
    
  }

  public void uncaughtException(Thread t, Throwable e) {
    // Some fresh date info....
    String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()); 
    // The file is named in the form yyyyMMdd-HHmmss.crash, so two reports in the same second share
    // one file name.
    final String filename = timestamp + ".crash";

    String contents = getIdInformation(timestamp);
    final StringWriter sw = new StringWriter();
    final PrintWriter pw = new PrintWriter(sw);

    e.printStackTrace(pw);
    contents += "Exception: " + sw.toString() + "\n\n";
    
    contents += getProcessAndMemoryInformation();
    
    // The logcat output....
    contents += "Log:\n" + getLog(LOG_SUBMISSION_SIZE);

    // Write the error to /sdcard
    final String submitContents = contents;
    // The file is written before any upload, so the report survives a skipped or failed send; a
    // successful upload deletes it.
    writeToFile(submitContents, filename);
    
    // Uploads at once, on the crashing thread, only when the stored choice is CRASH_SEND;
    // otherwise the file waits for processCrashFiles.
    if (AndroidSettingsStore.getPrefs().getInt(CRASHPREFKEY, 0) == CRASH_SEND) {
      sendLogToServer(submitContents, filename);
    }
    
    // Call original handler
    defaultUEH.uncaughtException(t, e);
  }

  private static void writeToFile(String stacktrace, String filename) {
    BufferedWriter bos = null;
    try {
      // FileWriter replaces any existing file with the same name.
      bos = new BufferedWriter(new FileWriter(basePath + "/" + filename));
     
      bos.write(stacktrace);
      bos.flush();
    } catch (Exception ebos) {
      ebos.printStackTrace();
    } finally {
      if (bos != null)
        try {bos.close();} catch (IOException e) {}
    }
  }

  public static void sendDebugLog() {
    sendDebugLog("Easter egg log submission!");
  }
  
  public static boolean sendDebugLog(String header) {
    // Includes the user ID and keeps the 128k log tail.
    return sendDebugLog(header, true, DEBUG_LOG_SUBMISSION_SIZE);
  }
  
  /**
   * Writes the file on the calling thread, then uploads it on a new thread; true is returned right
   * after that thread starts, whatever the outcome of the write or the upload.
   */
  public static boolean sendDebugLog(String header, boolean includeUserInfo, int size) {
    String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
    String contents = header + "\n==============================\n\n";
    contents += getIdInformation(timestamp, includeUserInfo);
    contents += getProcessAndMemoryInformation();
    
    // The logcat output....
    contents += "Log:\n" + getLog(size);
    final String filename = timestamp + ".crash";
    writeToFile(contents, filename);
    
    final String fileContents = contents;
    new Thread("SendLog"){
      public void run() {
        sendLogToServer(fileContents, filename);
      }
    }.start();
    return true;
  }
  
  /**
   * Posts the report as a single UTF-8 form field named log. The local file is deleted only on
   * status 200 with a non-null filename, and processCrashFiles passes null because it deletes its
   * own files. The connection manager is shut down in every case.
   */
  private static boolean sendLogToServer(String submitText, String filename) {
    DefaultHttpClient httpClient = new DefaultHttpClient();
    HttpPost httpPost = new HttpPost(submitUrl);
    List <NameValuePair> nvps = new ArrayList <NameValuePair>();
    nvps.add(new BasicNameValuePair("log", submitText));

    try {
      httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
      HttpResponse response = httpClient.execute(httpPost);
      if ((null != response) && response.getStatusLine().getStatusCode() == 200 && filename != null) {
        File log = new File(basePath + "/" + filename);
        log.delete();
        return true;
      }
    } catch (IOException uee) {
      uee.printStackTrace();
    } finally {
      httpClient.getConnectionManager().shutdown();
    }
    
    return false;
  }

  public static String[] checkForCrashes() {
    File dir = new File(basePath);
    // The result of mkdir is ignored; list returns null when the directory cannot be read, which
    // processCrashFiles checks.
    dir.mkdir();
    
    FilenameFilter filter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        // Accepts only names ending in .crash, the suffix both report writers use.
        return name.endsWith(".crash");
      }
    };
    
    return dir.list(filter);
  }

  // Based on the flag, submit any accumulated crash logs, then delete them
  public static void processCrashFiles() {
    int crashFlag = AndroidSettingsStore.getPrefs().getInt(CRASHPREFKEY, 0);

    // An unset preference (0) means the user has not chosen, so nothing is read or deleted.
    if (crashFlag == 0) {
      return;
    }
    
    // from here on, CRASH_DONTSEND marks that the logs are read and submitted
    if(crashFlag == CRASH_SEND)
    {
      // A stored CRASH_SEND becomes the local CRASH_DONTSEND that the loop uses to read and
      // submit; any other non-zero stored value becomes CRASH_SEND, so files are deleted without
      // being read.
      crashFlag = CRASH_DONTSEND;
    }
    else
    {
      crashFlag = CRASH_SEND;
    }
    
    String submitText = "";

    // Example: with eight crash files and submitting on, the first six listed are appended to one
    // text, and the other two are not read but are still deleted, since readFailed stays false.
    int totalCrashes = 6; // max allowed crash logs to submit at once

    String[] curCrash;
    curCrash = RdioExceptionHandler.checkForCrashes();
    if (curCrash == null) {
      return;
    }
    for (String element : curCrash) {
      String crashFileName = "/sdcard/rdio/crashes/" + element;
      boolean readFailed = false;
      // The post-decrement counts down only while submitting; File.list does not guarantee an
      // order, so which files fall within the cap is not fixed.
      if (crashFlag == CRASH_DONTSEND && totalCrashes-- > 0) {
        BufferedReader input = null;
        try {
          submitText += "New unsubmitted crashlog found:\n=================\n";
          input = new BufferedReader(new FileReader(crashFileName));
          String line = null;
          while ((line = input.readLine()) != null) {
            submitText += line + "\n";
          }
        } catch (Exception e) {
          readFailed = true;
          e.printStackTrace();
        } finally {
          if (input != null)
            try {input.close();} catch (IOException e) {}
        }
      }
      // A file is removed unless reading it threw, so an unreadable file stays for the next run.
      if (!readFailed) {
        File curFile = new File(crashFileName);
        curFile.delete();
      }
    }

    // All collected logs go out in one post; the filename is null because the files were already
    // deleted above.
    if(crashFlag == CRASH_DONTSEND && submitText.length() > 0) {
      sendLogToServer(submitText, null);
    }
  }
}
