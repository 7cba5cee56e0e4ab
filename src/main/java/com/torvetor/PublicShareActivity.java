/*
 * Shows a preview of the item being shared and a row of icons for every app that can receive a
 * plain-text send. It hands the item's public link to whichever app the user taps, or copies the
 * link to the clipboard. The link is the currently-sharing URL id held in UserSession. If that id
 * is not set yet, a background thread polls for it while a progress dialog is shown, then switches
 * back to the UI thread to complete the share. Every successful share path closes the activity and
 * removes the same three keys from the "com.torvetor" preferences.
 */
package com.torvetor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvetor.Controllers.MessageHandler;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AppUtils;
import com.facebook.widget.FacebookDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Screen that builds its share targets at creation and resolves the link lazily, on the first tap
 * that needs it.
 */
public class PublicShareActivity extends Activity{

	/**
	 * Copied from UserSession just before any share runs; the clipboard and app-share methods read
	 * this field, not the session.
	 */
	String urlId;
	AppUtils appUtils = AppUtils.getInstance();
	/**
	 * Lets anonymous listeners and the background thread reach this instance; the UI-thread
	 * continuation casts it back to PublicShareActivity.
	 */
	protected Activity mActivity;
	
	/**
	 * Request code for ShareSettings; onActivityResult only passes the result to super.
	 */
	private static final int SHARE_SETTINGS = 1;

	/**
	 * Waits for the link while the upload runs; interrupted when the screen is destroyed.
	 */
	private Thread backgroundWaitForUrlId;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_share);
		mActivity = this;

		final ImageView image = (ImageView) findViewById(R.id.public_preview_image); 
		
		getActionBar().setTitle(R.string.title_activity_public_share);
		Dashboard.refreshit[Dashboard.SHARED_FILES_INDEX] = true;

		final TextView previewText = (TextView) findViewById(R.id.public_preview_text);
		previewText.setText(getIntent().getStringExtra("imagename"));
		
		// The first matching extra wins. For the bitmap case the extra only acts as a flag,
		// because the bitmap itself comes from UserSession. With none of the three extras, the
		// image keeps its layout default.
		if (getIntent().hasExtra("thumbnailimageBitmap")) {			
			image.setImageBitmap(UserSession.getInstance().getCurrentlySharingImage());
		} else if (getIntent().hasExtra("otherone")) {
			image.setImageDrawable(getResources().getDrawable(R.drawable.unknown));
		} else if (getIntent().hasExtra("html")) {
			image.setImageDrawable(getResources().getDrawable(R.drawable.dnote_back)); 
		}
		fillLayout();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backgroundWaitForUrlId != null) {
			backgroundWaitForUrlId.interrupt();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.public_link, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;

		switch (item.getItemId())
		{
		case R.id.pl_settings:
			Intent i = new Intent(this, ShareSettings.class);
			// Copies every extra of this activity's intent, so ShareSettings sees the same item
			// details.
			i.putExtras(getIntent());
			startActivityForResult(i, SHARE_SETTINGS);
			break;

		default:
			returnVal =  super.onOptionsItemSelected(item);
		}

		return returnVal;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {	
		super.onActivityResult(requestCode, resultCode, i);

	}
	
	private void fillLayout() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.share_layout_pl);

		// This bare text/plain ACTION_SEND is only used to list the activities that accept text;
		// the intent actually sent is built later, per target.
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND); 
		sharingIntent.setType("text/plain");


		PackageManager pm = getApplicationContext().getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);

		for(final ResolveInfo app : activityList) {

			// Case-sensitive substring checks on the activity class name, or on the package name
			// for "firefox". Any activity whose name contains "keep" anywhere, for example, is
			// skipped.
			if (app.activityInfo.name.contains("bluetooth")
					|| app.activityInfo.name.contains("docs")
					|| app.activityInfo.name.contains("keep")
					|| app.activityInfo.name.contains("nfc")
					|| app.activityInfo.packageName.contains("firefox")
					|| app.activityInfo.name.contains("gingersoftware")
					|| app.activityInfo.name.contains("zxing")) {
				continue;
			}
			ImageView imageView = new ImageView(this);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(lp);

			imageView.setPadding(8, 8, 8, 8);
			Drawable icon = null;
			// If the icon lookup fails, the view is still added and stays clickable, just without
			// an image.
			try {
				icon = pm.getApplicationIcon(app.activityInfo.packageName);
				imageView.setImageDrawable(icon);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// Each listener captures its own final ResolveInfo, so every icon shares through the
			// app it was built for.
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					waitForUrIdAndShare(app, view);
				}
			});

			layout.addView(imageView);
		}
		
		final TextView copyPasteButton = (TextView) findViewById(R.id.copy_paste_button);
		// Only swaps the background for pressed and released feedback. Returning false lets the
		// event continue, so the click listener still fires.
		copyPasteButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent e){
				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:{
					copyPasteButton.setBackgroundResource(R.drawable.copy_paste_url_on);
					break;
				}
				case MotionEvent.ACTION_UP:{
					copyPasteButton.setBackgroundResource(R.drawable.copy_paste_url_off);
					break;
				}	
				default:
					break;
				}
				return false;
			}
		});
		copyPasteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null app selects the clipboard path, both here and in the deferred
				// continuation.
				waitForUrIdAndShare(null, null);
			}
		});
	}
	
	/**
	 * Reads the session id once. If it is present, the share runs synchronously on the UI thread;
	 * otherwise the work is deferred until the id arrives.
	 */
	protected void waitForUrIdAndShare(final ResolveInfo app, final View view) {
		if (UserSession.getInstance().getCurrentlySharingUrlId() != null) {
			urlId = UserSession.getInstance().getCurrentlySharingUrlId();
			if (app == null) {
				copyAndPasteUrl();
			} else {
				shareViaAppFromApplist(app, view);
			}
		} else {
			waitForUrlIdAndContinue(app, view);
		}
			
	}
	
	private void waitForUrlIdAndContinue(final ResolveInfo app, final View view) {
		MessageHandler.getInstance(mActivity).showSimpleProcessingDialog(
				getResources().getString(R.string.uploading_file),
				getResources().getString(R.string.just_a_moment));
		
		backgroundWaitForUrlId = new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls every 200 ms until the session sets the id; an interrupt (the screen is
				// gone) ends the wait and shares nothing.
				while (UserSession.getInstance().getCurrentlySharingUrlId() == null) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
				urlId = UserSession.getInstance().getCurrentlySharingUrlId();
				// The dialog is stopped from the background thread, before the share is posted
				// back.
				MessageHandler.getInstance(mActivity).stopSimpleProgressDialog();
				// Starting activities and showing dialogs must happen on the UI thread, so the
				// branch on app runs there.
				mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                    	if (app == null) {
                    		((PublicShareActivity)mActivity).copyAndPasteUrl();
        				} else {
        					((PublicShareActivity)mActivity).shareViaAppFromApplist(app, view);
        				}
                    }
                });
				
			}
		});
		backgroundWaitForUrlId.start();
	}
	
	protected void copyAndPasteUrl() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = 
				ClipData.newPlainText("simple text",urlId);
		clipboard.setPrimaryClip(clip);
		// The success message is skipped when the activity is already finishing.
		if (!mActivity.isFinishing()) {
			MessageHandler.getInstance(mActivity).
				putSimpleSuccessMsgAndFinish(getResources().getString(R.string.copied_to_clipboard));
		}
		Context mContext = this;
		// The same three keys are removed after every completed share in this class.
		SharedPreferences pref2 = mContext.getSharedPreferences("com.torvetor", Context.MODE_PRIVATE);
		Editor edit2 = pref2.edit();
		edit2.remove("arg01");
		edit2.remove("arg11");
		edit2.remove("arg21");
		edit2.commit(); 
	}

	@SuppressWarnings("unused")
	protected void shareViaAppFromApplist(ResolveInfo app, View view) {
		// The "shareWith" extra takes precedence over all app-specific handling. Instead of
		// sharing here, it sends the chosen package, activity name and urlId to Dashboard with
		// the shared files page. FLAG_ACTIVITY_CLEAR_TOP removes the activities above Dashboard.
		if (getIntent().hasExtra("shareWith")) {
			Intent dashboardIntent = new Intent(this, Dashboard.class);
			dashboardIntent.putExtra("shareWith", true);
			dashboardIntent.putExtra("page", Dashboard.SHARED_FILES_INDEX);
			dashboardIntent.putExtra("packageName", app.activityInfo.applicationInfo.packageName);
			dashboardIntent.putExtra("name", app.activityInfo.name);
			dashboardIntent.putExtra("urlId", urlId);
			dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(dashboardIntent);
			finish();
			Context mContext = this;
			SharedPreferences pref2 = mContext.getSharedPreferences("com.torvetor", Context.MODE_PRIVATE);
			Editor edit2 = pref2.edit();
			edit2.remove("arg01");
			edit2.remove("arg11");
			edit2.remove("arg21");
			edit2.commit(); 
		} else if (app.activityInfo.name.contains("facebook") && !app.activityInfo.name.contains("messenger")) {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
            .setCaption("share.example")
            .setName(getResources().getString(R.string.public_share_message))
            .setLink(urlId)
            .setPicture("https://share.example/images/invisible_infographic.png")
			.build();
			shareDialog.present();
			finish();
			Context mContext = this;
			SharedPreferences pref2 = mContext.getSharedPreferences("com.torvetor", Context.MODE_PRIVATE);
			Editor edit2 = pref2.edit();
			edit2.remove("arg01");
			edit2.remove("arg11");
			edit2.remove("arg21");
			edit2.commit(); 
		} else if (app.activityInfo.name.contains("pinterest")) {
			String url = urlId;
			String media = "https://share.example/images/invisible_infographic.png";
			String description = getResources().getString(R.string.public_share_message);
			// url and media are form-encoded before insertion; description is inserted as it is.
			String pinItURL = String.format(
					"pinterest://www.pinterest.com/pin/create/link/?url=%s&media=%s&description=%s",
					PublicShareActivity.urlEncode(url),
					PublicShareActivity.urlEncode(media),
					description);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pinItURL));
			startActivity(intent);
			finish();
			Context mContext = this;
			SharedPreferences pref2 = mContext.getSharedPreferences("com.torvetor", Context.MODE_PRIVATE);
			Editor edit2 = pref2.edit();
			edit2.remove("arg01");
			edit2.remove("arg11");
			edit2.remove("arg21");
			edit2.commit(); 
		} else {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.public_share_message)+"\n"+urlId);

			// Restricting the intent to the tapped app's package skips the system chooser. If
			// that package has no matching activity, only an error message is shown:
			// the screen stays open and the preferences are left untouched.
			shareIntent.setPackage(app.activityInfo.packageName);
			try {
				startActivity(shareIntent);
				finish();
				Context mContext = this;
				SharedPreferences pref2 = mContext.getSharedPreferences("com.torvetor", Context.MODE_PRIVATE);
				Editor edit2 = pref2.edit();
				edit2.remove("arg01");
				edit2.remove("arg11");
				edit2.remove("arg21");
				edit2.commit(); 
			} catch (ActivityNotFoundException ex) {
				MessageHandler.getInstance(this).putSimpleErrorMsg(getString(R.string.error_sharing));
			}
		}
	} 

	/**
	 * Form encoding turns spaces into '+' and escapes reserved characters, so "a b&c" becomes
	 * "a+b%26c". The empty-string fallback applies only if UTF-8 is reported as unsupported.
	 */
	public static String urlEncode(String s){
		try {
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			Log.wtf("", "UTF-8 should always be supported", e);
			return "";
		}
	}	
}
