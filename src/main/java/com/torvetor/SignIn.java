/*
 * Signs a user in by email and password or through Facebook, and also asks the server to send a
 * password reset email. conf wires the views. The email path checks the fields, builds a JSON body
 * and records the login type on the UserSession singleton. The Facebook path opens a session whose
 * status callback fetches the profile. Both paths end in launchTask, which posts to /auth/mobile
 * through AsyncCallWS. Every reply returns to onTaskComplete, which picks the next screen, starts
 * and stores the session, and registers the device with Parse and with the backend.
 */
package com.torvetor;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvetor.Controllers.DataManager;
import com.torvetor.Controllers.LocalStorageAccess;
import com.torvetor.Controllers.MessageHandler;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AppUtils;
import com.torvetor.utils.AsyncCallWS;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.parse.ParseInstallation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each AsyncCallWS started here gets this activity as its listener, so login and reset replies
 * both arrive in onTaskComplete. They are told apart by the step number given when the task is
 * built: 999 for the reset request, 10 for logins.
 */
public class SignIn extends AccountAuthenticatorActivity implements
		AsyncTaskCompleteListener<String> {
	TextView mDisplay;
	Account[] accounts;
	private UiLifecycleHelper uiHelper;
	Activity mActivity;
	/**
	 * One callback instance is shared by the UiLifecycleHelper and by both branches of
	 * loginToFacebook, so every session state change reaches onSessionStateChange.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	String FILENAME = "AndroidSSO_data";
	/**
	 * Generated once per activity instance. The same value goes into every login body and later
	 * into startSession, so the request and the stored session carry the same token.
	 */
	String uToken = AppUtils.generateUUID();
	String deviceId = null;
	AppUtils au = AppUtils.getInstance(this);
	ScrollView mScrollView = null;
	EditText txtEmail;
	EditText txtPasswordText;
	private String userId;
	final Context mContext = this;
	AtomicInteger msgId = new AtomicInteger();

	@Override
	public void onResume() {
		super.onResume();
		// uiHelper is built in onCreate, so this and the other lifecycle forwards assume onCreate
		// has already run.
		uiHelper.onResume();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
		CookieSyncManager.getInstance().sync();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		conf();
		mActivity = this;
		// The helper is created and given savedInstanceState before any lifecycle forwarding, so
		// Facebook session state saved in onSaveInstanceState is restored here.
		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);
		// conf has already wired every listener, so this offline check runs after the screen is
		// fully set up.
		if (!AppUtils.isConnectedToInternet(this)) {
			MessageHandler
					.getInstance(this)
					.putSimpleErrorMsgAndFinish(
							getResources()
									.getString(R.string.internet_connection_required));
		}

	}

	/**
	 * Must run after setContentView, because every findViewById here depends on that layout.
	 */
	private void conf() {
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"Roboto-Regular.ttf");
		TextView registerLink = (TextView) findViewById(R.id.signin_screen_signup_button);
		registerLink.setTypeface(tf);

		mScrollView = (ScrollView) findViewById(R.id.signin_scroll_view);

		Typeface tf1 = Typeface.createFromAsset(getAssets(),
				"Roboto-Light.ttf");
		txtEmail = (EditText) findViewById(R.id.email_text);
		txtEmail.setTypeface(tf1);
		txtEmail.setTextColor(Color.parseColor("#ffffff"));

		// Listening to keyboard Show Hide to scroll View
		final View activityRootView = findViewById(R.id.signin_screen_container);

		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						// This is the height of the whole window minus the container's height. For
						// example, a 1920 root and an 1100 container give 820, which is above 100,
						// so the view scrolls to the bottom. Equal heights give 0 and nothing
						// happens.
						int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();
						if (heightDiff > 100) {
							mScrollView.smoothScrollTo(0,
									mScrollView.getBottom());
						}

					}
				});

		TextView txtForgotPassword = (TextView) findViewById(R.id.forgot_pass_link);
		txtForgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String email = txtEmail.getText().toString();

				// A reset is requested only for a well-formed email. Tag 999 makes onTaskComplete
				// show the reply in a dialog instead of handling it as a login.
				if (DataManager.isValidEmail(email)) {

					AsyncTask<String, String, String> task = new AsyncCallWS(
							SignIn.this, "SIMPLE_POST", SignIn.this, 999);
					// The email goes as the third argument, after a placeholder body and the
					// /user/forgot/ path.
					task.execute("empty request", "/user/forgot/", email);

				} else {

					txtEmail.setError(getResources().getString(
							R.string.enter_valid_email_to_restore_password));
					txtEmail.requestFocus();

				}

			}
		});

		txtPasswordText = (EditText) findViewById(R.id.lock_close_text);
		txtPasswordText.setTypeface(tf1);
		txtPasswordText.setTextColor(Color.parseColor("#ffffff"));

		TextView lineOrText = (TextView) findViewById(R.id.line_or_text);
		lineOrText.setTypeface(tf1);

		registerLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The url and public extras go on to SignUp. These are the same pair that
				// onTaskComplete forwards to SplashScreen2 after a login.
				Intent in = new Intent(SignIn.this, SignUp.class);
				if (getIntent().hasExtra("url")) {
					in.putExtra("url", getIntent().getStringExtra("url"));
				}
				if (getIntent().hasExtra("public")) {
					in.putExtra("public", "public");
				}
				startActivity(in);
			}
		});
		final TextView signin_facebook = (TextView) findViewById(R.id.signin_facebook);
		signin_facebook.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// PROSES KETIKA BUTTON DITEKAN
					signin_facebook
							.setBackgroundResource(R.drawable.signin_facebook_active);

					break;
				// KETIKA BUTTON DILEPAS
				case MotionEvent.ACTION_UP:

					signin_facebook
							.setBackgroundResource(R.drawable.signin_facebook);
					break;
				}
				// Returning false leaves the touch unconsumed, so the click listener set below
				// still fires. This listener only swaps the pressed and normal backgrounds.
				return false;
			}
		});
		signin_facebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				loginToFacebook();

			}
		});

		final TextView signin_button = (TextView) findViewById(R.id.signin_button);
		signin_button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// PROSES KETIKA BUTTON DITEKAN
					signin_button
							.setBackgroundResource(R.drawable.signin_signup_button_active);

					break;
				// KETIKA BUTTON DILEPAS
				case MotionEvent.ACTION_UP:

					signin_button
							.setBackgroundResource(R.drawable.signin_signup_button);
					break;
				}
				// Same as the Facebook button: false lets the click listener below run after the
				// background swap.
				return false;
			}
		});
		signin_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The email is checked first, then the password. Only the first field that fails
				// gets an error and focus, and no request is sent.
				if (DataManager.isValidEmail(txtEmail.getText().toString())) {
					if (!TextUtils.isEmpty(txtPasswordText.getText()
							.toString())) {
						JSONObject request = new JSONObject();
						try {
							request.put("loginType", "email");
							request.put("email", txtEmail.getText().toString());
							request.put("password", txtPasswordText.getText()
									.toString());
							request.put("userToken", uToken);
							request.put("deviceId", GetDeviceId());

						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The login type is recorded before the request. A non-JSON reply in
						// onTaskComplete resets it to 0.
						UserSession.getInstance().loginVia(
								UserSession.LOGGEDIN_VIA_EMAIL);

						launchTask(request.toString(), txtEmail.getText()
								.toString(), txtPasswordText.getText()
								.toString());

					} else {
						txtPasswordText
								.setError(getString(R.string.password_at_least_8_chars));
						txtPasswordText.requestFocus();
					}

				} else {

					txtEmail.setError(getString(R.string.email_invalid));
					txtEmail.requestFocus();
				}

			}
		});

		txtPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// The keyboard's Done action runs the same validation and request as tapping
				// sign-in, then hides the keyboard. Other actions return false and are left to the
				// system.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					signin_button.performClick();
					hideKeyboard();
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Its result is used in the login body, in startSession and in the /user/device/ path.
	 */
	public String GetDeviceId() {
		return AppUtils.getInstance(this).generateDeviceId();
	}

	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);

		}

		/**
		 * Runs once a session is open. It fetches the user's profile and, when the profile
		 * includes an email, posts a facebook login with the access token and profile id.
		 */
		private void makeMeRequest(final Session session) {
			Request request = Request.newMeRequest(session,
					new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user, Response response) {

							if (user != null) {
								JSONObject request = new JSONObject();
								try {
									request.put("loginType", "facebook");
									request.put("accessToken",
											session.getAccessToken());
									request.put("profileId", user.getId());
									request.put("userToken", uToken);
									request.put("deviceId", GetDeviceId());
								} catch (JSONException e) {
									e.printStackTrace();
								}

								Object userEmail = user.asMap().get("email");
								// Nothing is sent if the activity is gone or finishing, or if a
								// user is already logged in. So a repeated callback after sign-in
								// triggers no second request.
								if (mActivity != null && !mActivity.isFinishing()
										&& !UserSession.getInstance().isLoggedIn()) {
									// A profile without an email gets an error message and no
									// request, because the email is passed as the user argument to
									// launchTask.
									if (userEmail == null) {
										MessageHandler
												.getInstance(mActivity)
												.putSimpleErrorMsg(
														mActivity
																.getResources()
																.getString(
																		R.string.facebook_login_error));
									} else {
										UserSession.getInstance().loginVia(
												UserSession.LOGGEDIN_VIA_FACEBOOK);
										// The literal "fbpassword" stands in for the password.
										// onTaskComplete checks for it to set the login type to
										// Facebook.
										launchTask(request.toString(), user
												.asMap().get("email")
												.toString(), "fbpassword");
									}
								}
							}
							if (response.getError() != null) {
							}

						}
					});
			request.executeAsync();
		}

		private void onSessionStateChange(Session session, SessionState state,
				Exception exception) {
			// Only an opened state triggers work. Closed and any other states are ignored.
			if (state.isOpened()) {
				makeMeRequest(session);
			} else if (state.isClosed()) {

			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both email and Facebook logins come through here with step 10. user and pass are handed to
	 * the task, and onTaskComplete later reads pass to tell the login type.
	 */
	public void launchTask(String request, String user, String pass) {
		AsyncTask<String, String, String> task = new AsyncCallWS(this, "POST1",
				this, 10);
		task.execute(request, "/auth/mobile", user, pass);
	}

	@Override
	public void onTaskComplete(String results, String user, String pass,
			int step) {

		// Step 999 only comes from the forgot-password listener in conf.
		if (step == 999) {
			String message;
			// Only the exact text "OK" counts as success. Any other reply is shown after the error
			// prefix, for example "prefix + user not found".
			if (results.equals("OK")) {
				message = getResources().getString(
						R.string.reset_password_email_was_sent);
			} else {
				message = getResources().getString(R.string.error_prefix)
						+ results;
			}

			// No dialog is built once the activity is finishing.
			if (!isFinishing()) {

				new AlertDialog.Builder(new ContextThemeWrapper(this,
						android.R.style.Theme_Holo_Light))
						.setTitle(getString(R.string.torvetor_message))
						.setMessage(message)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}

								}).show();
			}

		} else {
			JSONObject JSONresponse = null;
			// Any reply that parses as JSON counts as a successful login. Any other text is
			// treated as an error message for a field.
			if (AppUtils.isJSONValid(results)) {
				SharedPreferences mprefs = getApplicationContext()
						.getSharedPreferences("com.torvetor", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mprefs.edit();

				// The "firstTime" flag is written only after the introduction screen is started,
				// so the first successful sign-in on a device goes there, unless a "url" extra
				// asks for a file.
				if (!mprefs.contains("firstTime") && !getIntent().hasExtra("url")) {

					Intent i = new Intent(this, IntroductionScreen.class);
					startActivity(i);
					finish();

					// The flag is written only on this branch, after the introduction screen is
					// started. Later sign-ins on this device skip this branch.
					editor.putBoolean("firstTime", true);
					editor.commit();
				} else if (getIntent().hasExtra("url")) {

					Intent in = new Intent(this, SplashScreen2.class);
					in.putExtra("url", getIntent().getStringExtra("url"));
					if (getIntent().hasExtra("public")) {
						in.putExtra("public", "public");
					}
					startActivity(in);
					finish();
				} else {
					hideKeyboard();

					Intent in = new Intent(this, Dashboard.class);
					startActivity(in);
					finish();

				}

				try {
					JSONresponse = new JSONObject(results);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// By this point navigation has started and finish has been called. The session
				// below is still started and saved within this same call.
				if (UserSession.getInstance().isLoggedIn()) {
					try {
						// If the reply lacks userId, the activity finishes without starting a
						// session. The screen chosen above still opens.
						userId = JSONresponse.getString("userId");
					} catch (JSONException e) {
						e.printStackTrace();
						finish();
						return;
					}

					// "fbpassword" marks a Facebook login
					if(pass.equals("fbpassword")){
						UserSession.getInstance().loginVia(UserSession.LOGGEDIN_VIA_FACEBOOK);
					}else{
						UserSession.getInstance().loginVia(UserSession.LOGGEDIN_VIA_EMAIL);
					}
					
					// The same uToken sent in the login body becomes the session token, together
					// with the login type just set.
					UserSession.getInstance().startSession(userId, uToken,
							GetDeviceId(), UserSession.getInstance().loggedinVia, null, null, null);

					// Persists the session that was just started. It must come after startSession.
					LocalStorageAccess.getInstance(this).saveUserSessionDataToSharedPrefs();

					// ANDROID_ID is stored on the Parse installation and also sent as push_token
					// in the device registration below.
					String android_id = Settings.Secure.getString(this
							.getApplicationContext().getContentResolver(),
							Settings.Secure.ANDROID_ID);

					// save the device_id on the Parse installation
					ParseInstallation installation = ParseInstallation
							.getCurrentInstallation();
					installation.put("device_id", android_id);
					installation.saveInBackground();

					// send the device info to the backend
					sendRegistrationIdToBackend(android_id);

				}

			} else {
				// The login type set before the request is undone, so a failed try leaves no
				// signed-in state behind.
				UserSession.getInstance().loggedinVia = 0;
				// Step 2 puts the error on the password field. Any other failing step puts it on
				// the email field and focuses it.
				if (step == 2) {
					txtPasswordText.setError(results);
				} else {
					txtEmail.setError(results);
					txtEmail.requestFocus();

				}
			}
		}

	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// only when a view has focus
		View view = this.getCurrentFocus();
		// Without a focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void loginToFacebook() {

		Session session = Session.getActiveSession();
		// A new active session is opened when none exists, or when the current one is already open
		// or closed. Only a session in between is reopened for read, with the same permissions and
		// callback.
		if (session == null || session.isOpened() || session.isClosed()) {
			Log.v("Signin", "facebook session is not present - opening one");
			Session.openActiveSession(this, true,
					Arrays.asList("email", "public_profile"), statusCallback);
		} else {
			Log.v("Signin", "facebook session is present");
			session.openForRead(new Session.OpenRequest(this)
					.setPermissions(Arrays.asList("email", "public_profile"))
					.setCallback(statusCallback));
		}
	}

	/**
	 * Builds the device details and PUTs them to the server resource followed by /user/device/ and
	 * the device id. Runs on a background thread. Each listed exception is printed and dropped, so
	 * a failed registration does not affect sign-in.
	 */
	private void sendRegistrationIdToBackend(final String reg) {
		new AsyncTask<Object, String, String>() {
			@Override
			protected String doInBackground(Object... params) {
				try {
					JSONObject request = new JSONObject();
					request.put("push_token", reg);
					request.put("os_version", Build.VERSION.RELEASE);
					// versionName comes from this app's own package info. A NameNotFoundException
					// lands in the last catch and skips the request.
					String appVersion = SignIn.this.getPackageManager()
							.getPackageInfo(SignIn.this.getPackageName(), 0).versionName;

					request.put("app_version", appVersion);
					request.put("platform", "Android");
					request.put("language", Locale.getDefault().getLanguage());
					request.put("timezone", TimeZone.getDefault().getID());

					HttpResponse res = au.PutRequest(
							getApplicationContext().getResources().getString(
									R.string.server)
									+ "/user/device/" + GetDeviceId(),
							request.toString(), getApplicationContext());
					// The reply body is read only to be logged. No onPostExecute uses the result.
					String response = EntityUtils.toString(res.getEntity());

					Log.i("re", response);

				} catch (JSONException e) {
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

				return reg;
			}
		}.execute(null, null, null);
	}

}
