/*
 * Shows the user's shared files as a grid of cards, each with the time left before it expires,
 * loaded from a server list endpoint. Replies are JSON arrays whose entries each carry a fileInfo
 * object. onTaskComplete, editView and ShowOnStart each parse such a reply into files and
 * filterdfiles, sort them newest first, rebuild the grid adapter and attach its scroll and click
 * handlers. The last reply is cached in the activity's preferences under shared_data, and the
 * silentWS task redraws only when a fresh body differs from that cache. Typing in the search box
 * filters the adapter and filterdfiles together after a 500 ms pause. A tap first realigns
 * filterdfiles with the adapter's rows, then requests that file's share history and opens it in
 * SharedHistory.
 */
package com.torvetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torvetor.Controllers.DataManager;
import com.torvetor.Controllers.GlobalConstants;
import com.torvetor.Controllers.MessageHandler;
import com.torvetor.model.TorvetorFile;
import com.torvetor.utils.AppUtils;
import com.torvetor.utils.AsyncCallWS;
import com.torvetor.utils.ExpandableHeightGridView;
import com.torvetor.utils.ExtendedSimpleAdapter;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the callback for AsyncCallWS replies, told apart by the step value, and as the
 * pull-to-refresh listener.
 */
public class SharedFilesFragment extends Fragment implements AsyncTaskCompleteListener<String>, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Every parsed file from the latest list, newest first; the search filter always reads from
     * this list.
     */
    List<TorvetorFile> files;
    /**
     * The files the grid currently shows, by position: taps and their replies index into it, so it
     * has to stay in step with the rows of simperAdapter.
     */
    List<TorvetorFile> filterdfiles;
    TorvetorFile tempFile;
    /**
     * Holds the text of the last reply handled; being static, it is shared by every instance of
     * the fragment.
     */
    private static String mData;
    AppUtils au = AppUtils.getInstance();
    private ListView listView;
    private ViewFlipper viewFlipper;
    /**
     * Rebuilt by getMenuAdapter each time the grid is redrawn; the search box and dropDeletedFiles
     * work on whichever adapter is current.
     */
    ExtendedSimpleAdapter simperAdapter;
    ExpandableHeightGridView gridView;
    /**
     * Replaced on every keystroke so that only the last pending search runs.
     */
    protected Timer timer = new Timer();
    /**
     * Activity-level preferences whose shared_data entry caches the last list reply.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    SwipeRefreshLayout swipeLayout;
    View rootView;


    public SharedFilesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        editor = prefs.edit();
        // Clearing the cache here means the first view built after creation fetches over the
        // network behind the loading page. A view rebuilt later by the same instance can then find
        // shared_data written by a reply.
        editor.remove("shared_data");
        editor.commit();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cookie syncing is stopped while the fragment is in front and forced again in onPause, so
        // cookies from requests made meanwhile are written out when the user leaves.
        CookieSyncManager.getInstance().stopSync();
        // The flag lives in Dashboard's static array. When it is set, one silent fetch runs,
        // redrawing only if the reply differs from the cache, and the flag is cleared so a later
        // resume does not fetch again.
        if(Dashboard.refreshit[Dashboard.SHARED_FILES_INDEX]){
            new silentWS().execute(GlobalConstants.SHARED_ITEMS2_URL);
            Dashboard.refreshit[Dashboard.SHARED_FILES_INDEX] = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().sync();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This local hides the rootView field, so the field is never set here.
        View rootView = inflater.inflate(R.layout.activity_dashboard, container, false);
        listView = (ListView) rootView.findViewById(R.id.dashboard_list);
        gridView = (ExpandableHeightGridView) rootView.findViewById(R.id.gridView);
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewflipper);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // A pull calls onRefresh; the scroll listeners attached later switch the pull on and off
        // depending on the grid's position.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Child 1 holds the grid, child 2 is the page shown for an empty list, and child 3 is
        // shown while launchTask loads.
        viewFlipper.setDisplayedChild(1);
        // A cached reply is drawn at once and then refreshed silently; without one, the list is
        // fetched with the loading page showing.
        if(prefs.contains("shared_data"))
            ShowOnStart(prefs.getString("shared_data", null));
        else
            launchTask(null, null, null);

        EditText inputSearch = (EditText) rootView.findViewById(R.id.dashboard_search_edit);
        au.closeKeyboard(getActivity(), inputSearch.getWindowToken());
        // Debounces the search: typing "abc" quickly cancels the timers set for "a" and "b", so
        // the filters run once, 500 ms after the "c".
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                timer.cancel();
                timer = new Timer();
                final Activity activity = getActivity();
                timer.schedule(new TimerTask() {
                    public void run() {
                        // TimerTask runs on the timer's own thread, so the filters are posted back
                        // to the UI thread that owns the adapter.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The adapter is still null before the first list arrives. Both
                                // filters get the same text, so the grid's rows and filterdfiles
                                // hold the same files in the same order.
                                if (simperAdapter != null)
                                    simperAdapter.getFilter().filter(cs);
                                getFilter().filter(cs);
                            }
                        });
                    }
                }, 500);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void launchTask(String request, String user, String pass) {
        // Shows the loading page until the reply is drawn.
        viewFlipper.setDisplayedChild(3);
        // The 0 passed as step sends the reply to the list branch of onTaskComplete rather than
        // the tap branch, which is keyed on 100.
        AsyncTask<String, String, String> task = new AsyncCallWS(getActivity(), "GET", this, 0);
        task.execute(GlobalConstants.SHARED_ITEMS2_URL, null, null, null);
    }

    @Override
    public void onTaskComplete(String result, String u, String p, int step) {
        // Step 100 marks the reply to a tap on a card: u is parsed as the tapped position and p is
        // the file details JSON built by the click handler.
        if (step == 100) {
            Activity dashboardActivity = getActivity();
            if (dashboardActivity != null && !dashboardActivity.isFinishing()) {
                try {
                    Intent in = new Intent(getActivity(), SharedHistory.class);
                    // A card whose file is marked deleted gets an expiry message instead of
                    // opening the history screen.
                    if (filterdfiles.get(Integer.valueOf(u)).getDelete())
                        MessageHandler.getInstance(getActivity()).showLongToastMessage(getActivity().getString(R.string.file_expired));
                    else {
                        // The history screen gets a thumbnail of the card image, the tapped file's
                        // details and the raw history reply.
                        in.putExtra("Image", DataManager.thumbnailFromBitmap(filterdfiles.get(Integer.valueOf(u)).getImage()));
                        in.putExtra("file", p);
                        in.putExtra("data", result);
                        startActivity(in);
                    }
                } catch (IndexOutOfBoundsException e) {
                    MessageHandler.getInstance(getActivity()).showLongToastMessage(getActivity().getString(R.string.file_expired));
                }
            }
        } else {
            // A reply that arrives after the fragment has left its activity is dropped, since
            // getString and getResources below need the fragment attached.
            if (isAdded()) {
                mData = result;
                files = new ArrayList<>();
                filterdfiles = new ArrayList<>();
                try {
                    // Parsing comes before the cache write, so a reply that is not a JSON array
                    // never reaches shared_data.
                    JSONArray response = new JSONArray(result);
                    // Only a reply that is a list is cached, so a later silent refresh can tell
                    // whether anything has changed.
                    editor.putString("shared_data", mData);
                    editor.commit();
                    // A non-empty list turns pulling back on, because the empty branch below turns
                    // it off.
                    if (response.length() != 0) {
                        swipeLayout.setEnabled(true);
                        viewFlipper.setDisplayedChild(1);
                        for (int i = 0; i < response.length(); i++) {
                            // Files whose type equals GlobalConstants.HTML are skipped, so they
                            // never reach either list.
                            TorvetorFile file = TorvetorFile.fromSharedFilesJson(((JSONObject) response.get(i)).getJSONObject("fileInfo"));
                            String fileType = null;
                            if(file != null && (fileType = file.getType()) != null && fileType.equals(GlobalConstants.HTML)) {
                                continue;
                            }
                            // Every card starts with the same placeholder image from DataManager.
                            file.setImage(DataManager.getInstance(getActivity()).getUnknownBitmap());
                            if (((JSONObject) response.get(i)).getJSONObject("fileInfo").getString("type").equals("html"))
                                file.setButton(au.drawableToBitmap(getResources().getDrawable(R.drawable.rectangle_green)));
                            else
                                file.setButton(au.drawableToBitmap(getResources().getDrawable(R.drawable.rectangle_blue)));//button file image 

                            files.add(file);
                            filterdfiles.add(file);
                        }
                        // Sorting oldest first and then reversing gives newest first. Files with
                        // equal dates end up in the reverse of their order in the reply, because
                        // the sort keeps that order and the reverse flips it.
                        Collections.sort(files, new Comparator<TorvetorFile>() {
                            public int compare(TorvetorFile o1, TorvetorFile o2) {
                                return new Date(o1.getDate()).compareTo(new Date(o2.getDate()));
                            }
                        });
                        Collections.reverse(files);

                        // Both lists hold the same objects and are sorted the same way, so they
                        // end in the same order and positions in one match positions in the other.
                        Collections.sort(filterdfiles, new Comparator<TorvetorFile>() {
                            public int compare(TorvetorFile o1, TorvetorFile o2) {
                                return new Date(o1.getDate()).compareTo(new Date(o2.getDate()));
                            }
                        });
                        Collections.reverse(filterdfiles);
                    } else {
                        // An empty list shows the share prompt page instead of the grid.
                        viewFlipper.setDisplayedChild(2);
                        View v = viewFlipper.getChildAt(2);
                        TextView nofiles2 = (TextView) v.findViewById(R.id.no_files_text2);
                        TextView nofiles3 = (TextView) v.findViewById(R.id.no_files_text3);

                        nofiles2.setText(getString(R.string.go_share));
                        Drawable d = getResources().getDrawable(R.drawable.upload_text);
                        // Sizes the upload icon as a square one text line high so it sits inline
                        // at the end of the text.
                        d.setBounds(0, 0, nofiles3.getLineHeight(), nofiles3.getLineHeight());
                        nofiles3.setCompoundDrawables(null, null, d, null);
                        // With nothing to show, the pull gesture is switched off here.
                        swipeLayout.setEnabled(false);
                    }

                    gridView.invalidateViews();
                    gridView.invalidate();

                    // The grid is built from files, not filterdfiles; getMenuAdapter reapplies any
                    // text still in the search box so the new rows match the current search. The
                    // wrapper fades cards in as they appear.
                    AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(getMenuAdapter(files));
                    alphaInAnimationAdapter.setAbsListView(gridView);
                    assert alphaInAnimationAdapter.getViewAnimator() != null;
                    gridView.setAdapter(alphaInAnimationAdapter);
                    // Pulling to refresh is only allowed while the grid is scrolled fully to the
                    // top, so a downward drag elsewhere scrolls the grid instead.
                    gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        public void onScrollStateChanged(AbsListView absListView, int i) {
                        }

                        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            boolean enable = false;
                            if (gridView != null && gridView.getChildCount() > 0) {
                                boolean firstItemVisible = gridView.getFirstVisiblePosition() == 0;
                                // The first visible position can be 0 while the first card is
                                // partly scrolled off; its top being exactly 0 confirms the grid
                                // is at its very top.
                                boolean topOfFirstItemVisible = gridView.getChildAt(0).getTop() == 0;
                                enable = firstItemVisible && topOfFirstItemVisible;
                            }
                            swipeLayout.setEnabled(enable);
                            // With no cards laid out there is nothing to scroll, so pulling is
                            // allowed.
                            if (gridView.getChildCount() == 0)
                                swipeLayout.setEnabled(true);
                        }
                    });
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Realigns filterdfiles with the adapter before the tapped position is
                            // used to read from it.
                            dropDeletedFiles();
                            // These details travel as the fourth task argument, come back as p in
                            // onTaskComplete and are passed to SharedHistory as the file extra.
                            JSONObject j = new JSONObject();
                            try {
                                j.put("filename", filterdfiles.get(position).getName());
                                j.put("filedate", filterdfiles.get(position).getDate());
                                j.put("fileexpdate", filterdfiles.get(position).getExpDate());
                                j.put("fileId", filterdfiles.get(position).getFileId());
                                j.put("count", filterdfiles.get(position).getCount());
                                j.put("public", filterdfiles.get(position).getPublic());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Step 100 routes the reply to the tap branch of onTaskComplete; the
                            // position, sent as a string, comes back as u.
                            AsyncTask<String, String, String> task = new AsyncCallWS(getActivity(), "GET", SharedFilesFragment.this, 100);
                            // Public files use the share-history2 path with a trailing /0; the
                            // others use share-history with only the file id.
                            if (filterdfiles.get(position).getPublic())
                                task.execute("/dashboard/share-history2/" + filterdfiles.get(position).getFileId() + "/0", null, String.valueOf(position), j.toString());
                            else
                                task.execute("/dashboard/share-history/" + filterdfiles.get(position).getFileId(), null, String.valueOf(position), j.toString());
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is no list leaves the loading page; a pull tries again.
                    viewFlipper.setDisplayedChild(1);
                    // The loading page has been left already, so the message is the only sign that
                    // the reply could not be parsed.
                    MessageHandler.getInstance(getActivity()).showLongToastMessage(getString(R.string.internal_error));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Redraws from a fresh reply fetched by silentWS. It works like the list branch of
     * onTaskComplete, but it does not touch the pull state or the cache, which silentWS writes
     * itself, and a parse failure is only logged.
     */
    public void editView(String result) {
        if (isAdded()) {
            mData = result;
            try {
                // A reply that is no list leaves the lists as the grid shows them.
                JSONArray response = new JSONArray(result);
                files = new ArrayList<>();
                filterdfiles = new ArrayList<>();
                // Unlike onTaskComplete, an empty reply here leaves the pull gesture in whatever
                // state the scroll listener last set.
                if (response.length() != 0) {
                    viewFlipper.setDisplayedChild(1);
                    for (int i = 0; i < response.length(); i++) {
                        TorvetorFile file = TorvetorFile.fromSharedFilesJson(((JSONObject) response.get(i)).getJSONObject("fileInfo"));
                        String fileType = null;
                        if(file != null && (fileType = file.getType()) != null && fileType.equals(GlobalConstants.HTML)) {
                            continue;
                        }
                        file.setImage(DataManager.getInstance(getActivity()).getUnknownBitmap());
                        if (((JSONObject) response.get(i)).getJSONObject("fileInfo").getString("type").equals("html"))
                            file.setButton(au.drawableToBitmap(getResources().getDrawable(R.drawable.rectangle_green)));
                        else
                            file.setButton(au.drawableToBitmap(getResources().getDrawable(R.drawable.rectangle_blue)));//button file image 

                        files.add(file);
                        filterdfiles.add(file);
                    }
                    Collections.sort(files, new Comparator<TorvetorFile>() {
                        public int compare(TorvetorFile o1, TorvetorFile o2) {
                            return new Date(o1.getDate()).compareTo(new Date(o2.getDate()));
                        }
                    });
                    Collections.reverse(files);

                    Collections.sort(filterdfiles, new Comparator<TorvetorFile>() {
                        public int compare(TorvetorFile o1, TorvetorFile o2) {
                            return new Date(o1.getDate()).compareTo(new Date(o2.getDate()));
                        }
                    });
                    Collections.reverse(filterdfiles);
                } else {
                    viewFlipper.setDisplayedChild(2);
                    View v = viewFlipper.getChildAt(2);
                    TextView nofiles2 = (TextView) v.findViewById(R.id.no_files_text2);
                    TextView nofiles3 = (TextView) v.findViewById(R.id.no_files_text3);
                    nofiles2.setText(getString(R.string.go_share));
                    Drawable d = getResources().getDrawable(R.drawable.upload_text);
                    d.setBounds(0, 0, nofiles3.getLineHeight(), nofiles3.getLineHeight());
                    nofiles3.setCompoundDrawables(null, null, d, null);
                }
                gridView.invalidateViews();
                gridView.invalidate();
                AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(getMenuAdapter(files));
                alphaInAnimationAdapter.setAbsListView(gridView);
                assert alphaInAnimationAdapter.getViewAnimator() != null;
                gridView.setAdapter(alphaInAnimationAdapter);
                gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    public void onScrollStateChanged(AbsListView absListView, int i) {
                    }

                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        boolean enable = false;
                        if (gridView != null && gridView.getChildCount() > 0) {
                            boolean firstItemVisible = gridView.getFirstVisiblePosition() == 0;
                            boolean topOfFirstItemVisible = gridView.getChildAt(0).getTop() == 0;
                            enable = firstItemVisible && topOfFirstItemVisible;
                        }
                        swipeLayout.setEnabled(enable);
                        if (gridView.getChildCount() == 0)
                            swipeLayout.setEnabled(true);
                    }
                });
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dropDeletedFiles();
                        JSONObject j = new JSONObject();
                        try {
                            j.put("filename", filterdfiles.get(position).getName());
                            j.put("filedate", filterdfiles.get(position).getDate());
                            j.put("fileexpdate", filterdfiles.get(position).getExpDate());
                            j.put("fileId", filterdfiles.get(position).getFileId());
                            j.put("count", filterdfiles.get(position).getCount());
                            j.put("public", filterdfiles.get(position).getPublic());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AsyncTask<String, String, String> task = new AsyncCallWS(getActivity(), "GET", SharedFilesFragment.this, 100);
                        if (filterdfiles.get(position).getPublic())
                            task.execute("/dashboard/share-history2/" + filterdfiles.get(position).getFileId() + "/0", null, String.valueOf(position), j.toString());
                        else
                            task.execute("/dashboard/share-history/" + filterdfiles.get(position).getFileId(), null, String.valueOf(position), j.toString());
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the cached reply straight away. Unlike editView, it clears both lists before parsing,
     * so a cache that is not a JSON array leaves them empty. It also runs without an isAdded
     * check.
     */
    public void ShowOnStart(String result) {
        mData = result;
        files = new ArrayList<>();
        filterdfiles = new ArrayList<>();
        try {
            JSONArray response = new JSONArray(result);
            if (response.length() != 0) {
                viewFlipper.setDisplayedChild(1);
                for (int i = 0; i < response.length(); i++) {
                    TorvetorFile file = TorvetorFile.fromSharedFilesJson(((JSONObject) response.get(i)).getJSONObject("fileInfo"));
                    String fileType = null;
                    if(file != null && (fileType = file.getType()) != null && fileType.equals(GlobalConstants.HTML)) {
                        continue;
                    }
                    file.setImage(DataManager.getInstance(getActivity()).getUnknownBitmap());
                    if (((JSONObject) response.get(i)).getJSONObject("fileInfo").getString("type").equals("html"))
                        file.setButton(au.drawableToBitmap(getResources().getDrawable(R.drawable.rectangle_green)));
                    else
                        file.setButton(au.drawableToBitmap(getResources().getDrawable(R.drawable.rectangle_blue)));//button file image 

                    files.add(file);
                    filterdfiles.add(file);
                }
                Collections.sort(files, new Comparator<TorvetorFile>() {
                    public int compare(TorvetorFile o1, TorvetorFile o2) {
                        return new Date(o1.getDate()).compareTo(new Date(o2.getDate()));
                    }
                });
                Collections.reverse(files);

                Collections.sort(filterdfiles, new Comparator<TorvetorFile>() {
                    public int compare(TorvetorFile o1, TorvetorFile o2) {
                        return new Date(o1.getDate()).compareTo(new Date(o2.getDate()));
                    }
                });
                Collections.reverse(filterdfiles);
            } else {
                viewFlipper.setDisplayedChild(2);
                View v = viewFlipper.getChildAt(2);
                TextView nofiles2 = (TextView) v.findViewById(R.id.no_files_text2);
                TextView nofiles3 = (TextView) v.findViewById(R.id.no_files_text3);

                nofiles2.setText(getString(R.string.go_share));
                Drawable d = getResources().getDrawable(R.drawable.upload_text);
                d.setBounds(0, 0, nofiles3.getLineHeight(), nofiles3.getLineHeight());
                nofiles3.setCompoundDrawables(null, null, d, null);
            }
            gridView.invalidateViews();
            gridView.invalidate();

            AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(getMenuAdapter(files));
            alphaInAnimationAdapter.setAbsListView(gridView);
            assert alphaInAnimationAdapter.getViewAnimator() != null;
            gridView.setAdapter(alphaInAnimationAdapter);
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView absListView, int i) {
                }

                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    boolean enable = false;
                    if (gridView != null && gridView.getChildCount() > 0) {
                        boolean firstItemVisible = gridView.getFirstVisiblePosition() == 0;
                        boolean topOfFirstItemVisible = gridView.getChildAt(0).getTop() == 0;
                        enable = firstItemVisible && topOfFirstItemVisible;
                    }
                    swipeLayout.setEnabled(enable);
                    if (gridView.getChildCount() == 0)
                        swipeLayout.setEnabled(true);
                }
            });
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dropDeletedFiles();
                    JSONObject j = new JSONObject();
                    try {
                        j.put("filename", filterdfiles.get(position).getName());
                        j.put("filedate", filterdfiles.get(position).getDate());
                        j.put("fileexpdate", filterdfiles.get(position).getExpDate());
                        j.put("fileId", filterdfiles.get(position).getFileId());
                        j.put("count", filterdfiles.get(position).getCount());
                        j.put("public", filterdfiles.get(position).getPublic());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    AsyncTask<String, String, String> task = new AsyncCallWS(getActivity(), "GET", SharedFilesFragment.this, 100);
                    if (filterdfiles.get(position).getPublic())
                        task.execute("/dashboard/share-history2/" + filterdfiles.get(position).getFileId() + "/0", null, String.valueOf(position), j.toString());
                    else
                        task.execute("/dashboard/share-history/" + filterdfiles.get(position).getFileId(), null, String.valueOf(position), j.toString());
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The cache only gives a quick first picture: a fresh fetch always follows, and it redraws
        // through editView only if its body differs from the cache.
        new silentWS().execute(GlobalConstants.SHARED_ITEMS2_URL);
    }

    /**
     * Turns each file into one row map for the grid's adapter, keeping the order of the list
     * passed in, and stores the new adapter in simperAdapter.
     */
    private SimpleAdapter getMenuAdapter(List<TorvetorFile> files) {
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();
        for (int j = 0; j < files.size(); j++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("parentName", null);
            map.put("itemImage", files.get(j).getImage());
            map.put("itemText", files.get(j).getName());
            map.put("itemType", files.get(j).getType());
            if (!files.get(j).getDelete()) {
                Date d5 = AppUtils.GetGMTdatetimeAsDate();
                // Time left is the expiry time minus the current GMT time in milliseconds, split
                // into whole days plus the hours and minutes left over. For example, 90,061,000 ms
                // gives 1 day, 25 % 24 = 1 hour and 1501 % 60 = 1 minute, shown as "1d 1h 1m".
                // Java division truncates toward zero, so a past expiry shows negative parts, such
                // as "-1d -1h -1m".
                long diff = files.get(j).getExpDate() - d5.getTime();
                long diffMinutes = diff / (60 * 1000) % 60;
                long diffHours = diff / (60 * 60 * 1000) % 24;
                long diffDays = diff / (24 * 60 * 60 * 1000);
                map.put("itemDate", diffDays + "d " + diffHours + "h " + diffMinutes + "m");
            } else
                map.put("itemDate", "");
            map.put("itemButton", files.get(j).getButton());
            map.put("itemId", files.get(j).getFileId());
            map.put("forwardable", files.get(j).getForwardeable());
            map.put("itemExpDate", files.get(j).getExpDate());
            map.put("Viewed", false);
            map.put("isPublic", files.get(j).getPublic());
            map.put("urlId", files.get(j).getUrlId());
            data.add(map);
        }
        // The itemId key is what dropDeletedFiles compares with each file's id to match rows to
        // filterdfiles.
        simperAdapter = new ExtendedSimpleAdapter(getActivity(), data, R.layout.grid_object, new String[]{"itemImage", "itemText", "itemType", "itemDate", "itemButton", "itemId", "parentName", "forwardable", "itemExpDate", "Viewed", "isPublic", "urlId"}, new int[]{R.id.grid_object_pic, R.id.grid_object_name, R.id.grid_object_button_Text, R.id.grid_object_date, R.id.grid_object_button}, null, false);

        // The search box is looked up through the activity because this can run before the view
        // created here is attached.
        EditText inputSearch = (EditText) getActivity().findViewById(R.id.dashboard_search_edit);
        // Any search text still in the box is applied again to both the new adapter and
        // filterdfiles, so a redraw does not drop the current search.
        if (inputSearch.getText().toString().length() != 0) {
            simperAdapter.getFilter().filter(inputSearch.getText().toString());
            getFilter().filter(inputSearch.getText().toString());
        }
        return simperAdapter;
    }

    @Override
    public void onRefresh() {
        // The fresh reply redraws the grid only if it differs from the cache.
        new silentWS().execute(GlobalConstants.SHARED_ITEMS2_URL);
        // Refresh will be done with silentWs
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Stop animation (This will be after 5 seconds)
                swipeLayout.setRefreshing(false);
            }
        }, 5000);
    }

    /**
     * A card deleted from its menu leaves only the grid's list; its file leaves filterdfiles here,
     * before a tap reads it, so that filterdfiles and the grid match by position again.
     */
    private void dropDeletedFiles() {
        // Assumes the adapter's rows are the files of filterdfiles in the same order, with some
        // missing. With ids A, B, C against rows A, C: A matches, B differs from C and is removed,
        // the index steps back, and C then matches the C row. Files beyond the last row are
        // removed once i reaches the adapter's count.
        for (int i = 0; i < filterdfiles.size(); i++)
            if (i == simperAdapter.getCount() || !filterdfiles.get(i).getFileId().equals(((Map<?, ?>) simperAdapter.getItem(i)).get("itemId")))
                filterdfiles.remove(i--);
    }

    @SuppressLint("DefaultLocale")
    public Filter getFilter() {
        return new Filter() {
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                // An empty query publishes the files list itself, not a copy, so afterwards
                // filterdfiles and files are the same list object. Removals in dropDeletedFiles
                // then also take files out of files.
                if (charSequence == null || charSequence.length() == 0) {
                    results.values = files;
                    results.count = files.size();
                } else {
                    List<TorvetorFile> filterResultsData = new ArrayList<>();
                    for (TorvetorFile data : files)
                    {
                        // Matching is a case-insensitive substring test on the name, using the
                        // default locale's lowercasing.
                        if (data.getName().toString().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            filterResultsData.add(data);
                        }
                    }
                    results.values = filterResultsData;
                    results.count = filterResultsData.size();
                }
                return results;
            }

            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                filterdfiles = (List<TorvetorFile>) filterResults.values;
            }
        };
    }

    /**
     * Fetches a list on a background thread without showing the loading page. It then redraws
     * through editView only if the body differs from the cached shared_data, and caches the body.
     */
    private class silentWS extends AsyncTask<String, Void, String> {
        String response;
        HttpResponse res;

        protected String doInBackground(String... params) {
            try {
                // The path given is appended to the server address from the app's string
                // resources.
                res = au.GetRequest(getResources().getString(R.string.server) + params[0].toString(), getActivity());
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

            // Any exception above leaves response null, and the offline message follows in
            // onPostExecute.
            return response;
        }

        protected void onPostExecute(String result) {
            try {
                // response stays null when the request or reading its body threw, which is
                // treated as being offline.
                if (response == null)
                    MessageHandler.getInstance(getActivity()).showLongToastMessage(getActivity().getString(R.string.you_are_offline));
                else {
                    // An unchanged reply skips the redraw, so a pull or resume that brings nothing
                    // new keeps the grid, its scroll position and the current search as they are.
                    if (!response.equals(prefs.getString("shared_data", null)))
                        editView(response);
                    // Any non-null body is cached here, whether or not it is a JSON array.
                    editor.putString("shared_data", response);
                    editor.commit();
                }
            } catch (Exception e) {
            }
        }
    }
}
