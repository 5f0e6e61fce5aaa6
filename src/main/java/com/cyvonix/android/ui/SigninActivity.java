/*
 * Shows a two-page sign-in screen: a ViewFlipper whose first child is a splash page and whose
 * second is the email and password form. The register buttons open RegistrationActivity. The
 * form's sign-in button stores the typed credentials, shows a spinner that cannot be cancelled and
 * calls Session.logIn. The activity listens to the session from onCreate on. onSessionReady closes
 * it with RESULT_OK, first making a carrier subscription call if sign-in was pressed here and the
 * device reports one particular carrier. onSessionError removes the spinner and leaves the form
 * up. EXTRA_GOTO_LOGIN opens straight onto the prefilled form and blocks the back key.
 */
package com.cyvonix.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cyvonix.android.subscription.CarrierSubscriptionHelper;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.CarrierInfoHelper;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.path.ResultException;
import com.sun.me.web.request.Response;

import java.net.HttpURLConnection;

public class SigninActivity extends RDIOActivity {
	private static final String TAG = "SigninActivity";
	
	/**
	 * When true, the form shows at once, prefilled from SettingsStore, and back is disabled until
	 * login succeeds.
	 */
	public static final String EXTRA_GOTO_LOGIN = "com.cyvonix.android.ui.SigninActivity.signin_directly";

	private EditText email;
	private EditText password;
	/**
	 * onCreate reuses this field for three buttons; afterwards it holds the form's sign-in button,
	 * which the text watcher enables and disables.
	 */
	private Button signin;
	
	private Boolean disableBack;
	/**
	 * Set only when the user presses sign in here, so a session that becomes ready some other way
	 * skips the carrier step; cleared when that step starts, so it runs once.
	 */
	private Boolean shouldDoTelusCheck = false;
	
	private ProgressDialog dialog;

	private TextWatcher fieldChangeWatcher = new TextWatcher() {
		// the sign in button is only enabled while both fields are filled in
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The arguments are ignored because both fields are read directly, which lets onCreate
			// call this with null.
			if (email.getText().length() > 0 && password.getText().length() > 0) {
				signin.setEnabled(true);
			} else {
				signin.setEnabled(false);
			}
		}

		// ignored
		public void afterTextChanged(Editable s) { /* unused */ }
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* unused */ }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin);

        Log.info(TAG, "onCreate");
        disableBack = false;
        // Registered so that the session callbacks below receive the result of logIn.
        Session.getInstance().addListener(this);
        
        final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.splash_flipper);
        
		signin = (Button) findViewById(R.id.splash_SigninButton);
		signin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				// The splash page is hidden before flipping to the form at index 1.
				View view = flipper.getChildAt(0);
				view.setVisibility(View.GONE);
				flipper.setDisplayedChild(1);
			}
		});

		View.OnClickListener signinOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				Intent intent = new Intent(SigninActivity.this, RegistrationActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            startActivityForResult(intent, REQUEST_GENERIC);
			}
		};
		
		// signin now refers to the register button, so the carrier-specific label below is set on
		// it and on signin2.
		signin = (Button) findViewById(R.id.splash_RegisterButton);
		signin.setOnClickListener(signinOnClickListener);

        Button signin2 = (Button) findViewById(R.id.splash_RegisterButton2);
		signin2.setOnClickListener(signinOnClickListener);
		
		// On a device from one particular carrier, both register buttons and both help texts get
		// carrier-specific wording.
		if(CarrierInfoHelper.determineIsCarrier("TELUS")) {
			signin.setText(getResources().getString(R.string.splash_TelusRegisterButtonLabel));
			signin2.setText(getResources().getString(R.string.splash_TelusRegisterButtonLabel));
			String helpTextString = getResources().getString(R.string.splash_TelusSignupHelpText);
			
			TextView helpText = (TextView)findViewById(R.id.splash_TelusSignupHelp);
			helpText.setText(helpTextString);
			helpText.setVisibility(View.VISIBLE);
			helpText = (TextView)findViewById(R.id.splash_TelusSignupHelp2);
			helpText.setText(helpTextString);
			helpText.setVisibility(View.VISIBLE);
		}
		 
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		if(getIntent().hasExtra(EXTRA_GOTO_LOGIN) && getIntent().getBooleanExtra(EXTRA_GOTO_LOGIN, false)) {
			View view = flipper.getChildAt(0);
			view.setVisibility(View.GONE);
			flipper.setDisplayedChild(1);
			// Prefills from the stored credentials; the same values are set again further down.
			email.setText(SettingsStore.getUserName());
			password.setText(SettingsStore.getPassword());
			disableBack = true;
		}

		signin = (Button) findViewById(R.id.signin);
		signin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.info(TAG, "Signin");
				// The credentials are stored before the login result is known, so a failed attempt
				// still leaves them saved.
				SettingsStore.setUserName(email.getText().toString());
				SettingsStore.setPassword(password.getText().toString());
				dialog = new ProgressDialog(SigninActivity.this);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setIndeterminate(true);
				dialog.setTitle(getResources().getString(R.string.loginDialogTitle));
				dialog.setMessage(getResources().getString(R.string.loginDialogMessage));
				dialog.setCancelable(false);
				dialog.show();
				//Attempts to log in to rdio using the provided credentials
				//This call should trigger either an error or success
				Session s = Session.getInstance();
				if (s.getManualOffline()) {
					s.setManualOffline(false);
				}
				shouldDoTelusCheck = true;
				
				s.logIn(email.getText().toString(), password.getText().toString());
			}
		});

		// The watchers are attached after these setText calls, so the calls don't trigger them;
		// the direct call below sets the button's starting state instead.
		email.setText(SettingsStore.getUserName());
		password.setText(SettingsStore.getPassword());

		email.addTextChangedListener(fieldChangeWatcher);
		password.addTextChangedListener(fieldChangeWatcher);

		fieldChangeWatcher.onTextChanged(null, 0, 0, 0);
	}

	@Override
	protected void onDestroy(){
		// The spinner is dismissed and dropped on destroy and on pause, so it is not left attached
		// to a window that is going away.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// SEARCH is consumed with no action. BACK cancels with RESULT_SIGNIN_CANCELLED unless
		// disableBack is set. Any other key is reported as unhandled.
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				break;
			case KeyEvent.KEYCODE_BACK:
				if(disableBack) break; //if we're prompting log in, do not let the user return without logging in.
				setResult(RESULT_SIGNIN_CANCELLED);
				finish();
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	//below are methods for interacting with the server to start session
	public void onSessionConnecting() { /*unused*/ }

	public void onSessionReady() {
		if(shouldDoTelusCheck && CarrierInfoHelper.determineIsCarrier("TELUS")) {
			shouldDoTelusCheck = false;
			
			// Passes 3 and true with a callback; whatever the HTTP status, the callback finishes
			// the activity and turns Wi-Fi on.
			CarrierSubscriptionHelper.setCarrierSubscription(3, true, this, new Server.ServerCallback() {
				// Looked up once when the callback object is created, for use after the server
				// replies.
				WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
				@Override
				public void serverResponse(Response raw_result) {
					// Only a 200 response has its success field read and logged; a parse failure
					// is logged and still falls through to finishing.
					if(raw_result.getCode() == HttpURLConnection.HTTP_OK) {
						try {
							Log.info("setCarrierSubscription returned: " + raw_result.getResult().getAsString("success"));
						} catch (ResultException e) {
							Log.error("setCarrierSubscription failed!: " + e.getLocalizedMessage());
						}
					}

					Log.info(TAG, "setCarrierSubscription returned Http: " + raw_result.getCode());
					SigninActivity.this.finishActivityAfterSessionReady();
					wm.setWifiEnabled(true);
				}
			});
		} else {
			this.finishActivityAfterSessionReady();
		}
	}
	
	/**
	 * Shared end of a successful login: drop the spinner, then return RESULT_OK.
	 */
	private void finishActivityAfterSessionReady() {
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		
		setResult(RESULT_OK);
		finish();
	}

	public void onSessionError(final Exception ex) {
		Log.warning(TAG, "Got session error");
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		// Only a wrong email or password gets a message; other errors just remove the spinner and
		// leave the form for another try.
		if (ex instanceof Session.SessionEmailOrPasswordException) {
			Log.warning(TAG, "Invalid username or password");
			Toast.makeText(this, R.string.loginError, Toast.LENGTH_SHORT).show();
		}
	}
	
	//overrides from RDIOActivity
	@Override
	protected boolean showOfflineIndicator() { return false; }
	
	/**
	 * No options menu is shown, and any item selection is reported as handled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { /* NO OPTIONS */ return false; }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { return true; }
}
