package com.cyvonix.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.cyvonix.android.RDIOApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of the app's start: the device it runs on (mounted storage, a SIM with an operator
 * name, the development server file a debuggable build reads), then RDIOApplication's own start.
 */
public class HostApplication extends RDIOApplication {
    /** The SIM operator name the next start reports; a test sets it to be on a carrier. */
    public static String simOperatorName = "";

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName(simOperatorName);
        File file = new File(getExternalFilesDir(null), "rdio.development.server");
        try (FileWriter out = new FileWriter(file)) {
            out.write(AppHost.server().baseUrl() + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        AppHost.runStartedServices();
    }

    /**
     * The test's windows are taken down as the process ends: the app's objects outlive the test in this
     * JVM, and a late callback into a window still up would draw it while the next test starts.
     */
    @Override
    public void onTerminate() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            // A dialog's window goes with the screen taken down before it.
            View root = windows.getRootView(name);
            if (root != null) windows.removeView(root, true);
        }
        super.onTerminate();
    }
}
