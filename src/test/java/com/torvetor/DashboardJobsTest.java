/*
 * Drives the signed-in Dashboard under Robolectric against the server. launch follows SplashScreen
 * to the screen it opens. settle and until advance the main looper in 50 ms steps so timers,
 * animations and callbacks run, and settle also draws the screen when one is given. Helpers such
 * as drawer, pull and upload act as a user or the app would, while feedRows and chatRows read what
 * the lists show. Each test sets up server state with call and upload first, then launches and
 * checks tabs, drawer rows, dialogs, started intents, and what the server holds afterwards. The
 * Media provider and a registered input stream supply the phone's picture list and its bytes.
 */
package com.torvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.MailTo;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.Session;
import com.parse.ParseInstallation;
import com.torvetor.Dchat.ChatActivity;
import com.torvetor.model.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in home screen: tabs, drawer, profile header, log out, public feed and chat threads. */
public class DashboardJobsTest extends AppTest {

    /**
     * Base64 text sent as the img field of image uploads and, once decoded, returned as the bytes
     * of the picked photo.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    /**
     * Application context, used for string resources, shared preferences and the content resolver.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The launcher as a user starts it, followed to the screen it opens. */
    private static Activity launch() throws Exception {
        // The splash screen starts with an empty intent. The screen it asks for is started with
        // that same intent, so any extras pass through.
        Activity splash = start(SplashScreen.class, new Intent());
        Intent next = shadowOf(splash).getNextStartedActivity();
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Runs the main looper's clock on, drawing the screen if given, as the display would (scrolls step there). */
    private static void settle(Activity screen, long millis) throws Exception {
        // The clock moves in 50 ms steps, so millis is rounded up to whole steps: 300 gives six.
        // Drawing the decor view lets scrolls and animations move on, and the short sleep leaves
        // time for background threads.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (screen != null) {
                View root = screen.getWindow().getDecorView();
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            Thread.sleep(5);
        }
    }

    /** Runs the app until the condition holds, or fails after ten seconds. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // Each try runs one 50 ms looper step and sleeps about 50 ms, so 200 tries take about ten
        // seconds. The assertion checks the condition once more at the end.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            settle(null, 50);
            Thread.sleep(45);
        }
        assertTrue("timed out", condition.call());
    }

    /** Opens the drawer with the home button and taps the row at the position (0 is the header). */
    private static void drawer(Dashboard d, int position) throws Exception {
        // The home item opens the drawer, and the 300 ms settle lets it open before the tap. The
        // row view comes from the adapter, so the click needs no row on screen.
        shadowOf(d).clickMenuItem(android.R.id.home);
        settle(d, 300);
        ListView list = (ListView) d.findViewById(R.id.list_slidermenu);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** An upload as the app sends it: an image when the name has a dot, else a text message. */
    private static String upload(String[] user, String name, boolean isPublic, String... recipients) throws Exception {
        // isPublic is sent as the text "true" or "false". A name with a dot goes as an image under
        // img, and any other name goes as message text under htmlVariable. Recipients are user
        // ids.
        JSONObject body = new JSONObject().put("fileName", name).put("isPublic", "" + isPublic)
                .put(name.contains(".") ? "img" : "htmlVariable", name.contains(".") ? PNG : name)
                .put("recipients", new JSONArray(List.of(recipients)));
        String file = call("POST", "/upload", body.toString(), user[0], user[1]);
        Thread.sleep(5); // distinct creation times
        return new JSONObject(file).getString("_id");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Walks the tree depth-first, parent before children, so get(0) on the result is the first
     * match in layout order.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
        return out;
    }

    private static ListView chatList(Dashboard d) {
        // Reads the list from the fragment's own view, so the fragment's view must already be
        // created.
        return (ListView) d.mChatThreadsFragment.getView().findViewById(R.id.chat_threads_list);
    }

    private static ListView feedList(Dashboard d) {
        return (ListView) d.mPublicFeedFragment.getView().findViewById(R.id.dashboard_list);
    }

    @Test
    public void theDashboardOpensOnTheChatTabWithItsDrawerAndSwipingSelectsTheTab() throws Exception {
        signedIn("Ann");
        Dashboard d = (Dashboard) launch();
        // Three tabs, with the chat tab at index 1 chosen at start. The drawer has the header plus
        // nine rows, and its checked row 1 matches the chat tab.
        assertEquals(3, d.mActionBar.getTabCount());
        assertEquals("Feed Chats Shared", d.mActionBar.getTabAt(0).getText() + " " + d.mActionBar.getTabAt(1).getText()
                + " " + d.mActionBar.getTabAt(2).getText());
        assertEquals(1, d.mActionBar.getSelectedNavigationIndex());
        assertEquals(1, d.mViewPager.getCurrentItem());
        assertEquals("Chats", d.mActionBar.getTitle());
        ListView drawer = (ListView) d.findViewById(R.id.list_slidermenu);
        assertEquals(1 + 9, drawer.getCount());
        assertEquals(1, drawer.getCheckedItemPosition());

        // Paging the pager moves the tab selection with it, and Dashboard.getTag follows the page
        // shown.
        d.mViewPager.setCurrentItem(0);
        assertEquals(0, d.mActionBar.getSelectedNavigationIndex());
        assertEquals(Dashboard.PUBLIC_FEED_TAG, Dashboard.getTag());
        d.mViewPager.setCurrentItem(2);
        assertEquals(2, d.mActionBar.getSelectedNavigationIndex());
        assertEquals(Dashboard.SHARED_FILES_TAG, Dashboard.getTag());
    }

    @Test
    public void theProfileHeaderShowsTheServersNameMailAndPicture() throws Exception {
        // Signing in keeps neither the user name nor the e-mail; the dashboard gets them.
        String[] me = newUser("Ann");
        // The session starts without a user name or e-mail, so the header must get them from the
        // server.
        UserSession.getInstance().startSession(me[0], me[1], "device", UserSession.LOGGEDIN_VIA_EMAIL, null, null, null);
        Dashboard d = (Dashboard) launch();
        // Waits for the dashboard's user-info call to fill the header before checking it.
        waitFor(() -> d.headerName.getText().length() > 0);
        assertEquals("Ann", d.headerName.getText().toString());
        assertEquals(me[2] + "@example.com", d.headerEmail.getText().toString());
        // The picture path is relative: Picasso gets the image only with the server put before it.
        until(() -> d.headerThumbnail.getDrawable().getClass().getName().equals("com.squareup.picasso.PicassoDrawable"));
        // No alert means no choose-user-name popup, because the server already holds a name.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(me[2], UserSession.getInstance().username);
        assertEquals(me[2] + "@example.com", UserSession.getInstance().userEmail);
    }

    /** A Facebook account: the server gives it no user name. */
    private static String[] facebookUser() throws Exception {
        // The tag and token are fresh per call. The returned array follows the newUser layout,
        // {userId, token, tag}, and the session starts with no user name.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String token = UUID.randomUUID().toString();
        String login = call("POST", "/auth/mobile", new JSONObject().put("loginType", "facebook").put("accessToken", "fb")
                .put("profileId", "fb" + tag).put("email", "fb" + tag + "@example.com").put("userToken", token)
                .put("deviceId", "device-" + tag).toString(), null, null);
        String[] user = {new JSONObject(login).getString("userId"), token, tag};
        UserSession.getInstance().startSession(user[0], user[1], "device-" + tag, UserSession.LOGGEDIN_VIA_FACEBOOK, null, null, null);
        return user;
    }

    @Test
    public void aUserWithoutAUserNameChoosesOneAndTheServerKeepsIt() throws Exception {
        String[] me = facebookUser();
        Dashboard d = (Dashboard) launch();
        // With no user name on the server, the dashboard asks for one in a popup.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.choose_user_name), shadowOf(popup).getTitle().toString());
        // The first EditText found in the popup's view tree is the name field.
        find(popup.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("ann" + me[2]);
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The popup closes only after the server accepts the name.
        waitFor(() -> !popup.isShowing());
        assertEquals("ann" + me[2], UserSession.getInstance().username);
        assertEquals("ann" + me[2], new JSONObject(call("GET", "/user", null, me[0], me[1])).getString("username"));
    }

    @Test
    public void aUserNameThatIsEmptyNotAlphanumericOrTakenIsRefusedAndThePopupStays() throws Exception {
        String[] other = newUser("Bob");
        String[] me = facebookUser();
        launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText field = find(popup.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        // An empty field is refused on the phone: the error is set at once and the popup stays.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.user_name_must_not_be_empty), field.getError().toString());
        field.setText("ann smith");
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.user_name_must_be_alphanumeric), field.getError().toString());
        field.setText(other[2]);
        // Clearing the earlier alphanumeric error lets the waitFor below see only the server's
        // answer for the taken name.
        field.setError(null);
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> field.getError() != null);
        assertEquals("This username is already taken", field.getError().toString());
        assertTrue(popup.isShowing());
        // A refused name is kept neither in the session nor on the server.
        assertNull(UserSession.getInstance().username);
        assertEquals("", new JSONObject(call("GET", "/user", null, me[0], me[1])).getString("username"));
    }

    @Test
    public void theDrawerOpensTheServersPagesWritesToContactAndTellsAFriend() throws Exception {
        signedIn("Ann");
        Dashboard d = (Dashboard) launch();
        // Each row is a drawer position, the server path it opens, and the heading that page
        // holds.
        String[][] pages = {{"3", "/faq", "FAQ"}, {"4", "/aboutus", "About us"}, {"5", "/terms-of-use", "Terms of use"},
                {"6", "/privacy-policy", "Privacy policy"}};
        for (String[] page : pages) {
            drawer(d, Integer.parseInt(page[0]));
            Intent next = shadowOf(d).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
            // WebViewActivity gets the full URL, server plus path, in the "flag" extra and loads
            // that same URL.
            String url = app.getString(R.string.server) + page[1];
            assertEquals(url, next.getStringExtra("flag"));
            WebViewActivity web = start(WebViewActivity.class, next);
            WebView view = find(web.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
            assertEquals(url, shadowOf(view).getLastLoadedUrl());
            assertTrue(call("GET", page[1], null, null, null).contains("<h1>" + page[2] + "</h1>"));
        }

        // Row 7 wraps a SENDTO mailto intent in a chooser. The address, subject and body come from
        // string resources.
        drawer(d, 7);
        Intent chooser = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.complete_action_with), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        MailTo mailTo = MailTo.parse(mail.getData().toString());
        assertEquals(app.getString(R.string.contact_us_email), mailTo.getTo());
        assertEquals(app.getString(R.string.contact_us_subject), mailTo.getSubject());
        assertEquals(app.getString(R.string.contact_us_body), mailTo.getBody());

        // Row 8 shares the download text as plain text.
        drawer(d, 8);
        Intent invite = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("text/plain", invite.getType());
        assertEquals(app.getString(R.string.download_torvetor_now), invite.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The phone's pictures, as the media store lists them: one PNG, beach.png. */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row whose _id 7 matches the last segment of the photo URI. Columns asked for but
            // missing get null. With a null projection every key is returned, in Map.of's order,
            // which is not fixed.
            Map<String, Object> row = Map.of("_id", 7L, "orientation", 0, OpenableColumns.DISPLAY_NAME, "beach.png");
            String[] columns = projection != null ? projection : row.keySet().toArray(new String[0]);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(values);
            return c;
        }

        /**
         * The provider is read-only: writes change nothing and return null or zero.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPrivatePickFromThePhoneGoesToTheRecipients() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Each open of the photo URI gets a new stream over the decoded bytes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo,
                () -> new ByteArrayInputStream(Base64.getDecoder().decode(PNG)));
        signedIn("Ann");
        Dashboard d = (Dashboard) launch();
        // false asks for a private pick. The picker's intent is answered with RESULT_OK and the
        // photo URI, and the dashboard then opens ChooseRecipients.
        d.PickFileFromPhoneContent(false);
        shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(ChooseRecipients.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quickShareShowsTheGallerySharesAPickedImagePubliclyAndTheFirstEntryReturnsToTheTabs() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://media/external/images/media/7"),
                () -> new ByteArrayInputStream(Base64.getDecoder().decode(PNG)));
        String[] me = signedIn("Ann");
        Dashboard d = (Dashboard) launch();
        // Drawer row 2 opens quick share: the gallery replaces the pager, the title changes, and
        // the grid holds the provider's single picture.
        drawer(d, 2);
        View gallery = d.findViewById(R.id.pick_image_fragment);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(View.GONE, d.mViewPager.getVisibility());
        assertEquals(app.getString(R.string.quick_share), d.mActionBar.getTitle());
        GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid);
        assertEquals(1, grid.getCount());
        assertEquals(2, ((ListView) d.findViewById(R.id.list_slidermenu)).getCheckedItemPosition());

        // Tapping the picture opens PublicShareActivity with its name. The upload must then appear
        // in the owner's feed, and the large page size keeps it on page 0.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(PublicShareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("beach.png", next.getStringExtra("imagename"));
        waitFor(() -> call("GET", "/feed/0?pageSize=200", null, me[0], me[1]).contains("\"beach.png\""));

        // Drawer row 1 hides the gallery and brings the pager back on the chat tab.
        drawer(d, 1);
        assertEquals(View.GONE, gallery.getVisibility());
        assertEquals(View.VISIBLE, d.mViewPager.getVisibility());
        assertEquals(1, d.mViewPager.getCurrentItem());
    }

    @Test
    public void logOutAsksFirstAndYesSignsOutSoTheNextStartShowsSignIn() throws Exception {
        signedIn("Ann");
        Dashboard d = (Dashboard) launch();
        // An open Facebook session and the current Parse installation are kept to check that
        // logging out closes and replaces them.
        Session facebook = Session.openActiveSession(d, true, null, (s, state, e) -> { });
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();

        drawer(d, 9);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.log_out), shadowOf(confirm).getTitle().toString());
        // Answering no only closes the dialog: the session stays, no screen starts, and the
        // dashboard keeps running.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertTrue(UserSession.getInstance().isLoggedIn());
        assertFalse(d.isFinishing());
        assertNull(shadowOf(d).getNextStartedActivity());

        drawer(d, 9);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Answering yes closes Facebook, replaces the installation, ends the session, removes the
        // saved userId, starts SignIn and finishes the dashboard.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(facebook.isClosed());
        assertNotSame(installation, ParseInstallation.getCurrentInstallation());
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertNull(app.getSharedPreferences("com.torvetor", 0).getString("userId", null));
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(SignIn.class.getName(), next.getComponent().getClassName());
        assertTrue(d.isFinishing());

        // After a fresh start with nothing saved, the launcher leads to SignIn.
        newProcess();
        assertTrue(launch() instanceof SignIn);
    }

    /** The rows of the feed: owner name, then the owner's files as "name|remaining time". */
    private static List<String> feedRows(ListView list) {
        // Reads only the rows the list has laid out. A collapsed card gives just the owner name,
        // and an open card adds each file as name|time.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder s = new StringBuilder(text(row, R.id.list_name));
            View content = row.findViewById(R.id.activity_expandablelistitem_card_content);
            if (content.getVisibility() == View.VISIBLE) {
                GridView grid = find(content, GridView.class, new ArrayList<>()).get(0);
                for (int j = 0; j < grid.getCount(); j++) {
                    // Each cell view is built fresh from the adapter, so the grid's scroll
                    // position does not matter.
                    View cell = grid.getAdapter().getView(j, null, grid);
                    s.append(" ").append(text(cell, R.id.grid_object_name)).append("|").append(text(cell, R.id.grid_object_date));
                }
            }
            rows.add(s.toString());
        }
        return rows;
    }

    /** Pulls the feed down as a finger would, from the top of the list. */
    private static void pull(Dashboard d) throws Exception {
        // The touch goes down near the top at y=10, moves down in 40 px steps to 800, and lifts
        // there. That pull is long enough to start a refresh.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) d.mPublicFeedFragment.getView().findViewById(R.id.swipe_container);
        long t = android.os.SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 800; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric ends view animations without the view's own end call, where the spinner tells its listener.
        settle(null, 300);
        // The spinner is whichever child is not the ViewFlipper holding the content.
        // onAnimationEnd is protected, hence the reflection.
        View spinner = swipe.getChildAt(0) instanceof ViewFlipper ? swipe.getChildAt(1) : swipe.getChildAt(0);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
    }

    @Test
    public void theFeedCountsFollowsListsFollowedOwnersFilesNewestFirstAndPullingReloads() throws Exception {
        // Ann follows Bob and Cat follows Ann. Bob has two public files and one private file, and
        // Ann has one public file. Cat's file must not show, because Ann does not follow Cat.
        String[] bob = newUser("Bob");
        String[] cat = newUser("Cat");
        String[] me = signedIn("Ann");
        call("POST", "/user/follow/" + bob[0], null, me[0], me[1]);
        call("POST", "/user/follow/" + me[0], null, cat[0], cat[1]);
        upload(bob, "old.png", true);
        upload(bob, "hidden.png", false);
        upload(bob, "new.png", true);
        upload(me, "mine.png", true);
        upload(cat, "cats.png", true);

        Dashboard d = (Dashboard) launch();
        d.mActionBar.getTabAt(0).select();
        View feed = d.mPublicFeedFragment.getView();
        // Following is 1 (Bob) and followers is 1 (Cat). The rows are Ann's own card and Bob's.
        until(() -> text(feed, R.id.following_count).equals("1") && feedList(d).getChildCount() == 2);
        assertEquals("1", text(feed, R.id.followers_count));
        assertEquals(List.of("Ann", "Bob"), feedRows(feedList(d)));

        // Clicking the first child of Bob's card title opens his card.
        View bobTitle = ((ViewGroup) feedList(d).getChildAt(1).findViewById(R.id.activity_expandablelistitem_card_title)).getChildAt(0);
        bobTitle.performClick();
        settle(null, 500);
        // Only Bob's public files show, newest first. The time left is just under twelve hours,
        // with partial minutes cut off.
        assertEquals(List.of("Ann", "Bob new.png|0d 11h 59m old.png|0d 11h 59m"), feedRows(feedList(d)));

        // Once Ann follows Cat on the server, a pull reloads both the counts and the cards.
        call("POST", "/user/follow/" + cat[0], null, me[0], me[1]);
        pull(d);
        until(() -> text(feed, R.id.following_count).equals("2") && feedList(d).getChildCount() == 3);
        assertEquals(List.of("Ann", "Bob", "Cat"), feedRows(feedList(d)));
    }

    @Test
    public void theFeedIsEmptyUntilAFollowedFileComesIsRebuiltOnlyOnChangeAndDropsADeletedFile() throws Exception {
        String[] bob = newUser("Bob");
        String[] me = signedIn("Ann");
        call("POST", "/user/follow/" + bob[0], null, me[0], me[1]);
        Dashboard d = (Dashboard) launch();
        d.mActionBar.getTabAt(0).select();
        View feed = d.mPublicFeedFragment.getView();
        ViewFlipper flipper = (ViewFlipper) feed.findViewById(R.id.viewflipper);
        // Flipper child 2 is the empty state, shown while no followed user has a file.
        until(() -> flipper.getDisplayedChild() == 2 && text(feed, R.id.following_count).equals("1"));
        assertEquals(app.getString(R.string.empty_feed), text(feed, R.id.no_files_text2));

        String file = upload(bob, "b.png", true);
        pull(d);
        // A new file from Bob switches the flipper to child 0, the list.
        until(() -> flipper.getDisplayedChild() == 0 && feedList(d).getChildCount() == 1);
        assertEquals(List.of("Bob"), feedRows(feedList(d)));
        // A pull with nothing changed must keep the same adapter object and not rebuild the list.
        ListAdapter shown = feedList(d).getAdapter();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) feed.findViewById(R.id.swipe_container);
        pull(d);
        until(() -> !swipe.isRefreshing());
        assertSame(shown, feedList(d).getAdapter());

        // After Bob deletes his only file, a pull goes back to the empty state.
        call("DELETE", "/file/" + file, null, bob[0], bob[1]);
        pull(d);
        until(() -> flipper.getDisplayedChild() == 2);
    }

    /** The chat rows: "name|text|badge" (badge empty when hidden), date checked apart. */
    private static List<String> chatRows(ListView list) {
        // The badge counts only when visible. Every row's date must read "Today " because every
        // upload is new.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView badge = (TextView) row.findViewById(R.id.threads_unread);
            rows.add(text(row, R.id.threads_from) + "|" + text(row, R.id.threads_title) + "|"
                    + (badge.getVisibility() == View.VISIBLE ? badge.getText() : ""));
            assertTrue(text(row, R.id.threads_date).startsWith("Today "));
        }
        return rows;
    }

    @Test
    public void theChatTabShowsOneRowPerMateNewestFirstAndARowOpensTheChat() throws Exception {
        String[] bob = newUser("Bob");
        String[] cat = newUser("Cat");
        String[] me = signedIn("Ann");
        Dashboard d = (Dashboard) launch();
        View empty = d.mChatThreadsFragment.getView().findViewById(R.id.chat_threads_empty);
        // Before any message, the empty-text view shows.
        until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_chat_threads), ((TextView) empty).getText().toString());

        // Bob writes to Ann, Ann sends Cat a photo, then Ann writes to Bob. Bob's row shows the
        // newest message, Ann's, and badge 1 for Bob's unviewed message. Cat's row has no badge,
        // because Ann sent the only file there.
        upload(bob, "hi Ann", false, me[0]);
        upload(me, "photo.png", false, cat[0]);
        upload(me, "hello Bob", false, bob[0]);
        // Waiting one refresh interval lets the dashboard's periodic reload pick up the new
        // messages.
        settle(null, Dashboard.CHAT_THREAD_REFRESH_TIME_INTERVAL);
        until(() -> chatList(d).getChildCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(List.of("Bob|hello Bob|1", "Cat|photo.png|"), chatRows(chatList(d)));

        ListView list = chatList(d);
        // Row 1 is Cat's, so ChatActivity opens with Cat's id as "userid".
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(cat[0], next.getStringExtra("userid"));
    }

    @Test
    public void chatRowsLeaveOutPublicFilesCutLongTextsCountOnlyUnviewedFilesAndSettle() throws Exception {
        String[] bob = newUser("Bob");
        String[] me = signedIn("Ann");
        // Eleven private files plus one public file. The public file is left out, so the long name
        // is the newest row text, cut to its first 25 characters plus "...". The eleven unviewed
        // files show as "9+".
        for (int i = 0; i < 10; i++) {
            upload(bob, "f" + i + ".png", false, me[0]);
        }
        upload(bob, "a very long file name for a photo.png", false, me[0]);
        upload(bob, "public.png", true, me[0]);
        Dashboard d = (Dashboard) launch();
        until(() -> chatList(d).getChildCount() == 1);
        assertEquals(List.of("Bob|a very long file name for...|9+"), chatRows(chatList(d)));

        // Each refresh binds the rows once more, then the list stays still.
        final int[] changes = {0};
        // Counts every change signal the adapter sends to its observers.
        chatList(d).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Marking Bob's files viewed on the server clears the badge after the next refresh.
        call("PUT", "/chat/viewed/" + bob[0], null, me[0], me[1]);
        settle(null, Dashboard.CHAT_THREAD_REFRESH_TIME_INTERVAL);
        until(() -> chatRows(chatList(d)).equals(List.of("Bob|a very long file name for...|")));
        // Once the rows show the change, a further second of looper time and drawing must send no
        // more change signals.
        int bound = changes[0];
        settle(d, 1000);
        assertEquals(bound, changes[0]);
    }

    @Test
    public void backClosesAnOpenDrawerFirst() throws Exception {
        signedIn("Ann");
        Dashboard d = (Dashboard) launch();
        DrawerLayout layout = (DrawerLayout) d.findViewById(R.id.drawer_layout);
        // The home button opens the drawer. The first back closes the drawer and leaves the
        // activity running, and the second back finishes it.
        shadowOf(d).clickMenuItem(android.R.id.home);
        settle(d, 500);
        assertTrue(layout.isDrawerOpen(android.view.Gravity.START));
        d.onBackPressed();
        settle(d, 500);
        assertFalse(layout.isDrawerOpen(android.view.Gravity.START));
        assertFalse(d.isFinishing());
        d.onBackPressed();
        assertTrue(d.isFinishing());
    }
}
