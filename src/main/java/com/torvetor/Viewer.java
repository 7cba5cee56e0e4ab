/*
 * Shows a file that a server streams page by page over a Socket.IO connection, as bitmaps in a
 * swipeable ViewPager with blur overlays, a translucent action bar and share, reply, delete and
 * follow controls. onCreate parses the file's JSON extra into fields, builds the pager and
 * buttons, and connects last. Server events then set the page count, image size, blur state,
 * forwarding flag and remaining time. Each decoded "mobile-stream" image is appended to bitmaplist
 * and triggers the request for the next index. Socket callbacks post UI work with runOnUiThread,
 * and every exit goes through exitViewer, which disconnects before finishing.
 */
package com.torvetor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvetor.Controllers.DataManager;
import com.torvetor.Controllers.MessageHandler;
import com.torvetor.Controllers.NetworkAccess;
import com.torvetor.Controllers.ProgressWheel;
import com.torvetor.Controllers.TouchImageView;
import com.torvetor.Controllers.ViewUtils;
import com.torvetor.Dchat.ChatActivity;
import com.torvetor.UI.BlurView;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AppUtils;
import com.easyandroidanimations.library.FadeInAnimation;
import com.easyandroidanimations.library.FadeOutAnimation;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all viewer state in fields that the UI thread, the socket callback thread and the
 * connectivity timer all read and write. Page views are found again by tag, so an image that
 * arrives after its page view was created can still be placed into it.
 */
public class Viewer extends ActionBarActivity {
    /**
     * Each page view is tagged with this prefix plus its position, for example position 3 gets
     * prefix + "3". instantiateItem sets the tag and getPagerView looks it up, so both must build
     * it the same way.
     */
    public static final String PAGER_ITEM_TAG_PREFIX = "TorvetorViewerPagerView";
    public static final float VIEWER_OVERLAY_TRANSPARENCY = 0.75f;

    /**
     * Compile-time switch; while it is false, onCreate keeps the default action bar title instead
     * of putting the sender's name there.
     */
    private static final boolean SHOW_SENDER_NAME_ON_TITLE = false;

    AppUtils appUtils = AppUtils.getInstance();
    /**
     * Read from the "fileId" key of the intent's JSON. It is used for the delete path, the
     * recipient picker and the reply extras.
     */
    String fileId;
    View viewerArea;
    View viewerOverlay;
    View pagingOverlay;
    private ActionBar mActionBar;
    ImageView share_overlay, delete_overlay ;
    /**
     * senderMailOrFacebookId decides in onActivityResult whether the reply recipient is passed as
     * an email recipient or as a username recipient.
     */
    String senderName, senderMailOrFacebookId;
    ImageView reply_overlay;

    //paging buttons
    ImageView left_arrow_pageing, right_arrow_pageing;
    TextView text_pageing;

    Bitmap receivedBitmap;
    ViewPager mViewPager;
    /**
     * Filled by the "size" event and passed to the image decoder, so for correct decoding the size
     * must arrive before any "mobile-stream" image.
     */
    int size_w, size_h;
    /**
     * Created in onCreate before any listener can use it, and disconnected only in exitViewer.
     */
    SocketIO socket;

    /**
     * Request code for the image chooser started by openShare; onActivityResult acts only on this
     * code.
     */
    private static final int SELECT_PICTURE = 0;
    /**
     * forward and Public drive the share button's visibility and icon. forward can later change
     * through the "ForwardingStatus" event, while Public is fixed at parse time.
     */
    boolean forward, Public;
    /**
     * url is the socket address from the "url" extra; url2 is the link sent out when sharing, read
     * from the "u2" JSON key.
     */
    String url2, url, tmp;
    /**
     * True when the JSON has no senderUserId or the sender is the logged-in user. It hides the
     * follow menu item and turns reply and replyDchat into no-ops.
     */
    private boolean fileOwnedByCurrentLoggedUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView or the framework throws. The overlay mode
        // lets the pager draw underneath the half-transparent action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_viewer);
        // Set early because click listeners, socket callbacks and the timer use mActivity as their
        // context.
        mActivity = this;
        // FLAG_SECURE stops screenshots and screen recording of the viewed pages, and keeps the
        // window off non-secure displays.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        socket = new SocketIO();
        url = getIntent().getStringExtra("url");
        String fileJson = getIntent().getStringExtra("obj");
        try {
            JSONObject jsonObj = new JSONObject(fileJson);
            fileName = jsonObj.getString("name");
            fileId = jsonObj.getString("fileId");
            // Reset before the optional key is read, so a JSON object without "senderUserId"
            // leaves it null and marks the file as owned by the current user.
            senderUserId = null;
            if(jsonObj.has("senderUserId")) {
                senderUserId = jsonObj.getString("senderUserId");

                // check if send is actually the receiver - meaning a uer from the shared list opened this file
                if (senderUserId.equals(UserSession.getInstance().userId)) {
                    // When the current user is also the sender, pages start unblurred and later
                    // "blurViewerState" events are ignored for them.
                    senderIsReceiver = true;
                    isBlur = false;
                }
            }
            // For example, senderUserId null gives true, and a senderUserId different from the
            // session's userId gives false.
            fileOwnedByCurrentLoggedUser = (senderUserId == null || UserSession.getInstance().userId.equals(senderUserId))? true : false;
            // Optional key; when absent, isFollowing keeps its default of false.
            if (jsonObj.has("isFollowing"))
                isFollowing = jsonObj.getBoolean("isFollowing");
            senderMailOrFacebookId = jsonObj.getString("senderMailOrFacebookId");
            senderName = jsonObj.getString("senderName");
            forward = jsonObj.getBoolean("forward");
            Public = jsonObj.getBoolean("public");
            // expdate is created with the field declaration, so only its millisecond value is
            // replaced here.
            expdate.setTime(jsonObj.getLong("expdate"));
            type = jsonObj.getString("type");
            url2 = jsonObj.getString("u2");

        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse failure an error is shown and the activity is asked to finish, but
            // onCreate still runs to the end, so any field not yet parsed keeps its default.
            MessageHandler.getInstance(this).putSimpleErrorMsgAndFinish(getResources().getString(R.string.error_opening_file));
        }

        // actionbar setup for title display and back button
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        ColorDrawable actionbarColor = new ColorDrawable(getResources().getColor(R.color.actionBarColor));
        // An alpha of 128 out of 255 makes the action bar roughly half transparent over the pages.
        actionbarColor.setAlpha(128);
        mActionBar.setBackgroundDrawable(actionbarColor);
        if (SHOW_SENDER_NAME_ON_TITLE)
            mActionBar.setTitle(senderName);

        //find all layouts and buttons:
        viewerArea = findViewById(R.id.viewer_area);

        //viewer overlay layouts and buttons
        viewerOverlay = findViewById(R.id.viewer_overlay);
        share_overlay = (ImageView) findViewById(R.id.share_overlay);
        reply_overlay = (ImageView) findViewById(R.id.reply_overlay);
        delete_overlay=(ImageView)findViewById(R.id.delete_overlay);
        pagingOverlay = findViewById(R.id.pageing_lay);

        left_arrow_pageing = (ImageView) findViewById(R.id.left_arrow_pageing);
        text_pageing = (TextView) findViewById(R.id.text_pageing);
        right_arrow_pageing = (ImageView) findViewById(R.id.right_arrow_pageing);

        //set viewer pager
        mViewPager = (ViewPager) findViewById(R.id.viewer_pager);
        // Built with the default TotalPages of 1, so one page with a progress wheel is shown until
        // the "totalPages" event rebuilds the adapter.
        mViewerPagerAdapter = new ViewerPagerAdapter(mActivity, TotalPages);
        mViewPager.setAdapter(mViewerPagerAdapter);

        //set pager listener
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Order matters: buttons and text are refreshed first, then the page being left
                // has its blur reset, and only then is lastPage moved. For example, a swipe from 0
                // to 1 shows "2 / N", resets the blur on page 0 and sets lastPage to 1.
                setPagingOverlayButtonsVisivility();
                updatePagingText(position + 1);
                Log.d("Viewer", "resetBlurView(lastPage): " + lastPage);
                resetBlurView(lastPage);
                lastPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        // share button
        share_overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        // show/hide share button according to flags.
        if (!forward && !Public)
            share_overlay.setVisibility(View.INVISIBLE);


        // set icon according to whether it's shared publicly or forwarded to certain users
        if (Public) {
            share_overlay.setImageResource(R.drawable.public_share_icon);
        }

        // A user who is both sender and receiver has nobody to reply to, so the reply button is
        // hidden.
        if (senderIsReceiver)
            reply_overlay.setVisibility(View.INVISIBLE);

        reply_overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyDchat();
            }
        });

        delete_overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });

        // set onClick listeners for arrows in viewer layout
        left_arrow_pageing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousPage();
            }

        });

        right_arrow_pageing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });


        // Final pass over the share button, which also sets the forward icon when the file is not
        // public.
        setPublicForwardLayout();
        // The list must exist before the socket connects, because receiveImage appends to it from
        // the socket thread.
        bitmaplist = new ArrayList<>();
        // Connecting comes last, so every view and listener the socket events touch already
        // exists.
        connectWebSocket2(url);
    }

    /**
     * Shows both arrows and the paging bar, then hides what does not apply. With TotalPages 1
     * everything is hidden. With 3 pages, page index 0 hides only the left arrow and index 2 hides
     * only the right arrow. A page that is both first and last only happens with one page, which
     * returns early.
     */
    protected void setPagingOverlayButtonsVisivility() {
        // default visibility
        left_arrow_pageing.setVisibility(View.VISIBLE);
        right_arrow_pageing.setVisibility(View.VISIBLE);
        pagingOverlay.setVisibility(View.VISIBLE);

        // if total pages is 1, then hide paging overlay and buttons
        if (TotalPages == 1) {
            left_arrow_pageing.setVisibility(View.INVISIBLE);
            right_arrow_pageing.setVisibility(View.INVISIBLE);
            pagingOverlay.setVisibility(View.INVISIBLE);
            return;
        }

        // hide paging buttons according to position.
        int currentPageIndex = getCurrentPageIndex();

        if (currentPageIndex == 0)
            left_arrow_pageing.setVisibility(View.INVISIBLE);
        else if (currentPageIndex + 1 == TotalPages)
            right_arrow_pageing.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides or shows the system UI through DataManager, the action bar and the overlay buttons
     * together. It records the result in screenElementsHidden, which the blur event reads to bring
     * the controls back.
     */
    protected void hideScreenElements(boolean hide) {
        DataManager.getInstance(this).hideSystemUI(hide);

        if (hide) {
            mActionBar.hide();
            new FadeOutAnimation(viewerOverlay).animate();
        } else {
            mActionBar.show();
            new FadeInAnimation(viewerOverlay).animate();
        }

        screenElementsHidden = hide;
    }

    /**
     * Swaps one page view between the progress wheel and the image. GONE removes the hidden one
     * from layout rather than just making it invisible.
     */
    private void setProgressInView(boolean showProgress, View v) {
        ProgressWheel progressWheel = (ProgressWheel) v.findViewById(R.id.viewer_progress_wheel);
        TouchImageView viewerImage = (TouchImageView) v.findViewById(R.id.viewer_image);
        if (showProgress) {
            progressWheel.setVisibility(View.VISIBLE);
            viewerImage.setVisibility(View.GONE);
        } else {
            progressWheel.setVisibility(View.GONE);
            viewerImage.setVisibility(View.VISIBLE);
        }
        v.invalidate();
    }

    /**
     * Asks the server for one page by index; the answer comes back as a "mobile-stream" event.
     */
    private void getImageFromServer(int imageIndex) {
        socket.emit("getFile", imageIndex);
    }

    // received image from server (called from socket event)
    private void receiveImage(Bitmap receivedBitmap) {
        bitmaplist.add(receivedBitmap);
        // Captured as final before posting, so the runnable uses this image's index even if
        // another image is appended first.
        final int currentImageIndex = bitmaplist.size() - 1;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showImageInViewIfPossible(currentImageIndex);

                setPagingOverlayButtonsVisivility();

                // Requests run one after another: each arrival asks for the next index until the
                // list holds TotalPages bitmaps.
                if (bitmaplist.size() < TotalPages) {
                    getImageFromServer(bitmaplist.size());
                }
            }
        });
    }

    /**
     * Only pages that the pager has instantiated have a view. If there is no view, the bitmap
     * stays in bitmaplist and populatePagerView shows it when the page is created. For the page
     * currently shown, the overlay is toggled as if the image had been tapped.
     */
    private void showImageInViewIfPossible(int position) {
        // if view is created and visible on screen, set the image and blur
        View view = getPagerView(position);
        if (view != null) {
            showImageInView(view, position);
            if (position == getCurrentPageIndex()) {
                switchOverlayVisibility();
            }
        }
    }

    private int getCurrentPageIndex() {
        return mViewPager.getCurrentItem();
    }

    /**
     * Replaces the adapter so getCount reflects the new TotalPages. setAdapter rebuilds the page
     * views from position 0, and populatePagerView fills any bitmaps already received.
     */
    private void receiveTotalPages() {
        mViewerPagerAdapter = new ViewerPagerAdapter(mActivity, TotalPages);
        mViewPager.setAdapter(mViewerPagerAdapter);

        updatePagingText(1);
    }


    //show the image in view by position.
    private void showImageInView(View v, int position) {
        //set image
        TouchImageView viewerImage = (TouchImageView) v.findViewById(R.id.viewer_image);
        viewerImage.setImageBitmap(bitmaplist.get(position));

        // hide progress
        setProgressInView(false, v);

        // Tapping the image toggles the overlay controls through switchOverlayVisibility.
        setViewOnTouchFunctionallity(viewerImage);

        // set the blur overlay image
        BlurView blurView = (BlurView) v.findViewById(R.id.viewer_blur_overlay);
        // The blur overlay gets the same bitmap; whether it is visible is decided separately by
        // setBlurInView.
        blurView.setOverlay(this, bitmaplist.get(position));
    }

    // open next page
    protected void nextPage() {
        // With a single page there is nowhere to move, so the arrow click does nothing.
        if (TotalPages > 1) {
            ViewUtils.PagerMoveNext(mViewPager);
        }
    }

    // open previous page
    protected void previousPage() {
        if (TotalPages > 1) {
            ViewUtils.PagerMovePrevious(mViewPager);
        }
    }

    /**
     * Sends an HTTP DELETE in the background to the server base string plus params[0], passing
     * params[1] through to DeleteRequest. Any listed exception is only printed, leaving response
     * null, and the caller never reads the result.
     */
    private class silentWS extends AsyncTask<String, Void, String> {

        HttpResponse res;
        String response;

        @Override
        protected String doInBackground(String... params) {
            try {
                res = appUtils.DeleteRequest(getApplicationContext().getResources().getString(R.string.server) + params[0].toString(), getApplicationContext(), params[1].toString());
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
            return response;
        }

    }

    /**
     * Asks for confirmation first. On yes it clears the cached "received_data" preference, fires
     * the delete in the background, returns to Dashboard and exits without waiting for the server.
     */
    protected void delete() {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle(getString(R.string.delete_file))
                .setMessage(getString(R.string.are_you_sure))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences settings = getApplicationContext().getSharedPreferences("com.torvetor", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.remove("received_data");
                        editor.commit();
                        // When the current user is the sender, the whole file is removed through
                        // "/file/<id>" tagged "shared"; otherwise only this user's share goes
                        // through "/share/remove/<id>" tagged "received".
                        String sharedOrReceived = senderIsReceiver ? "shared" : "received";
                        String s = senderIsReceiver ? "/file/" : "/share/remove/";
                        // Only the first two arguments are read by doInBackground; the trailing
                        // nulls are ignored.
                        new silentWS().execute(s + fileId, sharedOrReceived, null, null);
                        Intent i = new Intent(getApplicationContext(), Dashboard.class);
                        // CLEAR_TOP reuses an existing Dashboard and finishes activities above it
                        // instead of stacking a new one.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        // Exiting after starting Dashboard also disconnects the socket for this
                        // file.
                        exitViewer();

                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    // reply by picking an image to send back to the sender
    protected void reply() {
        if (!fileOwnedByCurrentLoggedUser) {
            replyFlag = true;
            isPublic = false;
            openShare();
        }
    }

    /**
     * Opens a chat with the sender. The flags are set first, just as in reply, and the call does
     * nothing for the file's own owner.
     */
    protected void replyDchat() {
        if (!fileOwnedByCurrentLoggedUser) {
            replyFlag = true;
            isPublic = false;

            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra("userid", senderUserId);

            startActivity(i);
        }
    }

    /**
     * A public file is shared as a text link through a chooser built from every ACTION_SEND text
     * target, minus those whose names contain the listed substrings. Facebook (but not Messenger)
     * is replaced by FBDialog, Pinterest by a view deep link, and every other target is pinned to
     * its package. A non-public file opens the recipient picker instead and closes the viewer.
     */
    protected void share() {
        if (Public) {
            // Create an Intent to share something
            final List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(sendIntent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo resolveInfo : resInfo) {
                    Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShare.setType("text/plain");
                    // Matching is by substring of the activity class name, or of the package name
                    // for the firefox check, so any app whose name contains one of these words is
                    // left out.
                    if (!resolveInfo.activityInfo.name.contains("bluetooth") &&
                            !resolveInfo.activityInfo.name.contains("docs") &&
                            !resolveInfo.activityInfo.name.contains("keep") &&
                            !resolveInfo.activityInfo.name.contains("nfc") &&
                            !resolveInfo.activityInfo.packageName.contains("firefox") &&
                            !resolveInfo.activityInfo.name.contains("gingersoftware") &&
                            !resolveInfo.activityInfo.name.contains("zxing")) {
                        targetedShare.putExtra(Intent.EXTRA_TEXT, getString(R.string.use_torvetor_or_download) + url2);
                        if (resolveInfo.activityInfo.name.contains("facebook") && !resolveInfo.activityInfo.name.contains("messenger")) {
                            Intent i = new Intent(this, FBDialog.class);
                            i.putExtra("link", url2);
                            targetedShareIntents.add(i);
                        } else if (resolveInfo.activityInfo.name.contains("pinterest")) {
                            String shareUrl = url2;

                            String mediaUrl = "https://media.example/images/invisible_infographic.png";
                            String description = getString(R.string.use_torvetor_or_download);

                            // shareUrl and mediaUrl go through urlEncode, so their own '&', '='
                            // and '?' characters do not split the deep link's query string.
                            String url = String.format("pinterest://www.pinterest.com/pin/create/link/?url=%s&media=%s&description=%s",
                                    urlEncode(shareUrl),
                                    urlEncode(mediaUrl),
                                    description);

                            Intent pinterestIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            targetedShareIntents.add(pinterestIntent);
                        } else {
                            targetedShare.putExtra(Intent.EXTRA_TEXT, getString(R.string.use_torvetor_or_download) + url2);
                            // setPackage makes each entry open only its own app instead of showing
                            // another chooser.
                            targetedShare.setPackage(resolveInfo.activityInfo.packageName.toLowerCase());
                            targetedShareIntents.add(targetedShare);
                        }
                    }
                }
                // The first collected intent becomes the chooser's main target, and the rest are
                // added as extra rows through EXTRA_INITIAL_INTENTS. When every target was left
                // out, no chooser opens.
                if (!targetedShareIntents.isEmpty()) {
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.share_with));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
                    startActivity(chooserIntent);
                }
            }
        } else {
            // Opening recipient picker
            AddRecipient(fileId, expdate, forward);
            exitViewer();
        }
    }

    /**
     * Sets the platform default SSL context on the socket library, then connects with a callback
     * that routes server events into this activity. The callback owns a timer that starts on
     * connect and is cancelled on error or disconnect.
     */
    private void connectWebSocket2(String url) {
        try {

            // SSLContext.getDefault can throw NoSuchAlgorithmException, which is caught at the end
            // of the method along with a malformed URL.
            SocketIO.setDefaultSSLSocketFactory(SSLContext.getDefault());
            socket.connect(url, new IOCallback() {
                // Each connection callback has its own Timer thread, which checks connectivity
                // while the file is open.
                Timer Timer_Task = new Timer();
                TimerTask Screen_Timer_Task = new TimerTask() {
                    @Override
                    public void run() {

                        // exitViewer finishes the activity, so the check is moved from the timer
                        // thread onto the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // while viewing the file, if lose connectivity, exit.
                                if (!AppUtils.isConnectedToInternet(mActivity))
                                    exitViewer();
                                Log.i("a", "timer");
                            }
                        });
                    }
                };

                @Override
                public void onMessage(JSONObject json, IOAcknowledge ack) {
                    try {
                        System.out.println("Server said:" + json.toString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onMessage(String data, IOAcknowledge ack) {
                    System.out.println("Server said: " + data);

                }

                @Override
                public void onError(SocketIOException socketIOException) {
                    System.out.println("an Error occured");
                    socketIOException.printStackTrace();
                    // A socket error ends the viewer and stops the connectivity timer.
                    finish();
                    Timer_Task.cancel();

                }

                @Override
                public void onDisconnect() {
                    System.out.println("Connection terminated.");
                    Timer_Task.cancel();
                }

                @Override
                public void onConnect() {
                    System.out.println("Connection established");
                    // The first check runs 20 seconds after connecting and then every 20 seconds.
                    Timer_Task.schedule(Screen_Timer_Task, 20000, 20000);

                }

                @Override
                public void on(String event, IOAcknowledge ack, final Object... args) {
                    System.out.println("Server triggered event '" + event + "'");
                    // The argument is a Boolean. It is ignored when the current user is the
                    // sender, so their pages stay clear. After updating all existing pages, the
                    // controls are shown again if they were hidden, because a blurred page cannot
                    // hide them.
                    if (event.equals("blurViewerState") && !senderIsReceiver) {
                        isBlur = (Boolean) args[0];
                        runOnUiThread(new Runnable() {
                            public void run() {
                                resetAllBlurViews();

                                if (screenElementsHidden)
                                    hideScreenElements(false);
                            }
                        });
                    }

                    if (event.equals("start")) {

                    }

                    if (event.equals("remainingTime")) {
                        // The argument is a millisecond count; a negative value closes the viewer.
                        // The timer menu item formats the same value.
                        remainingTime = new Date(Long.valueOf(args[0].toString()));
                        if (remainingTime.getTime() < 0) {
                            exitViewer();
                        }

                    }
                    if (event.equals("size")) {

                        try {
                            // Width and height come as JSON fields. A bad number is only printed,
                            // which leaves the previous size in place.
                            size_w = Integer.valueOf(((JSONObject) args[0]).get("width").toString());
                            size_h = Integer.valueOf(((JSONObject) args[0]).get("height").toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    if (event.equals("mobile-stream")) {

                        System.out.println("Image decode - started");
                        try {
                            // The encoded image, the size from the "size" event and the literal 1
                            // are passed to AppUtils.bytetofullimage.
                            receivedBitmap = appUtils.bytetofullimage(args[0].toString(), size_w, size_h, 1);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            if (mActivity != null && !mActivity.isFinishing()) {
                                MessageHandler.getInstance(mActivity).showShortToastMessage(mActivity.getString(R.string.error_opening_file));
                                exitViewer();
                            }
                            return;
                        }
                        System.out.println("Image decode - finished");

                        // Hands the bitmap to receiveImage, which stores it and asks for the next
                        // page.
                        receiveImage(receivedBitmap);

                    }
                    if (event.equals("streamEnd")) {

                    }
                    if (event.equals("totalPages")) {
                        // Parsed on the socket thread; the adapter rebuild that uses the new count
                        // is posted to the UI thread.
                        TotalPages = Integer.valueOf(args[0].toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                receiveTotalPages();
                            }
                        });

                    }

                    if (event.equals("ForwardingStatus")) {
                        // Changes only forward; setPublicForwardLayout then updates the share
                        // button's visibility and icon on the UI thread.
                        forward = (Boolean) args[0];
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setPublicForwardLayout();
                            }
                        });

                    }

                    if (event.equals("premissionRemoved")) {
                        // The "premissionRemoved" event closes the viewer at once.
                        exitViewer();
                    }

                }
            });
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Shows a one-based page number over the total, for example "2 / 5" on page index 1 of 5.
     */
    protected void updatePagingText(int currentPage) {
        text_pageing.setVisibility(View.VISIBLE);
        text_pageing.setText(currentPage + " / " + TotalPages);
    }

    /**
     * isPublic and replyFlag are set by reply and replyDchat; nothing in this class reads them.
     */
    boolean isPublic = false;
    String type;
    boolean replyFlag = false;
    /**
     * remainingTime stays null until the first "remainingTime" event, and the timer menu item
     * checks for that. expdate is created here so onCreate can set its time.
     */
    Date remainingTime, expdate = new Date();

    /**
     * The index in this list is the page index, filled in arrival order by receiveImage.
     */
    ArrayList<Bitmap> bitmaplist;
    /**
     * TotalPages starts at 1 until the server sends the real count; lastPage is the previously
     * selected page, whose blur is reset on every page change.
     */
    int totalHeight, totalWidth, TotalPages = 1, lastPage = 0;
    private boolean senderIsReceiver = false;
    private boolean isFollowing = false;

    /**
     * Pages start blurred until a "blurViewerState" event or the sender-is-receiver check turns
     * blur off.
     */
    boolean isBlur = true;
    String senderUserId;

    int tilty, tilty2;
    Bitmap mainImageScaled, imageBitmap = null, tmpBitmap;
    Uri tempUri;
    /**
     * Mirrors the last call to hideScreenElements, so the blur event knows whether the controls
     * need to be shown again.
     */
    boolean screenElementsHidden = false;

    String fileName;
    protected Activity mActivity;

    ViewerPagerAdapter mViewerPagerAdapter;

    /**
     * Inflates one page view per position and tags it for lookup by getPagerView. Returning
     * POSITION_NONE makes the pager rebuild every page view whenever the adapter reports a data
     * change.
     */
    class ViewerPagerAdapter extends PagerAdapter {
        Context mContext;
        LayoutInflater mLayoutInflater;
        int numberOfItems;

        public ViewerPagerAdapter(Context context, int numberOfItems) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.numberOfItems = numberOfItems;
        }

        @Override
        public int getCount() {
            return numberOfItems;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The cast requires the page layout's root to be a RelativeLayout; destroyItem makes
            // the same cast.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.fragment_viewer_image, container, false);
            itemView.setTag(PAGER_ITEM_TAG_PREFIX + String.valueOf(position));

            // The view is attached before it is populated, because populatePagerView finds pages
            // through mViewPager.findViewWithTag, which only sees attached views.
            container.addView(itemView);

            populatePagerView(itemView, position);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * If the bitmap for this position is not loaded yet, including a null list or a null entry,
     * the progress wheel is shown; otherwise the image is placed through the tag lookup. Blur is
     * applied in both cases.
     */
    public void populatePagerView(View itemView, int position) {
        //set image or show progress
        if (bitmaplist == null || bitmaplist.size() <= position || bitmaplist.get(position) == null) {
            setProgressInView(true, itemView);
        } else {
            //set image according to image:
            showImageInViewIfPossible(position);
        }

        // show or hide blur according to isBlur
        setBlurInView(itemView);
    }

    /**
     * Shows or removes the blur overlay according to the shared isBlur flag, then calls
     * triggerTouchEvent on it and redraws the page.
     */
    private void setBlurInView(View itemView) {
        BlurView blurView = (BlurView) itemView.findViewById(R.id.viewer_blur_overlay);

        if (isBlur) {
            blurView.setVisibility(View.VISIBLE);
        } else {
            blurView.setVisibility(View.GONE);
        }

        blurView.triggerTouchEvent();

        itemView.invalidate();
    }

    /**
     * Returns null for any page the pager has not instantiated or has already destroyed.
     */
    public View getPagerView(int position) {
        return mViewPager.findViewWithTag(PAGER_ITEM_TAG_PREFIX + String.valueOf(position));
    }

    /**
     * Walks every adapter position; positions without a live view are skipped inside
     * resetBlurView.
     */
    private void resetAllBlurViews() {
        // refresh the blur state of every page view that exists
        for (int i = 0; i < mViewPager.getAdapter().getCount(); i++) {
            resetBlurView(i);
        }
    }

    private void resetBlurView(int i) {
        View view = getPagerView(i);
        if (view != null) {
            setBlurInView(view);
        }
    }


    /**
     * A tap on the page image toggles the overlay controls.
     */
    protected void setViewOnTouchFunctionallity(View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchOverlayVisibility();
            }
        });
    }

    // show or hide the overlay (drawable), according to the visibility of the overlay
    protected void switchOverlayVisibility() {
        if (viewerOverlay.getVisibility() == View.VISIBLE && !isBlur)
            hideScreenElements(true);
        else
            hideScreenElements(false);
    }

    /**
     * Unlike the check in onCreate, this can also make the button visible again, which the
     * "ForwardingStatus" event needs. The icon is the public icon when Public is set and the
     * forward icon otherwise.
     */
    private void setPublicForwardLayout() {
        // show/hide share button according to flags.
        if (!forward && !Public)
            share_overlay.setVisibility(View.INVISIBLE);
        if (forward || Public)
            share_overlay.setVisibility(View.VISIBLE);

        // set icon according to whether it's shared publicly or forwarded to certain users
        if (Public)
            share_overlay.setImageResource(R.drawable.public_share_icon);
        else
            share_overlay.setImageResource(R.drawable.forward);

    }


    // lifecycle methods
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    /**
     * Runs after onCreate has parsed the JSON. The follow item is shown only for files owned by
     * someone else, and its icon starts as "on" when isFollowing is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.viewer, menu);

        if (!fileOwnedByCurrentLoggedUser)
            menu.findItem(R.id.action_bar_public_viewer_follow).setVisible(true);
        else
            menu.findItem(R.id.action_bar_public_viewer_follow).setVisible(false);

        if (isFollowing)
            menu.findItem(R.id.action_bar_public_viewer_follow).setIcon(R.drawable.following_on_icon);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Home behaves like back, so it also follows onBackPressed's return-to-Dashboard rule.
            case android.R.id.home:
                onBackPressed();
                handled = super.onOptionsItemSelected(item);
                break;

            case R.id.action_bar_public_viewer_follow:
                // The icon and isFollowing change only in a successful response, so a failed
                // request leaves the menu unchanged and shows the error text as a toast.
                if (!fileOwnedByCurrentLoggedUser) {
                    if (isFollowing) {
                        NetworkAccess.getInstance(this).unfollowUser(senderUserId, new NetworkAccess.NetworkAccessCallback_StringResponse() {
                            @Override
                            public void onResponse(String response) {
                                item.setIcon(R.drawable.following_off_icon);
                                isFollowing = false;

                                MessageHandler.getInstance(mActivity).showShortToastMessage(getString(R.string.unfollowing_request_successful, senderName));
                            }

                            @Override
                            public void onErrorResponse(String error) {
                                MessageHandler.getInstance(mActivity).showShortToastMessage(error);
                            }
                        });
                    } else {
                        NetworkAccess.getInstance(this).followUser(senderUserId, new NetworkAccess.NetworkAccessCallback_StringResponse() {
                            @Override
                            public void onResponse(String response) {
                                item.setIcon(R.drawable.following_on_icon);
                                isFollowing = true;

                                MessageHandler.getInstance(mActivity).showShortToastMessage(getString(R.string.following_request_successful, senderName));
                            }

                            @Override
                            public void onErrorResponse(String error) {
                                MessageHandler.getInstance(mActivity).showShortToastMessage(error);
                            }
                        });
                    }
                }
                break;

            case R.id.action_bar_public_viewer_timer:
                // The remaining milliseconds are split into whole days, hours and minutes. For
                // example, 90,061,000 ms is shown as 1 days, 1 hours, 1 minutes.
                if (remainingTime != null) {
                    long left = remainingTime.getTime();
                    MessageHandler.getInstance(this).showLongToastMessage(
                            (left / 86400000) + " "  + getString(R.string.days) + ", " +
                                    (left / 3600000 % 24) + " " + getString(R.string.hours) + ", " +
                                    (left / 60000 % 60) + " " + getString(R.string.minutes));
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * open new intent to select an image (from camera/ gallery)
     */
    private Intent chooserIntent = null;

    /**
     * Builds the chooser only on first use, then waits for the result under SELECT_PICTURE.
     */
    public void openShare() {
        if (chooserIntent == null)
            prepareChooserIntent();
        startActivityForResult(chooserIntent, SELECT_PICTURE);
    }

    /**
     * The chooser's main target is a gallery image pick, and image capture is added as an extra
     * choice. A specific camera package is used when installed. A temp output file is attached
     * only when some activity can handle the capture.
     */
    private void prepareChooserIntent() {
        //Select image from gallery
        Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        Intent takePhotoIntent = new Intent();

        if (AppUtils.isPackageExists("com.google.android.camera", getApplicationContext())) {
            takePhotoIntent.setPackage("com.google.android.camera");
            takePhotoIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            takePhotoIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        }

        // If no camera app resolves, the capture intent is still added to the chooser, just
        // without EXTRA_OUTPUT.
        if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File file = null;
            try {
                file = DataManager.getInstance(this).getTempFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (file != null) {
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(file));
            }
        }

        // Create a chooser from the Intent.
        String pickTitle = getString(R.string.complete_action_with);
        chooserIntent = Intent.createChooser(pickIntent, pickTitle);
        // Add the additional Intents to the chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent mData) {
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
            Intent i = new Intent(this, Dashboard.class);
            // The result intent can be null, for example when a camera wrote straight to the
            // EXTRA_OUTPUT file, so no data URI is set then.
            if (mData != null)
                i.setData(mData.getData());
            i.putExtra("replyFromViewer", true);
            if (fileId != null)
                i.putExtra("fileId", fileId);
            JSONObject t = new JSONObject();
            JSONArray t2 = new JSONArray();
            try {
                t.put("name", senderName);
                t.put("identifier", senderMailOrFacebookId);
                t2.put(t);
            } catch (Exception e) {
                // The array is built from plain strings; a failure here shows an internal error
                // and finishes.
                MessageHandler.getInstance(this).putSimpleErrorMsgAndFinish(getString(R.string.internal_error));
            }
            if (DataManager.isValidEmail(senderMailOrFacebookId)) {
                i.putExtra("emailrecipients", t2.toString());
                i.putExtra("emailflag", true);
            } else {
                i.putExtra("username_recipients", t2.toString());
                i.putExtra("username_flag", true);
            }

            startActivity(i);
            exitViewer();
        }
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
     * Form-encodes s as UTF-8, so spaces become '+' and reserved characters become percent
     * escapes.
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.wtf("", "UTF-8 should always be supported", e);
            return "";
        }
    }

    // sharing to other parties
    private void AddRecipient(String fileId, Date expdate, boolean forwardable) {
        Intent i = new Intent(this, ChooseRecipients.class);
        i.putExtra("addRecipients", true);

        UserSession.getInstance().refreshSharingProcess(fileId);
        UserSession.getInstance().setCurrentlySharingFileId(fileId, fileId);
        UserSession.getInstance().isForwardable = forwardable;

        // calculate the times (until expdate) in correct format
        Date currentDate = AppUtils.GetGMTdatetimeAsDate();
        long totalTime = expdate.getTime() - currentDate.getTime();

        UserSession.getInstance().days = (int) (totalTime / 86400000);
        UserSession.getInstance().hours = (int) (totalTime / 3600000 % 24);
        UserSession.getInstance().minutes = (int) (totalTime / 60000 % 60);

        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Only when the launching intent carries a "flag" extra does back return to Dashboard on
        // the chat page; in every case the viewer then exits.
        if (getIntent().hasExtra("flag")) {
            Intent i = new Intent(this, Dashboard.class);
            i.putExtra("page", Dashboard.DCHAT_INDEX);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        exitViewer();
    }

    /**
     * Every exit path calls this, so the socket is disconnected before the activity finishes
     * rather than left open.
     */
    private void exitViewer() {
        socket.disconnect();
        finish();
    }
}
