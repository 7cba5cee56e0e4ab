/*
 * Lets the user pick who receives a share, either by email address or by app user name, on two
 * tabs that can be swiped, and then starts ShareActivity with the choice. The activity keeps the
 * content to share, a Uri or an html string, from its starting intent. EmailFragment exposes its
 * chip field through a static field and UsernameFragment its selection through a static JSON
 * array. onOptionsItemSelected reads both when Next is pressed. Email candidates come from a
 * contact query, and user name candidates come from recent recipients or a delayed server search.
 */
package com.torvetor;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.torvetor.Controllers.DataManager;
import com.torvetor.Controllers.GlobalConstants;
import com.torvetor.Controllers.MessageHandler;
import com.torvetor.Controllers.NetworkAccess;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseRecipients extends FragmentActivity  {
	ChooseRecipientsAdapter mChooseRecipientsAdapter;
	ViewPager mViewPager;
	/**
	 * Static so the fragments can show the keyboard; it is set at the end of onCreate, and both
	 * the Next handler and EmailFragment's delayed focus runnable read it.
	 */
	static InputMethodManager imm;
	static AppUtils au = AppUtils.getInstance();
	static String response;
	/**
	 * At most one of tmpHtml and tmpUri is filled in onCreate, because a Uri extra takes
	 * precedence over an html extra.
	 */
	String tmpHtml;
	Uri tmpUri;
	/**
	 * Forwarded to ShareActivity only when true; it defaults to false when the intent has no
	 * "addRecipients" extra.
	 */
	boolean isAddRecipientsMode=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_recipients);
		// These keys are removed from the "com.torvetor" preferences every time the screen is
		// created; commit writes synchronously before the UI is built.
		SharedPreferences prefs2 = getSharedPreferences("com.torvetor", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs2.edit();
		editor.remove("isChackedForward");
		editor.remove("arg0");
		editor.remove("arg1");
		editor.remove("arg2");
		editor.remove("et");
		editor.commit();
		if(this.getIntent().hasExtra("addRecipients")){
			isAddRecipientsMode=this.getIntent().getBooleanExtra("addRecipients", false);
		}
		// The Uri extra is checked first, so an intent carrying both extras keeps only the Uri and
		// leaves tmpHtml null.
		if(this.getIntent().hasExtra("thumbnailimageBitmap")){
			tmpUri=(Uri) getIntent().getParcelableExtra("thumbnailimageBitmap");
		}
		else if(getIntent().hasExtra("html")){
			tmpHtml=getIntent().getStringExtra("html");
		}
		mChooseRecipientsAdapter = new ChooseRecipientsAdapter(
				getSupportFragmentManager());
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager) findViewById(R.id.choose_recipients_pager);
		// Swiping a page selects the matching action bar tab, and the tab listener below does the
		// reverse, so tab index and page index always agree.
		mViewPager
		.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				getActionBar().setSelectedNavigationItem(position);
			}
		});

		mViewPager.setAdapter(mChooseRecipientsAdapter);

		getActionBar().setTitle(R.string.title_activity_choose_recipients);
		
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			@Override
			public void onTabSelected(ActionBar.Tab tab,
					FragmentTransaction ft) {
				mViewPager.setCurrentItem(tab.getPosition());

			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab,
					FragmentTransaction ft) {

			}

			@Override
			public void onTabReselected(ActionBar.Tab tab,
					FragmentTransaction ft) {

			}
		};
		// Tabs are added in the same order as the adapter's pages: index 0 is email and index 1 is
		// user name.
		actionBar
		.addTab(actionBar
				.newTab()
				.setText(getString(R.string.email))
				.setIcon(R.drawable.email)
				.setTabListener(tabListener));
		actionBar
		.addTab(actionBar
				.newTab()
				.setText(getString(R.string.user_name))
				.setIcon(R.drawable.username1)
				.setTabListener(tabListener));
		// Users logged in through Facebook start on the user name tab; selecting it fires
		// onTabSelected, which moves the pager to page 1.
		if(UserSession.getInstance().isLoggedinViaFacebook())
			actionBar.setSelectedNavigationItem(1);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.choose_recipients, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean recipientsOk=false;
		switch (item.getItemId()) {
		case R.id.next:

			// Depends on EmailFragment.onCreateView having already run, because that is the only
			// place the static emailRecipients field is assigned.
			EmailFragment.emailRecipients.requestFocus();
			imm.showSoftInput(EmailFragment.emailRecipients, 0);

			JSONArray emailRecepients = EmailFragment.getChosenRecipients(EmailFragment.emailRecipients);
			// This is the static array that UsernameFragment resets to empty on every onCreateView
			// and edits on each grid tap.
			JSONArray usernameRecepients = UsernameFragment.selectedUsers;

			Intent intent = new Intent(this, ShareActivity.class);
			// The content is forwarded by priority: html first, then the "otherone" flag, and
			// otherwise the Uri, which is null when the starting intent had neither extra.
			if(getIntent().hasExtra("html")){
			intent.putExtra("html", tmpHtml);
			}
			else if(getIntent().hasExtra("otherone")){
				intent.putExtra("otherone", true);
			}
			else{
			intent.putExtra("thumbnailimageBitmap", tmpUri);
			}

			// Chosen email chips take precedence: with two chips and three selected users, only
			// the emails are sent, and the user names are not saved as recent recipients.
			if(emailRecepients.length()>0){
				intent.putExtra("emailrecipients", emailRecepients.toString());
				intent.putExtra("emailflag", true);
				recipientsOk = true;
			}
			else if(usernameRecepients.length()>0){
				UserSession.getInstance().saveRecentUsernameRecipients(usernameRecepients);
				intent.putExtra("username_recipients", usernameRecepients.toString());
				intent.putExtra("username_flag", true);
				recipientsOk = true;
			}
			
			else if (DataManager.isValidEmail(EmailFragment.emailRecipients.getText().toString())) {
				// A typed but not yet chipped address is used on its own
				JSONObject jsonResponse = new JSONObject();
				JSONArray emailRecipient = new JSONArray();
				try {
					// The text before the first '@' becomes the name and the whole text becomes
					// the identifier; isValidEmail passing is what is relied on for indexOf not
					// returning -1.
					jsonResponse.put("name",EmailFragment.emailRecipients.getText().toString().substring(0,EmailFragment.emailRecipients.getText().toString().indexOf("@")));
					jsonResponse.put("identifier",EmailFragment.emailRecipients.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				emailRecipient.put(jsonResponse);
				intent.putExtra("emailrecipients", emailRecipient.toString());
				intent.putExtra("emailflag", true);
				recipientsOk = true;
			}
					


			// Without any recipient the screen stays open and only a long toast is shown.
			if(recipientsOk){
				//Move optinal share data to next activity
				if(isAddRecipientsMode){
					intent.putExtra("addRecipients", isAddRecipientsMode);
				}

				startActivity(intent);
			}
			else{
				MessageHandler.getInstance(this).showLongToastMessage(getString(R.string.no_recipients_chosen));
			}  

			break;

		default:
			// Items other than Next go to the default handling; Next always returns true below.
			return super.onOptionsItemSelected(item);

		}
		return true;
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
	 * A FragmentStatePagerAdapter that returns the email or the user name
	 * fragment for each page.
	 */
	private class ChooseRecipientsAdapter extends FragmentStatePagerAdapter {
		public ChooseRecipientsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// Position 1 gives a UsernameFragment, and every other position gives an
			// EmailFragment.
			Fragment fragment = new EmailFragment();
			Fragment fragment2 = new UsernameFragment();

			switch(i){
			case 1:
				fragment = fragment2;
				break;
			}



			return fragment;
		}

		@Override
		public int getCount() {
			// Two pages, matching the two action bar tabs added in onCreate.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "OBJECT " + (position + 1);
		}

	}

	/**
	 * Fragment for choosing recipients by email address.
	 */
	public static class EmailFragment extends Fragment {
		public EmailFragment() {
		}

		public static final String ARG_OBJECT = "object";

		/**
		 * Reassigned each time a view is created, so it always points at the most recently created
		 * field; the activity reads it when Next is pressed.
		 */
		public static RecipientEditTextView emailRecipients;
		/**
		 * Row positions in MyAdapter's click handler index directly into this list.
		 */
		List<RecipientEntry> recipientEntries;
		View viewItem;

		@SuppressWarnings("unchecked")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {



			View rootView = inflater.inflate(
					R.layout.fragment_recipients_email, container, false);


			emailRecipients = (RecipientEditTextView) rootView
					.findViewById(R.id.email_recipients);
			// The RFC 822 tokenizer splits the field's text on commas into separate addresses.
			emailRecipients.setTokenizer(new Rfc822Tokenizer());

			emailRecipients.setAdapter(new BaseRecipientAdapter(
					BaseRecipientAdapter.QUERY_TYPE_EMAIL, this
					.getActivity()) {
			});

			emailRecipients.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {
					// A trailing space after a valid address turns it into a chip
					if (s.toString().length() > 1) {
						// Only a trailing space triggers the check, so ordinary typing inside an
						// address does nothing.
						char c = s.toString().charAt(s.toString().length() - 1);
						if (c == ' ') {
							// When the text already holds chip text (it contains '<' and '>') and
							// the last separator isn't being typed, only the segment after the
							// last ", " is checked, without the trailing space. With no ", "
							// present, lastIndexOf gives -1, so the segment starts at index 1.
							if(s.toString().contains(">") && s.toString().contains("<") &&  !s.toString().endsWith(", ")){
								Log.e("a", s.toString().substring(s.toString().lastIndexOf(", ") + 2,s.toString().length() - 1));
								if (DataManager.isValidEmail(s.toString().substring(s.toString().lastIndexOf(", ") + 2,s.toString().length() - 1))) {
									String text = s.toString().substring(0,s.toString().length() - 1);
									// Simulating the Done key on the field commits the typed
									// segment; the local text is not used.
									emailRecipients.onEditorAction(EditorInfo.IME_ACTION_DONE);
								}
							}
							else{
								// With no chip text present, the whole text minus the trailing
								// space must be a valid address.
								if (DataManager.isValidEmail(s.toString().substring(0,s.toString().length() - 1))) {
									String text = s.toString().substring(0,s.toString().length() - 1);
									emailRecipients.onEditorAction(EditorInfo.IME_ACTION_DONE);
								}
							}


						}
					}

				}

				public void beforeTextChanged(CharSequence s, int start,int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start, int before,int count) {

				}

			});


			// Posted with a 100 ms delay, so focus and the keyboard are requested after the view
			// has been attached.
			emailRecipients.postDelayed(new Runnable() {

				@Override
				public void run() {
					emailRecipients.requestFocus();
					imm.showSoftInput(emailRecipients, 0);
				}
			}, GlobalConstants.POST_DELAY_MINIMAL_TIME);


			ListView emailGrid = (ListView) rootView.findViewById(R.id.email_grid);
			// Index i in recipientEntries, displaynames and data always refers to the same
			// contact, because all three are filled in one loop.
			recipientEntries = emailRecipients.getAdapter().doQuery();

			HashMap<String,Object> tmp;
			List<String> displaynames = new ArrayList<String>();
			ArrayList<HashMap<String,Object>> data = new ArrayList<HashMap<String,Object>>();  //data is the root object
			for(int i=0;i<recipientEntries.size();i++){
				tmp = new HashMap<String,Object>();
				displaynames.add(recipientEntries.get(i).getDisplayName());
				tmp.put("name",recipientEntries.get(i).getDisplayName());
				tmp.put("id",recipientEntries.get(i).getContactId());
				// "act" records whether the row's contact is currently added as a chip; every row
				// starts unselected.
				tmp.put("act",false);
				tmp.put("email",recipientEntries.get(i).getDestination());
				tmp.put("pic",recipientEntries.get(i).getPhotoThumbnailUri());
				data.add(tmp);
			}

			MyAdapter adapter=new MyAdapter(rootView.getContext(),R.layout.email_lay,data,displaynames);
			emailGrid.setAdapter(adapter);


			return rootView;
		}

		public static JSONArray getChosenRecipients(RecipientEditTextView emailRetv){
			JSONArray result = new JSONArray();
			Set<RecipientEntry> chips = emailRetv.getChosenRecipients();
			if(chips!=null){
				Iterator<RecipientEntry> iterator = chips.iterator();
				while(iterator.hasNext()){
					RecipientEntry chip = iterator.next();
					JSONObject result1 = new JSONObject();
					if(DataManager.isValidEmail(chip.getDestination())){
						try {
							result1.put("name", chip.getDisplayName());
							result1.put("identifier", chip.getDestination());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						result.put(result1);
					}
				}
			}
			return result;

		}

		/**
		 * Shows the queried contacts as rows. users is the full list and filterdusers is the part
		 * on display; both start as the same list object.
		 */
		class MyAdapter extends ArrayAdapter<String>{
			private final Context context;
			ArrayList<HashMap<String,Object>>users;
			ArrayList<HashMap<String,Object>>filterdusers;
			private List<String> displayNames;

			public MyAdapter(Context context, int resource,ArrayList<HashMap<String,Object>>data,List<String> displayNames) {
				super(context, R.layout.email_lay,displayNames);
				this.context=context;
				this.users=data;
				this.filterdusers=data;
				this.displayNames = displayNames;
			}

			  @Override
			  public int getCount() {
			    // Counts the filtered list, so a filter that matches nothing shows an empty list.
			    return filterdusers.size();
			  }
			
			@Override
			public View getView(final int position, View rowView, ViewGroup parent){

				viewItem = rowView;

				ViewHolder viewHolder;
				if(viewItem == null) {
					// inflate the list item layout
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					viewItem = inflater.inflate(R.layout.email_lay, parent, false);
					// initialize the view holder
					viewHolder = new ViewHolder();
					viewHolder.tv = (TextView) viewItem.findViewById(android.R.id.title);
					viewHolder.tv2 = (TextView) viewItem.findViewById(android.R.id.text1);
					viewHolder.iv = (ImageView) viewItem.findViewById(android.R.id.icon);
					viewItem.setTag(viewHolder);
				} else {
					// recycle the already inflated view 
					viewHolder = (ViewHolder) viewItem.getTag();
				}	

				viewHolder.tv.setText(filterdusers.get(position).get("name").toString());
				viewHolder.tv2.setText(filterdusers.get(position).get("email").toString());

				Picasso.with(context)
				.load((Uri) filterdusers.get(position).get("pic"))
				.placeholder(R.drawable.ic_contact_picture)
				.into(viewHolder.iv);

				// The "act" flag drives the row's activated state, so recycled views show the
				// selection of the row they now display.
				if(Boolean.valueOf(filterdusers.get(position).get("act").toString())){
					filterdusers.get(position).put("act",true);
					viewItem.setActivated(true);
				}
				else{
					filterdusers.get(position).put("act",false);
					viewItem.setActivated(false);
				}


				// A tap toggles "act" and adds or removes the chip for recipientEntries at the
				// same position. It then redraws the rows so the highlight follows the flag.
				viewItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!Boolean.valueOf(filterdusers.get(position).get("act").toString())){
							filterdusers.get(position).put("act",true);
							emailRecipients.addRecipient(recipientEntries.get(position), true);

						}
						else{
							filterdusers.get(position).put("act",false);
							emailRecipients.removeRecipient(recipientEntries.get(position), true);

						}

						MyAdapter.this.notifyDataSetChanged();

					}
				});
				return viewItem;
			}

			@SuppressLint("DefaultLocale")
			@Override
			public Filter getFilter() {
				// Filtering is a case-insensitive substring match on the "name" value: a
				// constraint of "an" keeps any name containing "an", "AN" or "An".
				return new Filter() {

					@SuppressWarnings("unchecked")
					@Override
					protected FilterResults performFiltering(CharSequence constraint) {

						FilterResults results = new FilterResults();
						// If there's nothing to filter on, return the original data for your list
						if(constraint == null || constraint.length() == 0){
							// A null or empty constraint restores the full list, including every
							// "act" flag, because the maps themselves are shared.
							results.values = users;
							results.count = users.size();
						}
						else{
							ArrayList<Map<String,?>> filterResultsData = new ArrayList<Map<String,?>>();

							for(Map<String,?> data : users){
								String dataNames=data.get("name").toString();

								if(dataNames.toLowerCase().contains(constraint.toString().toLowerCase()))
									filterResultsData.add(data);
							}

							results.values = filterResultsData;
							results.count = filterResultsData.size();
							Log.i("size", String.valueOf(filterResultsData.size()));
						}
						return results;
					}

					@Override
					protected void publishResults(CharSequence constraint, FilterResults results) {

						// Replaces the displayed list with the filter result; users stays
						// unchanged, so a later empty constraint brings every row back.
						filterdusers = (ArrayList<HashMap<String,Object>>) results.values;
						notifyDataSetChanged();
					}
				};
			}

			private class ViewHolder{
				TextView tv;
				TextView tv2;
				ImageView iv;
			}
		}




	}



	/**
	 * Fragment for choosing recipients by user name.
	 */
	public static class UsernameFragment extends Fragment {
		public UsernameFragment() {
		}

		static GridView gridView;
		JSONObject pendingUserJson = new JSONObject();
		/**
		 * Reset to an empty array on every onCreateView, so recreating this view drops earlier
		 * picks; the activity reads it when Next is pressed.
		 */
		public static JSONArray selectedUsers;

		//Search
		EditText inputSearch;
		/**
		 * Replaced on each keystroke, because a cancelled java.util.Timer throws
		 * IllegalStateException if it is asked to schedule again.
		 */
		protected Timer searchTimer = new Timer();

		//Adapter will show users data from this ArrayList<>
		List<String> userNameArrayList = new ArrayList<String>();
		/**
		 * userArrayList and userNameArrayList are the adapter's backing lists. drawUsernames
		 * clears and refills them in place, so the adapter keeps seeing the same objects.
		 */
		ArrayList<HashMap<String,Object>>userArrayList = new ArrayList<HashMap<String,Object>>();

		View rootView;
		View rowView;
		Activity mActivity;
		GridViewAdapter gridViewAdapter;


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Applies to the whole activity window, so the keyboard starts hidden when this
			// fragment's view is created.
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			rootView = inflater.inflate(R.layout.fragment_recipients_usename,
					container, false);

			mActivity = getActivity();
			selectedUsers = new JSONArray();
			gridView = (GridView) rootView.findViewById(R.id.fb_grid);
			gridViewAdapter = new GridViewAdapter(rootView.getContext(), R.layout.recipient_row, userArrayList,userNameArrayList); //will show names from arraylist.
			gridView.setAdapter(gridViewAdapter);

			//Search box logic for user name
			inputSearch = (EditText) rootView.findViewById(R.id.fb_search_edit);
			inputSearch.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(final CharSequence cs, int arg1, int arg2,int arg3) {
					// Restart the delay so the search runs only after typing pauses
					searchTimer.cancel();
					searchTimer = new Timer();
					final Activity activity = UsernameFragment.this.getActivity();
					searchTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The TimerTask runs on the timer's own thread; refreshData changes
							// the adapter's lists, so it is moved to the UI thread.
							activity.runOnUiThread(new Runnable() { //you return to your activity from the Timer
								@Override
								public void run() {
									refreshData(cs.toString());
								}
							});
						}
					}, 500);
				}

				public void beforeTextChanged(CharSequence s, int start,int count, int after) {

				}

				public void afterTextChanged(Editable s) {
				}

			});


			// Before any search, the grid shows the recent recipients stored in the session, if
			// there are any.
			drawRecentRecepients();

			return rootView;
		}

		private void drawRecentRecepients(){
			// The stored recipients are turned back into JSON text so that they go through the
			// same parsing path as a server response.
			if(UserSession.getInstance().getRecentUsernameRecepients()!=null)
				drawUsernames(UserSession.getInstance().getRecentUsernameRecepients().toString());
		}

		final void refreshData(String searchString) {
			// Non-empty text starts a server search, and clearing the box goes back to the recent
			// recipients. The network callbacks draw the response or show its error text as a
			// short toast.
			if (searchString.length() > 0) {
				NetworkAccess.getInstance(getActivity()).getUsernames(searchString, new NetworkAccess.NetworkAccessCallback_StringResponse() {

					@Override
					public void onErrorResponse(String s) {
						MessageHandler.getInstance(mActivity).showShortToastMessage(s);
					}

					@Override
					public void onResponse(String s) {
						drawUsernames(s);

					}

				});
			}
			else{
				drawRecentRecepients();
			}
		}

		final void drawUsernames(String s){
			try {
				// If the text is not a JSON array, the exception is thrown before the lists are
				// cleared, so the grid keeps what it was showing.
				JSONArray userListJsonArray=new JSONArray(s);
				//Put all user names and info in data structures:
				userNameArrayList.clear();
				userArrayList.clear();
				for(int i = 0; i < userListJsonArray.length() ;i++)
					addSingleUserToDisplayedListsFromJson((JSONObject) userListJsonArray.get(i), false);
				//Add previous selected users that might be part of the search result
				addSelectedUsersToDisplayedLists();
				
				// One notify after both lists are rebuilt redraws the grid from the same list
				// objects the adapter holds.
				gridViewAdapter.notifyDataSetChanged();

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}


		private void addSingleUserToDisplayedListsFromJson(JSONObject userJsonObject, boolean selected) throws JSONException{
			// Each user object must have "username", "picUrl" and "_id"; a missing key throws
			// JSONException, which ends drawUsernames' loop early.
			String currentUserName = userJsonObject.get("username").toString();
			String currentPicUrl = userJsonObject.get("picUrl").toString();
			// The picture path goes through DataManager.getAbsulutePicUrl before it is stored and
			// later loaded by Picasso.
			currentPicUrl=DataManager.getInstance(getActivity()).getAbsulutePicUrl(currentPicUrl); 
			String currentId = userJsonObject.get("_id").toString();
			HashMap<String,Object> map;
			map = new HashMap<String,Object>();
			userNameArrayList.add(currentUserName);
			map.put("username",currentUserName);
			map.put("_id",currentId);
			map.put("act",selected);
			map.put("picUrl",currentPicUrl);
			userArrayList.add(map);
		}

		/**
		 * Merges the current selection into the displayed results. Example: results [a, b] with
		 * selection [b, c] mark b as active and append c as active, so the grid shows a, b and c.
		 * The copy holds the same map objects, so index j refers to the same row in both lists
		 * while appended users go at the end.
		 */
		private void addSelectedUsersToDisplayedLists() throws JSONException{
			boolean user_found;
			//Clone the userArrayList so we can iterate over it even if we are in the process of changing the original arraylist:
			ArrayList<HashMap<String,Object>> tmp_userArrayList=new ArrayList<HashMap<String,Object>>(userArrayList);
			for(int i=0;i<selectedUsers.length();i++){
				user_found=false;
				for(int j = 0; j < tmp_userArrayList.size() ;j++){
					if(tmp_userArrayList.get(j).get("username").toString().equals(((JSONObject) selectedUsers.get(i)).get("username").toString())){
						userArrayList.get(j).put("act",true);
						user_found=true;
					}
				}
				if(!user_found){
					addSingleUserToDisplayedListsFromJson((JSONObject) selectedUsers.get(i),true);
				}
			}
		}


		@Override
		public void onResume(){
			super.onResume();
		}
		@Override
		public void onPause() {
			super.onPause();
			// Pausing flushes WebView cookies from memory to persistent storage through
			// CookieSyncManager.
			CookieSyncManager.getInstance().sync();
		}
		@Override
		public void onDestroy() {
			super.onDestroy();
			// A search still waiting out its delay is dropped with the screen.
			searchTimer.cancel();
		}

		/**
		 * users is the fragment's userArrayList itself, so the in-place rebuilds in drawUsernames
		 * show up after notifyDataSetChanged.
		 */
		class GridViewAdapter extends ArrayAdapter<String>{
			private final Context context;   //context of the one who calls this adapter
			ArrayList<HashMap<String,Object>>users;
			private List<String> displayNames;	

			public GridViewAdapter(Context context, int resource,ArrayList<HashMap<String,Object>>data,List<String> displayNames) {
				super(context, R.layout.recipient_row,displayNames);
				this.context=context;
				this.users=data;
				this.displayNames = displayNames;
			}

			@Override
			public int getCount() {
				return users.size();
			}
			@Override
			public View getView(final int position, View rowView, ViewGroup parent){
				UsernameFragment.this.rowView = rowView;
				ViewHolder viewHolder;
				if(UsernameFragment.this.rowView == null) {
					// inflate the GridView item layout
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					UsernameFragment.this.rowView = inflater.inflate(R.layout.recipient_row, parent, false);
					// initialize the view holder
					viewHolder = new ViewHolder();
					viewHolder.tv = (TextView) UsernameFragment.this.rowView.findViewById(R.id.fb_text1);
					viewHolder.iv = (ImageView) UsernameFragment.this.rowView.findViewById(R.id.fb_icon);
					UsernameFragment.this.rowView.setTag(viewHolder);
				} else {
					// recycle the already inflated view 
					viewHolder = (ViewHolder) UsernameFragment.this.rowView.getTag();
				}
				viewHolder.tv.setText(users.get(position).get("username").toString());

				Picasso.with(context)
				.load(users.get(position).get("picUrl").toString())
				.placeholder(R.drawable.com_facebook_profile_picture_blank_square)
				.into(viewHolder.iv);

				// As in MyAdapter, the "act" flag decides the activated state every time a cell is
				// bound, because cells are recycled.
				if(Boolean.valueOf(users.get(position).get("act").toString())){
					users.get(position).put("act",true);
					UsernameFragment.this.rowView.setActivated(true);
				}
				else{
					users.get(position).put("act",false);
					UsernameFragment.this.rowView.setActivated(false);
				}

				UsernameFragment.this.rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Selecting copies the user's username, _id and picUrl into a new JSON
						// object and appends it to selectedUsers after a duplicate check.
						if(!Boolean.valueOf(users.get(position).get("act").toString())){

							users.get(position).put("act",true);

							JSONObject o1 = new JSONObject();
							try {
								o1.put("username", (String) users.get(position).get("username"));
								o1.put("_id", (String) users.get(position).get("_id"));
								o1.put("picUrl", (String) users.get(position).get("picUrl"));
								if(!userexists(selectedUsers,(String) users.get(position).get("username")))
									selectedUsers.put(o1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						else{
							users.get(position).put("act",false);
							try {
								// Rebuild the selection without the deselected user
								final List<JSONObject> list = new ArrayList<JSONObject>();
								int len = selectedUsers.length();
								if (selectedUsers != null) { 
									for (int i=0;i<len;i++){ 
										if(!((JSONObject) selectedUsers.get(i)).get("username").equals((String) users.get(position).get("username"))){
											list.add((JSONObject) selectedUsers.get(i));
										}
									} 
								} 
								selectedUsers = new JSONArray(list); 
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Redraws the grid so the tapped cell's highlight matches its new "act"
						// flag.
						GridViewAdapter.this.notifyDataSetChanged();
					}
				});

				return UsernameFragment.this.rowView;
			}

			final boolean userexists(JSONArray jsonArray, String usernameToFind){
				return jsonArray.toString().contains("\"username\":\""+usernameToFind+"\"");
			}

			private class ViewHolder{
				TextView tv;
				ImageView iv;
			}
		}

	}




}
