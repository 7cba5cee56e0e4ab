/*
 * Shows a public feed of files grouped by owner, with follower and following counts, in a list
 * that can be pulled down to refresh. refreshData asks NetworkAccess for the counts and the feed
 * cards. The feed string is cached in UserSession, and when it is new or nothing has been drawn
 * yet, onTaskComplete parses it into User objects that each hold their TorvetorFile entries, then
 * installs a fresh animated adapter. onResume loads once and starts a timer that repeats
 * refreshData on the UI thread; onPause cancels that timer and clears the loaded flag.
 */
package com.torvetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torvetor.Controllers.DataManager;
import com.torvetor.Controllers.NetworkAccess;
import com.torvetor.model.TorvetorFile;
import com.torvetor.model.User;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AppUtils;
import com.torvetor.utils.ExpandableHeightGridView;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicFeedFragment extends Fragment {

	/**
	 * Static, so it is shared by every instance of this fragment. onTaskComplete sets it and
	 * onPause clears it, which forces the next feed response to be drawn even if it equals the
	 * cached text.
	 */
	private static boolean isDataLoaded = false;
	private MyExpandableListItemAdapter mExpandableListItemAdapter;
	private ListView listView;

	View rootView;
	private ViewFlipper viewFlipper;

	AppUtils au = AppUtils.getInstance();

	protected Timer searchTimer = new Timer();
	/**
	 * onPause sets this to null and setRefreshTimer makes a new one, because a cancelled Timer
	 * cannot accept new tasks.
	 */
	protected Timer refreshTimer = new Timer();
	private TextView followersCount;
	private TextView followingCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The timer's first run waits a full interval, so without this call the list would stay
		// empty until then after each resume.
		refreshData();
		setRefreshTimer();

	}

	@Override
	public void onPause() {
		super.onPause();
		// The first response after resuming then redraws the list even when the feed text has not
		// changed.
		isDataLoaded = false;
		// Stop the periodic refresh; it is scheduled again on onResume
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	ExpandableHeightGridView gridView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_public_feed, container, false);

		followersCount = (TextView) rootView.findViewById(R.id.followers_count);
		followingCount = (TextView) rootView.findViewById(R.id.following_count);
		// Shows "-" in both counts until the followers response arrives. It must come after the
		// two lookups above because setFollowersCount uses those views.
		setFollowersCount(null, null);

		gridView = (ExpandableHeightGridView) rootView.findViewById(R.id.gridView);

		listView = (ListView) rootView.findViewById(R.id.dashboard_list);
		viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewflipper);
		mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

		// Starts an asynchronic call
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// This method performs the actual data-refresh operation.
				// The method calls setRefreshing(false) when it's finished.
				refreshData();

			}
		});

		// Sets the color scheme for the refreshment icon
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);

		// Child 0 holds the list; onTaskComplete switches to child 2 when the feed is empty.
		viewFlipper.setDisplayedChild(0);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/*
	 * Schedules a periodic reload of the data
	 */
	private void setRefreshTimer() {

		// We set a refresh process of every 60 sec in which we reload the data
		try {
			// After onPause this is null, so each resume gets a new Timer here.
			if (refreshTimer == null) {
				refreshTimer = new Timer();
			}

			// TimerTask.run executes on the timer's own thread, so the refresh is posted to this
			// activity with runOnUiThread because refreshData touches views.
			final Activity activity = getActivity();

			// Delay and period are the same, so the first reload comes one interval after
			// scheduling and then repeats at that spacing.
			refreshTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							refreshData();

						}
					});

				}
			}, Dashboard.REFRESH_TIME_INTERVAL, Dashboard.REFRESH_TIME_INTERVAL);

		} catch (Exception e1) {
			// A failure while scheduling is only logged; the screen then refreshes only on resume
			// or swipe.
			Log.d("Received files fragment", "refresh timer error");
		}
	}

	SwipeRefreshLayout mSwipeLayout;
	ViewPager mViewPager;

	/**
	 * Reloads the fragment and the webservice data *
	 */
	public void refreshData() {
		Activity act = getActivity();

		// When detached or finishing, no request is made and the swipe spinner is not stopped
		// here.
		if (act == null || act.isFinishing()) {
			return;
		} else {
			// Get followers and following count
			NetworkAccess.getInstance(act).getFollowersCount(new NetworkAccess.NetworkAccessCallback_StringResponse() {

				@Override
				public void onResponse(String response) {
					try {
						// Needs a JSON object with followersCount and followingCount. If either is
						// missing, the JSONException leaves the labels as they were.
						JSONObject responseJson = new JSONObject(response);
						setFollowersCount(responseJson.getString("followersCount"),
								responseJson.getString("followingCount"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onErrorResponse(String toString) {

				}
			});

			// Get fileS itself
			NetworkAccess.getInstance(act).getFeedCards(0, new NetworkAccess.NetworkAccessCallback_StringResponse() {

				@Override
				public void onResponse(String response) {
					// The response can arrive after the fragment was detached, when its views and
					// resources should not be used.
					if (isAdded()) {

						// Check that the response is different to what we had
						// before
						boolean refreshNeeded = false;
						// Comparing the raw string with the session copy avoids rebuilding the
						// list and replaying its animation when the feed is identical.
						if (UserSession.getInstance().getPublicFeed() == null
								|| !UserSession.getInstance().getPublicFeed().equals(response)) {
							UserSession.getInstance().setPublicFeed(response);
							refreshNeeded = true;
						}

						// For example, after onPause an unchanged response still redraws, but
						// while loaded only a changed string does.
						if (!isDataLoaded || refreshNeeded)
							onTaskComplete(UserSession.getInstance().getPublicFeed());
						mSwipeLayout.setRefreshing(false);
					}

				}

				@Override
				public void onErrorResponse(String error) {
					// On error the cached feed and the current list stay as they are; only the
					// spinner stops.
					mSwipeLayout.setRefreshing(false);

				}
			});

		}
	}

	/**
	 * Method to update the UI of Followers and Following count
	 * 
	 * @param followers
	 * @param following
	 */
	protected void setFollowersCount(String followers, String following) {
		// If either value is null, both show "-", so a half-filled pair never appears.
		if (followers == null || following == null) {
			followersCount.setText("-");
			followingCount.setText("-");
		} else {
			followersCount.setText(followers);
			followingCount.setText(following);
		}

	}

	/**
	 * Method called as soon as the web service getfiles job has completed
	 */
	public void onTaskComplete(String result) {

		if (result != null) {
			// Set before parsing, so a feed that fails to parse still counts as loaded until the
			// next pause.
			isDataLoaded = true;
			List<User> users = new ArrayList<User>();
			// Holds the owner ids that already became a User, so each owner appears once.
			List<String> ids = new ArrayList<String>();

			try {
				JSONArray response = new JSONArray(result);

				if (response.length() != 0) // There are files to show
				{
					mSwipeLayout.setEnabled(true);
					viewFlipper.setDisplayedChild(0);

					JSONObject currentUserJson;
					// Cards whose owner is already in ids are skipped. For a new owner, the inner
					// loop collects all of that owner's cards. For example, owners A, B, A yield
					// user A with cards 0 and 2 and user B with card 1.
					for (int i = 0; i < response.length(); i++) {
						currentUserJson = (JSONObject) response.get(i);

						// if the array does not contain this id, we create a
						// free user and add him, we also add his id to the id
						// array
						if (!ids.contains(currentUserJson.getJSONObject("owner").getString("_id"))) {
							// We create the free user
							User user = new User();
							user.setId(currentUserJson.getJSONObject("owner").getString("_id"));

							// Missing owner fields get defaults: facebookId "", name "user", email
							// " ".
							if (currentUserJson.getJSONObject("owner").has("facebookId"))
								user.setFacebookId(currentUserJson.getJSONObject("owner").getString("facebookId"));
							else
								user.setFacebookId("");

							if (currentUserJson.getJSONObject("owner").has("name"))
								user.setName(response.getJSONObject(i).getJSONObject("owner").getString("name"));
							else
								user.setName("user");

							if (currentUserJson.getJSONObject("owner").has("email"))
								user.setEmail(response.getJSONObject(i).getJSONObject("owner").getString("email"));
							else
								user.setEmail(" ");

							if (response.getJSONObject(i).getJSONObject("owner").has("picUrl"))
								if (response.getJSONObject(i).getJSONObject("owner").getString("picUrl").toLowerCase()
										.contains("facebook")) {
									if (response.getJSONObject(i).getJSONObject("owner").getString("picUrl")
											.toLowerCase().contains("https"))
										user.setThumbnailUrl(response.getJSONObject(i).getJSONObject("owner")
												.getString("picUrl"));
									else
										user.setThumbnailUrl("https:" + response.getJSONObject(i).getJSONObject("owner")
												.getString("picUrl"));
								} else
									user.setThumbnailUrl(getResources().getString(R.string.server)
											+ response.getJSONObject(i).getJSONObject("owner").getString("picUrl"));
							else
								user.setThumbnailUrl(" ");

							String id = user.getId();
							ids.add(user.getId());
							// Collect all the following files owned by this user
							for (int j = i; j < response.length(); j++) {
								currentUserJson = (JSONObject) response.get(j);
								if (currentUserJson.getJSONObject("owner").getString("_id").equals(id)) {
									TorvetorFile file = new TorvetorFile();
									file.setName(currentUserJson.getString("originalName"));

									// The quoted 'Z' is a literal, so timestamps are read in the
									// device's time zone. A createdAt or expiryDate in another
									// format throws ParseException, which abandons the whole
									// rebuild.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
											Locale.getDefault());
									SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());

									Date createdAt = sdf.parse(currentUserJson.get("createdAt").toString());
									Date expiryDate = sdf.parse(currentUserJson.get("expiryDate").toString());

									file.setDateString(sdf2.format(createdAt.getTime()));
									file.setDate(createdAt.getTime());
									file.setExpDate(expiryDate.getTime());
									file.setType(currentUserJson.getString("type"));

									// Deleted cards get the expired image whatever their type.
									// Other cards get an image for html, for pdf, or a fallback
									// for any other type.
									if (currentUserJson.getBoolean("markedDeleted")) {
										file.setImage(DataManager.getInstance(getActivity()).getExpiredBitmap());
									} else {
										if (file.getType().equals("html"))
											file.setImage(DataManager.getInstance(getActivity()).getDnoteBackBitmap());
										else if (file.getType().equals("pdf"))
											file.setImage(DataManager.getInstance(getActivity()).getPdfBitmap());
										else
											file.setImage(DataManager.getInstance(getActivity()).getUnknownBitmap());
									}

									// The button is green for html and blue for every other type,
									// deleted cards included.
									if (file.getType().equals("html"))
										file.setButton(
												au.drawableToBitmap(getResources().getDrawable(R.drawable.rectangle_green)));
									else
										file.setButton(
												au.drawableToBitmap(getResources().getDrawable(R.drawable.rectangle_blue)));

									file.setFileId(currentUserJson.getString("_id"));
									file.setForwardeable(currentUserJson.getBoolean("forwardable"));
									// Without urlId, the file id doubles as the url id.
									if (currentUserJson.has("urlId"))
										file.setUrlId(currentUserJson.getString("urlId"));
									else
										file.setUrlId(currentUserJson.getString("_id"));
									if (currentUserJson.has("viewed"))
										file.setViewed(currentUserJson.getBoolean("viewed"));
									else
										file.setViewed(false);

									file.setDelete(currentUserJson.getBoolean("markedDeleted"));

									if (currentUserJson.has("isPublic"))
										file.setPublic(currentUserJson.getBoolean("isPublic"));
									else
										file.setPublic(false);

									// Count the unviewed, not deleted files
									if (file.getViewed() == false && !file.getDelete()) {
										user.addcounter();
									}

									user.setFile(file);
								}
							}
							users.add(user);
						}

					}

					// Sorts files inside every user
					for (int y = 0; y < users.size(); y++) {
						// Sorting ascending by date and then reversing puts each user's newest
						// file first.
						Collections.sort(users.get(y).getFiles(), new Comparator<TorvetorFile>() {
							@Override
							public int compare(TorvetorFile f1, TorvetorFile f2) {
								if (new Date(f1.getDate()) == null || new Date(f2.getDate()) == null) {
									return 0;
								}
								return new Date(f1.getDate()).compareTo(new Date(f2.getDate()));
							}
						});
						Collections.reverse(users.get(y).getFiles());
					}

					// Sorts users by name
					Collections.sort(users, new Comparator<User>() {
						@SuppressLint("DefaultLocale")
						@Override
						public int compare(User u1, User u2) {
							return u1.getName().toLowerCase().compareTo(u2.getName().toLowerCase());

						}
					});

				} else // No files to show
				{
					// Child 2 is the empty page; its texts are reset and swipe is disabled there.
					viewFlipper.setDisplayedChild(2);
					View v = viewFlipper.getChildAt(2);
					TextView nofiles2 = (TextView) v.findViewById(R.id.no_files_text2);
					TextView nofiles3 = (TextView) v.findViewById(R.id.no_files_text3);
					nofiles2.setText(getString(R.string.empty_feed));
					nofiles3.setText(" ");
					nofiles3.setCompoundDrawables(null, null, null, null);
					mSwipeLayout.setEnabled(false);
				}

				// The adapter is rebuilt on every call, even for an empty user list, which clears
				// any rows still shown.
				mExpandableListItemAdapter = new MyExpandableListItemAdapter(getActivity(), users);
				mExpandableListItemAdapter.setPublicFeed(true);
				AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(
						mExpandableListItemAdapter);
				alphaInAnimationAdapter.setAbsListView(listView);
				assert alphaInAnimationAdapter.getViewAnimator() != null;

				// Reapplies the text in the activity's search box so a refresh keeps the current
				// filter. The activity layout must contain this view.
				EditText inputSearch = (EditText) getActivity().findViewById(R.id.dashboard_search_edit);
				if (inputSearch.getText().toString().length() != 0) {
					mExpandableListItemAdapter.getFilter().filter(inputSearch.getText().toString());
				}

				listView.setAdapter(alphaInAnimationAdapter);
				listView.setOnScrollListener(onAnswersScrolled);
			} catch (JSONException e1) {
				// On a parse error no new adapter is set, so the previous list stays.
				e1.printStackTrace();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

		}

		// Runs on every path, including a null result, so the spinner always stops.
		mSwipeLayout.setRefreshing(false);

	}

	// Pull to refresh is only enabled when the list is scrolled to the top
	// or when it is empty
	private AbsListView.OnScrollListener onAnswersScrolled = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			boolean enable = false;
			// Swipe is enabled only when the first row is shown with its top at the list's top
			// edge.
			if (listView != null && listView.getChildCount() > 0) {
				// check if the first item of the list is visible
				boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
				// check if the top of the first item is visible
				boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
				// enabling or disabling the refresh layout
				enable = firstItemVisible && topOfFirstItemVisible;
			}
			mSwipeLayout.setEnabled(enable);

			// An empty list keeps swipe enabled so the user can still reload.
			if (listView.getChildCount() == 0)
				mSwipeLayout.setEnabled(true);

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};
}
