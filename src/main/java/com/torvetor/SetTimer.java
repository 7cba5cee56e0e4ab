/*
 * Lets the user pick a duration in days, hours and minutes on three swipeable pages tied to
 * action-bar tabs, then returns it to the caller and, when asked, sends a computed expiry date to
 * a web service. The starting duration comes from the launching Intent's "d", "h" and "m" extras
 * and is kept in three static label strings that every page reads and rewrites. Each page fragment
 * also writes its current number into its own static Bundle, and the menu action reads those three
 * Bundles to build the result. The labels survive screen recreation through the saved-instance
 * Bundle.
 */
package com.torvetor;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.torvetor.Controllers.GlobalConstants;
import com.torvetor.utils.AsyncCallWS;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTimer extends FragmentActivity {

	TimerPagerAdapter mTimerPagerAdapter;
	ViewPager mViewPager;
	/**
	 * Labels of the form "<number> <unit>, " for days and hours and "<number> <unit>" for minutes;
	 * the fragments parse the leading number back out of them, so they must keep that format.
	 */
	static String tmpString1;
	static String tmpString2;
	static String tmpString3;
	int days;
	int hours;
	int minutes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_recipients);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Create the adapter that will return a fragment for each of the three
		// primary sections of the app.
		mTimerPagerAdapter = new TimerPagerAdapter(
				getSupportFragmentManager());

		final ActionBar actionBar = getActionBar();
		// Builds each label from the Intent extra or its default; for example a "d" extra of 3
		// gives "3 " plus the days string plus ", ". A saved state just below overwrites all
		// three.
		tmpString1 = this.getIntent().getLongExtra("d", GlobalConstants.SHARE_DAYS_DEFAULT) + " "
				+ getString(R.string.days) + ", ";
		tmpString2 = this.getIntent().getLongExtra("h", GlobalConstants.SHARE_HOURS_DEFAULT) + " "
				+ getString(R.string.hours) + ", ";
		tmpString3 = this.getIntent().getLongExtra("m", GlobalConstants.SHARE_MINUTES_DEFAULT) + " "
				+ getString(R.string.minutes);
		// A screen made again (after a rotation, say) keeps the duration the user picked.
		if (savedInstanceState != null) {
			tmpString1 = savedInstanceState.getString("tmpString1");
			tmpString2 = savedInstanceState.getString("tmpString2");
			tmpString3 = savedInstanceState.getString("tmpString3");
		}
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Set up the ViewPager, attaching the adapter and setting up a listener
		// for when the
		// user swipes between sections.
		mViewPager = (ViewPager) findViewById(R.id.choose_recipients_pager);
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// When swiping between different sections, select the
						// corresponding
						// tab. We can also use ActionBar.Tab#select() to do
						// this if we have
						// a reference to the Tab.
						actionBar.setSelectedNavigationItem(position);
					}
				});
		// With three pages, a limit of two keeps every page alive from any position, so all three
		// fragments get created and each puts its value into its static Bundle before the menu
		// action reads them.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(mTimerPagerAdapter);

		// For each of the sections in the app, add a tab to the action bar.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab,
					FragmentTransaction fragmentTransaction) {
				// When the tab is selected, switch to the
				// corresponding page in the ViewPager.
				mViewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab,
					FragmentTransaction fragmentTransaction) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab,
					FragmentTransaction fragmentTransaction) {

			}

		};
		// Tabs are added in the same order as the adapter's pages (days, hours, minutes), because
		// both listeners map tab position and page index one to one.
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.days))
				.setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.hours))
				.setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab()
				.setText(getString(R.string.minutes)).setTabListener(tabListener));

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the label strings are saved; the fragments rebuild their bars and Bundles from them
		// in onCreateView.
		outState.putString("tmpString1", tmpString1);
		outState.putString("tmpString2", tmpString2);
		outState.putString("tmpString3", tmpString3);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.set_timer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.set_timer) {
			// Values come from the static Bundles that each fragment fills in onCreateView and on
			// every bar change.
			int days = DaysFragment.args.getInt("days");
			int hours = HourFragment.args.getInt("hours");
			int minutes = MinuteFragment.args.getInt("minutes");

			// An expiry date is sent only when the launching Intent carries a true "flag" extra;
			// otherwise the duration is just returned.
			if (this.getIntent().getBooleanExtra("flag", false) == true) {
				JSONObject jo = new JSONObject();
				// Formats in GMT with a literal 'Z', giving an ISO 8601 UTC timestamp with
				// milliseconds.
				final SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
				ISO8601DATEFORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
				long tmp;
				Calendar cal = new GregorianCalendar();
				// Days beyond 24 are added separately so the int day product
				// does not overflow.
				if(days<=24)
					tmp = cal.getTimeInMillis() +hours*60*60*1000+minutes*60*1000 + days * 24 * 60 * 60 * 1000;
				else
				{
					// Worked example for 30 days, 2 hours, 5 minutes: this line adds 7,200,000 +
					// 300,000 + 2,073,600,000 ms, and the next adds 6 * 86,400,000 = 518,400,000
					// ms. The sum stays a long because it starts from getTimeInMillis().
					tmp = cal.getTimeInMillis() + hours*60*60*1000+minutes*60*1000 + 24 * 24 * 60 * 60 * 1000;
					tmp +=(days-24) * 24 * 60 * 60 * 1000;
				}
				// format takes the long millisecond count as a Number and renders it with the
				// pattern above.
				String dateExpires = ISO8601DATEFORMAT.format(tmp);
				try {
					jo.put("expiryDate", dateExpires);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Sends the JSON body holding "expiryDate" by PUT to "/file/" plus the "id" extra.
				new AsyncCallWS(this, "PUT").execute(jo.toString(),
						"/file/" + this.getIntent().getStringExtra("id"), null, null);
			}
			// The caller receives the three ints as "days", "hours" and "minutes" extras with
			// RESULT_OK, whether or not the expiry date was sent.
			Intent data = new Intent();
			data.putExtra("days", days);
			data.putExtra("hours", hours);
			data.putExtra("minutes", minutes);
			setResult(RESULT_OK, data);
			this.finish();

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class TimerPagerAdapter extends FragmentStatePagerAdapter {
		public TimerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// All three fragments are built on each call and the one for index i is returned;
			// index 0 and any index not matched fall to the days page.
			Fragment fragment = new DaysFragment();
			Fragment fragment2 = new HourFragment();
			Fragment fragment3 = new MinuteFragment();
			switch (i) {

			case 1:
				fragment = fragment2;
				break;

			case 2:
				fragment = fragment3;
				break;

			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The action-bar tabs take their text from the unit strings set in onCreate, not from
			// these titles.
			return "OBJECT " + (position + 1);
		}
	}

	public static class DaysFragment extends Fragment {

		public static final String ARG_OBJECT = "object";
		/**
		 * Static and shared by all instances, so the last days fragment to draw or move its bar
		 * decides the value the activity reads.
		 */
		public static Bundle args = new Bundle();

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			View rootView = inflater.inflate(R.layout.activity_set_timer,
					container, false);

			final TextView tv;
			final TextView tv2;
			final TextView tv3;
			final TextView TVB;
			tv = (TextView) rootView.findViewById(R.id.numberPickerTimer_text1);
			tv2 = (TextView) rootView
					.findViewById(R.id.numberPickerTimer_text2);
			tv3 = (TextView) rootView
					.findViewById(R.id.numberPickerTimer_text3);
			TVB = (TextView) rootView
					.findViewById(R.id.numberPickerTimer_BigText);

			CircularSeekBar np;
			np = (CircularSeekBar) rootView
					.findViewById(R.id.numberPickerTimer);
			tv.setText(tmpString1);
			tv2.setText(tmpString2);
			tv3.setText(tmpString3);
			// Takes the number before " <days>, ", for example "12" from "12 days, " when the days
			// string is "days"; a label without that suffix makes indexOf return -1 and substring
			// throw.
			TVB.setText(tmpString1.substring(0,
					tmpString1.indexOf(" " + getString(R.string.days) + ", ")));
			// The bar's top value is 30 days.
			np.setMax(30);
			// The bar starts at the number parsed from the shared label, so a restored or
			// passed-in duration appears on it.
			np.setProgress(Integer.valueOf(tmpString1.substring(0,
					tmpString1.indexOf(" " + getString(R.string.days) + ", "))));
			// Records the starting value at once so the activity has a days value even if the user
			// never touches this bar.
			args.putInt("days", np.getProgress());

			np.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
				@Override
				public void onProgressChanged(
						CircularSeekBar circularSeekBar, int progress,
						boolean fromUser) {
					// Each move updates the Bundle and the shared label, then refreshes all three
					// labels on this page; other pages show the new label only when they redraw
					// their views.
					args.putInt("days", progress);
					tmpString1 = progress + " " + getString(R.string.days)
							+ ", ";
					tv.setText(tmpString1);
					tv2.setText(tmpString2);
					tv3.setText(tmpString3);
					TVB.setText("" + progress);
				}

				@Override
				public void onStopTrackingTouch(CircularSeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(CircularSeekBar seekBar) {
				}
			});

			return rootView;
		}
	}

	public static class HourFragment extends Fragment {

		public static final String ARG_OBJECT = "object";
		public static Bundle args = new Bundle();

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			View rootView = inflater.inflate(R.layout.activity_set_timer,
					container, false);

			final TextView tv;
			final TextView tv2;
			final TextView tv3;
			final TextView TVB;
			tv = (TextView) rootView.findViewById(R.id.numberPickerTimer_text1);
			tv2 = (TextView) rootView
					.findViewById(R.id.numberPickerTimer_text2);
			tv3 = (TextView) rootView
					.findViewById(R.id.numberPickerTimer_text3);
			TVB = (TextView) rootView
					.findViewById(R.id.numberPickerTimer_BigText);

			CircularSeekBar np;
			np = (CircularSeekBar) rootView
					.findViewById(R.id.numberPickerTimer);
			tv.setText(tmpString1);
			tv2.setText(tmpString2);
			tv3.setText(tmpString3);
			// Same parsing as the days page, keyed on " <hours>, "; for example "7 hours, " gives
			// "7".
			TVB.setText(tmpString2.substring(0,
					tmpString2.indexOf(" " + getString(R.string.hours) + ", ")));
			// Hours top out at 23, since whole days are picked on the days page.
			np.setMax(23);
			np.setProgress(Integer.valueOf(tmpString2.substring(0, tmpString2
					.indexOf(" " + getString(R.string.hours) + ", "))));
			// Stores the starting hours so an untouched bar still yields a value.
			args.putInt("hours", np.getProgress());

			np.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
				@Override
				public void onProgressChanged(
						CircularSeekBar circularSeekBar, int progress,
						boolean fromUser) {
					// Rebuilds the hours label with its trailing ", " so later parsing still finds
					// the suffix.
					args.putInt("hours", progress);
					tmpString2 = progress + " " + getString(R.string.hours)
							+ ", ";
					tv.setText(tmpString1);
					tv2.setText(tmpString2);
					tv3.setText(tmpString3);
					TVB.setText("" + progress);
				}

				@Override
				public void onStopTrackingTouch(CircularSeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(CircularSeekBar seekBar) {
				}
			});

			return rootView;
		}
	}

	public static class MinuteFragment extends Fragment {

		public static final String ARG_OBJECT = "object";
		public static Bundle args = new Bundle();

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			View rootView = inflater.inflate(R.layout.activity_set_timer,
					container, false);

			final TextView tv;
			final TextView tv2;
			final TextView tv3;
			final TextView TVB;
			tv = (TextView) rootView.findViewById(R.id.numberPickerTimer_text1);
			tv2 = (TextView) rootView
					.findViewById(R.id.numberPickerTimer_text2);
			tv3 = (TextView) rootView
					.findViewById(R.id.numberPickerTimer_text3);
			TVB = (TextView) rootView
					.findViewById(R.id.numberPickerTimer_BigText);
			CircularSeekBar np;
			np = (CircularSeekBar) rootView
					.findViewById(R.id.numberPickerTimer);

			tv.setText(tmpString1);
			tv2.setText(tmpString2);
			tv3.setText(tmpString3);
			// Minute labels have no trailing ", ", so only a space plus the minutes string is
			// searched for; "45 minutes" gives "45".
			TVB.setText(tmpString3.substring(0,
					tmpString3.indexOf(" " + getString(R.string.minutes))));
			// Minutes top out at 59, since whole hours are picked on the hours page.
			np.setMax(59);
			np.setProgress(Integer.valueOf(tmpString3.substring(0,
					tmpString3.indexOf(" " + getString(R.string.minutes)))));
			// Stores the starting minutes so an untouched bar still yields a value.
			args.putInt("minutes", np.getProgress());

			np.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
				@Override
				public void onProgressChanged(
						CircularSeekBar circularSeekBar, int progress,
						boolean fromUser) {
					args.putInt("minutes", progress);
					// Written without a trailing comma to match the format parsed in onCreateView.
					tmpString3 = progress + " " + getString(R.string.minutes);
					tv.setText(tmpString1);
					tv2.setText(tmpString2);
					tv3.setText(tmpString3);
					// The big number shows the raw progress, matching the number stored in the
					// Bundle.
					TVB.setText("" + progress);
				}

				@Override
				public void onStopTrackingTouch(CircularSeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(CircularSeekBar seekBar) {
				}
			});

			return rootView;
		}
	}
}
