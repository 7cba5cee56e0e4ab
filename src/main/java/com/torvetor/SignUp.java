/*
 * Runs account creation by email. The sign-up button reads the five form fields, and ValidChecks
 * turns them into a status code. Code 0 sends a JSON body to "/user/email/mobile" through
 * AsyncCallWS, and any other code puts an error on one field. The reply arrives in onTaskComplete.
 * For a JSON reply it first starts the next screen, then, if no session exists yet, starts a
 * UserSession from the returned userId and the uToken sent with the request, saves it, and
 * registers the device. The same uToken ties the sign-up request to the session it opens.
 */
package com.torvetor;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torvetor.Controllers.DataManager;
import com.torvetor.Controllers.LocalStorageAccess;
import com.torvetor.Controllers.MessageHandler;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AppUtils;
import com.torvetor.utils.AsyncCallWS;
import com.parse.ParseInstallation;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends AccountAuthenticatorActivity implements
AsyncTaskCompleteListener<String> {

	TextView mDisplay;
	EditText tvName ;
	EditText tvUniqueName ;
	EditText tvEmail;

	AppUtils au=AppUtils.getInstance();
	/**
	 * Random token made once per activity instance. It is sent as userToken in the sign-up body
	 * and later passed to startSession, so both carry the same value.
	 */
	String uToken = UUID.randomUUID().toString();
	@Override
	public void onResume() {
		super.onResume();
		// Cookie syncing is paused while this screen is in front, and onPause flushes cookies with
		// sync().
		CookieSyncManager.getInstance().stopSync();
	}
	@Override
	public void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().sync();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		conf();
	}

	private void conf() {
		Typeface boldFont = Typeface.createFromAsset(getAssets(),"Roboto-Bold.ttf");
		Typeface lightFont = Typeface.createFromAsset(getAssets(),"Roboto-Light.ttf");

		final TextView termsLink = (TextView) findViewById(R.id.Terms_Link);
		termsLink.setTypeface(lightFont);
		termsLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent loginIntent = new Intent(SignUp.this,
						WebViewActivity.class);
				// WebViewActivity gets the page address under the key "flag": the server base from
				// resources plus "/terms-of-use".
				loginIntent.putExtra("flag", 
						getResources().getString(R.string.server)+"/terms-of-use");
				startActivity(loginIntent);

			}
		});



		tvEmail = (EditText) findViewById(R.id.email_signup_text);
		tvEmail.setTypeface(lightFont);
		tvEmail.setTextColor(Color.parseColor("#ffffff"));

		final EditText passwordField = (EditText) findViewById(R.id.lock_signup_open_text);
		passwordField.setTypeface(lightFont);
		passwordField.setTextColor(Color.parseColor("#ffffff"));

		final EditText repasswordField = (EditText) findViewById(R.id.lock_signup_close_text);
		repasswordField.setTypeface(lightFont);
		repasswordField.setTextColor(Color.parseColor("#ffffff"));

		TextView createAccountButton = (TextView) findViewById(R.id.create_account);
		createAccountButton.setTypeface(boldFont);

		TextView createAccountText = (TextView) findViewById(R.id.create_account2);
		createAccountText.setTypeface(lightFont);

		tvName = (EditText) findViewById(R.id.name_signup);
		tvName.setTypeface(lightFont);
		tvName.setTextColor(Color.parseColor("#ffffff"));

		tvUniqueName = (EditText) findViewById(R.id.unique_user_name_signup);
		tvUniqueName.setTypeface(lightFont);
		tvUniqueName.setTextColor(Color.parseColor("#ffffff"));



		final TextView signup_button = (TextView) findViewById(R.id.signup_button);
		// Returning false leaves the touch unconsumed, so the click listener below still fires.
		signup_button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return false;
			}
		});
		signup_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ValidChecks returns 0 when all fields pass, or else the code of the first
				// failing check, and each case below marks only that one field.
				int validCheck=ValidChecks(tvEmail.getText().toString(), passwordField.getText().toString(), repasswordField.getText().toString(),
						tvName.getText().toString(), tvUniqueName.getText().toString());
				switch(validCheck) {
				case 0:
					JSONObject message = new JSONObject();
					try {
						message.put("name", tvName.getText().toString());
						message.put("username", tvUniqueName.getText().toString());
						message.put("email", tvEmail.getText().toString());
						message.put("password", passwordField.getText().toString());
						message.put("userToken", uToken);
						message.put("deviceId", GetDeviceId());
					} catch (JSONException e) {
						e.printStackTrace();
					}
								
					// The email and password go along as extra task parameters beside the JSON
					// body.
					launchTask(message.toString(),tvEmail.getText().toString(), passwordField.getText().toString());
					break;
				case 1:
					tvEmail.setError(getString(R.string.email_invalid));
					tvEmail.requestFocus();
					break;
				case 2:
					repasswordField.setError(getString(R.string.passwords_not_identical));
					repasswordField.requestFocus();
					break;
				case 3:
					passwordField.setError(getString(R.string.password_at_least_8_chars));
					passwordField.requestFocus();
					break;				
				case 4:
					tvName.setError(getString(R.string.name_can_not_be_empty));
					tvName.requestFocus();
					break;	
				case 5:
					tvUniqueName.setError(getString(R.string.user_name_must_not_be_empty));
					tvUniqueName.requestFocus();
					break;	
				case 6:
					tvUniqueName.setError(getString(R.string.user_name_must_be_alphanumeric));
					tvUniqueName.requestFocus();
					break;	

				}

			}
		});


		// The Done key on the confirmation field runs the same click handler as the button, then
		// hides the keyboard. Returning true consumes the action, and any other action returns
		// false so the system handles it.
		repasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
				switch (i) {
				case EditorInfo.IME_ACTION_DONE:
					signup_button.performClick();
					hideKeyboard();
					return true;
				}
				return false;
			}
		});

		passwordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// empty
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// empty
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// empty
			}
		});

		repasswordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// empty
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// empty
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// empty
			}
		});
	}

	/**
	 * Checks run in a fixed order and the first failure wins: empty name 4, empty username 5,
	 * username not only letters and digits 6, email rejected by DataManager 1, password shorter
	 * than 8 characters 3, passwords differ 2. For example, "abcde" with a different confirmation
	 * returns 3, not 2, because length is checked first.
	 */
	private int ValidChecks(String email, String password1,
			String password2, String name, String uniqueUserName) {


		if (name.length() == 0) {
			return 4;
		}
		if (uniqueUserName.length() == 0) {
			return 5;
		}
		// matches needs the whole string to fit the pattern, so "user_1" fails on the underscore
		// and returns 6.
		if (!uniqueUserName.matches("[A-Za-z0-9]+")) {
			return 6;
		}
		if (!DataManager.isValidEmail(email)) {
			return 1;
		}
		if(password1.length()<8) {
			return 3;
		}
		if (!password1.equals(password2)){
			return 2;
		}

		return 0;
	}

	private String GetDeviceId() {
		// Same algorithm as sign-in, so both give this device the same id.
		return AppUtils.getInstance(this).generateDeviceId();
	}

	public void launchTask(String message, String user, String pass){
		AsyncTask<String, String, String> task = new AsyncCallWS(this,
				"POST1", SignUp.this, 0);
		// The entries are body, path, email and password, passed to AsyncCallWS with this activity
		// as listener and step 0.
		task.execute(new String[] {message,"/user/email/mobile", user, pass });
	}




	@Override
	public void onTaskComplete(String result, String user, String pass, int step) {
		JSONObject JSONresponse=null;

		if(AppUtils.isJSONValid(result)){
			SharedPreferences mprefs = getApplicationContext()
					.getSharedPreferences("com.torvetor", MODE_PRIVATE);
			SharedPreferences.Editor editor = mprefs.edit();

			// The first completed sign-up on this install without a deep link goes to the
			// introduction screen and records firstTime. Others continue to the deep link in "url"
			// if there is one, or else to the Dashboard.
			if (!mprefs.contains("firstTime") && !getIntent().hasExtra("url")) {
				Intent splashIntent = new Intent(this,
						IntroductionScreen.class);
				splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(splashIntent);
				// finish() only asks for the activity to close and does not return, so the
				// firstTime write and the session setup below still run in this call.
				finish();
				editor.putBoolean("firstTime", true);
				// commit writes synchronously. Once firstTime exists, later sign-ups skip this
				// branch.
				editor.commit();
			}
			else
			{
				if(getIntent().hasExtra("url"))
				{
					Intent intent = new Intent(this, SplashScreen2.class);
					intent.putExtra("url", getIntent().getStringExtra("url"));
					if(getIntent().hasExtra("public"))
					{
						// Only the presence of "public" matters, since SplashScreen2 checks
						// hasExtra and not the value.
						intent.putExtra("public", "public");
					}
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
				else
				{
					hideKeyboard();
					Intent splashIntent = new Intent(this, Dashboard.class);
					splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(splashIntent);
					finish();
				}

			}



			try {
				JSONresponse = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}



			// Session setup runs only when no session exists yet.
			if(!UserSession.getInstance().isLoggedIn())
			{
				try {
					// A JSON reply without userId closes the screen without creating a session.
					userId = JSONresponse.getString("userId");
				} catch (JSONException e) {

					e.printStackTrace();
					finish();
					return;
				}
				
				UserSession.getInstance().loginVia(UserSession.LOGGEDIN_VIA_EMAIL);
				// The session token is the same uToken sent in the sign-up body, the device id
				// comes from GetDeviceId, and the last three values are null.
				UserSession.getInstance().startSession(userId,uToken,GetDeviceId(),UserSession.getInstance().loggedinVia,null,null,null);

				// Must follow startSession so the saved data holds the new userId and token.
				LocalStorageAccess.getInstance(this).saveUserSessionDataToSharedPrefs();
		
				// This id is the platform ANDROID_ID, not GetDeviceId's value. It is stored on the
				// Parse installation and sent as push_token, while GetDeviceId's value names the
				// device in the PUT path.
				final String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
						Settings.Secure.ANDROID_ID);
				ParseInstallation installation = ParseInstallation.getCurrentInstallation();
				installation.put("device_id", deviceId);
				installation.saveInBackground();
				sendRegistrationIdToBackend(deviceId);

			}


		}else{
			// Errors are routed by text. A message containing "username" in any case marks the
			// username field, else one containing "email" marks the email field, else it shows as
			// a general error. "Username and email taken" marks only the username field because
			// that test comes first.
			if(result.toLowerCase().contains("username")){
				tvUniqueName.setError(result);
				tvUniqueName.requestFocus();

			} else if(result.toLowerCase().contains("email")){
				tvEmail.setError(result);
				tvEmail.requestFocus();

			} else {
				MessageHandler.getInstance(SignUp.this).putSimpleErrorMsg(result);
			}

		}
	}

	private String userId;


	/**
	 * Works off the main thread. It builds a device description, sends it with au.PutRequest to
	 * the server base plus "/user/device/" plus GetDeviceId(), and logs the reply body. Every
	 * listed exception is printed and dropped, so a failed request changes nothing on screen.
	 */
	private void sendRegistrationIdToBackend(final String reg){


		new AsyncTask<Object, Object, String>() {
			@Override
			protected String doInBackground(Object... params) {
				JSONObject message;
				try {
					message = new JSONObject();
					message.put("push_token", reg);
					message.put("os_version", Build.VERSION.RELEASE);
					message.put("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
					message.put("platform", "Android");
					// language is the code from the default locale, for example "fr".
					message.put("language", Locale.getDefault().getLanguage());
					// The time zone is sent as its id, such as "Europe/Paris".
					message.put("timezone", TimeZone.getDefault().getID());

					HttpResponse res = au.PutRequest(getApplicationContext().getResources().getString(R.string.server)+"/user/device/"+GetDeviceId(), message.toString(),
							getApplicationContext());

					String response = EntityUtils.toString(res.getEntity());
					Log.i("re", response);
				}
				catch ( JSONException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				return(reg);
			}
		}.execute(null,null,null);
	}


	@Override
	public void onStart() {
		super.onStart();

	}



	@Override
	public void onStop() {
		super.onStop();

	}
	/**
	 * The soft keyboard can only be hidden through a focused view's window token, so nothing
	 * happens when no view has focus.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
		View view = this.getCurrentFocus();
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}



}
