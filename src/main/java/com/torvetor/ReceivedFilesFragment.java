/*
 * Shows the items the user has received, grouped by sender, and keeps the list current by fetching
 * on resume, on pull-to-refresh and on a repeating timer. Each fetch compares the raw response
 * string with the copy cached in UserSession and rebuilds the list only when the string changed or
 * nothing has been loaded since the last pause. onTaskComplete parses the JSON array into one User
 * per distinct sender, attaches that sender's files newest-first, sorts senders by name and
 * installs a fresh adapter. Search input is debounced by 500 ms before filtering that adapter. A
 * scroll listener lets the swipe gesture refresh only when the list sits at its very top.
 */
package com.torvetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivedFilesFragment extends Fragment{

	
	/**
	 * Static, so it is shared by every instance of this fragment; together with the cached
	 * response it decides in refreshData whether the list is rebuilt.
	 */
	private static boolean isDataLoaded = false;
	private ListView listView;
	private ViewFlipper viewFlipper;
	AppUtils au = AppUtils.getInstance();
	private static String mData;
	/**
	 * Replaced on every keystroke, because a cancelled Timer cannot schedule new tasks.
	 */
	protected Timer searchTimer = new Timer();
	/**
	 * Nulled in onPause after cancel so that setRefreshTimer builds a new Timer; a cancelled one
	 * would throw when scheduled.
	 */
	protected Timer refreshTimer = new Timer();
	/**
	 * Static and null until the first successful onTaskComplete, which is why the search callback
	 * checks it before filtering.
	 */
	private static MyExpandableListItemAdapter mExpandableListItemAdapter;
	ExpandableHeightGridView gv;
	SwipeRefreshLayout mSwipeLayout;
	ViewPager mViewPager;
	View rootView;
	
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
		// Loads data immediately; the timer set up next only fires after a full interval.
		refreshData();
		setRefreshTimer();
	}	
	@Override
	public void onPause() {
		super.onPause();
		// Forces the first response after the next resume to rebuild the list even if it matches
		// the cached string.
		isDataLoaded = false;
		// Stop the periodic refresh; a new timer is created on resume
		if (refreshTimer != null)
		{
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
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.activity_dashboard, container, false);
		gv = (ExpandableHeightGridView) rootView.findViewById(R.id.gridView);
		listView= (ListView)rootView.findViewById(R.id.dashboard_list);
		viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewflipper);
		mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh()
			{
				refreshData();
			}
		});
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
													android.R.color.holo_orange_light, android.R.color.holo_red_light);
		
		// Child 0 holds the list; child 2 is the empty-state page chosen in onTaskComplete.
		viewFlipper.setDisplayedChild(0);
		final EditText inputSearch =(EditText)rootView.findViewById(R.id.dashboard_search_edit);
		au.closeKeyboard(getActivity(), inputSearch.getWindowToken());
		// when a key is typed in inputSearch
		inputSearch.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(final CharSequence cs, int arg1, int arg2, int arg3)
			{
				// Abort any pending search
				searchTimer.cancel();
				// and make a fresh one
				searchTimer = new Timer();
				// Captured on the UI thread when the key is typed; the TimerTask runs on the
				// Timer's own thread, so the filter call is posted back with runOnUiThread.
				final Activity activity = getActivity();
				// start a new search in 0.5 sec
				searchTimer.schedule(new TimerTask()
				{

					@Override
					public void run()
					{
						activity.runOnUiThread(new Runnable()
						{
							
							@Override
							public void run()
							{
								// Search a match in the contact list
								// Filter if the list is visible=that is there is some data
								if (mExpandableListItemAdapter != null)
								{
									// Only the text of the last keystroke within 500 ms reaches
									// the filter: typing "a" then "b" quickly cancels the "a" task
									// and filters by "ab" half a second after the "b".
									mExpandableListItemAdapter.getFilter().filter(cs);
								}
							}
						});
					}
				}, 500);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3)
			{
			}
			
			@Override
			public void afterTextChanged(Editable arg0){}
		});
		
		
		return rootView;
	}
	
	private void setRefreshTimer()
	{
		try
		{
			// Null after onPause; on the first resume the field initializer's Timer is used.
			if (refreshTimer == null)
			{
				refreshTimer = new Timer();
			}
			
			final Activity activity = getActivity();
			// The first refresh comes 60 s after resume and then repeats every 60 s;
			// onResume has already loaded data once.
			refreshTimer.schedule(new TimerTask()
			{

				@Override
				public void run()
				{
					activity.runOnUiThread(new Runnable()
					{
						
						@Override
						public void run()
						{
							
								refreshData();
						}
					});
				}
			}, Dashboard.REFRESH_TIME_INTERVAL, Dashboard.REFRESH_TIME_INTERVAL);
			
		} catch (Exception e)
		{
			// Any scheduling failure is only logged, leaving no periodic refresh until the next
			// resume.
			Log.d("Received files fragment", "refresh timer error");
		}
	}
	private void refreshData()
	{
		Activity dashboardActivity = getActivity();
		// No request is sent once the fragment has no activity or the activity is finishing.
		if (dashboardActivity != null && !dashboardActivity.isFinishing())
			{
				NetworkAccess.getInstance(dashboardActivity).getRecievedItemsStringRequest(new NetworkAccess.NetworkAccessCallback_StringResponse()
				{
					
					@Override
					public void onResponse(String response)
					{
						//Check that our fragment is still being used
						if (isAdded())
							{
							// A repeated timer refresh returning the same string with isDataLoaded
							// true skips the rebuild, so the current adapter and any filter
							// applied to it stay in place; after a pause and resume the same
							// string is rebuilt because isDataLoaded was reset.
							boolean refreshNeeded = false;
							if (   (UserSession.getInstance().getReceivedFiles() == null) || 
									(! UserSession.getInstance().getReceivedFiles().equals(response)) )
							{
								UserSession.getInstance().setReceivedFiles(response);
								refreshNeeded = true;
							}
							if ((isDataLoaded == false) || (refreshNeeded))
							{
									onTaskComplete(UserSession.getInstance().getReceivedFiles());
							}
							//Signal end of refresh
							mSwipeLayout.setRefreshing(false);
							}
					}
					
					@Override
					public void onErrorResponse(String error)
					{
						// On failure only the spinner stops; the list keeps whatever it showed
						// before.
						mSwipeLayout.setRefreshing(false);
					}
				});
			}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	// We have received the data from the server
	public void onTaskComplete(String result) {
		// A null result changes nothing, not even isDataLoaded.
		if (result != null)
			
		{
		//Keep the data in a separate field
		mData = result;
		// Set before parsing, so a string that fails to parse still counts as loaded and is not
		// parsed again until it changes or the fragment pauses.
		isDataLoaded = true;
		
		JSONArray receivedFiles;
		List<User> contactList = new ArrayList<User>();
		List<String> userIds = new ArrayList<String>();
		String absulutePicUrl;
		try
		{
			receivedFiles = new JSONArray(result);
			
			// An empty array goes to the else branch, which shows the no-items page and disables
			// pull-to-refresh.
			if (receivedFiles.length() != 0)
			{

				
				mSwipeLayout.setEnabled(true);
				viewFlipper.setDisplayedChild(0);

				
				
				for(int i = 0;i < receivedFiles.length(); i++)
				{

					// userIds holds senders already grouped, so only the first element from each
					// sender builds a User; later elements from that sender are skipped here
					// because the inner loop already collected them.
					if(!userIds.contains(((JSONObject)receivedFiles.get(i)).getJSONObject("sender").getString("id")))
					{
						User cd = new User();

						cd.setId(((JSONObject)receivedFiles.get(i)).getJSONObject("sender").getString("id"));

						// Missing sender fields get fixed defaults: facebookId "", name "user",
						// email " " and thumbnail " ". The name default matters because the sender
						// sort calls toLowerCase on getName.
						if(((JSONObject)receivedFiles.get(i)).getJSONObject("sender").has("facebookId") ){
							cd.setFacebookId(((JSONObject)receivedFiles.get(i)).getJSONObject("sender").getString("facebookId"));
						}else{
							cd.setFacebookId("");
						}

						if(((JSONObject)receivedFiles.get(i)).getJSONObject("sender").has("name")){
							cd.setName(((JSONObject)receivedFiles.get(i)).getJSONObject("sender").getString("name"));
						}
						else
						{
							cd.setName("user");
						}

						if(((JSONObject)receivedFiles.get(i)).getJSONObject("sender").has("email")){
							cd.setEmail(((JSONObject)receivedFiles.get(i)).getJSONObject("sender").getString("email"));
						}else{
							cd.setEmail(" ");
						}

						if(((JSONObject)receivedFiles.get(i)).getJSONObject("sender").has("picture")){

							String picUrl = ((JSONObject)receivedFiles.get(i)).getJSONObject("sender").getString("picture");
							
							absulutePicUrl = DataManager.getInstance(getActivity()).getAbsulutePicUrl(picUrl);
							cd.setThumbnailUrl(absulutePicUrl);

							}else{
							cd.setThumbnailUrl(" ");
						}

						String id = ((JSONObject)receivedFiles.get(i)).getJSONObject("sender").getString("id");
						userIds.add(id);

						// collect all files of this sender
						for(int j=i;j<receivedFiles.length();j++){
							if(((JSONObject)receivedFiles.get(j)).getJSONObject("sender").getString("id").equals(id)){

								TorvetorFile file = TorvetorFile.fromReceivedFilesJson(((JSONObject)receivedFiles.get(j)).getJSONObject("fileInfo"));
								// The icon is chosen in priority order: a deleted file always gets
								// the expired image whatever its type, then html, then pdf, and
								// anything else gets the unknown image.
								if (((JSONObject)receivedFiles.get(j)).getJSONObject("fileInfo").getBoolean("markedDeleted"))
								{
									file.setImage(DataManager.getInstance(getActivity()).getExpiredBitmap());
								} else if (((JSONObject) receivedFiles.get(j))
										.getJSONObject("fileInfo")
										.getString("type").equals("html"))
								{
									file.setImage(DataManager.getInstance(
											getActivity())
											.getDnoteBackBitmap());
								} else if (((JSONObject) receivedFiles.get(j))
										.getJSONObject("fileInfo")
										.getString("type").equals("pdf"))
								{
									file.setImage(DataManager.getInstance(
											getActivity()).getPdfBitmap());
								} else
								{
									file.setImage(DataManager.getInstance(
											getActivity())
											.getUnknownBitmap());
								}
								// The button colour uses the type parsed into the TorvetorFile,
								// not the JSON field read above: green for html, blue otherwise.
								if (file.getType().equals("html"))
								{
									file.setButton(au
											.drawableToBitmap(getResources()
													.getDrawable(
															R.drawable.rectangle_green)));
								} else
								{
									file.setButton(au
											.drawableToBitmap(getResources()
													.getDrawable(
															R.drawable.rectangle_blue)));
								}

								// Counts files that are neither viewed nor deleted; for a sender
								// with one viewed file, one deleted unviewed file and one unviewed
								// file, addcounter runs once.
								if ((!((JSONObject) receivedFiles.get(j))
										.getJSONObject("fileInfo").getBoolean(
												"viewed"))
										&&
										(!((JSONObject) receivedFiles.get(j))
												.getJSONObject("fileInfo")
												.getBoolean("markedDeleted")))
								{
									cd.addcounter();
								}
								cd.setFile(file);
								
							} //end of same sender
						} //end for residual files
					contactList.add(cd);
					} // End of test for new user ids
					
				} // End of for loop
				
			
				// sort by time
				for (int y = 0; y < contactList.size(); y++)
				{
					// Ascending sort by date followed by reverse gives newest first; files with
					// equal dates end up in the opposite order from the response.
					Collections.sort(contactList.get(y).getFiles(),
							new Comparator<TorvetorFile>()
							{
								public int compare(TorvetorFile entity1,
										TorvetorFile entity2)
								{
									Date Date1 = new Date(entity1.getDate());
									Date Date2 = new Date(entity2.getDate());
									if (Date1 != null && Date2 != null)
									return Date1.compareTo(Date2);
									
									else return 0;
								}
							});
					Collections.reverse(contactList.get(y).getFiles());
				}

				// Case-insensitive by lowercasing both names, so "bob" sorts before "Carol".
				Collections.sort(contactList, new Comparator<User>()
				{
					@SuppressLint("DefaultLocale")
					@Override
					public int compare(User s1, User s2)
					{
						return s1.getName().toLowerCase().compareTo(s2.getName().toLowerCase());
					}
				});
			}// End of test for non-zero length of names
			else
			{
				viewFlipper.setDisplayedChild(2);
				// The empty-state page reuses the three-line layout: the second line gets the
				// message, the third is blanked and loses its icon.
				View v = viewFlipper.getChildAt(2);
				TextView nofiles2 = (TextView) v.findViewById(R.id.no_files_text2);
				TextView nofiles3 = (TextView) v.findViewById(R.id.no_files_text3);
				nofiles2.setText(getString(R.string.no_items_received_yet));
				nofiles3.setText(" ");
				nofiles3.setCompoundDrawables(null, null, null, null);
				mSwipeLayout.setEnabled(false);
			}
			
		// Built even for an empty list, so rows from an earlier response are cleared.
		mExpandableListItemAdapter = new MyExpandableListItemAdapter(getActivity(), contactList);
		
		AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(mExpandableListItemAdapter);
		alphaInAnimationAdapter.setAbsListView(listView);
		
		assert alphaInAnimationAdapter.getViewAnimator() != null;

		
		listView.setAdapter(alphaInAnimationAdapter);
		// The scroll listener decides from here on whether the swipe gesture is enabled.
		listView.setOnScrollListener(onAnswersScrolled);

		
	} catch (JSONException e)
	{
		// A parse error here leaves the previous adapter in place, since the new one is only
		// created after parsing succeeds.
		e.printStackTrace();
	} catch (ParseException e)
	{
		e.printStackTrace();
	}
	} // end of check for non-null data
	}
	
	// Implementing swipe layout wth list view - to support it, an event has to
	// be added to help know when
	// The list view is on the top item (i.e. position 0)
	private AbsListView.OnScrollListener onAnswersScrolled = new AbsListView.OnScrollListener()
	{
		// this is a callback for scrolling of view.
		@Override
		public void onScrollStateChanged(AbsListView absListView, int i)
		{
		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, 
								int visibleItemCount, int totalItemCount)
		{
			boolean enable = false;
			// The swipe gesture is enabled only when position 0 is the first visible row and its
			// top edge sits exactly at the top of the list.
			if (listView != null && listView.getChildCount() > 0) {
				// check if the first item of the list is visible
				boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
				// check if the top of the first item is visible
				boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
				// enabling or disabling the refresh layout
				enable = firstItemVisible && topOfFirstItemVisible;
				
			}
			mSwipeLayout.setEnabled(enable);
			// With no rows at all the gesture is always enabled, so an empty list can still be
			// pulled to refresh.
			if (listView.getChildCount() == 0) {
				mSwipeLayout.setEnabled(true);
			}
			
		}
	};
}
