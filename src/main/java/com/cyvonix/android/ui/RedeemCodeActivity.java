/*
 * Lets the user submit a redemption code and reports the server's verdict. An empty field only
 * shows a toast; otherwise a progress dialog covers the request made through the server's
 * applyRedemptionCode call. The callback dismisses that dialog, and for an HTTP 200 reply stores
 * the server's message and shows the success or failure dialog, logging in again with saved
 * credentials on success. Any other status, or a failure to read the result, shows an error toast.
 * onCreateDialog builds both alerts, and OK on the success alert closes the activity.
 */
package com.cyvonix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.HttpURLConnection;

import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.path.ResultException;
import com.sun.me.web.request.Response;

public class RedeemCodeActivity extends Activity {

    private static final String TAG = "RedeemCodeActivity";
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog treats any id other than the
     * success id as failure.
     */
    private static final int DIALOG_REDEEM_SUCCESS = 100;
    private static final int DIALOG_REDEEM_FAILURE = 101;
    /**
     * Holds the server's message, written before showDialog and read by onCreateDialog.
     */
    private String redeemResultMessage;
    /**
     * Non-null only while a request is pending; the callback dismisses it and clears it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.redeem_code);

        Button submitBtn = (Button) findViewById(R.id.redeemCode_SubmitButton);
        submitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EditText codeTextView = (EditText) findViewById(R.id.redemption_code);

                // Only a zero-length entry is rejected; a code made of spaces, such as " " with
                // length 1, is still sent.
                if(codeTextView.getText().toString().length() == 0) {
                    Toast.makeText(RedeemCodeActivity.this,
                        "Please enter a redemption code.", Toast.LENGTH_LONG).show();
                } else {
                    progressDialog = ProgressDialog.show(RedeemCodeActivity.this, "",
                        getResources().getString(R.string.loading));

                    // Call the applyRedemptionCode method on the server,
                    // which will attempt to validate the code and apply it to the user's account.
                    Server.getInstance().applyRedemptionCode(codeTextView.getText().toString(), new Server.ServerCallback() {
                        @Override
                        public void serverResponse(Response result) {
                            // The progress dialog is closed first, on every outcome.
                            progressDialog.dismiss();
                            progressDialog = null;

                            // Only a 200 reply is parsed; any other status ends in the error toast
                            // below.
                            if(result.getCode() == HttpURLConnection.HTTP_OK) {
                                try {
                                    // The message must be stored before showDialog, because
                                    // onCreateDialog reads it. Activity builds a managed dialog
                                    // only once per id, so an earlier one is removed first.
                                    redeemResultMessage = result.getResult().getAsString("message");
                                    if(result.getResult().getAsBoolean("success")) {
                                        removeDialog(DIALOG_REDEEM_SUCCESS);
                                        showDialog(DIALOG_REDEEM_SUCCESS);

                                        // Re-login the user, whose account info has just been updated.
                                        Session.getInstance().logIn(SettingsStore.getUserName(), SettingsStore.getPassword());
                                    } else {
                                        removeDialog(DIALOG_REDEEM_FAILURE);
                                        showDialog(DIALOG_REDEEM_FAILURE);
                                    }
                                } catch(ResultException e) {
                                    // Reached when reading message or success from the result
                                    // fails, so the user gets the same toast as for a bad status.
                                    Log.error(TAG, "applyRedemptionCode threw exception", e);
                                    Toast.makeText(RedeemCodeActivity.this,
                                        "An error occurred when validating your code. Please try again.", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // An error occurred - log the returned HTTP status code.
                                Log.error(TAG, "applyRedemptionCode returned HTTP Status code: " + (new Integer(result.getCode())).toString());
                                Toast.makeText(RedeemCodeActivity.this,
                                    "An error occurred when validating your code. Please try again.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // id is final because the OK button's listener reads it to decide whether to close the
        // activity.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only success closes the activity; after a failure the user stays on the form to
                // try another code.
                if(id == DIALOG_REDEEM_SUCCESS) {
                    // Dismiss this activity if the code applied successfully.
                    finish();
                }
            }
        });

        // Customize the dialog's title and message depending on whether the code applied successfully.
        if(id == DIALOG_REDEEM_SUCCESS) {
            alertDialog.setTitle(getResources().getString(R.string.redeemCode_SuccessTitle));
        } else {
            alertDialog.setTitle(getResources().getString(R.string.redeemCode_InvalidCodeTitle));
        }
        // The message is read when the dialog is built; since the callback removes the dialog
        // before showing it, each result gets a rebuilt dialog with the current message.
        alertDialog.setMessage(redeemResultMessage);

        return alertDialog;
    }
}
