/*
 * Shows subscription and trial prompts in the current activity, which must be set with setContext
 * before any dialog is requested. showDialog may first look up the subscribe link, from the server
 * or the carrier, and stores it in a static field that the Subscribe button reads when tapped. The
 * Start Trial button leads to sendStartTrialRequest, which shows a spinner and asks the server to
 * create a trial. onStartTrialResponse then clears the spinner, refreshes the session and reports
 * the outcome to a callback through two sentinel messages.
 */
package com.cyvonix.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cyvonix.android.ui.BaseListActivity;
import com.cyvonix.android.ui.R;
import com.cyvonix.android.ui.RDIOActivity;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.subscription.CarrierSubscription;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.SubscriptionMonitor;
import com.sun.me.web.path.Result;
import com.sun.me.web.path.ResultException;
import com.sun.me.web.request.Response;

public class AndroidSubscriptionMonitor extends SubscriptionMonitor {
    private static final String TAG = "AndroidSubscriptionMonitor";
    private Context context;
    /**
     * Static, so once filled the link is kept for every later dialog and the server lookup is not
     * repeated.
     */
    private static String subscriptionUrl = null;

    public static synchronized AndroidSubscriptionMonitor getInstance() {
	if (instance == null) {
	    instance = new AndroidSubscriptionMonitor();
	}

	return (AndroidSubscriptionMonitor)instance;
    }

    public void setContext(Context pContext) {
	context = pContext;
    }

    protected boolean showDialog(String message, boolean hasCarrierSubscription) {
	if (context == null) {
            Log.warning(TAG, "showDialog: null context");
            return false;
        }

	// The server lookup runs only while no link is known and the user is logged in, online and
	// without a carrier subscription; the carrier link, by contrast, is read again on every call.
	if (subscriptionUrl == null &&
	    Session.getInstance().isLoggedIn() &&
	    !Session.getInstance().isOffline() &&
	    !hasCarrierSubscription) {
	    String uuid = Session.deviceID;

	    Log.warning(TAG, "finding subscription URL for device id: " + uuid);
            // The reply arrives asynchronously, so the dialog below may be shown before the link
            // is set, and a tap made before then only dismisses it.
            Server.getInstance().getSubscriptionUrl(uuid, new Server.ServerCallback() {
		    public void serverResponse(Response response) {
			try {
			    if (response.getCode() == 200) {
				// Expects the result to be an array whose first element is the link string; any
				// other shape is logged and leaves the link unset.
				subscriptionUrl = response.getResult().getAsArray("").getString(0);
				Log.info(TAG, "subscription URL: " + subscriptionUrl);
			    }
			} catch (Exception e) {
			    Log.error(TAG, "exception getting subscription URL", e);
			}
		    }
		});
	} else if (hasCarrierSubscription) {
	    subscriptionUrl = CarrierSubscription.getCarrierImplementation().getSubscriptionUrl();
            Log.warning(TAG, "Got carrier subscription url: " + subscriptionUrl);
        }

	boolean dialogWasShown = false;

	try {
	    // Dialogs are built only for these two activity types, and the shown dialog is passed to
	    // that activity's trackDialog.
	    if ((context instanceof BaseListActivity) || (context instanceof RDIOActivity)) {
		Dialog subscriptionDialog = new AlertDialog.Builder(context)
		    .setMessage(message)
		    .setCancelable(false)
		    .setNegativeButton("Dismiss", null)
		    .setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
                		Log.warning(TAG, "subscription URL: " + subscriptionUrl);
				if (subscriptionUrl != null) {
				    Intent subscribe = new Intent(Intent.ACTION_VIEW, Uri.parse(subscriptionUrl));
				    context.startActivity(subscribe);
				}
			    }
			})
		    .create();

		subscriptionDialog.show();
		if (context instanceof BaseListActivity) {
		    ((BaseListActivity)context).trackDialog(52, subscriptionDialog);
		}
		if (context instanceof RDIOActivity) {
		    ((RDIOActivity)context).trackDialog(11, subscriptionDialog);
		}
	    } else {
		Log.error(TAG, "Attempt to show subscription warning dialog outside of a BaseListActivity or RDIOActivity");
	    }
	    dialogWasShown = true;
	} catch (Exception e) {
	    Log.error(TAG, "Exception in showDialog", e);
	}

	return dialogWasShown;
    }

    protected boolean showStartTrialDialog(String message) {
	return showStartTrialDialog(message, false);
    }
    
    protected boolean showStartTrialDialog(String message, boolean startTrialNow) {
	boolean dialogWasShown = false;
	try {
	    if ((context instanceof BaseListActivity) || (context instanceof RDIOActivity)) {
		Dialog trialDialog = new AlertDialog.Builder(context)
		    .setMessage(message)
		    .setCancelable(false)
		    .setNegativeButton("Not Now", null)
		    .setPositiveButton("Start Trial", new DialogInterface.OnClickListener() {
			    public void onClick(final DialogInterface dialogInterface, int which) {
				// The callback dismisses the trial dialog only when the success sentinel arrives;
				// on failure, onStartTrialResponse's error toast informs the user.
				sendStartTrialRequest(new Handler.Callback() {
					public boolean handleMessage(Message m) {
					    if (m == START_TRIAL_SUCCESS) {
						dialogInterface.dismiss();
					    }
					    return true;
					}
				    });
			    }
			})
		    .create();

		trialDialog.show();
		dialogWasShown = true;
	    } else {
		Log.error(TAG, "Attempt to show subscription warning dialog outside of a BaseListActivity or RDIOActivity");
	    }
	} catch (Exception e) {
	    Log.error(TAG, "Exception in showDialog", e);
	}

	return dialogWasShown;
    }

    /**
     * These are compared by identity in callbacks, not by contents, so senders must pass these
     * exact instances.
     */
    public static final Message START_TRIAL_SUCCESS = new Message();
    public static final Message START_TRIAL_FAILURE = new Message();

    public void sendStartTrialRequest(final Handler.Callback callback) {
	// Uses context for the spinner and its strings, so setContext must have been called first.
	final ProgressDialog startTrialProgress = new ProgressDialog(context);
	startTrialProgress.setIndeterminate(true);
	startTrialProgress.setCancelable(false);
	startTrialProgress.setTitle(context.getResources().getString(R.string.trial_StartingTrialMessage));
	startTrialProgress.setMessage(context.getResources().getString(R.string.loading));
	startTrialProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	startTrialProgress.show();
    
	Log.warning(TAG, "Sending Start Trial Request");
	Server.getInstance().createMobileTrial(new Server.ServerCallback() {
		public void serverResponse(Response response) {
		    onStartTrialResponse(response, startTrialProgress, callback);
		}
	    });
    }
    
    public void onStartTrialResponse(Response response, ProgressDialog startTrialProgress, Handler.Callback callback) {
	// Dismissed first, so the spinner goes away whatever the response turns out to be.
	startTrialProgress.dismiss();
	
	try {
	    // A non-200 code jumps to the catch below, which logs and shows a generic error toast; the
	    // callback is not told.
	    if (response.getCode() != 200) {
		throw new ResultException("onStartTrialResponse, Response code: " + response.getCode());
	    }
	    
	    Result result = response.getResult();

	    boolean created = result.getAsBoolean("success");
	    String message = result.getAsString("message");
	    
	    // On failure the callback gets START_TRIAL_FAILURE, and the thrown exception then produces
	    // the same error toast as a bad response code.
	    if (!created) {
		if (callback != null) {
		    callback.handleMessage(START_TRIAL_FAILURE);
		}

		throw new ResultException("onStartTrialResponse, 'success' came back: " + created);
	    } else {
		Session session = Session.getInstance();
		// If the user went offline by hand, turning manual offline off is all that is done;
		// otherwise the session is reset and the user is logged in again.
		if (session.getManualOffline()) {
		    session.setManualOffline(false);
		} else {
		    session.resetAndLoginUser();
		}

		if (callback != null) {
		    callback.handleMessage(START_TRIAL_SUCCESS);
		}

		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	    }

	} catch (ResultException ex) {
	    Log.error(TAG, "ResultException in serverResponse: " + ex.getMessage());
	    Toast.makeText(context, "An error occurred while starting your trial. Please try again.", Toast.LENGTH_LONG).show();
	}
    }
}
