/*
 * Shows the terms of service in a WebView with a spinner until the page loads, and records the
 * user's choice. Outside registration, accepting saves a per-user flag that shouldShow reads,
 * while rejecting or pressing back clears stored credentials, resets the session's user key and
 * returns 102. When started with the registration action, the buttons only set result 103 or 102
 * and finish, without touching stored settings.
 */
package com.cyvonix.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.cyvonix.android.R;
import com.cyvonix.android.RdioExceptionHandler;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.Log;

public class EULAActivity extends Activity {
    private final static String TAG = "EULAActivity";
    /**
     * Settings key holding a user name; shouldShow treats the terms as seen when its value matches
     * the stored user name, ignoring case.
     */
    public static final String PREF_TEMPORARY_SEEN = "eula.seen.for.email";
    
    private WebView eula;
    private Button accept;
    private Button reject;
    private ProgressDialog dialog;
    private boolean accepted;
    private boolean registrationNeeded;
    

    /**
     * Builds a per-user key from the current user's id, so acceptance is remembered separately for
     * each account; needs a current user in the session.
     */
    public static String seenEULAKey() {
        Session session = Session.getInstance();
        return session.getCurrentUser().getID() + ".seen.EULA";
    }
    
    /**
     * True only when this user has no saved acceptance and the temporary seen value does not name
     * the stored user. For example, stored user name "user1" and seen value "USER1" give false
     * even without saved acceptance.
     */
    public static boolean shouldShow() {
        String registered = SettingsStore.get(seenEULAKey());
        String justSeen = SettingsStore.get(PREF_TEMPORARY_SEEN);
        if (registered == null &&
            !(justSeen != null && justSeen.equalsIgnoreCase(SettingsStore.getUserName()))) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Back is always consumed and handed to cleanUp, which decides whether to sign out and finish;
     * other keys return false and are not handled here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cleanUp();
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * Closes the spinner, then either signs out and finishes with 102 when the terms were not
     * accepted, or only sets 103 and leaves finishing to the caller.
     */
    private void cleanUp() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        
        if (!accepted) {
            Log.info(TAG, "rejected terms, signing out");
            
            Session session = Session.getInstance();
            // Blank credentials and a reset user key leave no signed-in user behind.
            SettingsStore.setPassword("");
            SettingsStore.setUserName("");
            session.resetUserKey();
            
            // 102: terms rejected
            setResult(102);
            finish();
        } else {
            // 103: terms accepted
            setResult(103);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset before anything else so cleanUp treats the terms as rejected until accept is
        // pressed.
        accepted = false;
        
        super.onCreate(savedInstanceState);
        
        RdioExceptionHandler.addActivityToTracelog(this.getLocalClassName() + " -- " + "created");
        
        setContentView(R.layout.eula);
        
        Log.info(TAG, "onCreate");
        
        Intent start = getIntent();
        // Only the exact registration action switches the buttons to result-only mode; a missing
        // intent or action means the normal flow.
        if( start != null && start.getAction() != null && start.getAction().equals( "com.cyvonix.android.registration" )) {
            this.registrationNeeded = true;
        }
        else {
            this.registrationNeeded = false;
        }
        
        eula = (WebView)findViewById(R.id.eula);
        accept = (Button)findViewById(R.id.accept);
        reject = (Button)findViewById(R.id.reject);
        
        // Non-cancelable spinner shown until the page finishes loading; each place that closes it
        // also nulls it, so later checks skip it.
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setTitle(getResources().getString(R.string.loading));
        dialog.setMessage(getResources().getString(R.string.eula_LoadingMessage));
        dialog.setCancelable(false);
        dialog.show();
        
        accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.info(TAG, "accept");
                // In registration mode only the result is set; otherwise the per-user flag is
                // saved and accepted set before cleanUp, so cleanUp returns 103 instead of signing
                // out.
                if( EULAActivity.this.registrationNeeded ) {
                    EULAActivity.this.setResult(103);
                } else {
                    SettingsStore.put(seenEULAKey(), "true");
                    EULAActivity.this.accepted = true;
                    cleanUp();
                }

                EULAActivity.this.finish();
            }
        });
        
        reject.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Outside registration, cleanUp sees accepted as false and signs out, setting 102
                // and finishing; finish is then called again below.
                if( EULAActivity.this.registrationNeeded ) {
                    EULAActivity.this.setResult(102);
                } else {
                    cleanUp();
                }
                EULAActivity.this.finish();
            }
        });
        
        // Dismisses the spinner when the page finishes, with a null check because pause may
        // already have dismissed and cleared it.
        eula.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }

                super.onPageFinished(view, url);
            }
        });
        
        eula.loadUrl("http://www.streaming.example/mobile/termsOfService");
    }

    @Override
    protected void onDestroy() {
        RdioExceptionHandler.addActivityToTracelog(this.getLocalClassName() + " -- " + "destroyed");

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        RdioExceptionHandler.addActivityToTracelog(this.getLocalClassName() + " -- " + "paused");
        
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        RdioExceptionHandler.addActivityToTracelog(this.getLocalClassName() + " -- " + "resumed");
        
        super.onResume();
    }
}
