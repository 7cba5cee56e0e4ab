/*
 * Robolectric tests that act out two users against the app's server: helpers upload and share a
 * file as one user through call(), then open it as the signed-in user from the chat, the feed or a
 * link, and check the Viewer's pages, overlays, menu and toasts. Screens are followed by taking
 * each intent a screen starts with next() and starting it with follow(), so the order of those
 * calls mirrors the order the app starts screens. Every Viewer reached through viewer() is kept in
 * viewers so its socket is disconnected after the test. settle() runs the main looper ahead before
 * menus or action bar buttons are read, since those only exist once pending work has run.
 */
package com.torvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvetor.Dchat.ChatActivity;
import com.torvetor.UI.BlurView;
import com.torvetor.model.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Viewing a file as its recipient or sender: pages, blur, follow, remaining time, delete,
 * forward, share and reply, and links into the app that open the right file.
 */
public class ViewerJobsTest extends AppTest {

    /**
     * Viewers opened by the current test; filled only by viewer(), so a Viewer started another way
     * is not disconnected by closeSockets.
     */
    private final List<Viewer> viewers = new ArrayList<Viewer>();

    /**
     * Runs after each test so that no Viewer socket stays connected into the next test.
     */
    @After
    public void closeSockets() {
        for (Viewer v : viewers) {
            v.socket.disconnect();
        }
    }

    /**
     * Encodes a width by height PNG filled with one solid colour as single-line Base64, the form
     * upload() sends as the file content.
     */
    private static String png(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * A small 40 by 30 image for tests that only need some picture.
     */
    private static String png() {
        return png(40, 30);
    }

    /** A PDF of three empty pages, as the bytes of a picked .pdf file (without a cross-reference table). */
    private static String pdf() {
        // Pages 3, 4 and 5 are the three Kids the Pages object lists, and each takes a 200 by 300
        // MediaBox.
        StringBuilder doc = new StringBuilder("%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type/Pages/Kids[3 0 R 4 0 R 5 0 R]/Count 3>> endobj\n");
        for (int i = 3; i <= 5; i++) {
            doc.append(i).append(" 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>> endobj\n");
        }
        // Base64.DEFAULT wraps lines, unlike png(); the encoded text begins with JVBER because the
        // bytes begin with %PDF, which share() relies on to name the file.
        return Base64.encodeToString(doc.append("trailer <</Root 1 0 R>>\n%%EOF\n").toString().getBytes(), Base64.DEFAULT);
    }

    /**
     * from[0] and from[1] are the user's first two entries, passed to call as its last two
     * arguments; isPublic travels as the string true or false, not as a JSON boolean.
     */
    private static JSONObject upload(String[] from, String name, String content, boolean isPublic) throws Exception {
        return new JSONObject(call("POST", "/upload", new JSONObject().put("img", content).put("fileName", name)
                .put("isPublic", String.valueOf(isPublic)).toString(), from[0], from[1]));
    }

    /** The sender's phone uploads a file and shares it by username, with the calls the app makes. */
    private static JSONObject share(String[] from, String[] to, String content, boolean forward, boolean blur)
            throws Exception {
        // Base64 of %PDF starts with JVBER, so pdf() content is named notes.pdf and anything else
        // photo.png; every file is uploaded private and becomes visible only through the share
        // below.
        JSONObject file = upload(from, content.startsWith("JVBER") ? "notes.pdf" : "photo.png", content, false);
        // Forwarding is set on the file itself before sharing, so the recipient's first view
        // already shows it.
        update(from, file, new JSONObject().put("forwardable", forward));
        // The recipient is named by its third entry, the username; blurViewer decides whether the
        // recipient sees the blur overlay.
        JSONArray shares = new JSONArray(call("POST", "/share/" + file.getString("_id"), new JSONObject()
                .put("type", "username").put("recipientsSocials", new JSONArray().put(to[2])).put("blurViewer", blur)
                .put("msg", "hi").put("isActive", true).put("sendMail", true).toString(), from[0], from[1]));
        // Only one recipient is sent, so the first element of the reply is taken as this share;
        // its id is added to the file JSON so tests can build /share/... paths from _id and
        // shareId.
        return file.put("shareId", shares.getJSONObject(0).getString("_id"));
    }

    /** The sender changes the file, as the timer and forwarding settings do. */
    private static void update(String[] from, JSONObject file, JSONObject change) throws Exception {
        // Sends the change object as the body of a PUT on the file, for example
        // {"forwardable":true} or the expiryDate from expiring().
        call("PUT", "/file/" + file.getString("_id"), change.toString(), from[0], from[1]);
    }

    /**
     * Builds an expiryDate change at now plus fromNow milliseconds, in UTC with milliseconds and a
     * literal Z; for example -60000 gives a date one minute in the past, which the expiry tests
     * use for an already expired file.
     */
    private static JSONObject expiring(long fromNow) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("expiryDate", f.format(new Date(System.currentTimeMillis() + fromNow)));
    }

    /**
     * The user's received list as raw JSON text, which tests search for a file id or a field.
     */
    private static String received(String[] user) throws Exception {
        return call("GET", "/dashboard/received-items2", null, user[0], user[1]);
    }

    /** Waits for the screen to start another one and returns its intent. */
    private static Intent next(Activity from) throws Exception {
        // peek leaves the intent queued until it appears; the get call then removes it, so the
        // next call to next() sees the following start.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Compares class names, because the intents name their screen by component.
     */
    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Starts the screen an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T follow(Intent intent) throws Exception {
        // The caller's expected type picks T; if the intent names another class the cast fails
        // when the result is assigned.
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Starts the Viewer an intent names and waits for its first page. */
    private Viewer viewer(Intent intent) throws Exception {
        // Fails at once when the intent leads elsewhere, before a wrong screen is started.
        assertOpens(Viewer.class, intent);
        Viewer v = follow(intent);
        viewers.add(v);
        // A Viewer with no page loaded yet would make paging and overlay checks flaky, so this
        // waits for at least one bitmap.
        waitFor(() -> v.bitmaplist.size() > 0);
        return v;
    }

    /** Opens the chat with a user and taps the newest file bubble; returns the Viewer it opens. */
    private Viewer openFromChat(String mateId) throws Exception {
        // Starts the chat for mateId and runs it through create, start and resume so the list can
        // fill.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("userid", mateId)).setup();
        ListView list = (ListView) screen.get().findViewById(R.id.chat_list_view);
        waitFor(() -> list.getChildCount() > 0);
        // The last child is the newest message, the file just shared; the click goes to its
        // file_layout, where the bubble takes taps.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.file_layout).performClick();
        // Reads the intent the tap started from the chat, not from a Viewer.
        Intent intent = next(screen.get());
        // The chat goes to the background, as under a new screen.
        screen.pause().stop();
        // Only now is the Viewer started, so it is recorded in viewers and its first page awaited.
        return viewer(intent);
    }

    /** A link to the server, as a mail or a browser hands it to the app. */
    private static Activity link(String path) {
        // The data URI is the server address plus the path, like a real link; setClass makes the
        // intent explicit so BackReciviedFiles handles it without intent resolution.
        return start(BackReciviedFiles.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(app().getString(R.string.server) + path)).setClass(app(), BackReciviedFiles.class));
    }

    /** Opens a link and follows the screens it starts up to the Viewer. */
    private Viewer openLink(String path) throws Exception {
        // BackReciviedFiles starts one screen, which in turn starts the Viewer; the chain
        // therefore takes two next() calls and a follow() between them, the same chain the sign-in
        // and no-permission tests walk by hand.
        return viewer(next(follow(next(link(path)))));
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The page counter text, such as "2 / 3" for the second of three pages.
     */
    private static String paging(Viewer v) {
        return ((TextView) v.findViewById(R.id.text_pageing)).getText().toString();
    }

    /**
     * Which drawable resource the Drawable was built from, so icons can be compared with
     * R.drawable ids.
     */
    private static int icon(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    /** Lets animations, layout passes and scrolls run to their end. */
    private static void settle() {
        // Advances the main looper by two seconds of looper time, running every task posted within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** An item of a screen's action bar menu. */
    private static MenuItem menu(Activity a, int id) throws Exception {
        // The options menu is built through the looper, so it is settled before the item is looked
        // up.
        settle();
        return shadowOf(a).getOptionsMenu().findItem(id);
    }

    /** Taps the item's button in the action bar. */
    private static void tap(Activity a, int id) throws Exception {
        settle();
        // Clicks the action bar view whose id equals the menu item's id, so it goes through the
        // same click path as a finger rather than onOptionsItemSelected.
        a.getWindow().getDecorView().findViewById(id).performClick();
    }

    private static void toast(String text) throws Exception {
        // Waits until a toast with exactly this text has been shown.
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /**
     * Presses the positive button of the most recent dialog, such as the delete confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Plays a horizontal drag at half the view's height; for 280 to 20 the five moves step by 52
     * pixels to 228, 176, 124, 72 and 20, ten milliseconds apart, and the up event follows at
     * sixty milliseconds.
     */
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * The view must already have a nonzero size, as createBitmap rejects a zero width or height;
     * the pixels mean something only under native graphics mode.
     */
    private static Bitmap drawn(View view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    @Test
    public void aReceivedFileOpensFromTheChatWithItsPagesArrowsSwipeAndTap() throws Exception {
        // Sam sends a three-page PDF to Rita, who is the signed-in user, so the chat opened with
        // Sam's id shows it as received.
        String[] sender = newUser("Sam");
        share(sender, signedIn("Rita"), pdf(), false, false);
        Viewer v = openFromChat(sender[0]);
        // All three pages load, not only the first one viewer() waits for.
        waitFor(() -> v.bitmaplist.size() == 3);
        settle();
        // The first page hides the controls; a tap on the page brings them back, another hides them.
        View controls = v.findViewById(R.id.viewer_overlay);
        assertFalse(v.getActionBar().isShowing());
        assertEquals(View.INVISIBLE, controls.getVisibility());
        v.getPagerView(0).findViewById(R.id.viewer_image).performClick();
        settle();
        assertTrue(v.getActionBar().isShowing());
        assertEquals(View.VISIBLE, controls.getVisibility());
        v.getPagerView(0).findViewById(R.id.viewer_image).performClick();
        settle();
        assertFalse(v.getActionBar().isShowing());
        assertEquals(View.INVISIBLE, controls.getVisibility());

        // The left arrow is hidden on the first page and the right arrow on the last, while both
        // counters stay one-based.
        assertEquals("1 / 3", paging(v));
        assertEquals(View.INVISIBLE, v.findViewById(R.id.left_arrow_pageing).getVisibility());
        // A drag from right to left moves one page forward.
        swipe(v.findViewById(R.id.viewer_pager), 280, 20);
        assertEquals("2 / 3", paging(v));
        v.findViewById(R.id.right_arrow_pageing).performClick();
        assertEquals("3 / 3", paging(v));
        assertEquals(View.INVISIBLE, v.findViewById(R.id.right_arrow_pageing).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.left_arrow_pageing).getVisibility());
    }

    @Test
    public void aPublicFileOpensFromTheFeed() throws Exception {
        // Pia's file is public and Rita follows her, which is what puts it in Rita's feed.
        String[] owner = newUser("Pia");
        String[] me = signedIn("Rita");
        upload(owner, "view.png", png(), true);
        call("POST", "/user/follow/" + owner[0], null, me[0], me[1]);
        Dashboard dash = start(Dashboard.class, new Intent());
        // The first tab holds the feed.
        dash.getActionBar().getTabAt(0).select();
        ListView feed = (ListView) dash.findViewById(R.id.dashboard_list);
        waitFor(() -> feed.getChildCount() > 0);
        ((ViewGroup) feed.getChildAt(0).findViewById(R.id.activity_expandablelistitem_card_title)).getChildAt(0).performClick();
        GridView files = (GridView) ((ViewGroup) feed.getChildAt(0).findViewById(R.id.activity_expandablelistitem_card_content)).getChildAt(0);
        waitFor(() -> files.getChildCount() > 0);
        files.performItemClick(files.getChildAt(0), 0, 0);
        // The Dashboard starts the Viewer directly, with no chat in between.
        Viewer v = viewer(next(dash));
        assertEquals("1 / 1", paging(v));
        // A public file shows the public share icon in the share overlay and the follow icon as
        // on, since Rita already follows Pia.
        assertEquals(R.drawable.public_share_icon, icon(((ImageView) v.findViewById(R.id.share_overlay)).getDrawable()));
        assertEquals(R.drawable.following_on_icon, icon(menu(v, R.id.action_bar_public_viewer_follow).getIcon()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBlurredShareShowsBlurredAndTouchingPeeksThroughTheBlur() throws Exception {
        String[] sender = newUser("Sam");
        // A 400 by 600 image shared with blur, so the overlay covers a picture of real size.
        share(sender, signedIn("Rita"), png(400, 600), false, true);
        Viewer v = openFromChat(sender[0]);
        BlurView blur = (BlurView) v.getPagerView(0).findViewById(R.id.viewer_blur_overlay);
        assertEquals(View.VISIBLE, blur.getVisibility());
        settle();
        assertTrue(v.getActionBar().isShowing());
        // The point lies 60 pixels above the bottom of the overlay, away from the top edge checked
        // later.
        int x = blur.getWidth() / 2, y = blur.getHeight() - 60;
        // Before any touch the overlay is fully opaque there.
        assertEquals(255, Color.alpha(drawn(blur).getPixel(x, y)));
        blur.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        Bitmap peek = drawn(blur);
        // While the finger is down the overlay is transparent at the touch point but stays opaque
        // at y 20, so only an area around the finger is revealed.
        assertEquals(0, Color.alpha(peek.getPixel(x, y)));
        assertEquals(255, Color.alpha(peek.getPixel(x, 20)));
        blur.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Lifting the finger covers the point again.
        assertEquals(255, Color.alpha(drawn(blur).getPixel(x, y)));
    }

    @Test
    public void aRevokedOrExpiredOrRunOutShareClosesTheOpenViewer() throws Exception {
        String[] sender = newUser("Sam");
        JSONObject file = share(sender, signedIn("Rita"), png(), false, false);
        // Share routes take the file id and the share id joined by a slash.
        String entry = file.getString("_id") + "/" + file.getString("shareId");
        Viewer v = openFromChat(sender[0]);
        // Removing the share while the Viewer is open must close that Viewer.
        call("DELETE", "/share/remove/" + entry, null, sender[0], sender[1]);
        waitFor(v::isFinishing);

        // Adds the same share back, so the next Viewer can open.
        call("PUT", "/share/add/" + entry, "{}", sender[0], sender[1]);
        Viewer w = openFromChat(sender[0]);
        // An expiry one minute in the past closes the second Viewer.
        update(sender, file, expiring(-60000));
        waitFor(w::isFinishing);

        // a share that runs out by itself while open
        update(sender, file, expiring(6000));
        Viewer x = openFromChat(sender[0]);
        assertFalse(x.isFinishing());
        waitFor(x::isFinishing);
    }

    @Test
    public void followAndUnfollowTheSenderFromTheMenu() throws Exception {
        String[] sender = newUser("Sam");
        share(sender, signedIn("Rita"), png(), false, false);
        Viewer v = openFromChat(sender[0]);
        // The item is read once and the same object is checked after each tap, so the icon changes
        // are made on this item.
        MenuItem follow = menu(v, R.id.action_bar_public_viewer_follow);
        assertTrue(follow.isVisible());
        tap(v, R.id.action_bar_public_viewer_follow);
        toast(v.getString(R.string.following_request_successful, "Sam"));
        assertEquals(R.drawable.following_on_icon, icon(follow.getIcon()));
        // The server count confirms that the tap sent a real follow, not only a changed icon.
        assertEquals(1, new JSONObject(call("GET", "/user/followers/count", null, sender[0], sender[1])).getInt("followersCount"));
        tap(v, R.id.action_bar_public_viewer_follow);
        toast(v.getString(R.string.unfollowing_request_successful, "Sam"));
        assertEquals(R.drawable.following_off_icon, icon(follow.getIcon()));
        assertEquals(0, new JSONObject(call("GET", "/user/followers/count", null, sender[0], sender[1])).getInt("followersCount"));
    }

    @Test
    public void remainingTimeFromTheMenu() throws Exception {
        String[] sender = newUser("Sam");
        JSONObject file = share(sender, signedIn("Rita"), png(), false, false);
        // Two days, three hours and thirty minutes is ((2*24+3)*60+30) = 3090 minutes, 185400000
        // ms; the extra 30000 ms keeps the remaining time above that while the chat and Viewer
        // open, so the toast can show exactly 30 minutes.
        update(sender, file, expiring(((2 * 24 + 3) * 60 + 30) * 60000L + 30000));
        Viewer v = openFromChat(sender[0]);
        // The timer item is tapped only after the Viewer has read the remaining time.
        waitFor(() -> v.remainingTime != null);
        tap(v, R.id.action_bar_public_viewer_timer);
        toast("2 days, 3 hours, 30 minutes");
    }

    @Test
    public void deleteAsRecipientTakesTheFileOffTheReceivedList() throws Exception {
        String[] sender = newUser("Sam");
        String[] me = signedIn("Rita");
        String id = share(sender, me, png(), false, false).getString("_id");
        Viewer v = openFromChat(sender[0]);
        v.findViewById(R.id.delete_overlay).performClick();
        confirm();
        // Deleting returns to the Dashboard and finishes the Viewer.
        assertOpens(Dashboard.class, next(v));
        assertTrue(v.isFinishing());
        waitFor(() -> !received(me).contains(id));
        // A recipient's delete removes the file from the recipient's list only; the sender still
        // lists it as shared.
        assertTrue(call("GET", "/dashboard/shared-items2", null, sender[0], sender[1]).contains(id));
    }

    @Test
    public void theSenderSeesTheirOwnFileUnblurredAndDeletesIt() throws Exception {
        String[] me = signedIn("Sam");
        String[] other = newUser("Rita");
        // This time the signed-in user is the sender, and the share asks for blur.
        String id = share(me, other, png(), false, true).getString("_id");
        Viewer v = openFromChat(other[0]);
        // Opened by its sender, the Viewer uses the sender URL for the file.
        assertTrue(v.getIntent().getStringExtra("url").endsWith("/viewer/u/sender/" + id));
        // The sender sees the file unblurred although blur was set, and gets no reply button and
        // no follow item.
        assertEquals(View.GONE, v.getPagerView(0).findViewById(R.id.viewer_blur_overlay).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.reply_overlay).getVisibility());
        assertFalse(menu(v, R.id.action_bar_public_viewer_follow).isVisible());
        v.findViewById(R.id.delete_overlay).performClick();
        confirm();
        assertOpens(Dashboard.class, next(v));
        waitFor(() -> !call("GET", "/dashboard/shared-items2", null, me[0], me[1]).contains(id));
        // After the sender deletes, the recipient's entry stays but is flagged markedDeleted.
        assertTrue(received(other).contains("\"markedDeleted\":true"));
    }

    @Test
    public void forwardAForwardableFileToSomeoneElse() throws Exception {
        String[] sender = newUser("Sam");
        String[] third = newUser("Tom");
        // The share is forwardable, which makes the share overlay act as a forward button.
        String id = share(sender, signedIn("Rita"), png(), true, false).getString("_id");
        Viewer v = openFromChat(sender[0]);
        View forward = v.findViewById(R.id.share_overlay);
        assertEquals(View.VISIBLE, forward.getVisibility());
        forward.performClick();
        Intent pick = next(v);
        // Forwarding opens the recipient picker in its add-recipients mode and closes the Viewer.
        assertTrue(pick.getBooleanExtra("addRecipients", false));
        assertTrue(v.isFinishing());
        ChooseRecipients choose = follow(pick);
        ((EditText) choose.findViewById(R.id.email_recipients)).setText(third[2] + "@example.com");
        tap(choose, R.id.next);
        // The screen started after next is followed so the forward can go through.
        follow(next(choose));
        // Forwarding is complete when the third user receives the same file id.
        waitFor(() -> received(third).contains(id));
    }

    @Test
    public void shareAPublicFilesLinkToAnApp() throws Exception {
        String[] owner = newUser("Pia");
        signedIn("Rita");
        String urlId = upload(owner, "view.png", png(), true).getString("urlId");
        // A made-up app registered to receive plain-text ACTION_SEND, so a chooser has a target.
        ComponentName talk = new ComponentName("com.example.talk", "com.example.talk.Send");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(talk);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(talk, filter);
        Viewer v = openLink("/public/viewer/" + urlId);
        v.findViewById(R.id.share_overlay).performClick();
        // The started intent carries the actual send intent as EXTRA_INTENT, which must name the
        // registered app and hold the public link.
        Intent send = next(v).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.talk", send.getPackage());
        assertEquals("Open it with Torvetor: " + app().getString(R.string.server)
                + "/public/viewer/" + urlId, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharingAPublicFileWhenOnlyLeftOutAppsTakeTextOpensNoChooser() throws Exception {
        String urlId = upload(newUser("Pia"), "view.png", png(), true).getString("urlId");
        signedIn("Rita");
        // Bluetooth's push activity is the only app that takes plain text here.
        ComponentName bluetooth = new ComponentName("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(bluetooth);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(bluetooth, filter);
        Viewer v = openLink("/public/viewer/" + urlId);
        v.findViewById(R.id.share_overlay).performClick();
        assertFalse(v.isFinishing());
        // When no target is left, no activity is started and the Viewer stays open.
        assertEquals(null, shadowOf(v).getNextStartedActivity());
    }

    @Test
    public void theShareButtonHidesWhenNeitherAppliesAndReplyOpensTheChat() throws Exception {
        String[] sender = newUser("Sam");
        share(sender, signedIn("Rita"), png(), false, false);
        Viewer v = openFromChat(sender[0]);
        // A private share that is not forwardable has no share button at all.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.share_overlay).getVisibility());
        v.findViewById(R.id.reply_overlay).performClick();
        Intent chat = next(v);
        assertOpens(ChatActivity.class, chat);
        // Reply opens the chat with the sender, named by the sender's id.
        assertEquals(sender[0], chat.getStringExtra("userid"));
    }

    @Test
    public void aLinkToAReceivedFileOpensItInTheViewer() throws Exception {
        JSONObject file = share(newUser("Sam"), signedIn("Rita"), png(), false, false);
        // A viewer link uses the file's urlId, yet the Viewer must end on the file's _id.
        Viewer v = openLink("/viewer/" + file.getString("urlId"));
        assertEquals(file.getString("_id"), v.fileId);
        assertEquals("1 / 1", paging(v));
    }

    @Test
    public void anOKReplyToTheViewerRequestStillOpensTheFile() throws Exception {
        signedIn("Rita");
        // The url extra x only gives the splash screen a value to work with; the reply is then
        // given to it directly.
        SplashScreen2 splash = start(SplashScreen2.class, new Intent().putExtra("url", "x"));
        // Calls the task callback by hand with an OK status and a small JSON body, so the Viewer
        // intent is started without waiting on the network.
        splash.onTaskComplete("OK", "viewer-url", "{\"id\":\"x\"}", 100);
        Intent open = shadowOf(splash).getNextStartedActivity();
        assertOpens(Viewer.class, open);
        // The JSON body is passed on unchanged as the obj extra.
        assertEquals("x", new JSONObject(open.getStringExtra("obj")).getString("id"));
    }

    @Test
    public void aPublicLinkOpensThePublicFile() throws Exception {
        String[] owner = newUser("Pia");
        signedIn("Rita");
        JSONObject file = upload(owner, "view.png", png(), true);
        Viewer v = openLink("/public/viewer/" + file.getString("urlId"));
        assertEquals(file.getString("_id"), v.fileId);
        assertEquals(R.drawable.public_share_icon, icon(((ImageView) v.findViewById(R.id.share_overlay)).getDrawable()));
        assertTrue(menu(v, R.id.action_bar_public_viewer_follow).isVisible());
    }

    @Test
    public void aLinkToAFileNotSharedWithTheUserShowsNoPermission() throws Exception {
        String[] sender = newUser("Sam");
        share(sender, signedIn("Rita"), png(), false, false);
        // A second private file Rita was never sent; only the first was shared.
        String other = upload(sender, "b.png", png(), false).getString("urlId");
        // The chain that leads to the Viewer for a permitted file ends at the Dashboard here.
        assertOpens(Dashboard.class, next(follow(next(link("/viewer/" + other)))));
        toast(app().getString(R.string.no_permission));
    }

    @Test
    public void aClickLinkIsFollowedToItsRedirect() throws Exception {
        JSONObject file = share(newUser("Sam"), signedIn("Rita"), png(), false, false);
        // A mail click link must be followed through its redirect to the same file.
        Viewer v = openLink("/mail/click/" + file.getString("urlId"));
        assertEquals(file.getString("_id"), v.fileId);
    }

    @Test
    public void aLinkOpenedSignedOutGoesThroughSignInOrSignUpAndBackToTheFileEvenTheFirstTime() throws Exception {
        String[] me = newUser("Rita");
        JSONObject file = share(newUser("Sam"), me, png(), false, false);
        // Nobody is signed in, so the two hops that would reach the Viewer lead through one more
        // screen to SignIn.
        SignIn signIn = follow(next(follow(next(link("/viewer/" + file.getString("urlId"))))));
        ((EditText) signIn.findViewById(R.id.email_text)).setText(me[2] + "@example.com");
        ((EditText) signIn.findViewById(R.id.lock_close_text)).setText("secret123");
        signIn.findViewById(R.id.signin_button).performClick();
        // After sign-in two more hops reach the Viewer of the linked file.
        Viewer v = viewer(next(follow(next(signIn))));
        assertEquals(file.getString("_id"), v.fileId);

        // after a log out, a new user signs up from a public link
        UserSession.getInstance().logout(app());
        JSONObject open = upload(newUser("Pia"), "view.png", png(), true);
        signIn = follow(next(follow(next(link("/public/viewer/" + open.getString("urlId"))))));
        signIn.findViewById(R.id.signin_screen_signup_button).performClick();
        SignUp signUp = follow(next(signIn));
        // nanoTime keeps the new username and email unique across runs.
        String name = "new" + System.nanoTime();
        ((EditText) signUp.findViewById(R.id.name_signup)).setText("New");
        ((EditText) signUp.findViewById(R.id.unique_user_name_signup)).setText(name);
        ((EditText) signUp.findViewById(R.id.email_signup_text)).setText(name + "@example.com");
        ((EditText) signUp.findViewById(R.id.lock_signup_open_text)).setText("password1");
        ((EditText) signUp.findViewById(R.id.lock_signup_close_text)).setText("password1");
        signUp.findViewById(R.id.signup_button).performClick();
        Intent splash = next(signUp);
        // The screen started after sign-up is told that the pending link is public.
        assertEquals("public", splash.getStringExtra("public"));
        assertEquals(open.getString("_id"), viewer(next(follow(splash))).fileId);
    }

    @Test
    public void aLaunchWithAFileUrlAndNothingReceivedShowsNoPermission() throws Exception {
        signedIn("Rita");
        // A launch carrying a url extra but no received file for it.
        Activity back = start(BackReciviedFiles.class, new Intent().putExtra("url", "nothing"));
        assertOpens(Dashboard.class, next(back));
        toast(app().getString(R.string.no_permission));
        assertTrue(back.isFinishing());
    }

    @Test
    public void linksThatCannotOpenTellWhyAndGoToTheDashboard() throws Exception {
        String[] sender = newUser("Sam");
        JSONObject file = share(sender, signedIn("Rita"), png(), false, false);
        // The file has expired a minute before its link is opened.
        update(sender, file, expiring(-60000));
        assertOpens(Dashboard.class, next(follow(next(link("/viewer/" + file.getString("urlId"))))));
        toast(app().getString(R.string.file_expired));

        // A private file opened through a public link gets its own message.
        String closed = upload(sender, "b.png", png(), false).getString("urlId");
        assertOpens(Dashboard.class, next(follow(next(link("/public/viewer/" + closed)))));
        toast("This file is not public");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBlurOverlaySetAgainStillFillsTheView() throws Exception {
        DisplayMetrics m = app().getResources().getDisplayMetrics();
        BlurView blur = new BlurView(app());
        // The view is given the full display size by hand, since it is not in any window.
        blur.layout(0, 0, m.widthPixels, m.heightPixels);
        // A touch is already down before the overlay is set, so the check below covers setting it
        // while pressed.
        blur.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Bitmap image = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        // The overlay is set twice and must fill the view after each set, checked three quarters
        // down at mid width.
        for (int i = 0; i < 2; i++) {
            blur.setOverlay(app(), image);
            assertEquals(255, Color.alpha(drawn(blur).getPixel(m.widthPixels / 2, m.heightPixels * 3 / 4)));
        }
    }

    @Test
    public void blurAndForwardingChangesReachAnOpenViewer() throws Exception {
        String[] sender = newUser("Sam");
        JSONObject file = share(sender, signedIn("Rita"), png(), false, true);
        // PUT on this path removes the blur and DELETE restores it, as the waits below show.
        String blurOf = "/share/blur/" + file.getString("_id") + "/" + file.getString("shareId");
        Viewer v = openFromChat(sender[0]);
        View blur = v.getPagerView(0).findViewById(R.id.viewer_blur_overlay);
        View forward = v.findViewById(R.id.share_overlay);
        assertEquals(View.VISIBLE, blur.getVisibility());
        // Blurred and not forwardable at first, so the forward button is hidden.
        assertEquals(View.INVISIBLE, forward.getVisibility());
        call("PUT", blurOf, "{}", sender[0], sender[1]);
        // Each change made by the sender must reach the Viewer that is already open, with no
        // reload by the test.
        waitFor(() -> blur.getVisibility() == View.GONE);
        call("DELETE", blurOf, null, sender[0], sender[1]);
        waitFor(() -> blur.getVisibility() == View.VISIBLE);
        update(sender, file, new JSONObject().put("forwardable", true));
        waitFor(() -> forward.getVisibility() == View.VISIBLE);
    }
}
