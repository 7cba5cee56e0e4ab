/*
 * Robolectric tests of the app's sharing flows: picking a photo or file from the dashboard's menu,
 * choosing recipients, setting expiry and options, public links, files sent in from other apps,
 * and quick share from the drawer. The nested Phone provider stands in for the phone's contacts,
 * media store and files app, and it reads static maps that the helpers fill before each test. Most
 * tests plant a file, call pick to answer the picker, then use next or shareActivity to move
 * through the screens. They end by polling the server with uploaded, raw and entry and checking
 * the stored file's fields. The UserSession singleton carries the file id and link between the
 * screens and these checks.
 */
package com.torvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.facebook.widget.FacebookDialog;
import com.torvetor.Controllers.DataManager;
import com.torvetor.model.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a picked photo or file privately or publicly, from other apps, and quick share. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobsTest extends AppTest {

    /**
     * The list the server returns of the signed-in user's own shared items; entry searches it for
     * a file id to read back isPublic, expiryDate and sentToUsers.
     */
    private static final String SHARED = "/dashboard/shared-items2?removeAllThumb=true&getDirectRecipients=true";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone's part: its contacts' e-mail addresses and the files of its media store and files app. */
    public static class Phone extends ContentProvider {
        static final Map<Uri, File> files = new LinkedHashMap<Uri, File>();
        /**
         * Each row is a name and an e-mail address; query turns row i into a contact with id i.
         */
        static String[][] contacts = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // When the caller names no columns, a cursor with just id and display name is
            // returned, so the rows below only fill those two.
            MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {"_id", "_display_name"});
            List<Object[]> rows = new ArrayList<Object[]>(); // id, name, address or path
            // The authority check sits in the loop condition, so contacts are listed only for the
            // contacts authority, while media and files-app queries skip straight to the planted
            // files.
            for (int i = 0; uri.getAuthority().equals("com.android.contacts") && i < contacts.length; i++) {
                rows.add(new Object[] {(long) i, contacts[i][0], contacts[i][1]});
            }
            for (Map.Entry<Uri, File> e : files.entrySet()) {
                if (e.getKey().toString().startsWith(uri.toString())) {
                    rows.add(new Object[] {ContentUris.parseId(e.getKey()), e.getValue().getName(), e.getValue().getPath()});
                }
            }
            for (Object[] r : rows) {
                // One map covers the contact and media column names, so any projection can be
                // served from the same row. Any column that is not a key reads as null from get.
                // The orientation column is always 0, which leaves any turn to the file's own EXIF
                // data.
                Map<String, Object> v = Map.of("_id", r[0], "contact_id", r[0], "display_name", r[1],
                        "_display_name", r[1], "data1", r[2], "_data", r[2], "orientation", 0);
                MatrixCursor.RowBuilder row = c.newRow();
                for (String column : c.getColumnNames()) {
                    row.add(v.get(column));
                }
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 100 and grow with the map's size, e.g. with two files already stored
            // the new Uri ends in 102.
            Uri added = ContentUris.withAppendedId(uri, 100 + files.size());
            files.put(added, new File(values.getAsString("_data")));
            return added;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void phone() {
        // The static state would otherwise carry over from the previous test.
        Phone.files.clear();
        Phone.contacts = new String[0][];
        // The same provider class is registered under all three authorities, so contacts, media
        // and files-app lookups all read the one set of static maps.
        for (String authority : new String[] {"com.android.contacts", "media", "files.test"}) {
            Robolectric.setupContentProvider(Phone.class, authority);
        }
    }

    private Uri file(String name, byte[] bytes) throws Exception {
        return Uri.fromFile(Files.write(new File(app.getCacheDir(), name).toPath(), bytes).toFile());
    }

    private static byte[] png(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Fills the bitmap with one opaque colour so the PNG decodes as a real image of w by h.
        b.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A camera photo in the media store: a JPEG whose EXIF says to turn it by 90 degrees. */
    private Uri photo(String uri, String name, int w, int h) throws Exception {
        File f = new File(app.getCacheDir(), "camera.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // An empty w by h bitmap is written as a JPEG at quality 90; the size, not the
            // content, is what the tests check.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(f.getPath());
        // The tag is set after the JPEG is written and saveAttributes rewrites the file, so the
        // bytes read back below carry the 90 degree turn.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Every call reuses camera.jpg, so only the bytes of the latest photo remain in that file.
        return content(uri, name, Files.readAllBytes(f.toPath()));
    }

    private Uri pic(String name) throws Exception {
        return file(name, png(40, 30));
    }

    /** A file at a content Uri of the phone's media store or files app. */
    private Uri content(String uri, String name, byte[] bytes) throws Exception {
        // The planted entry points at a real cache file, so a query on the content Uri reports its
        // path in the _data column.
        Phone.files.put(Uri.parse(uri), new File(file(name, bytes).getPath()));
        // The supplier builds a new stream on each call, so the code under test can open the Uri
        // more than once and read the full bytes each time.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse(uri), () -> new ByteArrayInputStream(bytes));
        return Uri.parse(uri);
    }

    /** Dashboard's menu item, then the picker answers with the uri; returns the chooser's title. */
    private static String pick(Dashboard d, int item, Uri uri) {
        // The menu item starts the chooser; the next started activity is taken to be that chooser.
        shadowOf(d).clickMenuItem(item);
        Intent chooser = shadowOf(d).getNextStartedActivity();
        // Feeding the result back with the Uri as its data is how the picker's answer reaches the
        // dashboard.
        shadowOf(d).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        return chooser.getStringExtra(Intent.EXTRA_TITLE);
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent i = shadowOf(from).getNextStartedActivity();
        // Fails fast when a different screen was started, before the intent is handed to start for
        // the expected class.
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return start(screen, i);
    }

    /** Waits for the upload's file id and its thumbnail on the server. */
    private static String uploaded() throws Exception {
        // The session's file id is set once the upload is registered, so polling for it is the
        // first sign the share began.
        waitFor(() -> UserSession.getInstance().getCurrentlySharingFileId() != null);
        String id = UserSession.getInstance().getCurrentlySharingFileId();
        // raw returns null for anything but HTTP 200, so this loops until the server can serve the
        // preview.
        waitFor(() -> raw("/file/preview/" + id + ".jpg") != null);
        Thread.sleep(300); // for the upload's own PUT after it
        return id;
    }

    private static byte[] raw(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.server) + path).openConnection();
        // Any status other than 200 yields null, which lets callers use this as a polling test.
        return c.getResponseCode() == 200 ? c.getInputStream().readAllBytes() : null;
    }

    /** The file's entry in a list the server gives the user (received, shared or feed), or null. */
    private static JSONObject entry(String[] user, String path, String fileId) throws Exception {
        // The first two entries of the user array are passed to call along with the method and
        // path.
        JSONArray list = new JSONArray(call("GET", path, null, user[0], user[1]));
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            // Received and shared lists wrap the file in fileInfo, while other lists give the file
            // object itself, so either shape is looked up by _id.
            if ((o.has("fileInfo") ? o.getJSONObject("fileInfo") : o).getString("_id").equals(fileId)) {
                return o;
            }
        }
        return null;
    }

    private static long minutesFrom(String date, long from) {
        // Rounds to the nearest minute, e.g. an instant 90 seconds after from gives 1.5, which
        // rounds to 2; passing from as 0 gives the instant's own minute count.
        return Math.round((Instant.parse(date).toEpochMilli() - from) / 60000.0);
    }

    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            // Each append is a separate edit, so any text watcher on the field sees the text grow
            // one character at a time, as with typing.
            field.append(String.valueOf(c));
        }
    }

    /** Drags the seek bar's thumb from its far end to the value and lets go. */
    private static void drag(SeekBar bar, int value) {
        int left = bar.getPaddingLeft();
        // x[0] is where the thumb is pressed and x[1] where it is released. The press starts at
        // the far end from the target: with max 100 and value 30, 60 is not above 100, so the
        // press starts at the right edge and the release lands 30 percent of the way along the
        // inner width.
        float[] x = {value * 2 > bar.getMax() ? left : bar.getWidth() - bar.getPaddingRight(),
                left + (bar.getWidth() - left - bar.getPaddingRight()) * value / (float) bar.getMax()};
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // With ACTION_DOWN 0, ACTION_UP 1 and ACTION_MOVE 2, min(action, 1) sends DOWN to x[0]
            // and both MOVE and UP to x[1].
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x[Math.min(action, 1)], bar.getHeight() / 2f, 0));
        }
        assertEquals(value, bar.getProgress());
    }

    private static String text(Object screen, int id) {
        // Works on a whole screen or on a single list or grid cell.
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    @Test
    public void aPictureWithNoPathOrMediaEntryIsScaledButNotTurned() throws Exception {
        // This Uri is never planted in Phone, so the query finds no row and no path; only the byte
        // stream is registered.
        Uri uri = Uri.parse("content://files.test/9");
        byte[] bytes = png(800, 600);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        Bitmap b = DataManager.getInstance(app).getScaledBitmapFromUri(uri, false, false);
        // 800x600 is scaled up by about 1.29 to 1032x774, or 798,768 pixels, and the width stays
        // larger because no turn is found without a path or media entry.
        assertEquals("1032x774", b.getWidth() + "x" + b.getHeight());
    }

    @Test
    public void privateShareFromTheMenuUploadsTheScaledImageAndOpensChooseRecipients() throws Exception {
        String[] ann = signedIn("Ann");
        Dashboard d = start(Dashboard.class, new Intent());
        // The chooser's title tells the private share apart from the public one.
        assertEquals(app.getString(R.string.share_privately_from),
                pick(d, R.id.action_bar_private_share, photo("content://media/external/images/media/3", "beach.jpg", 800, 600)));
        Intent i = shadowOf(d).getNextStartedActivity();
        assertEquals(ChooseRecipients.class.getName(), i.getComponent().getClassName());
        assertEquals("beach.jpg", i.getStringExtra("imagename"));
        // scaled to about 0.8 million pixels and stood upright; the thumbnail on the server is a fifth a side
        Bitmap shared = UserSession.getInstance().getCurrentlySharingImage();
        // The 800x600 JPEG tagged with a 90 degree turn comes back 774 wide and 1032 high, the
        // scaled sides swapped.
        assertEquals("774x1032", shared.getWidth() + "x" + shared.getHeight());
        String id = uploaded();
        byte[] thumb = raw("/file/preview/" + id + ".jpg");
        // 774 divided by 5 is 154.8, and the thumbnail is 154 wide.
        assertEquals(154, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
        JSONObject f = entry(ann, SHARED, id).getJSONObject("fileInfo");
        assertFalse(f.getBoolean("isPublic"));
        // createdAt in whole minutes times 60000 gives its time in milliseconds, so the expiry
        // sits 720 minutes, or 12 hours, after creation when no expiry was chosen.
        assertEquals(12 * 60, minutesFrom(f.getString("expiryDate"), minutesFrom(f.getString("createdAt"), 0) * 60000));
    }

    @Test
    public void aPickedFileIsCheckedByTypeAndReadableAndAPdfIsUploadedFromItsUri() throws Exception {
        String[] ann = signedIn("Ann");
        Dashboard d = start(Dashboard.class, new Intent());
        // An unsupported type gets a message naming the file; 9 zero bytes named .png and a
        // files-app Uri with no stream both fail on reading.
        String[][] cases = {{"notes.docx", String.format(app.getString(R.string.file_not_supported), "notes.docx")},
                {"broken.png", app.getString(R.string.error_opening_file)}, {"", app.getString(R.string.error_opening_file)}};
        for (String[] c : cases) {
            pick(d, R.id.action_bar_private_share, c[0].isEmpty() ? Uri.parse("content://files.test/0") : file(c[0], new byte[9]));
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(c[1], shadowOf(shown).getMessage().toString());
            shown.dismiss();
            // After each refused file the dashboard must not move on to another screen.
            assertNull(shadowOf(d).getNextStartedActivity());
        }
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes();
        pick(d, R.id.action_bar_private_share, content("content://files.test/1", "report.pdf", pdf));
        Intent i = shadowOf(d).getNextStartedActivity();
        assertEquals(ChooseRecipients.class.getName(), i.getComponent().getClassName());
        // The otherone extra marks the pick as a file rather than a picture.
        assertTrue(i.getBooleanExtra("otherone", false));
        waitFor(() -> UserSession.getInstance().getCurrentlySharingFileId() != null);
        // The server keeps the original name and a pdf type for the uploaded file.
        JSONObject f = entry(ann, SHARED, UserSession.getInstance().getCurrentlySharingFileId()).getJSONObject("fileInfo");
        assertEquals("report.pdf", f.getString("originalName"));
        assertEquals("pdf", f.getString("type"));
    }

    @Test
    public void chooseRecipientsByContactTypedAddressOrUserNameSearchAndRecentNextTime() throws Exception {
        String[] bob = newUser("Bob");
        signedIn("Ann");
        // Two phone contacts, so the e-mail list should show exactly two rows.
        Phone.contacts = new String[][] {{"Bob", "bob@example.com"}, {"Carol", "carol@example.com"}};
        ChooseRecipients choose = choose("");
        ListView contacts = choose.findViewById(R.id.email_grid);
        assertEquals(2, contacts.getCount());
        assertEquals("Carol", text(contacts.getChildAt(1), android.R.id.title));
        contacts.getChildAt(1).performClick();
        // The trailing space follows the address, and the resulting list places it after the
        // contact clicked above.
        type(ChooseRecipients.EmailFragment.emailRecipients, "dave@example.com ");
        shadowOf(choose).clickMenuItem(R.id.next);
        Intent i = shadowOf(choose).getNextStartedActivity();
        assertTrue(i.getBooleanExtra("emailflag", false));
        JSONArray to = new JSONArray(i.getStringExtra("emailrecipients"));
        // A contact chip carries both its name and its address as the identifier.
        assertEquals("{\"name\":\"Carol\",\"identifier\":\"carol@example.com\"}", to.getJSONObject(0).toString());
        assertEquals("dave@example.com", to.getJSONObject(1).getString("identifier"));

        choose = choose("");
        // Navigation item 1 is the user-name search; its query is the first 7 characters of the
        // new user's name.
        choose.getActionBar().setSelectedNavigationItem(1);
        ((EditText) choose.findViewById(R.id.fb_search_edit)).setText(bob[2].substring(0, 7));
        GridView found = choose.findViewById(R.id.fb_grid);
        // The search result arrives from the server, so the grid is polled until it holds just the
        // matching user.
        waitFor(() -> found.getChildCount() == 1 && text(found.getChildAt(0), R.id.fb_text1).equals(bob[2]));
        found.getChildAt(0).performClick();
        shadowOf(choose).clickMenuItem(R.id.next);
        i = shadowOf(choose).getNextStartedActivity();
        assertTrue(i.getBooleanExtra("username_flag", false));
        assertEquals(bob[2], new JSONArray(i.getStringExtra("username_recipients")).getJSONObject(0).getString("username"));

        // A fresh ChooseRecipients lists the user chosen before as a recent recipient without any
        // search.
        GridView recent = choose("").findViewById(R.id.fb_grid);
        waitFor(() -> recent.getChildCount() == 1);
        assertEquals(bob[2], text(recent.getChildAt(0), R.id.fb_text1));
    }

    @Test
    public void nextTakesChipsThenUserNamesThenATypedAddressAndOtherwiseSaysNoRecipients() throws Exception {
        String[] bob = newUser("Bob");
        JSONObject b = new JSONObject().put("username", bob[2]).put("_id", bob[0]).put("picUrl", "/user/picture/" + bob[0] + ".png");
        signedIn("Ann");
        // The same user is saved twice, which the grid clicks below depend on.
        UserSession.getInstance().saveRecentUsernameRecipients(new JSONArray().put(b).put(b));
        ChooseRecipients choose = choose("");
        shadowOf(choose).clickMenuItem(R.id.next);
        // With no chip, no chosen user and no typed text, Next shows a toast and starts no screen.
        waitFor(() -> app.getString(R.string.no_recipients_chosen).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(choose).getNextStartedActivity());

        type(ChooseRecipients.EmailFragment.emailRecipients, "eve@example.com");
        shadowOf(choose).clickMenuItem(R.id.next);
        Intent i = shadowOf(choose).getNextStartedActivity();
        // With no name given, the recipient's name is taken from the address before the @ sign.
        assertEquals("eve", new JSONArray(i.getStringExtra("emailrecipients")).getJSONObject(0).getString("name"));

        // a user listed twice among the recent ones is chosen once, before a typed address
        choose.getActionBar().setSelectedNavigationItem(1);
        GridView grid = choose.findViewById(R.id.fb_grid);
        // The duplicate saved earlier shows as two cells, and clicking both must still yield one
        // recipient.
        waitFor(() -> grid.getChildCount() == 2);
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        shadowOf(choose).clickMenuItem(R.id.next);
        assertEquals(1, new JSONArray(shadowOf(choose).getNextStartedActivity().getStringExtra("username_recipients")).length());

        // Appending a space after the typed address makes the next intent carry the e-mail flag
        // and drop the user-name flag, so the address now outranks the chosen users.
        type(ChooseRecipients.EmailFragment.emailRecipients, " ");
        shadowOf(choose).clickMenuItem(R.id.next);
        i = shadowOf(choose).getNextStartedActivity();
        assertTrue(i.hasExtra("emailflag"));
        assertFalse(i.hasExtra("username_flag"));
    }

    /** A picture shared privately from the dashboard's menu, to ChooseRecipients, where the text is typed. */
    private ChooseRecipients choose(String address) throws Exception {
        // Each call starts a new dashboard and uploads beach.png again.
        Dashboard d = start(Dashboard.class, new Intent());
        pick(d, R.id.action_bar_private_share, pic("beach.png"));
        ChooseRecipients choose = next(d, ChooseRecipients.class);
        // Passing an empty string types nothing.
        type(ChooseRecipients.EmailFragment.emailRecipients, address);
        return choose;
    }

    private static ShareActivity shareActivity(ChooseRecipients choose) {
        // Next only moves on when ChooseRecipients holds at least one recipient.
        shadowOf(choose).clickMenuItem(R.id.next);
        return next(choose, ShareActivity.class);
    }

    @Test
    public void shareActivitySendsTheChosenExpiryBlurForwardAndMessage() throws Exception {
        String[] bob = newUser("Bob");
        String[] ann = signedIn("Ann");
        // The address is the new user's name at example.com with a trailing space.
        ShareActivity share = shareActivity(choose(bob[2] + "@example.com "));
        // Days, hours and minutes, one seek bar per navigation tab.
        int[] chosen = {2, 3, 30};
        for (int tab = 0; tab < 3; tab++) {
            share.getActionBar().setSelectedNavigationItem(tab);
            drag((SeekBar) share.findViewById(R.id.seekBar), chosen[tab]);
        }
        assertEquals("2 days, 3 hours, 30 minutes", text(share, R.id.seekBar_text1) + text(share, R.id.seekBar_text2) + text(share, R.id.seekBar_text3));
        // These two clicks are what the later checks of forwardable and blurPreference depend on.
        share.findViewById(R.id.second_lay).performClick();
        share.findViewById(R.id.thierd_lay).performClick();
        ((EditText) share.findViewById(R.id.additional_message_editText)).setText("Look at this");
        long sent = System.currentTimeMillis();
        shadowOf(share).clickMenuItem(R.id.send);
        // The send shows an uploading dialog first.
        assertEquals(app.getString(R.string.uploading_file), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        String id = uploaded();
        String received = app.getString(R.urls.RECEIVED_ITEMS);
        // The received list is polled until the file is there and already marked forwardable.
        waitFor(() -> entry(bob, received, id) != null && entry(bob, received, id).getJSONObject("fileInfo").getBoolean("forwardable"));
        assertEquals(Dashboard.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        JSONObject got = entry(bob, received, id);
        JSONObject f = got.getJSONObject("fileInfo");
        // 2 days, 3 hours and 30 minutes is (2 * 24 + 3) * 60 + 30 = 3090 minutes after sending.
        assertEquals((2 * 24 + 3) * 60 + 30, minutesFrom(f.getString("expiryDate"), sent));
        assertTrue(f.getBoolean("blurPreference"));
        JSONObject mine = entry(ann, SHARED, id);
        assertEquals(bob[0], mine.getJSONArray("sentToUsers").getJSONObject(0).getString("_id"));
        // The recipient's copy and the sender's own shared entry carry the same expiry.
        assertEquals(f.getString("expiryDate"), mine.getJSONObject("fileInfo").getString("expiryDate"));
    }

    @Test
    public void backKeepsADraftThatTheNextShareActivityReadsBackForwardIncluded() throws Exception {
        String[] dave = newUser("Dave");
        signedIn("Ann");
        ChooseRecipients choose = choose(dave[2] + "@example.com ");
        ShareActivity share = shareActivity(choose);
        // Only the days bar, on the first tab, is moved, to 1.
        drag((SeekBar) share.findViewById(R.id.seekBar), 1);
        share.findViewById(R.id.thierd_lay).performClick();
        ((EditText) share.findViewById(R.id.additional_message_editText)).setText("Later");
        // Back is sent as a down and an up key event, and the screen must finish on it.
        share.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        share.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(share.isFinishing());

        // The same ChooseRecipients passes its recipients to a second ShareActivity, which must
        // read back the draft.
        ShareActivity again = shareActivity(choose);
        assertEquals("1 days, ", text(again, R.id.seekBar_text1));
        assertEquals("Later", text(again, R.id.additional_message_editText));
        // The third option's image shows a check mark, so the forward choice came back with the
        // draft.
        assertEquals(R.drawable.check_mark, shadowOf(((ImageView) again.findViewById(R.id.rec_image3)).getDrawable()).getCreatedFromResId());
        long sent = System.currentTimeMillis();
        shadowOf(again).clickMenuItem(R.id.send);
        String id = uploaded();
        waitFor(() -> entry(dave, "/dashboard/received-items2", id) != null);
        JSONObject f = entry(dave, "/dashboard/received-items2", id).getJSONObject("fileInfo");
        assertTrue(f.getBoolean("forwardable"));
        // 36 * 60 = 2160 minutes, one day plus 12 hours, although only the days bar was moved.
        assertEquals(36 * 60, minutesFrom(f.getString("expiryDate"), sent));
        // The stored draft key is gone after sending.
        assertFalse(app.getSharedPreferences("com.torvetor", Context.MODE_PRIVATE).contains("arg0"));
    }

    @Test
    public void publicShareFromTheMenuSetsItsExpiryAndGivesTheLinkToClipboardAppOrFacebook() throws Exception {
        // Three apps are registered for text/plain ACTION_SEND; the loop further down expects two
        // of them to get icons.
        for (String a : new String[] {"com.example.chat/.Send", "com.facebook.katana/.Share", "com.android.bluetooth/.Send"}) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(ComponentName.unflattenFromString(a));
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(ComponentName.unflattenFromString(a), filter);
        }
        String[] ann = signedIn("Ann");
        Dashboard d = start(Dashboard.class, new Intent());
        assertEquals(app.getString(R.string.share_publicly_from), pick(d, R.id.action_bar_public_share, pic("city.png")));
        PublicShareActivity pub = next(d, PublicShareActivity.class);
        assertEquals("city.png", text(pub, R.id.public_preview_text));
        String id = uploaded();

        shadowOf(pub).clickMenuItem(R.id.pl_settings);
        // The settings screen is started with the intent that PublicShareActivity asked a result
        // for.
        ShareSettings settings = start(ShareSettings.class, shadowOf(pub).getNextStartedActivityForResult().intent);
        ((CircularSeekBar) settings.findViewById(R.id.numberPickerTimer)).setProgress(3); // the days page
        long set = System.currentTimeMillis();
        shadowOf(settings).clickMenuItem(R.id.set_timer);
        assertTrue(settings.isFinishing());
        // The expiry is polled on the server, since the timer is set after the screen finishes.
        waitFor(() -> minutesFrom(entry(ann, SHARED, id).getJSONObject("fileInfo").getString("expiryDate"), set) == (3 * 24 + 12) * 60);

        pub.findViewById(R.id.copy_paste_button).performClick();
        // The public link is the server address, /public/viewer/, then the file's urlId.
        String link = app.getString(R.string.server) + "/public/viewer/" + entry(ann, SHARED, id).getJSONObject("fileInfo").getString("urlId");
        assertEquals(link, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        waitFor(() -> app.getString(R.string.copied_to_clipboard).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pub.isFinishing());
        // After a public share the file is in the first feed page of 200 with isPublic true.
        assertTrue(entry(ann, app.getString(R.urls.FEED) + "/0?pageSize=200", id).getBoolean("isPublic"));

        for (int k = 0; k < 2; k++) { // the chat app, then Facebook; bluetooth is left out
            pick(d, R.id.action_bar_public_share, pic("city.png"));
            pub = next(d, PublicShareActivity.class);
            LinearLayout icons = pub.findViewById(R.id.share_layout_pl);
            // Two of the three registered apps get an icon.
            assertEquals(2, icons.getChildCount());
            icons.getChildAt(k).performClick();
            waitFor(pub::isFinishing);
            link = UserSession.getInstance().getCurrentlySharingUrlId();
            Intent sent = shadowOf(pub).getNextStartedActivity();
            // For the chat app the send intent names its package; for the second icon the dialog
            // gets the session's link.
            assertEquals(k == 0 ? "com.example.chat" : link, k == 0 ? sent.getPackage() : FacebookDialog.lastPresented.link);
            // The chat app gets the message followed by the link on a new line, while the dialog
            // gets the message alone as its name.
            assertEquals(app.getString(R.string.public_share_message) + (k == 0 ? "\n" + link : ""),
                    k == 0 ? sent.getStringExtra(Intent.EXTRA_TEXT) : FacebookDialog.lastPresented.name);
        }
    }

    @Test
    public void aPublicShareScreenLeftBeforeItsLinkCameGivesTheLaterLinkNowhere() throws Exception {
        signedIn("Ann");
        // A sharing process is opened with no link yet, so the copy click below happens before any
        // link exists.
        UserSession.getInstance().refreshSharingProcess("late.png");
        ActivityController<PublicShareActivity> pub = Robolectric.buildActivity(PublicShareActivity.class, new Intent()).setup();
        pub.get().findViewById(R.id.copy_paste_button).performClick();
        // The screen is fully torn down before the link is set.
        pub.pause().stop().destroy();
        UserSession.getInstance().setCurrentlySharingUrlId(app.getString(R.string.server) + "/public/viewer/late", "late.png");
        // The sleep and the empty wait give any callback queued for the link time to run before
        // the clipboard is checked.
        Thread.sleep(600);
        waitFor(() -> true);
        assertFalse(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    @Test
    public void aFileFromAnotherAppAsksToSignInThenPrivateOrPublicAndTakesTheDashboardPath() throws Exception {
        Uri photo = content("content://media/external/images/media/7", "shared.png", png(40, 30));
        Intent sent = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo);
        // Signed out, the chooser screen shows a sign-in toast, starts SignIn and finishes.
        PublicOrPrivateDialog signedOut = start(PublicOrPrivateDialog.class, sent);
        waitFor(() -> app.getString(R.string.please_login).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(SignIn.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signedOut.isFinishing());

        String[] ann = signedIn("Ann");
        // List item 0 leads to the private path and item 1 to the public one.
        String[] screens = {ChooseRecipients.class.getName(), PublicShareActivity.class.getName()};
        for (int which = 0; which < 2; which++) {
            PublicOrPrivateDialog ask = start(PublicOrPrivateDialog.class, sent);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            assertTrue(ask.isFinishing());
            Intent i = shadowOf(ask).getNextStartedActivity();
            assertEquals(photo, i.getData());
            // The intent that PublicOrPrivateDialog starts is given to the dashboard, which opens
            // the same screen a menu pick would.
            Intent shown = shadowOf(start(Dashboard.class, i)).getNextStartedActivity();
            assertEquals(screens[which], shown.getComponent().getClassName());
            assertEquals("shared.png", shown.getStringExtra("imagename"));
            waitFor(() -> UserSession.getInstance().getCurrentlySharingFileId() != null);
            String id = UserSession.getInstance().getCurrentlySharingFileId();
            // Only the public choice stores the file with isPublic true.
            assertEquals(which == 1, entry(ann, SHARED, id).getJSONObject("fileInfo").getBoolean("isPublic"));
        }
    }

    @Test
    public void quickShareFromTheDrawerSharesAPictureOfThePhonePublicly() throws Exception {
        String[] ann = signedIn("Ann");
        // The planted media photo is the only picture the quick share grid can list.
        content("content://media/external/images/media/7", "holiday.png", png(40, 30));
        Dashboard d = start(Dashboard.class, new Intent());
        ListView drawer = (ListView) d.findViewById(R.id.list_slidermenu);
        // Drawer item 2 opens the gallery grid of the phone's pictures.
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        GridView grid = (GridView) d.findViewById(R.id.gallery_grid);
        waitFor(() -> grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        PublicShareActivity pub = next(d, PublicShareActivity.class);
        assertEquals("holiday.png", text(pub, R.id.public_preview_text));
        String id = uploaded();
        // Quick share puts the picture into the public feed.
        assertTrue(entry(ann, app.getString(R.urls.FEED) + "/0?pageSize=200", id).getBoolean("isPublic"));
    }
}
