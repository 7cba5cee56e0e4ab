/*
 * Collects the options for sharing a file and sends one share request to the server. onCreate
 * restores a saved draft (expiry, message) from shared preferences and parses the recipient list
 * passed in the Intent. It then builds a preview with a tabbed seek bar for the expiry, plus blur
 * and forward toggles. sendIt runs from the Send menu item, or at once in add-recipients mode; it
 * fills the shared request and params objects and hands off to waitForFileIdAndContinue. That
 * method polls UserSession on a background thread until the uploaded file id appears, then calls
 * performShare on the UI thread to start the web-service task. Pressing Back saves the draft; a
 * successful send path clears it.
 */
package com.torvetor;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.torvetor.Controllers.GlobalConstants;
import com.torvetor.Controllers.MessageHandler;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AppUtils;
import com.torvetor.utils.AsyncCallWSsilent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends FragmentActivity implements
		AsyncTaskCompleteListener<String> {
	/**
	 * Kept as a field for the activity's lifetime; no method here reads it.
	 */
	AppUtils au = AppUtils.getInstance();

	/**
	 * params and request are reused across calls to sendIt; each put overwrites the key of the
	 * same name, so a repeated send replaces earlier values rather than adding to them.
	 */
	final JSONObject params = new JSONObject();
	final JSONObject request = new JSONObject();

	protected Activity mActivity;

	Bitmap OverlayImageBitmap = null;
	Bitmap thumbnailimageBitmap;
	JSONArray recepientsListJsonArray;

	/**
	 * The initial toggle states come from the session; onCreate then reads a saved
	 * isChackedForward draft value back over the forward state.
	 */
	boolean isChackedBlur = UserSession.getInstance().isBlur;

	boolean isChackedForward = UserSession.getInstance().isForwardable;

	SharedPreferences prefs2;

	EditText additionalMessageEditText = null;

	/**
	 * sendIt builds and sends only while this is true, and clears it when it hands a share on, so
	 * a second Send adds no second share; onTaskComplete sets it back to true.
	 */
	boolean flag = true;

	// 0:days 1:hours 2: minutes
	public int[] arg = new int[3];

	// if true it will consider that this is an "add recipients to same share"
	// request: otherwise regular share
	boolean isAddRecipientsMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recipient_field);

		mActivity = this;

		prefs2 = getApplicationContext().getSharedPreferences(
				"com.torvetor", Context.MODE_PRIVATE);

		// Draft defaults are 0 days, 12 hours and 0 minutes when no saved values exist.
		arg[0] = prefs2.getInt("arg0", GlobalConstants.SHARE_DAYS_DEFAULT);
		arg[1] = prefs2.getInt("arg1", GlobalConstants.SHARE_HOURS_DEFAULT);
		arg[2] = prefs2.getInt("arg2", GlobalConstants.SHARE_MINUTES_DEFAULT);
		isChackedForward = prefs2.getBoolean("isChackedForward", isChackedForward);

		// Keeps the soft keyboard closed on entry even though the message field is on screen.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		additionalMessageEditText = (EditText) findViewById(R.id.additional_message_editText);
		// Restores the unsent message from the draft, or falls back to the default text.
		additionalMessageEditText.setText(prefs2.getString("et",
				getString(R.string.check_out_my_file)));

		final ImageView checkBoxForward = (ImageView) findViewById(R.id.rec_image3);
		final ImageView checkBoxBlur = (ImageView) findViewById(R.id.rec_image2);

		// Both check images must match the session flags before any click listener toggles them.
		if (isChackedForward) {
			checkBoxForward.setImageResource(R.drawable.check_mark);
		} else
			checkBoxForward.setImageResource(R.drawable.cancel_mark);

		if (isChackedBlur) {
			checkBoxBlur.setImageResource(R.drawable.check_mark);
		} else
			checkBoxBlur.setImageResource(R.drawable.cancel_mark);

		String recepientsListStringJsonFormat = null;

		// The email extra wins when both flags are present; the matching recipients extra is
		// expected to hold a JSON array string.
		if (getIntent().hasExtra("emailflag")) {
			recepientsListStringJsonFormat = getIntent().getStringExtra(
					"emailrecipients");
		} else if (getIntent().hasExtra("username_flag")) {
			recepientsListStringJsonFormat = getIntent().getStringExtra(
					"username_recipients");
		}

		// On a parse failure the array stays null and setup continues; sendIt later iterates this
		// array.
		try {
			recepientsListJsonArray = new JSONArray(
					recepientsListStringJsonFormat);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (getIntent().hasExtra("addRecipients")) {
			isAddRecipientsMode = getIntent().getBooleanExtra("addRecipients",
					false);
		}

		// In add-recipients mode the expiry comes from the session and the send starts at once,
		// before the rest of the screen is built below; the UI branches still run afterwards.
		if (isAddRecipientsMode) {
			arg[0] = UserSession.getInstance().days;
			arg[1] = UserSession.getInstance().hours;
			arg[2] = UserSession.getInstance().minutes;
			sendIt();
		}

		// Three preview variants follow: an image thumbnail, an unknown file, or an html note.
		// Each builds the same expiry tabs and blur toggle. The extra only selects the branch; the
		// thumbnail itself is read from the session.
		if (getIntent().hasExtra("thumbnailimageBitmap")) {
			thumbnailimageBitmap = UserSession.getInstance()
					.getCurrentlySharingImage();

			RelativeLayout checkBoxBlurlay = (RelativeLayout) findViewById(R.id.second_lay);
			final ImageView image = (ImageView) findViewById(android.R.id.icon);
			image.setImageBitmap(thumbnailimageBitmap);

			// Tab navigation mode makes the three tabs added below appear in the action bar.
			getActionBar().setTitle(getString(R.string.title_activity_share));
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
			final TextView dayText = (TextView) findViewById(R.id.seekBar_text1);
			final TextView hourText = (TextView) findViewById(R.id.seekBar_text2);
			final TextView minuteText = (TextView) findViewById(R.id.seekBar_text3);

			final TextView minValue = (TextView) findViewById(R.id.seekBarminValue);
			final TextView maxValue = (TextView) findViewById(R.id.seekBarmaxValue);

			// Labels show the restored values, for example 0 days, 12 hours, 0 minutes before any
			// tab is touched.
			dayText.setText(arg[0] + " " + getString(R.string.days) + ", ");
			hourText.setText(arg[1] + " " + getString(R.string.hours) + ", ");
			minuteText.setText(arg[2] + " " + getString(R.string.minutes));

			// One listener serves all three tabs and tells them apart by comparing the tab text
			// with the localized strings, so the tab titles and these comparisons must stay in
			// step.
			final ActionBar.TabListener tabListener = new ActionBar.TabListener() {

				@Override
				public void onTabUnselected(Tab tab, FragmentTransaction ft) {
				}

				@Override
				public void onTabSelected(final Tab tab, FragmentTransaction ft) {

					// The seek bar range changes per unit: days 0–30, hours 0–23, minutes 0–59.
					// Selecting Hours with arg[1] = 12 sets the maximum to 23 and the thumb to 12.
					if (tab.getText().equals(getString(R.string.days))) {
						seekBar.setMax(30);
						minValue.setText("0");
						maxValue.setText("30");
						seekBar.setProgress(arg[0]);
					} else if (tab.getText().equals(getString(R.string.hours))) {
						seekBar.setMax(23);
						minValue.setText("0");
						maxValue.setText("23");
						seekBar.setProgress(arg[1]);
					} else if (tab.getText().equals(getString(R.string.minutes))) {
						seekBar.setMax(59);
						minValue.setText("0");
						maxValue.setText("59");
						seekBar.setProgress(arg[2]);
					}

					// A fresh seek-bar listener is attached on every tab selection so its
					// callbacks capture the tab now shown.
					seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						// Holds the latest progress, including values set programmatically, so
						// onStopTrackingTouch can commit it.
						int pro;

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

							// The chosen value is written into arg only when the drag ends; moving
							// the thumb alone updates just the label.
							if (tab.getText().equals(getString(R.string.days))) {
								dayText.setText(pro + " "
										+ getString(R.string.days) + ", ");
								arg[0] = pro;
							} else if (tab.getText().equals(
									getString(R.string.hours))) {
								hourText.setText(pro + " "
										+ getString(R.string.hours) + ", ");
								arg[1] = pro;
							} else if (tab.getText().equals(
									getString(R.string.minutes))) {
								minuteText.setText(pro + " "
										+ getString(R.string.minutes));
								arg[2] = pro;
							}

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Any seek-bar movement also dismisses the keyboard opened for the
							// message field.
							hideKeyboard();
							pro = progress;
							// Programmatic changes, such as setProgress in onTabSelected, skip the
							// label update; the labels already show those values.
							if (fromUser == true) {
								if (tab.getText().equals(
										getString(R.string.days))) {
									dayText.setText(pro + " "
											+ getString(R.string.days) + ", ");
								} else if (tab.getText().equals(
										getString(R.string.hours))) {
									hourText.setText(pro + " "
											+ getString(R.string.hours) + ", ");
								} else if (tab.getText().equals(
										getString(R.string.minutes))) {
									minuteText.setText(pro + " "
											+ getString(R.string.minutes));
								}

							}
						}
					});
				}

				@Override
				public void onTabReselected(Tab tab, FragmentTransaction ft) {

				}
			};

			// Adding the first tab selects it, which runs onTabSelected for Days and configures
			// the seek bar before the user touches anything.
			getActionBar().addTab(
					getActionBar().newTab().setText(getString(R.string.days))
							.setTabListener(tabListener));
			getActionBar().addTab(
					getActionBar().newTab().setText(getString(R.string.hours))
							.setTabListener(tabListener));
			getActionBar().addTab(
					getActionBar()
							.newTab()
							.setText(getString(R.string.minutes))
							.setTabListener(tabListener));

			// Tapping the blur row flips isChackedBlur and its icon; sendIt reads the flag when
			// building the request.
			checkBoxBlurlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard();
					if (isChackedBlur) {
						checkBoxBlur.setImageResource(R.drawable.cancel_mark);
						isChackedBlur = false;
					} else {
						checkBoxBlur.setImageResource(R.drawable.check_mark);
						isChackedBlur = true;
					}

				}
			});
		} else if (getIntent().hasExtra("otherone")) {
			// Unknown file type: same tab, seek-bar and blur-toggle setup as the thumbnail branch,
			// but the preview is a fixed icon with a text note.
			final ImageView image = (ImageView) findViewById(android.R.id.icon);
			final TextView descriptionTxtview = (TextView) findViewById(R.id.dnote_text_add);
			descriptionTxtview.setText("No preview avaliable for this file");
			findViewById(R.id.dnote_text_add).setVisibility(View.VISIBLE);
			image.setImageDrawable(getResources().getDrawable(
					R.drawable.unknown));
			getActionBar().setTitle(getString(R.string.title_activity_share));
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			RelativeLayout checkBoxBlurlay = (RelativeLayout) findViewById(R.id.second_lay);
			final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
			final TextView dayText = (TextView) findViewById(R.id.seekBar_text1);
			final TextView hourText = (TextView) findViewById(R.id.seekBar_text2);
			final TextView minuteText = (TextView) findViewById(R.id.seekBar_text3);

			final TextView minValue = (TextView) findViewById(R.id.seekBarminValue);
			final TextView maxValue = (TextView) findViewById(R.id.seekBarmaxValue);

			dayText.setText(arg[0] + " " + getString(R.string.days) + ", ");
			hourText.setText(arg[1] + " " + getString(R.string.hours) + ", ");
			minuteText.setText(arg[2] + " " + getString(R.string.minutes));

			final ActionBar.TabListener tabListener = new ActionBar.TabListener() {

				@Override
				public void onTabUnselected(Tab tab, FragmentTransaction ft) {
				}

				@Override
				public void onTabSelected(final Tab tab, FragmentTransaction ft) {

					if (tab.getText().equals(getString(R.string.days))) {
						seekBar.setMax(30);
						minValue.setText("0");
						maxValue.setText("30");
						seekBar.setProgress(arg[0]);
					} else if (tab.getText().equals(getString(R.string.hours))) {
						seekBar.setMax(23);
						minValue.setText("0");
						maxValue.setText("23");
						seekBar.setProgress(arg[1]);
					} else if (tab.getText().equals(getString(R.string.minutes))) {
						seekBar.setMax(59);
						minValue.setText("0");
						maxValue.setText("59");
						seekBar.setProgress(arg[2]);
					}

					seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						int pro;

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

							if (tab.getText().equals(getString(R.string.days))) {
								dayText.setText(pro + " "
										+ getString(R.string.days) + ", ");
								arg[0] = pro;
							} else if (tab.getText().equals(
									getString(R.string.hours))) {
								hourText.setText(pro + " "
										+ getString(R.string.hours) + ", ");
								arg[1] = pro;
							} else if (tab.getText().equals(
									getString(R.string.minutes))) {
								minuteText.setText(pro + " "
										+ getString(R.string.minutes));
								arg[2] = pro;
							}

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							hideKeyboard();
							pro = progress;
							if (fromUser == true) {
								if (tab.getText().equals(
										getString(R.string.days))) {
									dayText.setText(pro + " "
											+ getString(R.string.days) + ", ");
								} else if (tab.getText().equals(
										getString(R.string.hours))) {
									hourText.setText(pro + " "
											+ getString(R.string.hours) + ", ");
								} else if (tab.getText().equals(
										getString(R.string.minutes))) {
									minuteText.setText(pro + " "
											+ getString(R.string.minutes));
								}

							}
						}
					});
				}

				@Override
				public void onTabReselected(Tab tab, FragmentTransaction ft) {

				}
			};

			// The first tab added again becomes selected and initializes the seek bar to days.
			getActionBar().addTab(
					getActionBar().newTab().setText(getString(R.string.days))
							.setTabListener(tabListener));
			getActionBar().addTab(
					getActionBar().newTab().setText(getString(R.string.hours))
							.setTabListener(tabListener));
			getActionBar().addTab(
					getActionBar()
							.newTab()
							.setText(getString(R.string.minutes))
							.setTabListener(tabListener));

			checkBoxBlurlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard();
					if (isChackedBlur) {
						checkBoxBlur.setImageResource(R.drawable.cancel_mark);
						isChackedBlur = false;
					} else{
						checkBoxBlur.setImageResource(R.drawable.check_mark);
						isChackedBlur = true;
					} 

				}
			});
		} else if (getIntent().hasExtra("html")) {
			// Html note: same setup as the other branches. The extra's value is read but not used,
			// and the preview is a fixed drawable.
			getIntent().getStringExtra("html");

			final ImageView image = (ImageView) findViewById(android.R.id.icon);
			findViewById(R.id.dnote_text_add).setVisibility(View.VISIBLE);
			image.setImageDrawable(getResources().getDrawable(
					R.drawable.dnote_back));
			getActionBar().setTitle(getString(R.string.title_activity_share));
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			RelativeLayout checkBoxBlurlay = (RelativeLayout) findViewById(R.id.second_lay);
			final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
			final TextView dayText = (TextView) findViewById(R.id.seekBar_text1);
			final TextView hourText = (TextView) findViewById(R.id.seekBar_text2);
			final TextView minuteText = (TextView) findViewById(R.id.seekBar_text3);

			final TextView minValue = (TextView) findViewById(R.id.seekBarminValue);
			final TextView maxValue = (TextView) findViewById(R.id.seekBarmaxValue);

			dayText.setText(arg[0] + " " + getString(R.string.days) + ", ");
			hourText.setText(arg[1] + " " + getString(R.string.hours) + ", ");
			minuteText.setText(arg[2] + " " + getString(R.string.minutes));

			final ActionBar.TabListener tabListener = new ActionBar.TabListener() {

				@Override
				public void onTabUnselected(Tab tab, FragmentTransaction ft) {
				}

				@Override
				public void onTabSelected(final Tab tab, FragmentTransaction ft) {

					if (tab.getText().equals(getString(R.string.days))) {
						seekBar.setMax(30);
						minValue.setText("0");
						maxValue.setText("30");
						seekBar.setProgress(arg[0]);
					} else if (tab.getText().equals(getString(R.string.hours))) {
						seekBar.setMax(23);
						minValue.setText("0");
						maxValue.setText("23");
						seekBar.setProgress(arg[1]);
					} else if (tab.getText().equals(getString(R.string.minutes))) {
						seekBar.setMax(59);
						minValue.setText("0");
						maxValue.setText("59");
						seekBar.setProgress(arg[2]);
					}

					seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						int pro;

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

							if (tab.getText().equals(getString(R.string.days))) {
								dayText.setText(pro + " "
										+ getString(R.string.days) + ", ");
								arg[0] = pro;
							} else if (tab.getText().equals(
									getString(R.string.hours))) {
								hourText.setText(pro + " "
										+ getString(R.string.hours) + ", ");
								arg[1] = pro;
							} else if (tab.getText().equals(
									getString(R.string.minutes))) {
								minuteText.setText(pro + " "
										+ getString(R.string.minutes));
								arg[2] = pro;
							}

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							hideKeyboard();
							pro = progress;
							if (fromUser == true) {
								if (tab.getText().equals(
										getString(R.string.days))) {
									dayText.setText(pro + " "
											+ getString(R.string.days) + ", ");
								} else if (tab.getText().equals(
										getString(R.string.hours))) {
									hourText.setText(pro + " "
											+ getString(R.string.hours) + ", ");
								} else if (tab.getText().equals(
										getString(R.string.minutes))) {
									minuteText.setText(pro + " "
											+ getString(R.string.minutes));
								}

							}
						}
					});
				}

				@Override
				public void onTabReselected(Tab tab, FragmentTransaction ft) {

				}
			};

			// Tab order here is Days, Hours, Minutes, matching the arg indexes 0, 1, 2.
			getActionBar().addTab(
					getActionBar().newTab().setText(getString(R.string.days))
							.setTabListener(tabListener));
			getActionBar().addTab(
					getActionBar().newTab().setText(getString(R.string.hours))
							.setTabListener(tabListener));
			getActionBar().addTab(
					getActionBar()
							.newTab()
							.setText(getString(R.string.minutes))
							.setTabListener(tabListener));

			checkBoxBlurlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard();
					if (isChackedBlur) {
						checkBoxBlur.setImageResource(R.drawable.cancel_mark);
						isChackedBlur = false;
					} else {
						checkBoxBlur.setImageResource(R.drawable.check_mark);
						isChackedBlur = true;
					}

				}
			});

		}

		// The forward toggle is wired outside the branches, so it works whatever preview was
		// chosen.
		RelativeLayout checkBoxForwardlay = (RelativeLayout) findViewById(R.id.thierd_lay);
		checkBoxForwardlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
				if (isChackedForward) {
					checkBoxForward.setImageResource(R.drawable.cancel_mark);
					isChackedForward = false;
				} else {
					checkBoxForward.setImageResource(R.drawable.check_mark);
					isChackedForward = true;
				}
			}
		});

	}

	/**
	 * Returns a new bitmap rather than changing the input; the result is sized to the rotated
	 * bounds, so a 90-degree turn of 640×480 gives 480×640. The final true applies bilinear
	 * filtering.
	 */
	public static Bitmap rotate(Bitmap bitmap, int degree) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Matrix mtx = new Matrix();
		mtx.postRotate(degree);

		return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with RESULT_OK and data replaces the expiry; a missing extra reads
		// as 0 through Bundle.getInt.
		switch (resultCode) {
		case (RESULT_OK):
			if (requestCode == 1 && data != null) {
				Bundle bundle = data.getExtras();
				arg[0] = bundle.getInt("days");
				arg[1] = bundle.getInt("hours");
				arg[2] = bundle.getInt("minutes");
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Send is consumed here and returns true; other items go to the superclass.
		boolean result = true;
		switch (item.getItemId()) {

		case R.id.send:
			sendIt();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Build the share request and send it once the file id is known.
	 */
	public void sendIt() {
		// Remove the stored data
		SharedPreferences.Editor editor = prefs2.edit();
		// The draft is cleared before sending, so a later share starts from the defaults instead
		// of this share's values.
		editor.remove("isChackedForward");
		editor.remove("arg0");
		editor.remove("arg1");
		editor.remove("arg2");
		editor.remove("et");
		editor.commit();

		final String type_identifier = "type";
		final String name = "name";
		final String identifier = "identifier";

		JSONArray recepientsIdentifiersJsonArray, recepientsNamesJsonArray;

		// A null recipient array reaches the loops below and throws there; only JSONException is
		// caught.
		if (flag) {
			// mark the dashboard page for refresh
			Dashboard.refreshit[Dashboard.SHARED_FILES_INDEX] = true;
			recepientsIdentifiersJsonArray = new JSONArray();
			recepientsNamesJsonArray = new JSONArray();
			boolean isUsernameRequest = false;
			try {
				// Every share without the email extra is sent as a username share, including the
				// add-recipients path when no username flag is set.
				if (getIntent().hasExtra("emailflag")) {
					request.put(type_identifier, "email");
				} else {
					request.put(type_identifier, "username");
					isUsernameRequest = true;
				}

				JSONArray tmp_recipientsListJsonArray = null;
				// Username shares send each recipient's bare username, so recipientsSocials is an
				// array of strings; the recipient objects stay as they are for a later send. The
				// name arrays stay empty, which sends empty email and name lists.
				if (isUsernameRequest) {
					tmp_recipientsListJsonArray = new JSONArray();
					for (int i = 0; i < recepientsListJsonArray.length(); i++) {
						tmp_recipientsListJsonArray
								.put(((JSONObject) recepientsListJsonArray
										.get(i)).get("username"));
					}
				} else
					for (int i = 0; i < recepientsListJsonArray.length(); i++) {
						recepientsNamesJsonArray
								.put(((JSONObject) recepientsListJsonArray
										.get(i)).get(identifier));
						// A name containing '@' is cut to the part before it, in place, so a@b
						// becomes a. Both recipientsSocials and the params name list then carry
						// the shortened form.
						if (((JSONObject) recepientsListJsonArray.get(i))
								.get(name).toString().contains("@")) {
							((JSONObject) recepientsListJsonArray.get(i)).put(
									name,
									((JSONObject) recepientsListJsonArray
											.get(i)).get(name)
											.toString()
											.substring(
													0,
													((JSONObject) recepientsListJsonArray
															.get(i)).get(name)
															.toString()
															.indexOf("@")));
						}
						recepientsIdentifiersJsonArray
								.put(((JSONObject) recepientsListJsonArray
										.get(i)).get(name));
					}

				request.put("recipientsSocials", isUsernameRequest
						? tmp_recipientsListJsonArray : recepientsListJsonArray);
				request.put("blurViewer", isChackedBlur);
				// An empty message field falls back to the default share text rather than sending
				// an empty msg.
				String msg = additionalMessageEditText.getText().toString()
						.length() == 0 ? getString(R.string.check_out_my_file)
						: additionalMessageEditText.getText().toString();
				request.put("msg", msg);
				request.put("isActive", true);
				request.put("sendMail", true);
				params.put("email", recepientsNamesJsonArray);
				params.put("name", recepientsIdentifiersJsonArray);
				// sharingType copies the type chosen above, email or username.
				params.put("sharingType", request.get(type_identifier));
				params.put("blur", isChackedBlur);
				params.put("forward", isChackedForward);
				// Expiry is sent as three separate fields, for example 0 days, 12 hours, 0
				// minutes, with no conversion to one duration.
				params.put("days", arg[0]);
				params.put("hours", arg[1]);
				params.put("minutes", arg[2]);

				// The file id is not added yet; the upload that supplies it may still be running.
				flag = false;
				waitForFileIdAndContinue();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void waitForFileIdAndContinue() {
		// The processing dialog stays up until the background thread posts back to the UI thread.
		MessageHandler
				.getInstance(mActivity)
				.showSimpleProcessingDialog(
						getResources().getString(R.string.uploading_file),
						getResources().getString(R.string.just_a_moment));

		Thread backgroundWaitForFileId = new Thread(new Runnable() {

			@Override
			public void run() {

				// Polls every 300 ms and stops after the counter passes 200, about 60 seconds. The
				// UI step then sends the share only if an id arrived.
				int timeoutCounter = 0;

				// Wait for file to upload.
				while (UserSession.getInstance().getCurrentlySharingFileId() == null) {
					try {
						Thread.sleep(GlobalConstants.WAIT_CHECK_TIME_INTERVAL);
						timeoutCounter++;
						if (timeoutCounter > GlobalConstants.WAIT_CHECK_ITERATIONS_TIMEOUT) {
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Dialog changes and AsyncTask.execute must run on the main thread, so the rest is
				// posted there.
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							MessageHandler.getInstance(mActivity)
									.stopSimpleProgressDialog();
							if (UserSession.getInstance().getCurrentlySharingFileId() == null) {
								MessageHandler.getInstance(mActivity).putSimpleErrorMsgAndFinish(
										getResources().getString(R.string.error_sharing));
								return;
							}
							MessageHandler.getInstance(mActivity)
									.ShareActivityUploadSuccessfully();
							// Any JSONException from performShare shows an error and closes the
							// activity.
							performShare();
						} catch (JSONException e) {
							e.printStackTrace();
							MessageHandler
									.getInstance(mActivity)
									.putSimpleErrorMsgAndFinish(
											getResources()
													.getString(
															R.string.error_opening_file));
						}
					}
				});
			}
		});

		backgroundWaitForFileId.start();

	}

	/**
	 * Send a request to server to share the file
	 * 
	 * @throws JSONException
	 */
	private void performShare() throws JSONException {

		// The id read here is also used in the request path, so both carry the same value only if
		// the session does not change between the two reads.
		params.put("fileId", UserSession.getInstance()
				.getCurrentlySharingFileId());
		// The path takes the form /share/<fileId>; the request body and params are passed as JSON
		// strings.
		launchTasksilent(request.toString(),
				"/share/" + UserSession.getInstance().getCurrentlySharingFileId(),
				params.toString());

	}

	/**
	 * Run the share request in the background.
	 */
	public void launchTasksilent(String request, String path, String par) {
		// The activity is passed twice: once as the Context and once as the completion listener.
		AsyncTask<String, String, String> task = new AsyncCallWSsilent(this,
				this);
		// Parameter order changes here: the task receives path first, then request, then params.
		task.execute(path, request, par);
	}

	@Override
	public void onTaskComplete(String result, String user, String password,
			int step) {

		// The result and step are ignored; completion only re-enables sendIt.
		flag = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cookie syncing is paused while this screen is in front.
		CookieSyncManager.getInstance().stopSync();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen flushes cookies to persistent storage.
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void hideKeyboard() {
		// With no focused view there is no window token, so nothing is hidden.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS leaves a keyboard that the user forced open.
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first Back event saves the draft, so holding the key writes once; the
		// superclass still handles the press and closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// These keys are the ones sendIt removes, so a draft survives only when the user
			// leaves without sending.
			SharedPreferences.Editor editor = prefs2.edit();
			editor.putBoolean("isChackedForward", isChackedForward);
			editor.putInt("arg0", arg[0]);
			editor.putInt("arg1", arg[1]);
			editor.putInt("arg2", arg[2]);
			editor.putString("et", additionalMessageEditText.getText()
					.toString());
			editor.commit();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Move back to the dashboard.
	 */
	public void moveToDashboard() {
		// CLEAR_TOP removes activities above an existing Dashboard instead of stacking a new one.
		Intent i = new Intent(getApplicationContext(), Dashboard.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The shared files page is the slot sendIt marked for refresh.
		i.putExtra("page", Dashboard.SHARED_FILES_INDEX);
		startActivity(i);
		// Finishing closes this screen so Back from the dashboard does not return to it.
		finish();
	}
}
