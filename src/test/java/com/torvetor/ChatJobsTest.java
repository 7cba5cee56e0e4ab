/*
 * Drives the chat end to end under Robolectric against the server. Each test makes fresh users
 * through AppTest, posts texts or files as the other client with upload, then opens Dashboard or
 * ChatActivity and polls the adapter until the expected bubbles appear. Screens opened through
 * open are kept in started, so closeScreens can pause, stop and destroy them after each test. The
 * cached connectivity manager is also cleared so a simulated offline state does not leak. Server
 * state is checked through list on the dashboard endpoints. The last three tests work on
 * ChatMessage, ChatThread, ChatListAdapter and AndroidUtilities directly, without the server.
 */
package com.torvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvetor.Controllers.DataManager;
import com.torvetor.Dchat.AndroidUtilities;
import com.torvetor.Dchat.ChatActivity;
import com.torvetor.Dchat.ChatListAdapter;
import com.torvetor.Dchat.ChatMessage;
import com.torvetor.Dchat.ChatThread;
import com.torvetor.model.TorvetorFile;
import com.torvetor.model.User;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat: a thread opened from the chat tab, texts, photos and files sent, files opened, a thread deleted. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Base URL from resources, the same one AppTest.call prefixes, used to check the viewer URLs
     * the app builds.
     */
    private final String server = app.getString(R.string.server);
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
    private ActivityController<Dashboard> dashboard;
    /**
     * Set by openThread and chatWith. chatAs and several tests call leave on it before switching
     * screens, so closeScreens may meet it already destroyed.
     */
    private ActivityController<ChatActivity> chat;

    /** Screens left open would keep their refresh timers running into the next test, a cut network its network check. */
    @After
    public void closeScreens() throws Exception {
        for (ActivityController<?> screen : started) {
            leave(screen);
        }
        forgetNetwork();
    }

    /**
     * Pausing a screen that was stopped before throws, as for the dashboard behind an opened
     * thread, so that exception is swallowed and stop and destroy still run. Destroyed screens are
     * skipped, so leaving one twice, as chatAs and closeScreens can, is harmless.
     */
    private static void leave(ActivityController<?> screen) {
        if (!screen.get().isDestroyed()) {
            try {
                screen.pause();
            } catch (RuntimeException alreadyPaused) {
                // stopped before
            }
            screen.stop().destroy();
        }
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup creates, starts, resumes and shows the screen, as AppTest.start does, but the
        // controller is kept so the test can pause, restart or destroy it later.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller;
    }

    // ---- the other client and the server

    private static JSONObject upload(String[] from, String toId, String name, String img) throws Exception {
        // Every chat message in these tests is an email-type share to a single recipient id, not
        // public.
        JSONObject body = new JSONObject().put("type", "email").put("recipients", new JSONArray().put(toId))
                .put("fileName", name).put("isPublic", "false");
        // Without img, the name goes as htmlVariable, which is how a text message is posted. With
        // img, the Base64 bytes go instead, and name becomes the file name.
        body.put(img == null ? "htmlVariable" : "img", img == null ? name : img);
        Thread.sleep(5); // distinct times: messages of one time are one message to the chat
        // The server's JSON for the new file; tests compare its _id and urlId with what the app
        // shows or opens.
        return new JSONObject(call("POST", "/upload", body.toString(), from[0], from[1]));
    }

    /**
     * which names an endpoint under /dashboard, such as received-items2 or shared-items2, read
     * with the user's id and token, so tests can check server state apart from the app.
     */
    private static JSONArray list(String[] user, String which) throws Exception {
        return new JSONArray(call("GET", "/dashboard/" + which, null, user[0], user[1]));
    }

    /**
     * The class runs in NATIVE graphics mode, so compress yields real PNG bytes that the app and
     * the server can treat as an image.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A file as the phone's media store holds it, where the pickers find it. */
    private Uri stored(String name, String mime, byte[] content) throws Exception {
        // Any image/ mime type goes to the Images collection; everything else, such as the PDF and
        // text files below, goes to Downloads.
        Uri collection = mime.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri uri = app.getContentResolver().insert(collection, values);
        // The shadow resolver has no file behind the inserted row. This supplier returns a fresh
        // stream of the content on each open, so the app can read it more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        return uri;
    }

    // ---- the app as a user drives it

    /** Runs the main looper until the condition holds, waiting past the chat's 7 s refresh. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // waitFor gives up after about ten seconds, which may fall short of the next 7 s refresh.
        // So two failed rounds are swallowed, and the third lets its failure through: about thirty
        // seconds in all.
        for (int i = 0; i < 2; i++) {
            try {
                waitFor(condition);
                return;
            } catch (AssertionError e) {
                // one more round
            }
        }
        waitFor(condition);
    }

    /** The dashboard as sign-in leaves it, on its chat tab, once the threads are listed. */
    private ListView chatTab() throws Exception {
        dashboard = open(Dashboard.class, new Intent(app, Dashboard.class));
        ListView threads = (ListView) dashboard.get().findViewById(R.id.chat_threads_list);
        // getChildCount counts laid-out rows, not adapter items, so this waits until at least one
        // thread row is actually on screen.
        waitFor(() -> threads.getChildCount() > 0);
        return threads;
    }

    /**
     * Matches the exact sender name in each laid-out row's threads_from text. Rows not on screen
     * aren't searched, and null means no match.
     */
    private View threadRow(ListView threads, String name) {
        for (int i = 0; i < threads.getChildCount(); i++) {
            View row = threads.getChildAt(i);
            if (((TextView) row.findViewById(R.id.threads_from)).getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    /** Taps the thread's row and follows the intent to the chat screen, the dashboard going to the back. */
    private ChatActivity openThread(ListView threads, String name) {
        View row = threadRow(threads, name);
        // Clicking with the row's adapter position goes through the list's item click listener, as
        // a tap does.
        threads.performItemClick(row, threads.getPositionForView(row), 0);
        // Robolectric records the started intent without launching it, so the chat screen is
        // started by hand from that intent.
        Intent next = shadowOf(dashboard.get()).getNextStartedActivity();
        // Pausing and stopping the dashboard first follows the system's order when a new screen
        // covers it. Tests later bring it back with restart().resume().
        dashboard.pause().stop();
        chat = open(ChatActivity.class, next);
        return chat.get();
    }

    /** The chat screen as the thread row starts it, for the signed-in user. */
    private ChatActivity chatWith(String mateId) {
        // Opens the chat directly, without the dashboard, with only the other user's id as the
        // userid extra.
        chat = open(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("userid", mateId));
        return chat.get();
    }

    /** The chat as the other user's phone shows it. */
    private ChatActivity chatAs(String[] user, String mateId) throws Exception {
        // The current chat is closed and newProcess resets the app's singletons, so the second
        // user's session starts as on another phone, not on top of the first user's state.
        leave(chat);
        newProcess();
        // The device id matches the one newUser registered and signed in with, as in signedIn.
        UserSession.getInstance().startSession(user[0], user[1], "device-" + user[2],
                UserSession.LOGGEDIN_VIA_EMAIL, user[2], null, user[2] + "@example.com");
        return chatWith(mateId);
    }

    private static ListView bubbles(Activity chat) {
        return (ListView) chat.findViewById(R.id.chat_list_view);
    }

    private static ChatMessage message(Activity chat, int i) {
        // Reads the adapter rather than the rows, so it sees a message before the list lays it
        // out.
        return (ChatMessage) bubbles(chat).getAdapter().getItem(i);
    }

    private static int count(Activity chat) {
        return bubbles(chat).getAdapter().getCount();
    }

    /** The row the list shows for message i. */
    private static View row(Activity chat, int i) throws Exception {
        ListView list = bubbles(chat);
        // Waits until every adapter item has a row, so the whole list is on screen. Index i is
        // then shifted by the first visible position.
        waitFor(() -> list.getChildCount() == list.getAdapter().getCount());
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_edit_text)).setText(text);
    }

    private boolean shows(View row, int viewId, int drawable) {
        ImageView image = (ImageView) row.findViewById(viewId);
        // getDrawable builds a new Drawable on each call, so the same resource is recognised by an
        // equal constant state. An empty image counts as not showing it.
        return image.getDrawable() != null && image.getDrawable().getConstantState()
                .equals(app.getResources().getDrawable(drawable).getConstantState());
    }

    private static boolean onTheRight(View row) {
        // Only the horizontal bits of the row's gravity are compared, so a vertical gravity in the
        // same value doesn't change the answer. The tests take right as the user's own message.
        return (((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
    }

    /** Picks a file in the attach button's chooser and returns to the chat with it. */
    private void attach(Uri picked) {
        chat.get().findViewById(R.id.attachButton).performClick();
        // The attach button starts a chooser for a result. Answering it with the stored uri as
        // data runs the chat's onActivityResult as a real pick would.
        Intent chooser = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(chat.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static Intent nextStarted(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals. Polling lets a start that follows background work be seen.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** DataManager keeps the first connectivity manager it was given, in a static field. */
    private static void forgetNetwork() throws Exception {
        // Looked up by name through reflection, so renaming the field in DataManager makes this
        // throw NoSuchFieldException.
        Field cached = DataManager.class.getDeclaredField("_connectivityMngr");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    private void setOffline() throws Exception {
        forgetNetwork();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing every network type and the active network makes any connectivity check see no
        // connection. The cached manager is dropped first so DataManager fetches the shadowed one
        // again.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_BLUETOOTH}) {
            shadowOf(cm).setNetworkInfo(type, null);
        }
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    // ---- the jobs

    @Test
    public void openingAThreadMarksItReadShowsBothSidesInTimeOrderAndRefreshes() throws Exception {
        // ann is signed in on this device; bob exists only on the server and acts through upload.
        String[] me = signedIn("ann");
        String[] bob = newUser("bob");
        upload(me, bob[0], "hello bob", null);
        // One text each way, so ann's thread with bob has one unread message. Bob's, the newer, is
        // shown as the row's title.
        upload(bob, me[0], "hello ann", null);
        ListView threads = chatTab();
        View row = threadRow(threads, "bob");
        assertEquals("hello ann", ((TextView) row.findViewById(R.id.threads_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.threads_unread).getVisibility());
        assertEquals("1", ((TextView) row.findViewById(R.id.threads_unread)).getText().toString());

        ChatActivity chat = openThread(threads, "bob");
        waitFor(() -> count(chat) == 2);
        assertEquals("hello bob", message(chat, 0).text);
        assertTrue(onTheRight(row(chat, 0)));
        assertTrue(shows(row(chat, 0), R.id.message_status, R.drawable.ic_chat_tick));
        assertEquals("hello ann", message(chat, 1).text);
        assertFalse(onTheRight(row(chat, 1)));
        // Bob's shared item now reports viewed, so opening the thread told the server ann read his
        // message.
        assertTrue(list(bob, "shared-items2").getJSONObject(0).getJSONObject("fileInfo").getBoolean("viewed"));

        // Sent from ann's account outside the app, so the open chat learns of it only through its
        // periodic refresh; hence until rather than waitFor.
        upload(me, bob[0], "see you", null);
        until(() -> count(chat) == 3);
        assertEquals("see you", message(chat, 2).text);
        assertTrue(onTheRight(row(chat, 2)));

        leave(this.chat);
        // The resumed dashboard must reload its threads: the unread badge is hidden and the title
        // is now the newest message.
        dashboard.restart().resume();
        waitFor(() -> threadRow(threads, "bob") != null
                && threadRow(threads, "bob").findViewById(R.id.threads_unread).getVisibility() != View.VISIBLE
                && ((TextView) threadRow(threads, "bob").findViewById(R.id.threads_title)).getText().toString().equals("see you"));
    }

    @Test
    public void aTextShowsSendingThenDeliveredAndReachesTheOtherSide() throws Exception {
        String[] me = signedIn("ann");
        String[] bob = newUser("bob");
        upload(bob, me[0], "hi", null);
        ChatActivity chat = openThread(chatTab(), "bob");
        waitFor(() -> count(chat) == 1);

        type(chat, "lunch at one?");
        chat.findViewById(R.id.chat_send_message_button).performClick();
        // Read before any looper run, so this checks the bubble the click adds at once: SENDING,
        // with the clock icon and the field cleared. getView is called directly because the row
        // may not be laid out yet.
        ChatMessage sent = message(chat, 1);
        assertEquals("lunch at one?", sent.text);
        assertEquals(ChatMessage.Status.SENDING, sent.status);
        assertTrue(shows(bubbles(chat).getAdapter().getView(1, null, bubbles(chat)), R.id.message_status, R.drawable.ic_chat_clock));
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_edit_text)).getText().toString());

        // Delivery sets status and fileid together once the server answers. fileid must equal the
        // _id of the file bob received.
        waitFor(() -> sent.status == ChatMessage.Status.DELIVERED && sent.fileid != null);
        assertTrue(shows(row(chat, 1), R.id.message_status, R.drawable.ic_chat_tick));
        JSONObject received = list(bob, "received-items2").getJSONObject(0);
        assertEquals(me[0], received.getJSONObject("sender").getString("id"));
        assertEquals("lunch at one?", received.getJSONObject("fileInfo").getString("text"));
        assertEquals(sent.fileid, received.getJSONObject("fileInfo").getString("_id"));

        // Read back as bob on a fresh session: the same text appears on his side, on the left.
        ChatActivity bobs = chatAs(bob, me[0]);
        waitFor(() -> count(bobs) == 2);
        assertEquals("lunch at one?", message(bobs, 1).text);
        assertFalse(onTheRight(row(bobs, 1)));
    }

    @Test
    public void aPhotoFromTheAttachButtonIsSharedAndShownAsAFileOnBothSides() throws Exception {
        String[] me = signedIn("ann");
        String[] bob = newUser("bob");
        upload(bob, me[0], "send me the photo", null);
        ChatActivity chat = openThread(chatTab(), "bob");
        waitFor(() -> count(chat) == 1);

        attach(stored("beach.png", "image/png", png()));
        ChatMessage placeholder = message(chat, 1);
        // Until the upload finishes, the placeholder shows Sending... and the picked file's
        // display name.
        assertEquals("Sending... beach.png", placeholder.text);
        waitFor(() -> placeholder.status == ChatMessage.Status.DELIVERED);
        JSONObject file = list(bob, "received-items2").getJSONObject(0).getJSONObject("fileInfo");
        assertEquals("beach.png", file.getString("originalName"));
        assertEquals("png", file.getString("type"));
        assertEquals(placeholder.fileid, file.getString("_id"));

        // The file on message 1 appears only after a refresh, hence until. The count staying at 2
        // shows it took the placeholder's place rather than adding a bubble.
        until(() -> message(chat, 1).file != null);
        assertEquals(2, count(chat));
        View mine = row(chat, 1);
        assertTrue(onTheRight(mine));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.file_layout).getVisibility());
        assertEquals("beach.png", ((TextView) mine.findViewById(R.id.name)).getText().toString());

        ChatActivity bobs = chatAs(bob, me[0]);
        waitFor(() -> count(bobs) == 2);
        View theirs = row(bobs, 1);
        assertFalse(onTheRight(theirs));
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.file_layout).getVisibility());
        // The receiving side labels the bubble with the server's type field.
        assertEquals("png", ((TextView) theirs.findViewById(R.id.file_type_text)).getText().toString());
    }

    @Test
    public void tappingAFileBubbleOpensItInTheViewer() throws Exception {
        String[] me = signedIn("ann");
        String[] bob = newUser("bob");
        // Passing img makes this a file share of real PNG bytes named dog.png.
        JSONObject photo = upload(bob, me[0], "dog.png", Base64.encodeToString(png(), Base64.NO_WRAP));
        ChatActivity chat = openThread(chatTab(), "bob");
        waitFor(() -> count(chat) == 1);

        row(chat, 0).findViewById(R.id.file_layout).performClick();
        Intent viewer = nextStarted(chat);
        assertEquals(Viewer.class.getName(), viewer.getComponent().getClassName());
        // The URL must start with the server's /viewer path and the file's urlId, and must not end
        // in the last five characters of ann's id. obj carries the file id, sender id and name.
        String url = viewer.getStringExtra("url");
        assertTrue(url, url.startsWith(server + "/viewer/" + photo.getString("urlId") + "/"));
        assertFalse(url.endsWith(me[0].substring(me[0].length() - 5)));
        JSONObject obj = new JSONObject(viewer.getStringExtra("obj"));
        assertEquals(photo.getString("_id"), obj.getString("fileId"));
        assertEquals(bob[0], obj.getString("senderUserId"));
        assertEquals("dog.png", obj.getString("name"));
    }

    @Test
    public void deletingTheConversationFromTheMenuTakesItOffTheChatTab() throws Exception {
        String[] me = signedIn("ann");
        String[] bob = newUser("bob");
        String[] cy = newUser("cy");
        upload(bob, me[0], "hello ann", null);
        upload(cy, me[0], "hey", null);
        ListView threads = chatTab();
        ChatActivity chat = openThread(threads, "bob");
        waitFor(() -> count(chat) == 1);

        // The delete menu item first asks with chat_delete_prompt_desc. Confirming finishes the
        // screen and removes bob's message from ann's received list, leaving only cy's.
        assertTrue(shadowOf(chat).clickMenuItem(R.id.chat_delete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.chat_delete_prompt_desc), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(chat::isFinishing);
        waitFor(() -> list(me, "received-items2").length() == 1);

        leave(this.chat);
        dashboard.restart().resume();
        // After the reload, only cy's thread remains, both in the adapter and on screen.
        waitFor(() -> threads.getAdapter().getCount() == 1 && threads.getChildCount() == 1 && threadRow(threads, "bob") == null);
        assertTrue(threadRow(threads, "cy") != null);
        // Bob still has his shared copy, so deleting the thread removed it for ann only.
        assertEquals(1, list(bob, "shared-items2").length());
    }

    // ---- the rules they rest on

    @Test
    public void blankTextSendsNothingAndOfflineSendShowsTheOfflineMessage() throws Exception {
        String[] me = signedIn("ann");
        String[] bob = newUser("bob");
        upload(bob, me[0], "hi", null);
        ChatActivity chat = chatWith(bob[0]);
        waitFor(() -> count(chat) == 1);

        type(chat, "   ");
        chat.findViewById(R.id.chat_send_message_button).performClick();
        // Whitespace alone counts as blank, so no bubble is added.
        assertEquals(1, count(chat));

        // From here every connectivity check reports no network. closeScreens clears the cached
        // manager again after the test.
        setOffline();
        type(chat, "are you there");
        chat.findViewById(R.id.chat_send_message_button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.you_are_offline), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(chat));
        assertEquals("are you there", ((EditText) chat.findViewById(R.id.chat_edit_text)).getText().toString());
        // Offline, the send shows you_are_offline, adds no bubble, keeps the typed text for
        // another try, and the server receives nothing.
        assertEquals(0, list(bob, "received-items2").length());
    }

    @Test
    public void aPdfGoesByItsBytesAndAnUnsupportedTypeIsRefused() throws Exception {
        String[] me = signedIn("ann");
        String[] bob = newUser("bob");
        upload(bob, me[0], "hi", null);
        ChatActivity chat = chatWith(bob[0]);
        waitFor(() -> count(chat) == 1);

        // A small well-formed PDF, so both the picked mime type and the bytes are PDF. The server
        // records type pdf.
        byte[] pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".getBytes("US-ASCII");
        attach(stored("plan.pdf", "application/pdf", pdf));
        ChatMessage placeholder = message(chat, 1);
        assertEquals("Sending... plan.pdf", placeholder.text);
        waitFor(() -> placeholder.status == ChatMessage.Status.DELIVERED);
        JSONObject file = list(bob, "received-items2").getJSONObject(0).getJSONObject("fileInfo");
        assertEquals("pdf", file.getString("type"));
        assertEquals(placeholder.fileid, file.getString("_id"));

        attach(stored("notes.txt", "text/plain", "plain".getBytes("US-ASCII")));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(app.getString(R.string.file_not_supported), "notes.txt"),
                shadowOf(refused).getMessage().toString());
        assertEquals(2, count(chat));
        // text/plain is refused: a dialog names the file through the file_not_supported format,
        // and neither a bubble nor an upload follows.
        assertEquals(1, list(bob, "received-items2").length());
    }

    @Test
    public void ownFilesOpenThroughTheSenderPathAndADeletedFileShowsTheServersAnswer() throws Exception {
        String[] me = signedIn("ann");
        String[] bob = newUser("bob");
        JSONObject mine = upload(me, bob[0], "mine.png", Base64.encodeToString(png(), Base64.NO_WRAP));
        // One file each way, so the chat holds one sent and one received file bubble.
        JSONObject gone = upload(bob, me[0], "gone.png", Base64.encodeToString(png(), Base64.NO_WRAP));
        ChatActivity chat = chatWith(bob[0]);
        waitFor(() -> count(chat) == 2);
        // The order of the two isn't assumed. own is the index of ann's file, and 1 - own is
        // bob's.
        int own = message(chat, 0).direction == ChatMessage.MessageDirection.SENT ? 0 : 1;

        row(chat, own).findViewById(R.id.file_layout).performClick();
        // Her own file opens by its _id under the /viewer/u/sender path, not by a urlId.
        assertEquals(server + "/viewer/u/sender/" + mine.getString("_id"), nextStarted(chat).getStringExtra("url"));

        call("DELETE", "/file/" + gone.getString("_id"), null, bob[0], bob[1]);
        row(chat, 1 - own).findViewById(R.id.file_layout).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This file was deleted", ShadowToast.getTextOfLatestToast());
        // Once bob deletes his file on the server, tapping it shows the server's answer as a
        // toast, and no viewer starts.
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void aThreadDeletedElsewhereClosesWithChatWasDeletedAndNoKeepsIt() throws Exception {
        String[] me = signedIn("ann");
        String[] bob = newUser("bob");
        upload(bob, me[0], "hello ann", null);
        ChatActivity chat = chatWith(bob[0]);
        waitFor(() -> count(chat) == 1);
        shadowOf(chat).clickMenuItem(R.id.chat_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !confirm.isShowing());
        // Cancelling the delete prompt dismisses it and keeps the chat open.
        assertFalse(chat.isFinishing());

        // ann's thread with bob is deleted on the server, outside this screen. The open chat
        // notices on a refresh, closes and shows chat_was_deleted, so until waits past the 7 s
        // cycle.
        call("DELETE", "/chat/" + bob[0], null, me[0], me[1]);
        until(chat::isFinishing);
        assertEquals(app.getString(R.string.chat_was_deleted), ShadowToast.getTextOfLatestToast());
        // Bob's copy of the thread survives the deletion.
        assertEquals(1, list(bob, "shared-items2").length());
    }

    @Test
    public void aFileSentAndForwardedBackShowsOnceAndSameTimeMessagesSortAsEqual() throws Exception {
        String[] me = signedIn("ann");
        String[] bob = newUser("bob");
        JSONObject photo = upload(me, bob[0], "loop.png", Base64.encodeToString(png(), Base64.NO_WRAP));
        call("PUT", "/file/" + photo.getString("_id"), "{\"forwardable\":true}", me[0], me[1]);
        call("POST", "/share/" + photo.getString("_id"), new JSONObject().put("type", "username")
                .put("recipientsSocials", new JSONArray().put(me[2])).toString(), bob[0], bob[1]);
        upload(bob, me[0], "nice one", null);
        ChatActivity chat = chatWith(bob[0]);
        waitFor(() -> count(chat) > 0);
        // Two bubbles, not three: the forwarded copy shows once, then bob's text.
        assertEquals(2, count(chat));
        assertEquals("loop.png", message(chat, 0).file.getName());
        assertEquals("nice one", message(chat, 1).text);

        ChatMessage a = message(chat, 0);
        ChatMessage b = new ChatMessage("copy", ChatMessage.MessageDirection.SENT, ChatMessage.Status.DELIVERED,
                null, null, a.time, null);
        assertEquals(0, a.compareTo(b));
        // A message with the same time must compare as 0 from both sides, keeping the comparator
        // symmetric for equal times.
        assertEquals(0, b.compareTo(a));
    }

    private static ChatThread thread(String name, ChatMessage last) {
        // A thread built locally without the server, from a name and an optional last message.
        return new ChatThread(new User(name, null, name + "@example.com", name, null), last);
    }

    @Test
    public void aThreadWithNoMessageYetListsFirstAndTheOthersNewestFirst() {
        ChatThread old = thread("bob", new ChatMessage("a", ChatMessage.MessageDirection.RECEIVED,
                ChatMessage.Status.DELIVERED, null, null, 1000, null));
        ChatThread none = thread("cy", null);
        ChatThread recent = thread("dan", new ChatMessage("b", ChatMessage.MessageDirection.RECEIVED,
                ChatMessage.Status.DELIVERED, null, null, 3000, null));
        List<ChatThread> threads = new ArrayList<ChatThread>(Arrays.asList(old, none, recent));
        // Reverse of the natural order puts a thread with no last message first, then the others
        // newest first: 3000 before 1000.
        Collections.sort(threads, Collections.reverseOrder());
        assertEquals(Arrays.asList(none, recent, old), threads);
    }

    @Test
    public void aRowReusedForAnUnviewedFileHidesTheViewedMark() {
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
        // Two received png files, the first viewed and the second not.
        for (boolean viewed : new boolean[] {true, false}) {
            TorvetorFile file = new TorvetorFile();
            file.setType("png");
            file.setViewed(viewed);
            messages.add(new ChatMessage("", ChatMessage.MessageDirection.RECEIVED, ChatMessage.Status.DELIVERED,
                    null, null, 1000, file));
        }
        ChatListAdapter adapter = new ChatListAdapter(messages, app);
        View row = adapter.getView(0, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.viewed_mark).getVisibility());
        // Rendering the second file into the first one's row must hide the viewed mark the first
        // made visible, as when the list recycles a row.
        assertEquals(View.GONE, adapter.getView(1, row, null).findViewById(R.id.viewed_mark).getVisibility());
    }

    @Test
    public void onlyTheTimeOfAnEarlierDayHasNoDayPrefix() {
        long threeDaysAgo = System.currentTimeMillis() - 3 * 86400000L;
        // For a time three days back, the result is the time one hour later in h:mm a form, with
        // no day before it.
        assertEquals(new SimpleDateFormat("h:mm a").format(new Date(threeDaysAgo + 3600000)),
                AndroidUtilities.dateString(threeDaysAgo, true).toString());
    }
}
