/*
 * Robolectric tests for the Dashboard's shared tab and the screens it opens: SharedHistory,
 * ChooseRecipients, ShareActivity, SetTimer and FBDialog. Each test first builds server data
 * through call() as the owner held in me, using share(), expire() and view(). It then starts the
 * dashboard with sharedTab(), drives the views with clicks and synthetic touches, and checks both
 * the screen and the server's own replies. Conditions that depend on asynchronous work are passed
 * to waitFor, and tick() is often chained into them to advance the main looper. The dashboard
 * field keeps the last controller so a test can recreate, stop or restart the same activity.
 */
package com.torvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.facebook.widget.FacebookDialog;
import com.torvetor.model.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My shared files: the shared tab, its search, each file's history and each card's actions. */
public class SharedFilesJobsTest extends AppTest {

    /**
     * One hour in milliseconds. Lifetimes are built from it: 26 * H + 5 * 60000 + 30000 is 1 day,
     * 2 h, 5 min and 30 s. The extra 30 s keeps the shown minute at 5 while the test runs.
     */
    private static final long H = 3600 * 1000L;
    /**
     * The owner's shared-items list. sharedItem and the delete test read the server's state from
     * it directly, without going through the UI.
     */
    private static final String SHARED = "/dashboard/shared-items2?removeAllThumb=true&getDirectRecipients=true";
    /**
     * The owner's credentials from signedIn. Elements 0 and 1 are passed to every call made as the
     * owner.
     */
    private String[] me;
    /**
     * Controller of the dashboard that sharedTab started last. Tests use it to recreate, pause,
     * stop and restart that activity.
     */
    private ActivityController<Dashboard> dashboard;

    @Before
    public void owner() throws Exception {
        // Every test begins signed in as "owner", so each share() and call(... me[0], me[1]) acts
        // for that user.
        me = signedIn("owner");
    }

    @Test
    public void sharedTabListsMyFilesNewestFirstWithThumbnailTimeAndPublicBadgeButNoNotes() throws Exception {
        // Three uploads. note.txt is sent as a note (HTML) and must not get a card, so the tab
        // waits for 2 cards. Poster.png was shared last, so it comes first.
        share("Holiday.png", false, 26 * H + 5 * 60000 + 30000, newUser("bob")[2]);
        share("note.txt", false, H);
        share("Poster.png", true, 3 * H + 30000);
        Dashboard d = sharedTab(2);
        View first = card(d, 0);
        View second = card(d, 1);
        assertEquals("Poster.png", text(first, R.id.grid_object_name));
        // 3 * H + 30000 is shown as "0d 3h 0m"; the 30 s margin keeps the minute from dropping to
        // 59 of the previous hour.
        assertEquals("0d 3h 0m", text(first, R.id.grid_object_date));
        assertEquals(View.VISIBLE, first.findViewById(R.id.grid_object_public_mark).getVisibility());
        assertEquals("Holiday.png", text(second, R.id.grid_object_name));
        assertEquals("1d 2h 5m", text(second, R.id.grid_object_date));
        // A private file's badge is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.grid_object_public_mark).getVisibility());
        // Both pictures are the uploads' 8 px thumbnails.
        for (View c : new View[] {first, second}) {
            ImageView pic = c.findViewById(R.id.grid_object_pic);
            // Uploads are 40 px wide and thumbnails are 8 px, so a width of 8 proves the card
            // shows the thumbnail. tick() advances the looper on each check so the image load can
            // finish.
            waitFor(() -> tick() && pic.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 8);
        }
    }

    @Test
    public void noSharedFilesShowsGoShareAndPullToRefreshLoadsANewShare() throws Exception {
        Dashboard d = sharedTab(0);
        // The grid sits inside a ViewFlipper. Child 1 is the grid and child 2 is the empty-state
        // page with the go_share text.
        ViewFlipper flipper = (ViewFlipper) grid(d).getParent();
        assertEquals(2, flipper.getDisplayedChild());
        assertEquals(d.getString(R.string.go_share), text(flipper.getChildAt(2), R.id.no_files_text2));
        // This share is made after the tab has loaded, so only the pull-to-refresh can bring it
        // in.
        share("Late.png", false, H);
        pull(d);
        waitFor(() -> flipper.getDisplayedChild() == 1 && grid(d).getCount() == 1);
        assertEquals("Late.png", text(card(d, 0), R.id.grid_object_name));
    }

    @Test
    public void searchFiltersTheCardsWhateverTheCaseAndATapOpensTheShownFile() throws Exception {
        share("Beach.png", false, H);
        JSONObject holiday = share("Holiday Beach.png", false, H, newUser("bob")[2]);
        share("Receipt.png", false, H);
        Dashboard d = sharedTab(3);
        EditText search = (EditText) d.findViewById(R.id.dashboard_search_edit);
        // Matching ignores case. "HOLIDAY" keeps only "Holiday Beach.png", "bEaCh" keeps both
        // beach files, and "" restores all three.
        search.setText("HOLIDAY");
        waitFor(() -> grid(d).getCount() == 1);
        assertEquals("Holiday Beach.png", text(card(d, 0), R.id.grid_object_name));
        // Unfiltered and newest first, position 0 would be Receipt.png. The tap must open the
        // filtered card's file, Holiday Beach.
        assertEquals(holiday.getString("_id"), fileOf(history(d, 0)).getString("fileId"));
        search.setText("bEaCh");
        waitFor(() -> grid(d).getCount() == 2);
        search.setText("");
        waitFor(() -> grid(d).getCount() == 3);
    }

    @Test
    public void tapOnAPrivateFileShowsItsRecipientsTimeAndCounts() throws Exception {
        String[] bob = newUser("bob");
        // Shared with bob and carol, but only bob opens it. The expected numbers are 2 recipients
        // and 1 view, and the eye icon shows on bob's row only.
        JSONObject f = share("Plan.png", false, 5 * H + 30000, bob[2], newUser("carol")[2]);
        open(f, bob);
        SharedHistory h = history(sharedTab(1), 0);
        // The history screen receives the server's raw share-history reply unchanged as its "data"
        // extra.
        assertEquals(call("GET", "/dashboard/share-history/" + f.getString("_id"), null, me[0], me[1]),
                h.getIntent().getStringExtra("data"));
        assertEquals("Plan.png", text(h, R.id.shared_name));
        // The same 5 h 30 s lifetime as on the card, spelled out in words and rounded to whole
        // minutes.
        assertEquals("0 days, 5 hours, 0 minutes", text(h, R.id.shared_time));
        assertEquals("2", text(h, R.id.shared_count));
        assertEquals("1", text(h, R.id.shared_view));
        View bobRow = row(h, "bob");
        assertEquals(bob[2] + "@example.com", text(bobRow, R.id.shared_list_mail));
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.shared_list_eye).getVisibility());
        assertEquals(View.GONE, row(h, "carol").findViewById(R.id.shared_list_eye).getVisibility());
        ImageView pic = bobRow.findViewById(R.id.shared_list_thumbnail);
        waitFor(() -> tick() && pic.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void anExpiredFileShowsFileExpiredOnTapAndOnlyDeleteInItsMenu() throws Exception {
        JSONObject f = share("Old.png", false, H, newUser("bob")[2]);
        // A negative offset sets the expiry an hour in the past.
        expire(f, -H);
        Dashboard d = sharedTab(1);
        // An expired card shows an empty date. Tapping it gives the file_expired toast and starts
        // no activity.
        assertEquals("", text(card(d, 0), R.id.grid_object_date));
        grid(d).performItemClick(card(d, 0), 0, 0);
        waitFor(() -> d.getString(R.string.file_expired).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(d).getNextStartedActivity());
        AlertDialog menu = menu(d, 0);
        // For an expired file the action menu holds a single entry, Delete.
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals("Delete", menu.getListView().getAdapter().getItem(0));
    }

    @Test
    public void blurIconTogglesBlurForThatRecipientOnTheServer() throws Exception {
        String[] bob = newUser("bob");
        JSONObject f = share("Secret.png", false, H, bob[2]);
        SharedHistory h = history(sharedTab(1), 0);
        // shareBody sends blurViewer true, so bob's first open reports blur. Each tap on the blur
        // icon flips it, and the server's viewer reply is checked after each tap.
        assertTrue(blurOf(open(f, bob)));
        row(h, "bob").findViewById(R.id.shared_list_blur).performClick();
        waitFor(() -> !blurOf(open(f, bob)));
        row(h, "bob").findViewById(R.id.shared_list_blur).performClick();
        waitFor(() -> blurOf(open(f, bob)));
    }

    @Test
    public void chainIconRevokesAndRestoresThatRecipientsAccess() throws Exception {
        String[] bob = newUser("bob");
        JSONObject f = share("Contract.png", false, H, bob[2]);
        SharedHistory h = history(sharedTab(1), 0);
        row(h, "bob").findViewById(R.id.shared_list_chain).performClick();
        // After revoking, bob's open reply contains "removed". After restoring, it again contains
        // "tokenId".
        waitFor(() -> open(f, bob).contains("removed"));
        row(h, "bob").findViewById(R.id.shared_list_chain).performClick();
        waitFor(() -> open(f, bob).contains("tokenId"));
    }

    @Test
    public void aRowWithForwardsShowsThemAndBackReturns() throws Exception {
        String[] bob = newUser("bob");
        String[] carol = newUser("carol");
        JSONObject f = share("Chain.png", false, H, bob[2]);
        // The owner makes the file forwardable, and bob then shares it on to carol. That gives
        // bob's row a count of 1.
        call("PUT", "/file/" + f.getString("_id"), "{\"forwardable\":true}", me[0], me[1]);
        call("POST", "/share/" + f.getString("_id"), shareBody(carol[2]), bob[0], bob[1]);
        SharedHistory h = history(sharedTab(1), 0);
        assertEquals("1", text(row(h, "bob"), R.id.shared_list_shares));
        // Tapping bob's row replaces the list with his forwards, which is carol's row with "None".
        // Back returns to the owner's recipients.
        row(h, "bob").performClick();
        waitFor(() -> row(h, "carol") != null && row(h, "bob") == null);
        assertEquals("None", text(row(h, "carol"), R.id.shared_list_shares));
        h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> row(h, "bob") != null);
    }

    @Test
    public void tapOnAPublicFileShowsItsFirstPageOfViewsAndTheFooterLoadsTheNext() throws Exception {
        JSONObject f = share("Popular.png", true, H);
        // Twenty-two distinct viewers open the public file, one more than fits on a page plus one,
        // so a second page exists.
        view(f, 22);
        SharedHistory h = history(sharedTab(1), 0);
        assertEquals(call("GET", "/dashboard/share-history2/" + f.getString("_id") + "/0", null, me[0], me[1]),
                h.getIntent().getStringExtra("data"));
        ListView list = (ListView) h.findViewById(R.id.sharedhistorylist);
        // The first page holds 20 rows. The footer row is subtracted from the adapter count.
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("22", text(h, R.id.shared_count));
        assertEquals("22", text(h, R.id.shared_view));
        // Scrolling to the last item lays out the footer, so its "Load More" text can be found by
        // find().
        list.setSelection(list.getAdapter().getCount() - 1);
        Predicate<View> more = v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Load More");
        waitFor(() -> find(list, more) != null);
        find(list, more).performClick();
        // Once the second page arrives, the footer is removed and the 22 rows are all that is
        // left.
        waitFor(() -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == 22);
        list.setSelection(21);
        // view() names users viewer0 to viewer21, so viewer21 is the last row of page two.
        waitFor(() -> row(h, "viewer21") != null);
    }

    @Test
    public void loadMoreTappedTwiceAddsTheNextPageOnceAndOnlyWhenTheListIsTold() throws Exception {
        JSONObject f = share("Popular.png", true, H);
        view(f, 22);
        ListView list = (ListView) history(sharedTab(1), 0).findViewById(R.id.sharedhistorylist);
        list.setSelection(list.getAdapter().getCount() - 1);
        Predicate<View> more = v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Load More");
        waitFor(() -> find(list, more) != null);
        // shown is the first page's count including the footer, 21. A page added twice would leave
        // 24 rows instead of 22.
        int shown = list.getAdapter().getCount();
        find(list, more).performClick();
        find(list, more).performClick();
        // Waits up to 40 × 50 ms, 2 s of real time, for the reply to change the adapter. A layout
        // pass follows either way.
        for (int i = 0; i < 40 && list.getAdapter().getCount() == shown; i++) {
            Thread.sleep(50);
        }
        // ListView checks during layout that its adapter's count matches what it was last notified
        // of. A page added without notifying the list would fail here.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1); // a layout pass meanwhile
        waitFor(() -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == 22 && tick());
        assertEquals(22, list.getAdapter().getCount());
    }

    @Test
    public void aReplyThatIsNoListLeavesTheCardsTappableAndEndsTheFirstLoadsSpinner() throws Exception {
        share("Kept.png", false, H);
        Dashboard d = sharedTab(1);
        // The test's own note: this token makes the server ask for a new sign-in, so the refresh
        // reply is not a list.
        UserSession.getInstance().userToken = "ended"; // the server asks to sign in again
        pull(d);
        // The dashboard keeps the last reply under "shared_data" in its preferences, here the
        // sign-in message.
        waitFor(() -> "Please sign in again".equals(d.getPreferences(0).getString("shared_data", null)));
        // The card loaded before the failed refresh must still respond to a tap.
        grid(d).performItemClick(card(d, 0), 0, 0);
        Dashboard again = dashboard.recreate().get();
        waitFor(() -> again.getString(R.string.internal_error).equals(ShadowToast.getTextOfLatestToast()));
        // After recreation, no ViewFlipper may still be on child 3, the page the test name calls
        // the first load's spinner.
        assertNull(find(again.getWindow().getDecorView(), v -> v instanceof ViewFlipper && ((ViewFlipper) v).getDisplayedChild() == 3));
    }

    @Test
    public void deleteAsksThenDeletesTheFileAndTheNextTapOpensTheFileShownThere() throws Exception {
        JSONObject a = share("A.png", false, H);
        JSONObject b = share("B.png", false, H);
        share("C.png", true, H);
        Dashboard d = sharedTab(3);
        // Newest first, the cards are C (public), B and A. Deleting position 1 removes B, and A
        // moves up to position 1. The next tap there must open A.
        delete(d, 1);
        assertEquals("A.png", text(card(d, 1), R.id.grid_object_name));
        assertEquals(a.getString("_id"), fileOf(history(d, 1)).getString("fileId"));
        // The server's list must also drop B.
        waitFor(() -> !call("GET", SHARED, null, me[0], me[1]).contains(b.getString("_id")));
        // Deleting the public card C leaves A at position 0.
        delete(d, 0); // a public card
        assertEquals(a.getString("_id"), fileOf(history(d, 0)).getString("fileId"));
    }

    @Test
    public void addRecipientsSendsTheShareAtOnceWithTheFilesRemainingTime() throws Exception {
        // About 2 h are left. For a private file, menu entry 1 adds recipients, and the new share
        // must keep the expiry within 61 s of the old one.
        JSONObject f = share("Team.png", false, 2 * H + 30000, newUser("bob")[2]);
        String[] carol = newUser("carol");
        // The expiry is read from the server before the dashboard starts, as the baseline for the
        // final check.
        long expiry = expiryOf(f);
        Dashboard d = sharedTab(1);
        pick(menu(d, 0), 1);
        Intent next = shadowOf(d).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("addRecipients", false));
        // The dashboard's intent is handed on by hand. ChooseRecipients and then ShareActivity are
        // each started from the intent the previous screen produced.
        ChooseRecipients choose = start(ChooseRecipients.class, next);
        ((EditText) choose.findViewById(R.id.email_recipients)).setText(carol[2] + "@example.com");
        shadowOf(choose).clickMenuItem(R.id.next);
        start(ShareActivity.class, shadowOf(choose).getNextStartedActivity());
        waitFor(() -> sharedItem(f).getJSONArray("sentToUsers").toString().contains(carol[0]));
        waitFor(() -> Math.abs(expiryOf(f) - expiry) < 61000);
    }

    @Test
    public void sendAfterTheAutomaticAddRecipientsSendSharesNoMoreUntilItsReplyThenTheSameNamesAgain() throws Exception {
        JSONObject f = share("Team.png", false, H);
        String[] bob = newUser("bob");
        // The session is put into a sharing process for f as the add-recipients flow would. Bob's
        // name arrives through the username extras.
        UserSession.getInstance().refreshSharingProcess(f.getString("_id"));
        UserSession.getInstance().setCurrentlySharingFileId(f.getString("_id"), f.getString("_id"));
        ShareActivity s = start(ShareActivity.class, new Intent().putExtra("addRecipients", true)
                .putExtra("username_flag", true).putExtra("username_recipients", "[{\"username\":\"" + bob[2] + "\"}]"));
        shadowOf(s).clickMenuItem(R.id.send);
        // The share reaches the server, and one Dashboard start follows.
        waitFor(() -> sharedItem(f).getJSONArray("sentToUsers").toString().contains(bob[0]) && tick());
        assertEquals(Dashboard.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // Until the reply is handled there is no second start. onTaskComplete with an empty list
        // then stands for the reply, after which the same send starts an activity again.
        assertNull(shadowOf(s).getNextStartedActivity());
        s.onTaskComplete("[]", null, null, 0);
        shadowOf(s).clickMenuItem(R.id.send);
        waitFor(() -> shadowOf(s).getNextStartedActivity() != null);
    }

    @Test
    public void allowOrDenyForwardingFlipsTheFilesForwardableOnTheServer() throws Exception {
        JSONObject f = share("Doc.png", false, H, newUser("bob")[2]);
        Dashboard d = sharedTab(1);
        AlertDialog menu = menu(d, 0);
        // Menu entry 2 is labelled allow_forwarding or deny_forwarding according to the file's
        // current forwardable flag. Each pick flips the flag on the server.
        assertEquals(d.getString(R.string.allow_forwarding), menu.getListView().getAdapter().getItem(2));
        pick(menu, 2);
        waitFor(() -> sharedItem(f).getJSONObject("fileInfo").getBoolean("forwardable"));
        menu = menu(d, 0);
        assertEquals(d.getString(R.string.deny_forwarding), menu.getListView().getAdapter().getItem(2));
        pick(menu, 2);
        waitFor(() -> !sharedItem(f).getJSONObject("fileInfo").getBoolean("forwardable"));
    }

    @Test
    public void setTimerSetsTheNewExpiryOnTheServerAndTheTabShowsIt() throws Exception {
        JSONObject f = share("Timed.png", false, H, newUser("bob")[2]);
        Dashboard d = sharedTab(1);
        // Menu entry 3 is Set timer. It is started for a result, so the Intent is taken from the
        // for-result queue.
        pick(menu(d, 0), 3);
        Intent in = shadowOf(d).getNextStartedActivityForResult().intent;
        // The dashboard is paused and stopped while SetTimer is in front, as it would be on a
        // device.
        dashboard.pause().stop();
        SetTimer timer = Robolectric.buildActivity(SetTimer.class, in).setup().get();
        // The ring maxima are 30 days, 23 hours and 59 minutes. Picking 2 d, 3 h and 30 min gives
        // (2 * 24 + 3) * 60 + 30 = 3090 minutes from now.
        drag(timer, SetTimer.DaysFragment.class, 2, 30);
        drag(timer, SetTimer.HourFragment.class, 3, 23);
        drag(timer, SetTimer.MinuteFragment.class, 30, 59);
        long wanted = System.currentTimeMillis() + ((2 * 24 + 3) * 60 + 30) * 60000L;
        shadowOf(timer).clickMenuItem(R.id.set_timer);
        assertTrue(timer.isFinishing());
        waitFor(() -> Math.abs(expiryOf(f) - wanted) < 5000);
        // The result is delivered by hand before the dashboard resumes. The card then shows the
        // new "2d 3h ..." time.
        shadowOf(d).receiveResult(in, Activity.RESULT_OK, shadowOf(timer).getResultIntent());
        dashboard.restart().resume();
        waitFor(() -> text(card(d, 0), R.id.grid_object_date).startsWith("2d 3h "));
    }

    @Test
    public void setTimerKeepsThePickedDurationWhenTurnedAndSendsItInAThaiLocale() throws Exception {
        JSONObject f = share("Turned.png", false, H, newUser("bob")[2]);
        Locale before = Locale.getDefault();
        try {
            // In th_TH the JDK's default Calendar is Buddhist. The expiry sent must still match
            // the Gregorian time that expiryOf reads with utc().
            Locale.setDefault(new Locale("th", "TH"));
            // The timer starts at 0 d 1 h 0 m. The day ring is set to 2, and recreating the
            // activity stands for a turn of the device. The kept total is then 2 d + 1 h = 49 h.
            ActivityController<SetTimer> c = Robolectric.buildActivity(SetTimer.class, new Intent().putExtra("d", 0L)
                    .putExtra("h", 1L).putExtra("m", 0L).putExtra("id", f.getString("_id")).putExtra("flag", true)).setup();
            drag(c.get(), SetTimer.DaysFragment.class, 2, 30);
            SetTimer timer = c.recreate().get();
            long wanted = System.currentTimeMillis() + 49 * H;
            shadowOf(timer).clickMenuItem(R.id.set_timer);
            assertEquals(2, shadowOf(timer).getResultIntent().getIntExtra("days", -1));
            waitFor(() -> Math.abs(expiryOf(f) - wanted) < 5000);
        } finally {
            // Restores the JVM-wide default locale so later tests are not affected.
            Locale.setDefault(before);
        }
    }

    @Test
    public void anExpiredFilesTimerShowsFileExpired() throws Exception {
        JSONObject f = share("Soon.png", false, H, newUser("bob")[2]);
        Dashboard d = sharedTab(1);
        // The expiry is 6 s away, so the card still shows 0d 0h 0m and the menu still has all 4
        // entries.
        long end = System.currentTimeMillis() + 6000;
        expire(f, 6000);
        pull(d);
        waitFor(() -> text(card(d, 0), R.id.grid_object_date).startsWith("0d 0h 0m"));
        AlertDialog menu = menu(d, 0);
        assertEquals(4, menu.getListView().getAdapter().getCount());
        // Sleeps until 100 ms past the expiry. Set timer is then picked from the menu that was
        // opened before the file expired.
        Thread.sleep(Math.max(0, end - System.currentTimeMillis()) + 100);
        pick(menu, 3);
        waitFor(() -> d.getString(R.string.file_expired).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(d).getNextStartedActivityForResult());
    }

    @Test
    public void shareLinkOfAPublicFileGoesToFacebookThroughFBDialogAndAsTextToOtherApps() throws Exception {
        JSONObject f = share("Show.png", true, H);
        // Two share targets are registered: Facebook's handler and a chat app. The chooser then
        // offers Facebook through FBDialog and plain text to the other app.
        app("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
        app("com.example.chat", "com.example.chat.ShareActivity");
        Dashboard d = sharedTab(1);
        pick(menu(d, 0), 1);
        Intent chooser = shadowOf(d).getNextStartedActivity();
        // The public link is the server address plus /public/viewer/ and the file's urlId.
        String link = d.getString(R.string.server) + "/public/viewer/" + f.getString("urlId");
        Intent fb = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Cleared so the next assertion sees only the dialog FBDialog presents here.
        FacebookDialog.lastPresented = null;
        assertTrue(Robolectric.buildActivity(FBDialog.class, fb).setup().get().isFinishing());
        assertEquals(link, FacebookDialog.lastPresented.link);
        assertEquals(d.getString(R.string.public_share_message), FacebookDialog.lastPresented.name);
        // The other apps' intents are the chooser's initial intents. They carry the share message
        // and the link on separate lines.
        Intent other = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.example.chat", other.getPackage());
        assertEquals(d.getString(R.string.public_share_message) + "\n" + link, other.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRecycledCardDropsThePublicBadgeOfItsLastFile() throws Exception {
        share("Open.png", true, H);
        share("Closed.png", false, H);
        Dashboard d = sharedTab(2);
        // Newest first, Closed is at 0 and Open, which is public, at 1. Recycling Open's card for
        // position 0 must hide the badge.
        View reused = grid(d).getAdapter().getView(0, card(d, 1), grid(d));
        assertEquals(View.INVISIBLE, reused.findViewById(R.id.grid_object_public_mark).getVisibility());
    }

    @Test
    public void addRecipientsToAFileWithFortyDaysLeftKeepsItsTime() throws Exception {
        // 40 days, 2 h and 30 s are left. Adding recipients must copy 40 days and 2 hours into the
        // session unchanged.
        share("Long.png", false, (40 * 24 + 2) * H + 30000, newUser("bob")[2]);
        pick(menu(sharedTab(1), 0), 1);
        assertEquals(40, UserSession.getInstance().days);
        assertEquals(2, UserSession.getInstance().hours);
    }

    @Test
    public void shareLinkWithOnlyLeftOutAppsOpensNoChooser() throws Exception {
        share("Show.png", true, H);
        // Only the Bluetooth share target is installed. The app leaves it out, so no chooser is
        // started.
        app("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity");
        Dashboard d = sharedTab(1);
        pick(menu(d, 0), 1);
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    /** Shares a file as the app does: upload, thumbnail, expiry, share. */
    private JSONObject share(String name, boolean isPublic, long life, String... to) throws Exception {
        // Names ending in .txt become notes sent as HTML in htmlVariable. Others become a 40 px
        // PNG in "img".
        boolean note = name.endsWith(".txt");
        JSONObject up = new JSONObject().put("fileName", name).put("isPublic", String.valueOf(isPublic))
                .put(note ? "htmlVariable" : "img", note ? "<p>" + name + "</p>" : png(40));
        JSONObject f = new JSONObject(call("POST", "/upload", up.toString(), me[0], me[1]));
        String id = f.getString("_id");
        if (!note) {
            // Only images get a thumbnail, an 8 px PNG sent as a data URL.
            call("POST", "/file/thumb", new JSONObject().put("fileId", id)
                    .put("dataUrl", "data:image/png;base64," + png(8)).toString(), me[0], me[1]);
        }
        // The expiry is set after the upload, life milliseconds from now.
        expire(f, life);
        // With no usernames the file is uploaded but not shared with anyone.
        if (to.length > 0) {
            call("POST", "/share/" + id, shareBody(to), me[0], me[1]);
        }
        // Keeps consecutive shares apart in time. The newest-first order checks rely on that.
        Thread.sleep(5);
        return f;
    }

    private void expire(JSONObject f, long fromNow) throws Exception {
        // Formats now + fromNow as a UTC timestamp. A negative offset gives an expiry in the past.
        String at = utc().format(new Date(System.currentTimeMillis() + fromNow));
        call("PUT", "/file/" + f.getString("_id"), new JSONObject().put("expiryDate", at).toString(), me[0], me[1]);
    }

    private static SimpleDateFormat utc() {
        // Locale.US and UTC keep the text independent of the default locale and zone, which one
        // test changes.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc;
    }

    /** Other users open a public file. */
    private static void view(JSONObject f, int n) throws Exception {
        // Each view comes from a fresh user, viewer0 to viewer(n - 1).
        for (int i = 0; i < n; i++) {
            String[] v = newUser("viewer" + i);
            call("POST", "/public/viewer/mobile/" + f.getString("urlId"), "{}", v[0], v[1]);
        }
    }

    private static String shareBody(String... usernames) throws Exception {
        // blurViewer is true, so every recipient starts blurred.
        return new JSONObject().put("type", "username").put("recipientsSocials", new JSONArray(usernames))
                .put("blurViewer", true).put("msg", "Look").toString();
    }

    private static String png(int width) {
        // The height is three quarters of the width: 40 gives 40 × 30, and 8 gives 8 × 6.
        Bitmap b = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the base64 on one line, as the JSON body and the data URL need.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private JSONObject sharedItem(JSONObject file) throws Exception {
        // Searches the owner's current list by file _id. It returns null when the file is not
        // listed.
        JSONArray all = new JSONArray(call("GET", SHARED, null, me[0], me[1]));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getJSONObject("fileInfo").getString("_id").equals(file.getString("_id"))) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private long expiryOf(JSONObject file) throws Exception {
        // The expiry is parsed with the same UTC format used to write it.
        return utc().parse(sharedItem(file).getJSONObject("fileInfo").getString("expiryDate")).getTime();
    }

    /** The recipient opens the file as the Viewer does. */
    private static String open(JSONObject f, String[] user) throws Exception {
        return call("POST", "/viewer/mobile/" + f.getString("urlId"), "{}", user[0], user[1]);
    }

    private static boolean blurOf(String viewerReply) throws Exception {
        // Reads the recipient's blur flag from the share object in the viewer reply.
        return new JSONObject(viewerReply).getJSONObject("share").getBoolean("blurViewer");
    }

    /** Starts the dashboard, taps its Shared tab, waits for the cards. */
    private Dashboard sharedTab(int cards) throws Exception {
        // Builds a fresh dashboard on each call and replaces the controller kept in the field.
        dashboard = Robolectric.buildActivity(Dashboard.class, new Intent()).setup();
        Dashboard d = dashboard.get();
        String label = d.getString(R.string.tab_title_shared);
        // The tab is the TabView whose TextView carries the Shared label.
        View tab = find(d.getWindow().getDecorView(), v -> v.getClass().getSimpleName().equals("TabView")
                && find(v, t -> t instanceof TextView && label.equals(((TextView) t).getText().toString())) != null);
        tab.performClick();
        // Waits for both the adapter count and the laid-out children, so card() can index children
        // directly. cards may be 0.
        waitFor(() -> grid(d).getAdapter() != null && grid(d).getCount() == cards && grid(d).getChildCount() == cards);
        return d;
    }

    private static GridView grid(Activity d) {
        return (GridView) d.findViewById(R.id.gridView);
    }

    private static View card(Activity d, int position) throws Exception {
        // Child index equals adapter position only while the grid is not scrolled, as in these
        // small lists.
        waitFor(() -> grid(d).getChildCount() > position);
        return grid(d).getChildAt(position);
    }

    private static void pick(AlertDialog list, int item) {
        // Clicks with no view, using the position as the id.
        list.getListView().performItemClick(null, item, item);
    }

    private static AlertDialog menu(Activity d, int position) throws Exception {
        // The card's action icon opens its menu, which is the latest dialog shown.
        card(d, position).findViewById(R.id.grid_object_action).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a card and opens the history screen the app then starts. */
    private static SharedHistory history(Dashboard d, int position) throws Exception {
        grid(d).performItemClick(card(d, position), position, position);
        Intent[] in = new Intent[1];
        // The array lets the lambda store the Intent it found.
        waitFor(() -> (in[0] = shadowOf(d).getNextStartedActivity()) != null);
        SharedHistory h = start(SharedHistory.class, in[0]);
        waitFor(() -> true);
        return h;
    }

    /** Deletes a card from its menu. */
    private static void delete(Dashboard d, int position) throws Exception {
        int n = grid(d).getCount();
        // Entry 0 is Delete. The confirmation must show are_you_sure before the positive button is
        // pressed.
        pick(menu(d, position), 0);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(d.getString(R.string.are_you_sure), shadowOf(sure).getMessage());
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued main-looper work, so the card count drops by one without waiting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n - 1, grid(d).getCount());
    }

    private static JSONObject fileOf(SharedHistory h) throws Exception {
        // The "file" extra is JSON naming the opened file under fileId.
        return new JSONObject(h.getIntent().getStringExtra("file"));
    }

    private static View row(SharedHistory h, String namePrefix) {
        // Finds a name TextView by prefix, then climbs to the ListView's direct child, which is
        // the whole row. It returns null when no row matches.
        View name = find(h.findViewById(R.id.sharedhistorylist), v -> v.getId() == R.id.shared_list_name
                && ((TextView) v).getText().toString().startsWith(namePrefix));
        while (name != null && !(name.getParent() instanceof ListView)) {
            name = (View) name.getParent();
        }
        return name;
    }

    /** A finger pulls the tab down from its top. */
    private static void pull(Dashboard d) throws Exception {
        // The swipe layout is the grid's grandparent, around the ViewFlipper.
        View swipe = (View) grid(d).getParent().getParent();
        // The drag runs from near the top, y = 10, down to y = 600 at mid-width.
        touch(swipe, swipe.getWidth() / 2f, 10, 600);
        // The refresh starts as the spinner's animation ends, on a frame Robolectric never draws.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(((ViewGroup) swipe).getChildAt(1));
        // Gives the started refresh half a second of looper time.
        tick();
    }

    /** Half a second of the device's clock. */
    private static boolean tick() {
        // Runs main-looper tasks due within 500 ms of the device's clock. It returns true so it
        // can be chained with && inside a waitFor condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return true;
    }

    /** A finger touches the page's ring at the value's angle. */
    private static void drag(SetTimer timer, Class<?> page, int value, int max) {
        CircularSeekBar bar = null;
        for (android.support.v4.app.Fragment fr : timer.getSupportFragmentManager().getFragments()) {
            // The last fragment of the given class wins. bar stays null when none matches.
            bar = page.isInstance(fr) ? find(fr.getView(), v -> v instanceof CircularSeekBar) : bar;
        }
        // The angle is measured clockwise from the top: 2 of 30 gives 24°.
        double a = Math.toRadians(360.0 * value / max);
        // The radius is a third of the smaller side, which keeps the point inside the ring.
        float r = Math.min(bar.getWidth(), bar.getHeight()) / 3f;
        float y = (float) (bar.getHeight() / 2f - r * Math.cos(a));
        // x = cx + r·sin a and y = cy − r·cos a. y0 equals y1, so the finger stays on one point.
        touch(bar, (float) (bar.getWidth() / 2f + r * Math.sin(a)), y, y);
        // The ring must land exactly on the wanted value.
        assertEquals(value, bar.getProgress());
    }

    /** A finger goes down at (x, y0), moves down to y1 and lifts. */
    private static void touch(View v, float x, float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Thirty moves, 20 ms apart, step evenly from y0 to y1. The lift comes at 700 ms.
        for (int i = 1; i <= 30; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 30, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y1, 0));
    }

    /** An app on the device that takes text/plain shares. */
    private static void app(String pkg, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = activity;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Registers the fake activity for ACTION_SEND text/plain, so the package manager resolves
        // it as a share target.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, info);
    }

    private static String text(Object root, int id) {
        // Accepts either an Activity or a View as the root.
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Predicate<View> m) {
        // Depth-first and pre-order: the root is tested before its children. A null root gives
        // null, and the cast is unchecked, so the caller's type must fit.
        if (root == null || m.test(root)) {
            return (T) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), m);
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }
}
