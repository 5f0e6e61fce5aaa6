/*
 * Runs the sign-up screen in one of two modes, chosen from the launching intent. Without a
 * confirmation code, it takes an email address and asks the server to send an invitation. With a
 * code, it takes profile fields, opens a EULA screen, and on acceptance submits the signup. After
 * a successful signup it stores the credentials, logs in through the shared Session and, for one
 * detected carrier, sets a carrier subscription, retrying failures up to a cap before finishing.
 * Fields carry state between these asynchronous steps: one reused progress dialog, the result code
 * returned to the caller, and two flags that decide when the login listener may finish the
 * activity.
 */
package com.cyvonix.android.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cyvonix.android.RdioExceptionHandler;
import com.cyvonix.android.subscription.CarrierSubscriptionHelper;
import com.cyvonix.android.utils.DialogUtils;
import com.cyvonix.common.data.User;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.subscription.CarrierSubscription;
import com.cyvonix.common.utils.CarrierInfoHelper;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.request.Response;

import java.text.DateFormatSymbols;
import java.util.Enumeration;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONObject;

/**
 * Signup screen for new users
 */
public class RegistrationActivity extends RDIOActivity

{
    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG = "RegistrationActivity";
    /**
     * Set as the action on the intent that starts EULAActivity from the save button.
     */
    public static final String EULA_ACTION = "com.cyvonix.android.registration";
    private EditText email;
    private EditText firstName, lastName, password, confirm, location, username;
    private Button saveButton;
    /**
     * Dialog ids used with showDialog or trackDialog; onCreateDialog builds only the birthday and
     * invalid-code dialogs from these.
     */
    private static final int DIALOG_BIRTHDAY = 110;
    private static final int DIALOG_REGISTRATION_PROGRESS = 111;
    private static final int DIALOG_PASSWORD_MATCH = 112;
    /**
     * Initial date shown by the birthday picker; month is 0-based as DatePicker expects, so the
     * default is the first day of the first month of 2001.
     */
    private int year = 2001;
    private int month = 0;
    private int day = 1;
    /**
     * Stays null until a date is picked, and is passed to signupUser as it stands.
     */
    private String birthday;
    private Button birthdayButton, continueButton;
    /**
     * The single progress dialog shared by the email submit, signup and login stages; server
     * callbacks cancel or dismiss whatever instance this field holds.
     */
    private ProgressDialog dialog;
    private Spinner genderSpinner;
    /**
     * Order matters: position 0 of the spinner is sent as "m" and any other position as "f".
     */
    private static String[] genders = new String[] {"Male", "Female"};
    /**
     * Null in the email-entry mode; in profile mode it must be 40 characters, and it can be
     * replaced from the invalid-code dialog.
     */
    private String confirmationCode;
    public static final String CONFIRM = "Confirmation";
    public static final String CONFIRM_EXTRA = "com.cyvonix.android.registration.confirmation.code";
    public static final String REGCONFIRM_ACTION = "com.cyvonix.android.registration.confirmation";
    /**
     * Kept in a field so the carrier step can call onSessionReady directly when it gives up.
     */
    private Session.SessionListener loginSessionListener;
    /**
     * Set true only after a successful signup and cleared on the first onSessionReady, so the
     * carrier subscription is started at most once per login.
     */
    private boolean shouldDoTelusCheck = false;
    /**
     * True while a carrier subscription request is outstanding; while it is set, onSessionReady
     * does not finish the activity.
     */
    private boolean waitingForCarrierSubscribe = false;
    /**
     * Result handed to setResult when finishing after login; the carrier step overwrites it with
     * 104, 105 or 106, and 105 also carries a failure message.
     */
    private int activityResult = 104;
    private RadioGroup telusOptions;
    private RadioButton subscriptionOption;
    private RadioButton giftcardOption;
    private static final int DIALOG_INVALID_INVITE_CODE = 113;
    /**
     * Post-incremented on each non-success outcome and compared against MAX_SUBSCRIBE_RETRIES, so
     * counts 0 to 4 allow five retries (six attempts in total) before giving up.
     */
    private int subscribeRetryCount = 0;
    private static final int MAX_SUBSCRIBE_RETRIES = 5;
    /**
     * Server message from a failed opt-in, or a default resource string; sent back with result
     * 105.
     */
    private String telusOptInFailureMessage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Each creation decides the mode again from the intent, so the code is reset before the
        // action check.
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();

        confirmationCode = null;
        if (intent != null && intent.getAction() != null && intent.getAction().equals(REGCONFIRM_ACTION))
        {
            // This is happening because the user clicked a link in the registration confirmation email
            confirmationCode = intent.getStringExtra(CONFIRM_EXTRA);
        }

        // A non-null code selects the profile-completion layout; otherwise the email-entry layout
        // is used.
        if (confirmationCode != null)
        {
            Log.info(TAG, "Completing registration from confirmation email with invite code: " + confirmationCode);
            
            setContentView(R.layout.register_profile);
            firstName = (EditText) findViewById(R.id.profile_firstName);
            lastName = (EditText) findViewById(R.id.profile_lastName);
            password = (EditText) findViewById(R.id.profile_password);
            confirm = (EditText) findViewById(R.id.profile_passwordConfirm);
            location = (EditText) findViewById(R.id.profile_location);
            username = (EditText) findViewById(R.id.profile_username);

            // The adapter is built from the static genders array, so the spinner position maps
            // directly to the gender letter chosen in onActivityResult.
            genderSpinner = (Spinner) findViewById(R.id.profile_gender);
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                    this, android.R.layout.simple_spinner_item, genders);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            genderSpinner.setAdapter(adapter);
            final ViewFlipper flipper = (ViewFlipper)findViewById(R.id.gender_flipper);
            Button genderButton = (Button)findViewById(R.id.profile_genderButton);
            // Opens the spinner's dropdown and switches the flipper to its second child.
            genderButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    genderSpinner.performClick();
                    flipper.setDisplayedChild(1);
                }
            });
            
            saveButton = (Button)findViewById(R.id.saveButton);

            birthdayButton = (Button) findViewById(R.id.profile_birthday);
            // The first showDialog call for this id reaches onCreateDialog; Android's managed
            // dialogs reuse the built instance after that.
            birthdayButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    showDialog(DIALOG_BIRTHDAY);
                }
            });

            // Telus-specific subscription options
            telusOptions = (RadioGroup) findViewById(R.id.telusOptions);
            subscriptionOption = (RadioButton) findViewById(R.id.subscriptionOption);
            giftcardOption = (RadioButton) findViewById(R.id.giftcardOption);
            
            // The subscription radio group is shown only on the matching carrier; its two labels
            // are re-parsed with Html.fromHtml so markup in the layout text is rendered.
            if(CarrierInfoHelper.determineIsCarrier("TELUS")){
                telusOptions.setVisibility(View.VISIBLE);
                subscriptionOption.setText(Html.fromHtml(subscriptionOption.getText().toString()));
                giftcardOption.setText(Html.fromHtml(giftcardOption.getText().toString()));
                
                // turn off wifi
                if (!Server.useDevServer) {
                    WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    wm.setWifiEnabled(false);
                }
            }

            // On every change to any of the six fields, all six lengths are rechecked, and save is
            // enabled only when none is empty; the birthday is not part of this check.
            TextWatcher fieldChangeWatcher = new TextWatcher() {
                public void afterTextChanged(Editable s)
                {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    if (firstName.getText().length() > 0 && lastName.getText().length() > 0 &&
                            password.getText().length() > 0 && confirm.getText().length() > 0 &&
                            location.getText().length() > 0 && username.getText().length() > 0)
                    {
                        saveButton.setEnabled(true);
                    }
                    else
                    {
                        saveButton.setEnabled(false);
                    }
                }
            };

            firstName.addTextChangedListener(fieldChangeWatcher);
            lastName.addTextChangedListener(fieldChangeWatcher);
            password.addTextChangedListener(fieldChangeWatcher);
            confirm.addTextChangedListener(fieldChangeWatcher);
            location.addTextChangedListener(fieldChangeWatcher);
            username.addTextChangedListener(fieldChangeWatcher);
            
            // Only the password match is checked here. The profile is submitted from
            // onActivityResult once the EULA screen returns for request code 22.
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // hide the soft keyboard
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    String fPassword = password.getText().toString();
                    String fConfirm = confirm.getText().toString();
                    if (fPassword.equals(fConfirm))
                    {
                        Log.warning(TAG, "Invoking EULA activity");

                        Intent intent = new Intent(RegistrationActivity.this, EULAActivity.class);
                        intent.setAction(EULA_ACTION);
                        startActivityForResult(intent, 22);
                    }
                    else
                    {
                        // The mismatch alert is registered under its id through trackDialog before
                        // it is shown.
                        AlertDialog dialog = new AlertDialog.Builder(RegistrationActivity.this)
                        .setMessage("Passwords don't match.")
                        .setPositiveButton("OK", null)
                        .create();

                        trackDialog(DIALOG_PASSWORD_MATCH, dialog);
                        dialog.show();
                    }
                }
            });

            // Terms HTML is loaded from a string resource and drawn on a transparent background.
            WebView finePrintWebView = (WebView) findViewById(R.id.register_FinePrintWebView);
            finePrintWebView.loadData(getResources().getString(R.string.register_TermsText), "text/html", "utf-8");
            finePrintWebView.setBackgroundColor(0);

            finePrintWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    DialogUtils.createWebViewDialog(RegistrationActivity.this, url).show();
                    return true;
                }

            });

            // The check runs only on a fresh start, not on recreation from saved state. Any code
            // whose length is not exactly 40 opens the invalid-code dialog, where a replacement
            // can be pasted.
            if (savedInstanceState == null && confirmationCode.length() != 40)
            {
                Log.error(TAG, "Invalid confirmation code: " + confirmationCode);
                showDialog(DIALOG_INVALID_INVITE_CODE);
                // Also reports the bad code through the exception handler's debug log.
                RdioExceptionHandler.sendDebugLog("Invalid invite/confirmation code", false, 4096);
            }

        }
        else
        {
            Log.info(TAG, "Initial signup/registration");
            
            // Email-entry mode: page 0 of register_flipper holds the email field, and page 1 shows
            // the confirmation message.
            setContentView(R.layout.register);
    
            email = (EditText)findViewById(R.id.email);
            
            final ViewFlipper flipper = (ViewFlipper)findViewById(R.id.register_flipper);
            
            continueButton = (Button)findViewById(R.id.continueButton);
            continueButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.info(TAG, "Signup continue");
                    
                    // The typed email is stored as the user name before the invite request is
                    // sent.
                    SettingsStore.setUserName(email.getText().toString());
                    // A new progress dialog is built on each click; the invite callback cancels it
                    // before handling the result.
                    dialog = new ProgressDialog(RegistrationActivity.this);
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog.setIndeterminate(true);
                    dialog.setTitle(getResources().getString(R.string.register_SubmittingEmailProgress));
                    dialog.setMessage(getResources().getString(R.string.register_SubmittingEmailProgressMessage));
                    dialog.setCancelable(false);
    
                    dialog.show();
                    trackDialog(DIALOG_REGISTRATION_PROGRESS, dialog);
                    
                    Server.getInstance().invite(email.getText().toString(), 
                        new Server.ServerCallback() {
                            public void serverResponse(Response result) {
                                dialog.cancel();
                                Log.info(TAG, "registration return code was: " + result.getCode());
                                // A 200 response is expected to hold an array whose first element
                                // is true when the invitation was sent. Any other code means the
                                // server could not be reached.
                                if (result.getCode() == 200)
                                {
                                    String emailAddr;
                                    JSONArray array;
                                    try
                                    {
                                        // If the result cannot be read as an array, a generic
                                        // failure toast is shown and the callback returns.
                                        array = result.getResult().getAsArray("");
                                    }
                                    catch (Exception e)
                                    {
                                        Toast.makeText(RegistrationActivity.this, "Failed to register, please try again.", Toast.LENGTH_LONG).show();
                                        Log.error(TAG, "Failed to register.  Result was: " + result.getResult(), e);
                                        return;
                                    }
                                    try
                                    {
                                        // True flips to page 1 and hides the keyboard. If element
                                        // 0 is not a boolean, the catch below uses it as an error
                                        // string, with nested fallbacks to a generic message.
                                        if(array.getBoolean(0))
                                        {
                                            flipper.setDisplayedChild(1);
                                            email.clearFocus();
                                            // hide the keyboard
                                            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                                            TextView justSent = (TextView) findViewById(R.id.register_WeJustSent);
                                            emailAddr = email.getText().toString();
                                            // The register_WeJustSent resource is a format string;
                                            // the email address fills its placeholder.
                                            String message = String.format(RegistrationActivity.this.getString(R.string.register_WeJustSent), emailAddr);
                                            justSent.setText(message);
                                        }
                                        else
                                        {
                                           Toast.makeText(RegistrationActivity.this, "Failed to register: " + array.getString(0) + ".", Toast.LENGTH_LONG).show();
                                           Log.error(TAG, "Failed to register: " + array.getString(0));
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                        try
                                        {
                                            Toast.makeText(RegistrationActivity.this, "Failed to register: " + array.getString(0) + ". Please try again.", Toast.LENGTH_LONG).show();
                                            Log.error(TAG, "Failed to register: " + array.getString(0));
                                        }
                                        catch(Exception e2)
                                        {
                                            try
                                            {
                                                Toast.makeText(RegistrationActivity.this, "Failed to register, please try again.", Toast.LENGTH_LONG).show();
                                                Log.error(TAG, "Failed to register.", e2);
                                            }
                                            catch (Exception e3)
                                            {
                                               Toast.makeText(RegistrationActivity.this, "Failed to register, please try again.", Toast.LENGTH_LONG).show();
                                               Log.error(TAG, "Failed to register.  Result was: " + result.getResult(), e3);
                                            }
                                        }
                                    }
                                    
                                }
                                else
                                {
                                    Toast.makeText(RegistrationActivity.this, "Failed to reach registration server, please try again in a few minutes.",
                                            Toast.LENGTH_LONG).show();
                                    Log.error(TAG, "Failed to contact registration server.  Result code was: " + result.getCode());
                                }
                            }                       
                        });
                    
                    
                }
            });
    
            // Returns to page 0 so the address can be corrected and submitted again.
            Button editAddressButton = (Button)findViewById(R.id.editButton);
            editAddressButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.info(TAG, "Edit address");
                    flipper.setDisplayedChild(0);
                }
            });
    
            Button doneButton = (Button)findViewById(R.id.doneButton);
            doneButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.info(TAG, "Signup done.");
                    // Returns result 100 to the caller after the invitation was sent.
                    setResult(100);
                    finish();
                }
            });
    
            TextWatcher fieldChangeWatcher = new TextWatcher() {
                public void afterTextChanged(Editable s)
                {
                }
    
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }
    
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Continue is enabled only while the email field is non-empty.
                    if (email.getText().length() > 0)
                    {
                        continueButton.setEnabled(true);
                    }
                    else
                    {
                        continueButton.setEnabled(false);
                    }
                }
    
            };
    
            email.addTextChangedListener(fieldChangeWatcher);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 22 is the EULA screen started by the save button. The profile views it
        // reads are set only in confirmation mode.
        if (requestCode == 22)
        {
            String fFirstName = firstName.getText().toString();
            String fLastName = lastName.getText().toString();
            String fPassword = password.getText().toString();
            String fConfirm = confirm.getText().toString();
            String fLocation = location.getText().toString();
            String fUsername = username.getText().toString();
            // Spinner position 0 ("Male") becomes "m"; any other position becomes "f".
            String fGender = (genderSpinner.getSelectedItemPosition() == 0) ? "m" : "f";
            
            // The EULA screen returns 103 on acceptance; any other result code is handled as
            // rejection in the else branch.
            if (resultCode == 103)
            {
                Log.warning(TAG, "Submitting to server: " + fFirstName + " -- " + fLastName + " -- " + fLocation + " -- " + fUsername + " -- " + fGender + " -- " + birthday);
    
                // The login title and message are used for this dialog from the start of the
                // signup request.
                dialog = new ProgressDialog(this);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setIndeterminate(true);
                dialog.setTitle(getResources().getString(R.string.loginDialogTitle));
                dialog.setMessage(getResources().getString(R.string.loginDialogMessage));
                dialog.setCancelable(false);
    
                dialog.show();
                trackDialog(DIALOG_REGISTRATION_PROGRESS, dialog);
                
                // The default provider is used unless the carrier is detected and its subscription
                // option is checked; the null check covers the case where the radio button was
                // never looked up.
                int subscriptionProvider = CarrierSubscription.SUBSCRIPTION_PROVIDER_RDIO;
                if (CarrierInfoHelper.determineIsCarrier("TELUS") &&
                        subscriptionOption != null && subscriptionOption.isChecked()) {
                    subscriptionProvider = CarrierSubscription.SUBSCRIPTION_PROVIDER_TELUS;
                }
                
                // eulaAccepted is always true here, because this call is reached only after the
                // EULA screen returned acceptance.
                Server.getInstance().signupUser(
                    /* inviteCode */ confirmationCode,
                    /* firstName */ fFirstName,
                    /* lastName */ fLastName,
                    /* birthday */ birthday,
                    /* gender */ fGender,
                    /* password */ fPassword,
                    /* passwordConfirmation */ fConfirm,
                    /* eulaAccepted */ true,
                    /* username */ fUsername,
                    /* location */ fLocation,
                    /* subscriptionProvider */ subscriptionProvider,
                    new Server.ServerCallback() {
                        public void serverResponse(Response result) {
                            // Stays true on every failure path so the dialog is cancelled at the
                            // end. It is cleared on success because the same dialog then shows the
                            // login progress.
                            boolean shouldCancelDialog = true;
                            Log.error(TAG, "code was: " + result.getCode());
                            if (result.getCode() == 200)
                            {
    
                                try
                                {
                                    // On success, the email returned by the server, not the typed
                                    // one, becomes the stored user name and the key for the
                                    // EULA-seen setting.
                                    boolean success = result.getResult().getAsBoolean("success");
                                    if (success)
                                    {
                                        String email = result.getResult().getAsString("email");
                                        Log.warning(TAG, "Successfully registered: " + email);
                                        // The toast is skipped on the carrier path because the
                                        // flow continues with the subscription step.
                                        if(!CarrierInfoHelper.determineIsCarrier("TELUS"))
                                            Toast.makeText(RegistrationActivity.this, "Account created successfully.", Toast.LENGTH_LONG).show();
                                        //Log in as user
                                        SettingsStore.setUserName(email);
                                        SettingsStore.setPassword(fPassword);
                                        SettingsStore.put("eula.seen.for.email", email);
                                        
                                        // The dialog is configured and shown again, and registered
                                        // again under the progress id, so it stays up through the
                                        // login.
                                        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        dialog.setIndeterminate(true);
                                        dialog.setTitle(getResources().getString(R.string.loginDialogTitle));
                                        dialog.setMessage(getResources().getString(R.string.loginDialogMessage));
                                        dialog.setCancelable(false);
    
                                        dialog.show();
                                        trackDialog(DIALOG_REGISTRATION_PROGRESS, dialog);
                                        shouldCancelDialog = false;
                                        // Must be set before initiateLogin, so that the first
                                        // onSessionReady from this login starts the carrier step.
                                        shouldDoTelusCheck = true;
                                        initiateLogin(email, fPassword);
                                    }
                                    else
                                    {
                                        // The errors object maps each field to an array of
                                        // messages. Only the first message of each field is kept,
                                        // one per line; for example {"username":["is
                                        // taken"],"password":["too short"]} gives "is taken\ntoo
                                        // short", in key enumeration order.
                                        JSONObject errors = result.getResult().getJSONObject().getJSONObject("errors");
                                        Enumeration keys = errors.keys();
                                        String error = "";
                                        while (keys.hasMoreElements())
                                        {
                                            String key = (String) keys.nextElement();
                                            String msg = errors.getJSONArray(key).getString(0);
                                            error += msg + "\n";
                                        }
                                        error = error.trim();
                                        Toast.makeText(RegistrationActivity.this, "Failed to create account: " + error, Toast.LENGTH_LONG).show();
                                    }
                                }
                                catch (Exception e)
                                {
                                    // Any parse failure, including a missing success or email
                                    // value, ends in a generic retry toast.
                                    Log.error(TAG, "Failed to register", e);
                                    Toast.makeText(RegistrationActivity.this, "Registration error, please try again.", Toast.LENGTH_LONG).show();
                                }
    
                            }
                            else
                            {
                                Toast.makeText(RegistrationActivity.this, "Failed to contact registration server.  Please try again momentarily.", Toast.LENGTH_LONG).show();
                                Log.error(TAG, "result was not successful");
                            }
                            if (shouldCancelDialog)
                            {
                                dialog.cancel();
                            }
                        }
                    });
            }
            else
            {
                // On rejection the profile screen stays open, so save can be pressed again.
                Toast.makeText(this, "You must accept the EULA in order to use the Rdio service.", Toast.LENGTH_LONG).show();
                Log.warning(TAG, "Rejected EULA.");
                
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean showOfflineIndicator()
    {
        // Returns false for the base activity's showOfflineIndicator hook on this screen.
        return false;
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case DIALOG_BIRTHDAY:
            // Opens at the stored year, month and day; mDateSetListener writes the picked date
            // back into those fields.
            dialog = new DatePickerDialog(this, mDateSetListener, year, month, day);
            break;
        case DIALOG_INVALID_INVITE_CODE:
            // The buttons are plain views instead of builder buttons, because AlertDialog buttons
            // dismiss on any press; here Continue closes the dialog only for a 40-character code.
            final AlertDialog inviteDialog = new AlertDialog.Builder(this).create();
            inviteDialog.setTitle("Invite Code");
            inviteDialog.setMessage("Your invite/confirmation code is invalid.  Please make sure you are using a valid code.  If you are clicking a link from an email, it's possible your email client is not linking the entire invitation code.  You can copy and paste your invite code here.");
            
           LinearLayout layoutView = new LinearLayout(this);
            layoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layoutView.setOrientation(LinearLayout.VERTICAL);
            final EditText inviteCode = new EditText(this);
            layoutView.setPadding(5, 0, 5, 0);
            layoutView.addView(inviteCode);
            // One params object is shared, and its weight of 1 is set before it is applied to
            // either button, so Cancel and Continue split the row equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout buttonLayout = new LinearLayout(this);
            buttonLayout.setLayoutParams(params);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayout.setPadding(0, 5, 0, 0);
            Button cancelButton = new Button(this);
            cancelButton.setText("Cancel");
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    inviteDialog.dismiss();
                    // Cancel abandons sign-up entirely and returns RESULT_SIGNIN_CANCELLED to the
                    // caller.
                    setResult(RESULT_SIGNIN_CANCELLED);
                    finish();
                }
            });
            params.weight = 1;
            cancelButton.setLayoutParams(params);
            buttonLayout.addView(cancelButton);
            Button continueButton = new Button(this);
            continueButton.setText("Continue");
            continueButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Writes straight into the field, so the later signupUser call uses the pasted
                    // code. On a wrong length the dialog stays open for another try.
                    confirmationCode = inviteCode.getText().toString();
                    if (confirmationCode.length() == 40)
                    {
                        Log.info(TAG, "updated confirmation code: " + confirmationCode);
                        inviteDialog.dismiss();
                    }
                    else
                    {
                        Log.info(TAG, "entered an invalid confirmation code: " + confirmationCode + ", prompting to retry");
                        Toast.makeText(RegistrationActivity.this, "Invalid confirmation code.  Please try again.  The length should be 40 characters.", Toast.LENGTH_LONG).show();
                    }
                    
                }
            });
            continueButton.setLayoutParams(params);
            buttonLayout.addView(continueButton);
            layoutView.addView(buttonLayout);
            inviteDialog.setView(layoutView);
            dialog = inviteDialog;
            break;
        default:
            // Any other id goes to the superclass.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    private DatePickerDialog.OnDateSetListener mDateSetListener = 
        new DatePickerDialog.OnDateSetListener() {
            // The year parameter shadows the field, so the field is set through
            // RegistrationActivity.this; month and day below then read the updated fields.
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                RegistrationActivity.this.year = year;
                RegistrationActivity.this.month = monthOfYear;
                RegistrationActivity.this.day = dayOfMonth;
                updateDisplay();
                
                // create the birthday string; month is 0 based so add 1
                birthday = year + "-" + (month + 1) + "-" + day;
                Log.info(TAG, "birthday: " + birthday);
            }
        };
    /**
     * Labels the birthday button using month names from DateFormatSymbols for the default locale,
     * indexed by the 0-based month; in English, month 2, day 6, year 2001 gives "March 6, 2001 "
     * with a trailing space.
     */
    private void updateDisplay() {
        String[] months = new DateFormatSymbols().getMonths();
        String monthStr = months[month];

        birthdayButton.setText(
            new StringBuilder()
                    .append(monthStr).append(" ").append(day).append(", ")
                    .append(year).append(" "));
    }
    
    /**
     * Called once login has settled. Result 105 is sent with the failure message as the
     * TELUS_BILLING_FAILURE_MESSAGE_KEY extra; every other result is sent alone. finish is posted
     * through EventQueue.invokeLater rather than called inline.
     */
    private void finishActivityAfterSessionReady() {
        dialog.dismiss();
        
        if (activityResult == 105)
        {
            Intent intent = new Intent();
            intent.putExtra("TELUS_BILLING_FAILURE_MESSAGE_KEY", telusOptInFailureMessage);
            setResult(activityResult, intent);
        }
        else
        {
            setResult(activityResult);
        }
        
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                finish();
            }
        });
    }
    
    /**
     * Registers the listener before starting the login, so the ready or error event from this
     * login reaches it. The listener stays registered across the carrier step and is removed only
     * when the flow ends.
     */
    private void initiateLogin(String email, String password) {
        loginSessionListener = new Session.SessionListener() {
            public void onSessionConnecting() {
            }

            public void onSessionReady() {
                // On the carrier path the first ready event starts the subscription. After a
                // successful subscription the repeat login fires a second ready event with both
                // flags false, which finishes. Off the carrier path, the first ready event
                // finishes at once.
                User user = Session.getInstance().getCurrentUser();
                Log.info(TAG, "Register login complete: user " + user.getName() + " subscription:" + user.getSubscriptionType() + " trial date " + user.getTrialEndDate());
                
                if (shouldDoTelusCheck && CarrierInfoHelper.determineIsCarrier("TELUS")) {
                    shouldDoTelusCheck = false;
                    waitingForCarrierSubscribe = true;
                    doTelusSubscribe();
                } else {
                    // we should get a second onSessionReady, or onSessionError, after the carrier sync if that was done.
                    // when we have a result, call finishActivityAfterSessionReady
                    
                    if (!waitingForCarrierSubscribe) {
                        // The listener removes itself before finishing, so later session events do
                        // not reach this activity.
                        Session.getInstance().removeListener(this);
                        finishActivityAfterSessionReady();
                    }
                }
            }

            // The account already exists at this point, so a login failure still returns
            // RESULT_ACCOUNT_CREATED rather than a cancel.
            public void onSessionError(Exception exception) {
                Session.getInstance().removeListener(this);
                dialog.dismiss();
                setResult(RESULT_ACCOUNT_CREATED);
                Toast.makeText(RegistrationActivity.this, "Failed to login, will keep retrying", Toast.LENGTH_LONG).show();
                finish();
            }
        };
        
        Session.getInstance().addListener(loginSessionListener);
        Session.getInstance().logIn(email, password);
    }
    
    /**
     * Sends the subscription choice from the radio buttons. The callback sets activityResult to
     * 106 for a successful subscribe, 104 when unsubscribing, and 105 for a failure or a non-200
     * response.
     */
    private void doTelusSubscribe() {
        // 1 subscribes, 3 unsubscribes
        final int operation = (subscriptionOption.isChecked() ? 1 : 3);
        CarrierSubscriptionHelper.setCarrierSubscription(operation,
                true, RegistrationActivity.this,
                new Server.ServerCallback() {
                    @Override
                    public void serverResponse(Response result) {
                        
                        Log.info(TAG, "setCarrierSubscription returned Http: " + result.getCode());
                        // Cleared before the outcome is known, so that the final onSessionReady
                        // call made below is allowed to finish the activity.
                        waitingForCarrierSubscribe = false;
                        
                        String message = "";
                        try {
                            if (result.getCode() == 200) {
                                message = result.getResult().getAsString("message");
                                Log.info(TAG, "setCarrierSubscription result: " + result.getResult().getAsString("success"));
                                Log.info(TAG, "with message: " + message);
                                
                                // Only a subscribe can fail into 105 through the server's success
                                // flag; an unsubscribe with code 200 always yields 104.
                                if (operation == 1) {
                                    if (result.getResult().getAsBoolean("success")) {
                                        //Billing success
                                        // turn wifi back on after sync completes
                                        EventQueue.invokeLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                                                wifi.setWifiEnabled(true);
                                            }
                                        }, 5000);
                                        activityResult = 106;
                                    } else {
                                        telusOptInFailureMessage = message;
                                        activityResult = 105;
                                    }
                                } else {
                                    activityResult = 104;
                                }
                            } else {
                                // Non-200 codes are thrown so that they share the catch block's
                                // failure handling.
                                throw new Exception("Telus billing failed. Code: " + result.getCode());
                            }
                        } catch (Exception e)  {
                            Log.error(TAG, "Telus billing failed on registration activity. error " + e);
                            // A message already saved from the server is kept; the default
                            // resource string is used only when none was stored.
                            if (telusOptInFailureMessage == null) {
                                // case where no message is returned from the server
                                telusOptInFailureMessage = getResources().getString(R.string.settings_TelusSubscribeFailureMessage);
                            }
                            activityResult = 105;
                        }
                        
                        // Success logs in again, and the resulting onSessionReady finishes with
                        // 106. A failure with retries left schedules another attempt 3000 ms
                        // later. Any other outcome calls the listener directly, which now finishes
                        // because both flags are false.
                        if (operation == 1 && activityResult == 106) {
                            // The success case: login again
                            Session.getInstance().logIn(SettingsStore.getUserName(), SettingsStore.getPassword());
                        } else if (subscribeRetryCount++ < MAX_SUBSCRIBE_RETRIES && activityResult == 105) {
                            Log.info(TAG, "Retrying telus subscription");
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    doTelusSubscribe();
                                }
                            }, 3000);
                        } else {
                            // Not retrying the subscribe, so proceed cleaning up.
                            loginSessionListener.onSessionReady();
                        }
                    }
                });
    }
    
    @Override
    protected void onDestroy()
    {
        // The reference is cleared only here, once the activity is being destroyed.
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        // The reference is kept after dismissing, because pending server callbacks still call
        // cancel or dismiss on it.
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        super.onPause();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean rc;
        switch (keyCode)
        {
        // Search is consumed with no action. Back returns RESULT_SIGNIN_CANCELLED and finishes.
        // Other keys return false without calling the superclass.
        case KeyEvent.KEYCODE_SEARCH:
            rc = true;
            break;

        case KeyEvent.KEYCODE_BACK:
            setResult(RESULT_SIGNIN_CANCELLED);
            rc = true;
            finish();
            break;
            
        default:
            rc = false;
            break;
        }
        return rc;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false keeps the options menu from being shown.
        return false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item selection is reported as handled, with no action taken.
        return true;
    }

}
