/*
 * Hosts the signed-in home screen: a navigation drawer plus either a three-page ViewPager with
 * tabs (public feed, chat threads, shared files) or an image-picking grid, chosen by the static
 * first-flow flag. On creation it may first pass an incoming share request on to Facebook,
 * Pinterest or another package, then loads the user profile in the background to fill the drawer
 * header. Every share goes through onActivityResult with SELECT_PICTURE. There it gets a file
 * name, checks the type, stores the file in UserSession, starts an upload and opens the next share
 * screen. Upload results come back through onTaskComplete, which opens the viewer.
 */
package com.torvetor;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvetor.Controllers.DataManager;
import com.torvetor.Controllers.MessageHandler;
import com.torvetor.Dchat.ChatThreadsFragment;
import com.torvetor.ImagePicker.GalleryFragment;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AppUtils;
import com.torvetor.utils.AsyncCallWS;
import com.torvetor.utils.NavDrawerItem;
import com.torvetor.utils.NavDrawerListAdapter;
import com.torvetor.utils.RoundedTransformation;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.parse.ParseInstallation;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the AsyncTaskCompleteListener of every upload task it starts, so upload
 * results come back to onTaskComplete on this instance.
 */
public class Dashboard extends ActionBarActivity implements
		AsyncTaskCompleteListener<String> {
	/**
	 * Drawer list positions count the header view added in initDrawer as position 0, so position 1
	 * is the first title from nav_drawer_items.
	 */
	private static final int FIRST_FLOW_DRAWER_INDEX = 2;
	private static final int DASHBOARD_DRAWER_INDEX = 1;
	/**
	 * Static, so the flag is shared by every Dashboard instance and outlives any single activity
	 * for as long as the process runs.
	 */
	private static boolean firstFlow = true;
	private static final int DEFAULT_STARTING_TAB_INDEX = 1;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mTitle;
	/**
	 * Set to the activity itself in onCreate, not to the application context.
	 */
	public static Context appContext;

	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter navigationDrawerListAdapter;
	private String[] navMenuTitles;

	public static final long CHAT_REFRESH_TIME_INTERVAL = 7000; // in
																// milliseconds
																// =
																// 7
																// seconds
	public static final long CHAT_THREAD_REFRESH_TIME_INTERVAL = 10000; // in
																		// milliseconds
																		// =
																		// 10
																		// seconds
	public static final int REFRESH_TIME_INTERVAL = 60000; // 1 minutes.
	/**
	 * Used as the request code both by startActivityForResult and by the direct onActivityResult
	 * calls that treat an incoming URI as if the user had just picked it.
	 */
	private static final int SELECT_PICTURE = 0;

	TextView headerName, headerEmail;
	ImageView headerThumbnail;

	public static final int PUBLIC_FEED_INDEX = 0;
	public static final String PUBLIC_FEED_TAG = "Public_feed";

	public static final int DCHAT_INDEX = 1;
	public static final String DCHAT_TAG = "Dchat";

	public static final int SHARED_FILES_INDEX = 2;

	public static final String SHARED_FILES_TAG = "Shared_files";

	/**
	 * Indexed by the tab index constants, so its length of 3 matches the three pages; onCreate
	 * clears only the chat and shared-files entries.
	 */
	public static boolean[] refreshit = new boolean[3];
	/**
	 * Static, so the last page swiped to is used again when a new Dashboard builds its tabs; a
	 * "page" extra overrides it.
	 */
	public static int STARTING_PAGE = DEFAULT_STARTING_TAB_INDEX;

	/**
	 * Fragment caches filled lazily by DashboardPagerAdapter.getItem so each page keeps one
	 * instance.
	 */
	ChatThreadsFragment mChatThreadsFragment = null;
	SharedFilesFragment mSharedFilesFragment = null;
	PublicFeedFragment mPublicFeedFragment = null;

	ViewPager mViewPager;
	DashboardPagerAdapter mDashboardViewPagerAdapter;

	ActionBar mActionBar;
	/**
	 * Static and null until the first tab selection; getTag exposes it.
	 */
	private static String mCurrentActiveTab;

	ShareActionProvider mShareActionProvider;

	Uri mCapturedImageURI;
	String tmp;

	protected Activity mActivity;
	static boolean isActive = false; // Whether this activity is currently
										// active (set in onStart, cleared in
										// onDestroy)

	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
	}

	@Override
	protected void onDestroy() {
		isActive = false;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keep the software keyboard hidden
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Writes pending WebView cookies to storage when the screen leaves the foreground.
		CookieSyncManager.getInstance().sync();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_activity_dashboard);

		mActivity = this;

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		Dashboard.appContext = this;

		// The public feed entry is left as it is, so only the chat and shared-files pages are
		// marked as not needing a refresh.
		refreshit[DCHAT_INDEX] = false;
		refreshit[SHARED_FILES_INDEX] = false;

		// A "shareWith" request also needs a "name" extra. Example: "facebook" without "messenger"
		// opens the Facebook dialog, "pinterest" opens a Pinterest URI, and anything else,
		// Facebook Messenger included, becomes a plain-text ACTION_SEND.
		if (getIntent().hasExtra("shareWith")) {
			if (getIntent().getStringExtra("name").contains("facebook")
					&& !getIntent().getStringExtra("name").contains("messenger")) {

				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
						this)
						.setCaption("share.example")
						.setName(
								getResources().getString(
										R.string.public_share_message))
						.setLink(getIntent().getStringExtra("urlId"))
						.setPicture("https://share.example/images/invisible_infographic.png")
						.build();

				shareDialog.present();
			} else if (getIntent().getStringExtra("name").contains("pinterest")) {
				String sourceUrl = getIntent().getStringExtra("urlId");
				String mediaUrl = "https://share.example/images/invisible_infographic.png";
				String description = getResources().getString(
						R.string.public_share_message);

				// The page URL and media URL are form-encoded through urlEncode; the description
				// is inserted as it is.
				String url = String
						.format("pinterest://www.pinterest.com/pin/create/link/?url=%s&media=%s&description=%s",
								urlEncode(sourceUrl), urlEncode(mediaUrl),
								description);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				// finish() does not return, so the rest of onCreate still runs on this instance
				// before it closes.
				finish();

			} else {
				Intent waIntent = new Intent(Intent.ACTION_SEND);
				waIntent.setType("text/plain");
				waIntent.putExtra(
						Intent.EXTRA_TEXT,
						getResources().getString(
								R.string.public_share_message)
								+ "\n"
								+ getIntent().getStringExtra("urlId"));

				// The lowercased packageName extra restricts the send intent to that one app.
				waIntent.setPackage(getIntent().getStringExtra("packageName")
						.toLowerCase());
				startActivity(waIntent);
			}
		}

		mActionBar = getActionBar();
		mViewPager = (ViewPager) findViewById(R.id.dashboard_view_pager);
		// Both layout modes call getView on this fragment, so the layout must contain it.
		mImageGridFragment = (GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.pick_image_fragment);

		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);

		mTitle = getTitle();


		// A false "isFirstFlow" extra clears the flag, while a true one leaves it as it was.
		if (getIntent().hasExtra("isFirstFlow")) {
			if (!getIntent().getBooleanExtra("isFirstFlow", isFirstFlow()))
				setFirstFlow(false);
		}

		// The first flow is always turned off here:
		setFirstFlow(false);

		// initialize the navigation drawer
		initDrawer();
		// Runs after initDrawer so the header views already exist when onPostExecute fills them.
		new silentWS().execute("/user");
		// Depends on mDrawerLayout, which initDrawer assigns; both drawer callbacks rebuild the
		// options menu.
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /* nav drawer icon to replace 'Up' caret */
		R.string.app_name, /* "open drawer" description */
		R.string.app_name /* "close drawer" description */
		) {
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {

				invalidateOptionsMenu();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// The flag was cleared above, before initDrawer, so this always takes the tab branch; the
		// pick-image grid is only reached later through drawer position 2.
		if (isFirstFlow()) {
			setActionBarWithPickImageFlow();
		} else {
			setActionBarWithViewPagerTabs();
		}
		// The viewer's URI goes straight into the share path with private sharing. With no data
		// URI a null intent is passed, and onActivityResult then takes its camera branch and reads
		// the temp photo file.
		if (getIntent().hasExtra("replyFromViewer")) {
			Intent imageReturnedIntent = null;
			// Reply / Share from viewer to default option- private share
			isPublic = false;
			if (getIntent().getData() != null) {
				imageReturnedIntent = new Intent();
				imageReturnedIntent.setData(getIntent().getData());
			}
			// Kept so onActivityResult can forward the viewer's extras to ShareActivity.
			replyFromViewerExtras = getIntent().getExtras();
			isReplyFromViewer = true;
			onActivityResult(SELECT_PICTURE, Activity.RESULT_OK,
					imageReturnedIntent); // Handle the file right away,
											// without waiting for user input

		}
		if (getIntent().hasExtra("shareFromPublicOrPrivateDialog")) {
			Intent imageReturnedIntent = null;

			// Defaults to a public share when the extra is missing.
			isPublic = getIntent().getBooleanExtra("isPublic", true);

			if (getIntent().getData() != null) {
				imageReturnedIntent = new Intent();
				imageReturnedIntent.setData(getIntent().getData());
			}
			onActivityResult(SELECT_PICTURE, Activity.RESULT_OK,
					imageReturnedIntent); // Handle the file right away,
											// without waiting for user input
		}

		// Runs last, so it overrides the STARTING_PAGE selection made during tab setup. The page
		// listener then moves the tab and sets STARTING_PAGE to the chat page.
		mViewPager.setCurrentItem(DCHAT_INDEX, false);
	}

	/**
	 * Builds one drawer item per string in nav_drawer_items, adds the profile header and checks
	 * the row for the current mode.
	 */
	private void initDrawer() {
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		mDrawerList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		navDrawerItems = new ArrayList<NavDrawerItem>();

		for (int i = 0; i < navMenuTitles.length; i++) {
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[i]));
		}

		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		navigationDrawerListAdapter = new NavDrawerListAdapter(
				getApplicationContext(), navDrawerItems);
		mDrawerList.setAdapter(navigationDrawerListAdapter);

		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		View container = inflater
				.inflate(R.layout.menu_header, null, false);

		headerThumbnail = (ImageView) container
				.findViewById(R.id.menu_list_thumbnail);
		headerName = (TextView) container.findViewById(R.id.menu_list_name);
		headerEmail = (TextView) container.findViewById(R.id.menu_list_mail);

		// Any exception from adding the header is swallowed, which leaves the list without a
		// header and shifts every drawer position down by one.
		try {
			mDrawerList.addHeaderView(container);
		} catch (Exception e) {
		}
		// Highlight the drawer item that matches the current flow
		if (isFirstFlow()) {
			mDrawerList.setItemChecked(FIRST_FLOW_DRAWER_INDEX, true);
		} else {
			mDrawerList.setItemChecked(DASHBOARD_DRAWER_INDEX, true);
		}
	}

	private GalleryFragment mImageGridFragment = null; 
														
	/**
	 * Switches to the pick-image mode. Standard navigation mode hides the tabs, the pager is
	 * hidden behind the grid, and the flag is set here, so callers need not set it.
	 */
	private void setActionBarWithPickImageFlow() {
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setTitle(getResources().getString(R.string.quick_share));
		mImageGridFragment.getView().setVisibility(View.VISIBLE);
		mViewPager.setVisibility(View.GONE);
		setFirstFlow(true);

	}

	/**
	 * Switches to the tab mode and makes a new adapter on each call. The page listener and the tab
	 * listener keep the pager and the selected tab in step.
	 */
	private void setActionBarWithViewPagerTabs() {

		mImageGridFragment.getView().setVisibility(View.GONE);
		mViewPager.setVisibility(View.VISIBLE);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mDashboardViewPagerAdapter = new DashboardPagerAdapter(
				getSupportFragmentManager());
		// Selecting a tab that is already selected reaches onTabReselected, which is empty, so
		// this listener and onTabSelected do not call each other endlessly.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// When swiping between pages, select the
				// corresponding tab.
				getActionBar().setSelectedNavigationItem(position);
				STARTING_PAGE = position;
				DataManager.getInstance(mActivity).hideKeyboard();
			}
		});
		// With three pages and a limit of 2, every page stays within reach of the current one. On
		// page 0, for example, pages 1 and 2 are both kept, so no page fragment is ever destroyed.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(mDashboardViewPagerAdapter);

		ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			@Override
			public void onTabReselected(android.app.ActionBar.Tab tab,
					FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				mViewPager.setCurrentItem(tab.getPosition());
				getActionBar().setTitle(tab.getText().toString());
				// Chat and shared files swap to their "on" icons when selected; the public feed
				// uses the same icon in both states.
				switch (tab.getPosition()) {
				case PUBLIC_FEED_INDEX:
					tab.setIcon(R.drawable.public_feed_mini_icon);
					break;
				case DCHAT_INDEX:
					tab.setIcon(R.drawable.received_on);
					break;
				case SHARED_FILES_INDEX:
					tab.setIcon(R.drawable.folder_on);
				}

				setCurrentActiveTabVariable(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

				// Leaving a tab closes an open drawer, so a tab change never leaves the drawer
				// covering the new page.
				if (mDrawerLayout.isDrawerOpen(mDrawerList))
					mDrawerLayout.closeDrawers();

				switch (tab.getPosition()) {
				case PUBLIC_FEED_INDEX:
					tab.setIcon(R.drawable.public_feed_mini_icon);
					break;
				case DCHAT_INDEX:
					tab.setIcon(R.drawable.received_off);
					break;
				case SHARED_FILES_INDEX:
					tab.setIcon(R.drawable.folder_off);
				}

			}

			// Maps a tab position to its tag string for getTag; positions outside 0..2 leave the
			// tag unchanged.
			public void setCurrentActiveTabVariable(int position) {
				switch (position) {
				case PUBLIC_FEED_INDEX:
					mCurrentActiveTab = Dashboard.PUBLIC_FEED_TAG;
					break;
				case DCHAT_INDEX:
					mCurrentActiveTab = Dashboard.DCHAT_TAG;
					break;
				case SHARED_FILES_INDEX:
					mCurrentActiveTab = Dashboard.SHARED_FILES_TAG;
				}

			}
		};
		// Tabs are added only once. On later calls the existing tabs keep their first listener,
		// which reads mViewPager through the field and so drives the newly set adapter.
		if (mActionBar.getTabCount() == 0) {
			mActionBar.addTab(mActionBar.newTab()
					.setText(R.string.tab_title_public_feed)
					.setIcon(R.drawable.public_feed_mini_icon)
					.setTabListener(tabListener));
			mActionBar.addTab(mActionBar.newTab()
					.setText(R.string.tab_title_dchat)
					.setIcon(R.drawable.received_off).setTabListener(tabListener));
			mActionBar.addTab(mActionBar.newTab()
					.setText(R.string.tab_title_shared)
					.setIcon(R.drawable.folder_off).setTabListener(tabListener));
		}

		// The extra must be 0, 1 or 2 to match a tab.
		if (getIntent().hasExtra("page")) {
			STARTING_PAGE = getIntent().getIntExtra("page", 0);
		}
		// Selecting the tab calls onTabSelected, which moves the pager to the same page.
		mActionBar.setSelectedNavigationItem(STARTING_PAGE);

		setFirstFlow(false);
	}

	/**
	 * Returns the tag of the last selected tab, or null before any tab has been selected.
	 */
	public static String getTag() {
		return mCurrentActiveTab;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// Stores the selected tab index under "tab".
		savedState.putInt("tab", getActionBar().getSelectedNavigationIndex());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dashboard, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// The drawer toggle handles the home button first; only items it does not use reach the
		// switch.
		if (!mDrawerToggle.onOptionsItemSelected(item)) {

			switch (item.getItemId()) {
			case (R.id.action_bar_public_share):
				isPublic = true;
				openSharePublic();
				break;
			case (R.id.action_bar_private_share):
				isPublic = false;
				openSharePrivate();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
			}

		}

		return handled;

	}

	/**
	 * isPublic must be set before openShare, because prepareChooserIntent picks the chooser title
	 * from it and onActivityResult later picks the upload flag and the next screen from it.
	 */
	public void openSharePublic() {
		isPublic = true;
		openShare();
	}

	public void openSharePrivate() {
		isPublic = false;
		openShare();
	}

	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Asks for confirmation first. On yes it closes the Facebook session, deletes the Parse
	 * installation in the background, logs out UserSession, sets the first-flow flag, and opens
	 * SignIn with CLEAR_TOP before finishing.
	 */
	public void logOut() {

		AlertDialog.Builder customBuilder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.log_out))
				.setMessage(getString(R.string.are_you_sure))
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Session session = Session.getActiveSession();
								if (session != null) {
									session.closeAndClearTokenInformation();
								}
								ParseInstallation pi = ParseInstallation
										.getCurrentInstallation();
								pi.deleteInBackground();

								UserSession.getInstance().logout(
										Dashboard.this.mActivity);
								setFirstFlow(true);

								Intent i = new Intent(Dashboard.this,
										SignIn.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();

							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		AlertDialog dialog = customBuilder.create();
		dialog.show();

	}

	/**
	 * Creating share intent
	 */

	// Sharing and uploading:
	public void openShare() {
		// The chosen file or photo comes back to onActivityResult under SELECT_PICTURE.
		prepareChooserIntent();
		startActivityForResult(chooserIntent, SELECT_PICTURE);
	}

	private Intent chooserIntent = null;

	/**
	 * The main chooser target picks from the MediaStore image collection. A camera capture and a
	 * GET_CONTENT picker for image, application and text types are added as extra initial intents.
	 */
	private void prepareChooserIntent() {
		final Intent pickIntent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		pickIntent.setType("image/*");

		final Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
		getIntent.setType("image/*");

		String[] mimetypes = { "image/*", "application/*", "text/*" };
		getIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

		final Intent takePhotoIntent = new Intent();
		// The camera capture is sent to one camera package when it is installed; otherwise any
		// capture activity can handle it.
		if (AppUtils.isPackageExists("com.google.android.camera",
				getApplicationContext())) {
			takePhotoIntent.setPackage("com.google.android.camera");
			takePhotoIntent.setAction("android.media.action.IMAGE_CAPTURE");
		} else {
			takePhotoIntent.setAction("android.media.action.IMAGE_CAPTURE");
		}
		// The output file is attached only when a capture activity resolves and the temp file is
		// had. onActivityResult's no-data branch calls getTempFile again to find the photo.
		if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
			File photoFile = null;
			try {
				photoFile = DataManager.getInstance(this).getTempFile();
				takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		String chooserTitle = "";
		chooserTitle = isPublic ? getString(R.string.share_publicly_from)
				: getString(R.string.share_privately_from);

		chooserIntent = Intent.createChooser(pickIntent, chooserTitle);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {
				takePhotoIntent, getIntent });
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	/**
	 * Positions passed on to displayView include the header row at 0.
	 */
	private class SlideMenuClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// display view for selected nav drawer item
			displayView(position, view);
		}
	}

	/**
	 * Set in onCreate for viewer replies and cleared once ShareActivity's intent has been built,
	 * so only the next share is routed to ShareActivity.
	 */
	private boolean isReplyFromViewer = false;
	private Bundle replyFromViewerExtras = null;

	/**
	 * Positions 1 and 2 switch layout modes only when that mode is not already showing, and only
	 * then is the row left checked. Positions 3 to 6 open server pages, 7 composes an email, 8
	 * shares a download text and 9 logs out. Example: position 4 opens WebViewActivity with the
	 * server string plus "/aboutus" and leaves row 4 unchecked.
	 */
	private void displayView(int position, View view) {
		boolean highlightItem = false;
		switch (position) {
		case DASHBOARD_DRAWER_INDEX:
			if (isFirstFlow()) {
				setActionBarWithViewPagerTabs();
				setFirstFlow(false);
				mViewPager.setCurrentItem(DCHAT_INDEX, true);
				highlightItem = true;
			}
			break;
		case FIRST_FLOW_DRAWER_INDEX:
			if (!isFirstFlow()) {
				// setActionBarWithPickImageFlow already sets the flag to true, so the next call
				// repeats that.
				setActionBarWithPickImageFlow();
				setFirstFlow(true);
				highlightItem = true;
			}
			break;
		case 3:
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("flag", getResources().getString(R.string.server)
					+ "/faq");
			startActivity(i);
			break;
		case 4:
			i = new Intent(this, WebViewActivity.class);
			i.putExtra("flag", getResources().getString(R.string.server)
					+ "/aboutus");
			startActivity(i);
			break;
		case 5:
			i = new Intent(this, WebViewActivity.class);
			i.putExtra("flag", getResources().getString(R.string.server)
					+ "/terms-of-use");
			startActivity(i);
			break;
		case 6:
			i = new Intent(this, WebViewActivity.class);
			i.putExtra("flag", getResources().getString(R.string.server)
					+ "/privacy-policy");
			startActivity(i);
			break;
		case 7:
			Intent send = new Intent(Intent.ACTION_SENDTO);
			// Each mailto part is percent-encoded with Uri.encode so that spaces and '&' in the
			// strings keep the query valid.
			String uriText = "mailto:"
					+ Uri.encode(getResources().getString(
							R.string.contact_us_email))
					+ "?subject="
					+ Uri.encode(getResources().getString(
							R.string.contact_us_subject))
					+ "&body="
					+ Uri.encode(getResources().getString(
							R.string.contact_us_body));
			Uri uri = Uri.parse(uriText);
			send.setData(uri);
			startActivity(Intent.createChooser(send,
					getString(R.string.complete_action_with)));

			break;
		case 8:
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.download_torvetor_now));
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			break;
		case 9:
			logOut();
			break;

		default:
			break;
		}

		if (mDrawerLayout != null) {
			// update selected item, then close the drawer
			mDrawerList.setItemChecked(position, highlightItem);
			mDrawerLayout.closeDrawers();
		}

	}

	/**
	 * When user is choosing an image from his library, this will be activated
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The stored fileId and urlId are cleared on every call, whatever the request code or
		// result, before any new share begins.
		SharedPreferences sharedPref = getApplicationContext()
				.getSharedPreferences("com.torvetor", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("fileId");
		editor.remove("urlId");
		editor.commit();

		String fileName = null;
		if (requestCode == SELECT_PICTURE) {
			if (resultCode == RESULT_OK) {
				Bitmap imageBitmap;
				// Non-null data means a picked URI; null data means the camera wrote to the temp
				// file.
				if (data != null) {
					Uri selectedImageUri = data.getData();
					if (selectedImageUri == null) {
						MessageHandler.getInstance(Dashboard.this)
								.putSimpleErrorMsg(
										getResources().getString(
												R.string.error_opening_file));
					} else {
						if (selectedImageUri.getScheme() == null
								|| !"file".equalsIgnoreCase(selectedImageUri
										.getScheme())) {

							// Any exception here, such as a missing DISPLAY_NAME column that makes
							// getString fail, leaves fileName null and ends in the error message
							// below.
							try {
								ContentResolver cR = getContentResolver();
								MimeTypeMap mime = MimeTypeMap.getSingleton();
								mime.getExtensionFromMimeType(cR
										.getType(selectedImageUri));

								fileName = null;
								Cursor returnCursor = getContentResolver()
										.query(selectedImageUri, null, null,
												null, null);
								if (returnCursor != null) {
									if (returnCursor.moveToFirst()) {
										int fileNameIdx = returnCursor
												.getColumnIndex(OpenableColumns.DISPLAY_NAME);
										fileName = returnCursor
												.getString(fileNameIdx);
									}
								}

								returnCursor.close();
							} catch (Exception e) {
								fileName = null;
							}
						} else {
							File file = new File(selectedImageUri.getPath());
							fileName = file.getName();
							DataManager.getInstance(this)
									.getFileExtension(fileName);
						}

						if (fileName == null) {
							MessageHandler.getInstance(Dashboard.this)
									.putSimpleErrorMsg(
											getResources().getString(
													R.string.error_opening_file));
						} else {

							// Support is decided from the file name alone, before any bytes are
							// read.
							if (DataManager.getInstance(this).isFileSuppoted(
									fileName)) {

								UserSession.getInstance().refreshSharingProcess(
										fileName);

								if (DataManager.getInstance(this).isFileAnImage(
										fileName)) {
									// A null bitmap means the image could not be decoded, which is
									// shown as the same open-file error.
									imageBitmap = DataManager.getInstance(this)
											.getScaledBitmapFromUri(selectedImageUri,
													false, false);
									
									if (imageBitmap == null ) {
										MessageHandler.getInstance(Dashboard.this)
										.putSimpleErrorMsg(
												getResources().getString(
														R.string.error_opening_file));
									} else {

										UserSession.getInstance()
												.setCurrentlySharingImage(
														imageBitmap,
														fileName);

										// Passes the bitmap just stored in UserSession. isPublic +
										// "" sends "true" or "false" as a string.
										launchTask(UserSession.getInstance()
												.getCurrentlySharingImage(),
												fileName, isPublic + "");

										Intent in;
										// The upload is already running while the next screen
										// opens. A viewer reply goes to ShareActivity with the
										// saved extras, a public share to PublicShareActivity and
										// a private share to ChooseRecipients.
										if (isReplyFromViewer) {
											in = new Intent(Dashboard.this,
													ShareActivity.class);
											in.putExtras(replyFromViewerExtras);
											// Reset the reply-from-viewer state.
											isReplyFromViewer = false;
										} else if (isPublic) {
											in = new Intent(Dashboard.this,
													PublicShareActivity.class);
										} else {
											in = new Intent(Dashboard.this,
													ChooseRecipients.class);
										}
										// Passes the source URI, not the bitmap, under this key.
										in.putExtra("thumbnailimageBitmap",
												selectedImageUri);
										in.putExtra("imagename", fileName);
										startActivity(in);

									}
								} else {
									UserSession.getInstance()
											.refreshSharingProcess(fileName);

									// Files that are not images are uploaded from their URI string
									// rather than from a bitmap.
									launchTask2(selectedImageUri.toString(),
											fileName, isPublic + "");

									Intent in;
									if (isReplyFromViewer) {
										in = new Intent(Dashboard.this,
												ShareActivity.class);
										in.putExtras(replyFromViewerExtras);
										// Reset the reply-from-viewer state.
										isReplyFromViewer = false;
									} else if (isPublic) {
										in = new Intent(Dashboard.this,
												PublicShareActivity.class);
									} else {
										in = new Intent(Dashboard.this,
												ChooseRecipients.class);
									}
									in.putExtra("imagename", fileName);
									// Tells the next screen that the shared file is not an image.
									in.putExtra("otherone", true);
									startActivity(in);

								}
							} else {
								MessageHandler.getInstance(Dashboard.this)
										.putSimpleErrorMsg(
												String.format(
														getResources()
																.getString(
																		R.string.file_not_supported),
														fileName));
							}
						}
					}
				}
				// take photo
				else {
					File photoFile = null;
					try {
						photoFile = DataManager.getInstance(this)
								.getTempFile();
					} catch (IOException e) {
						e.printStackTrace();
						MessageHandler.getInstance(Dashboard.this)
								.putSimpleErrorMsg(
										getResources().getString(
												R.string.error_opening_file));
						return;
					}
					imageBitmap = DataManager.getInstance(this)
							.getScaledBitmapFromPath(photoFile.getPath(),
									false, false);
					// Camera photos get a fixed name, so this branch never runs the supported-type
					// check.
					fileName = "AndroidCameraImage.jpg";

					UserSession.getInstance().refreshSharingProcess(fileName);

					UserSession.getInstance().setCurrentlySharingImage(
							imageBitmap, fileName);
					launchTask(imageBitmap, fileName, isPublic + "");

					Intent in;
					if (isReplyFromViewer) {
						in = new Intent(Dashboard.this, ShareActivity.class);
						in.putExtras(replyFromViewerExtras);
						// Reset the reply-from-viewer state.
						isReplyFromViewer = false;
					} else if (isPublic) {
						in = new Intent(Dashboard.this, PublicShareActivity.class);
					} else {
						in = new Intent(Dashboard.this, ChooseRecipients.class);
					}
					// The thumbnail URI points at the temp file the camera wrote to.
					in.putExtra("thumbnailimageBitmap", Uri.fromFile(photoFile));
					in.putExtra("imagename", fileName);
					startActivity(in);

				}
			}
		}
	}

	/**
	 * Returns the first non-null visible fragment in the support manager's order, or null when
	 * none is visible.
	 */
	public Fragment  getVisibleFragment(){
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    List<Fragment> fragments = fragmentManager.getFragments();
	    for(Fragment fragment : fragments){
	        if(fragment != null && fragment.isVisible())
	            return fragment;
	    }
	    return null;
	}
	
	/**
	 * Bitmap upload. The task gets the file name, the "/upload" path, the file name again, mode
	 * "1" and the public flag as a string, in that order.
	 */
	public void launchTask(Bitmap bm, String fileName, String isPublic) {

		AsyncCallWS task = new AsyncCallWS(this, "POST", this, 30,bm);
		task.execute(fileName, "/upload",fileName, "1", isPublic);

	}

	/**
	 * URI upload. It has the same order as launchTask, but with the URI string in third place and
	 * mode "2".
	 */
	public void launchTask2(String str, String fileName, String isPublic) {

		AsyncCallWS task = new AsyncCallWS(this, "POST", this, 30);
		task.execute(fileName, "/upload", str, "2", isPublic);

	}

	private boolean isPublic = false;

	/**
	 * Only step 100 is handled. A response that is not JSON and is neither "OK" nor "Created" is
	 * shown as a toast. Otherwise the viewer opens with u as its URL.
	 */
	@Override
	public void onTaskComplete(String res, String u, String p, int step) {
		if (step == 100) {
			if (!AppUtils.isJSONValid(res)
					&& (!res.equals("OK") && !res.equals("Created"))) {
				MessageHandler.getInstance(this).showLongToastMessage(res);
			} else {

				// Copies isFollowing from the response into the p JSON. Example: for res "OK", new
				// JSONObject fails first, obj2 stays null, and the viewer gets p unchanged.
				JSONObject obj1 = null;
				JSONObject obj2 = null;
				try {
					// here i add obj1 to obj2 to get the [isFollowing] value
					// after the file is uploaded.
					obj1 = new JSONObject(res);
					obj2 = new JSONObject(p);
					if (obj1.has("isFollowing"))
						obj2.put("isFollowing", obj1.getBoolean("isFollowing"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Intent i = new Intent(this, Viewer.class);
				i.putExtra("url", u);
				if (obj2 == null)
					i.putExtra("obj", p);
				else
					i.putExtra("obj", obj2.toString());

				startActivity(i);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}

		}
	}

	/**
	 * getItem returns the cached fragment for each of the three indexes, creating it on first use;
	 * any other index yields null.
	 */
	private class DashboardPagerAdapter extends FragmentStatePagerAdapter {

		public DashboardPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			switch (i) {
			case PUBLIC_FEED_INDEX:
				if (mPublicFeedFragment != null) {
					fragment = mPublicFeedFragment;
				} else {
					mPublicFeedFragment = new PublicFeedFragment();
					fragment = mPublicFeedFragment;
				}
				break;
			case DCHAT_INDEX:
				if (mChatThreadsFragment != null) {
					fragment = mChatThreadsFragment;
				} else {
					mChatThreadsFragment = new ChatThreadsFragment();
					fragment = mChatThreadsFragment;
				}
				break;
			case SHARED_FILES_INDEX:
				if (mSharedFilesFragment != null) {
					fragment = mSharedFilesFragment;
				} else {
					mSharedFilesFragment = new SharedFilesFragment();
					fragment = mSharedFilesFragment;
				}
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}
	}

	/**
	 * Runs a GET for the given path under the server string and returns the body, or null when the
	 * request throws.
	 */
	private class silentWS extends AsyncTask<String, Void, String> {
		HttpResponse res;
		String response;

		@Override
		protected String doInBackground(String... params) {
			try {
				res = appUtils.GetRequest(getResources().getString(
						R.string.server)
						+ params[0].toString(), Dashboard.this);
				response = EntityUtils.toString(res.getEntity());

			} catch (ClientProtocolException e) {

				e.printStackTrace();
			} catch (IllegalStateException e) {

				e.printStackTrace();
			} catch (Resources.NotFoundException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			} catch (JSONException e) {

				e.printStackTrace();
			}

			boolean isNoInternet = false;

			String message = null;

			// isNoInternet is false, so this test always passes and the raw response is returned
			// as it is.
			if (!isNoInternet || !AppUtils.isJSONValid(response))
				message = response;

			return message;

		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jobj = new JSONObject(result);
				String userName = null;
				if (jobj.has("username"))
					userName = jobj.getString("username");
				// A non-empty username stores the name and the first email in UserSession; a
				// missing or empty one asks for a username instead.
				if (userName != null && userName.length() > 0) {
					UserSession.getInstance().setUsername(
							userName);
					UserSession.getInstance().setUserEmail(
							((JSONArray) jobj.get("emailAddresses")).get(0)
									.toString());
				} else {
					// The popup is skipped when the activity is already finishing.
					if (mActivity != null && !mActivity.isFinishing())
						MessageHandler.getInstance(mActivity).setUserNamePopup();

				}
				headerName.setText(jobj.get("name").toString());
				headerEmail.setText(((JSONArray) jobj.get("emailAddresses"))
						.get(0).toString());

				// A picture value starting with "/" is treated as server-relative. Example:
				// "/img/u.png" loads from the server string plus "/img/u.png", while any other
				// value is loaded as it is.
				if (!jobj.getString("picture").startsWith("/")) {
					Picasso.with(getApplicationContext())
							.load(jobj.getString("picture"))
							.transform(new RoundedTransformation(200, 0))
							.placeholder(R.drawable.unknown_user)
							.into(headerThumbnail);

				} else {
					Picasso.with(getApplicationContext())
							.load(getResources().getString(R.string.server)
									+ jobj.getString("picture"))
							.transform(new RoundedTransformation(200, 0))
							.placeholder(R.drawable.unknown_user)
							.into(headerThumbnail);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Form-encodes with UTF-8, so "a b&c" becomes "a+b%26c". An UnsupportedEncodingException is
	 * logged and gives an empty string.
	 */
	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.wtf("", "UTF-8 should always be supported", e);
			return "";
		}
	}
	
	/**
	 * Shares the URI publicly through the same path as a picked file.
	 */
	public void shareFileFromFirstFlow(Uri selectedImageUri) {
		isPublic = true;
		
		Intent imageReturnedIntent = new Intent();
		imageReturnedIntent.setData(selectedImageUri);
		onActivityResult(SELECT_PICTURE, Activity.RESULT_OK,
				imageReturnedIntent); // Handle the file right away,
									  // without waiting for user input
	}
	/**
	 * Opens a GET_CONTENT picker for image, application and text types; the result comes back to
	 * onActivityResult as a public or private share, as isPublic asks.
	 */
	@SuppressLint("InlinedApi")
	public void PickFileFromPhoneContent(boolean isPublic) {
		this.isPublic = isPublic;

		Intent pickIntent = new Intent();
		pickIntent.setAction(Intent.ACTION_GET_CONTENT);
		pickIntent.setType("image/*");

		String[] mimetypes = { "image/*", "application/*", "text/*" };
		pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

		startActivityForResult(pickIntent, SELECT_PICTURE);
		
	}

	@Override
	public void onBackPressed() {
	    // When the drawer is open, back closes it; only a second press leaves the screen.
	    if(mDrawerLayout!=null && mDrawerList!=null && mDrawerLayout.isDrawerOpen(mDrawerList)) {
	      mDrawerLayout.closeDrawers(); //Closes the app drawer.
	    } else {
	    	super.onBackPressed();
	    }
	}

	Bitmap imageBitmap = null;
	Bitmap OverlayImageBitmap = null;
	/**
	 * Singleton that silentWS uses for the profile GET request.
	 */
	AppUtils appUtils = AppUtils.getInstance();
	
	/**
	 * Static, so the result is the same for every Dashboard instance;
	 * setActionBarWithPickImageFlow and displayView change it, and onCreate clears it.
	 */
	public static boolean isFirstFlow() {
		return firstFlow;
	}

	public static void setFirstFlow(boolean flag) {
		firstFlow = flag;
	}
}
