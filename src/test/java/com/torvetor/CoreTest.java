/*
 * Checks the app's core rules against the server. AsyncCallWS turns each web call into a result
 * text and a code for its listener. NetworkAccess and TorvetorDataProvider answer through success
 * or error callbacks. UserSession keeps, saves and restores the signed-in user and the file being
 * shared. TorvetorFile builds file entries from the server's JSON. The web-call tests share one
 * results list: every callback appends a result-and-code pair, and run takes the oldest pair, so
 * each test reads its answers in the order it made the calls.
 */
package com.torvetor;

import android.app.Application;

import com.torvetor.Controllers.LocalStorageAccess;
import com.torvetor.Controllers.NetworkAccess;
import com.torvetor.Controllers.TorvetorDataProvider;
import com.torvetor.model.TorvetorFile;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AsyncCallWS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that every screen rests on: web-call result mapping, file entries, the session. */
public class CoreTest extends AppTest {

    /**
     * Robolectric's application, used as the context for web tasks and to read string resources
     * such as the offline text.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is {result text, code} as the listener received it. It fills in callback order
     * and run removes from the front, so a pair left over by one call would be read as the next
     * call's answer.
     */
    private final List<Object[]> results = new ArrayList<Object[]>();

    /**
     * Builds a task whose listener records every callback. The step goes to AsyncCallWS and, as
     * the tests show, can come back as the code: the forgot-password post with step 7 answers with
     * code 7.
     */
    private AsyncCallWS task(String type, int step) {
        return new AsyncCallWS(app, type, new AsyncTaskCompleteListener<String>() {
            @Override
            public void onTaskComplete(String result, String json1, String json2, int code) {
                results.add(new Object[] {result, code});
            }
        }, step);
    }

    /**
     * get() waits only for the background work. The listener may fire later, so waitFor holds
     * until a result is queued before the oldest one is taken.
     */
    private Object[] run(String type, int step, String... params) throws Exception {
        AsyncCallWS task = task(type, step);
        task.execute(params).get();
        waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void signUpThenSignInGetsAUserIdAndAWrongPasswordGivesStepTwo() throws Exception {
        // A random tag gives a fresh username and e-mail on each run, so sign-up never meets an
        // account left by an earlier run.
        String tag = "core" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject signUp = new JSONObject().put("name", "Core").put("username", tag)
                .put("email", tag + "@example.com").put("password", "secret123")
                .put("userToken", "t1").put("deviceId", "d1");
        // Code 1 marks a successful POST1, and its result is JSON holding the new userId.
        Object[] made = run("POST1", 0, signUp.toString(), "/user/email/mobile", null, null);
        assertEquals(1, made[1]);
        String userId = new JSONObject((String) made[0]).getString("userId");

        JSONObject login = new JSONObject().put("loginType", "email").put("email", tag + "@example.com")
                .put("password", "secret123").put("userToken", "t2").put("deviceId", "d1");
        // Signing in with the same e-mail and password must give back the userId that sign-up
        // made.
        Object[] in = run("POST1", 0, login.toString(), "/auth/mobile", null, null);
        assertEquals(1, in[1]);
        assertEquals(userId, new JSONObject((String) in[0]).getString("userId"));

        // put changes the same JSONObject, so only the password differs. A refused login maps to
        // code 2 with a result that is not JSON.
        Object[] wrong = run("POST1", 0, login.put("password", "nope").toString(), "/auth/mobile", null, null);
        assertEquals(2, wrong[1]);
        assertFalse(com.torvetor.utils.AppUtils.isJSONValid((String) wrong[0]));
    }

    @Test
    public void forgotPasswordGivesOkForAKnownAddressAndTheServersTextOtherwise() throws Exception {
        String[] user = newUser("forgot");
        // The third parameter is the address for /user/forgot/. A known address gives the literal
        // text OK.
        Object[] known = run("SIMPLE_POST", 7, "empty request", "/user/forgot/", user[2] + "@example.com");
        assertEquals("OK", known[0]);
        assertEquals(7, known[1]);
        // For an unknown address, the result is the server's own non-empty text instead of OK.
        Object[] unknown = run("SIMPLE_POST", 7, "empty request", "/user/forgot/", "nobody-" + user[2] + "@example.com");
        assertTrue(((String) unknown[0]).length() > 0);
        assertFalse("OK".equals(unknown[0]));
    }

    @Test
    public void anUnreachableServerGivesNoCallbackAndTheOfflineToast() throws Exception {
        // The user part of the URL swallows the server's address, so the call goes to a closed port.
        AsyncCallWS task = task("GET", 5);
        // An offline failure shows a toast and calls no listener, so results must stay empty.
        task.execute("@127.0.0.1:9/user", null, null, null).get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.you_are_offline), ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void theSessionHeadersOpenTheUsersOwnDataAndAWrongTokenIsRefused() throws Exception {
        String[] user = newUser("headers");
        // getUserInfo sends the user id and token from this session, so the reply holds this
        // user's own name.
        UserSession.getInstance().startSession(user[0], user[1], "d1", UserSession.LOGGEDIN_VIA_EMAIL, null, null, null);
        final List<String> answers = new ArrayList<String>();
        NetworkAccess.NetworkAccessCallback_HashtableResponse callback = new NetworkAccess.NetworkAccessCallback_HashtableResponse() {
            @Override
            public void onResponse(Hashtable<String, String> result) {
                answers.add(result.get("username"));
            }

            @Override
            public void onErrorResponse(String error) {
                answers.add("error: " + error);
            }
        };
        NetworkAccess.getInstance(app).getUserInfo(callback);
        waitFor(() -> answers.size() == 1);
        assertEquals(user[2], answers.get(0));

        // Changing only the token in memory makes the next request fail, and the failure arrives
        // through onErrorResponse.
        UserSession.getInstance().userToken = "not-the-token";
        NetworkAccess.getInstance(app).getUserInfo(callback);
        waitFor(() -> answers.size() == 2);
        assertTrue(answers.get(1).startsWith("error: "));
    }

    @Test
    public void aUserNameWithAnAmpersandReachesTheServerWhole() throws Exception {
        String[] user = signedIn("amp");
        final List<String> answers = new ArrayList<String>();
        // The server answers with its letters-and-digits error, which shows it received the name
        // with "&co" attached and not cut at the ampersand.
        NetworkAccess.getInstance(app).updateUserName(user[2] + "&co", new NetworkAccess.NetworkAccessCallback_StringResponse() {
            @Override
            public void onResponse(String response) {
                answers.add("ok");
            }

            @Override
            public void onErrorResponse(String error) {
                answers.add(error);
            }
        });
        waitFor(() -> answers.size() == 1);
        assertEquals("A username is made of letters and digits", answers.get(0));
    }

    @Test
    public void aRefreshTheServerRefusesTellsTheCallerOnce() throws Exception {
        // An unknown user with a made-up token, so the server refuses the refresh.
        UserSession.getInstance().startSession("nobody", "not-a-token", "d1", UserSession.LOGGEDIN_VIA_EMAIL, null, null, null);
        final List<String> answers = new ArrayList<String>();
        TorvetorDataProvider.getInstance(app).refreshData(new TorvetorDataProvider.TorvetorDataProviderCallback() {
            @Override
            public void onResponse(String response) {
                answers.add("ok");
            }

            @Override
            public void onErrorResponse(String error) {
                answers.add(error);
            }
        });
        waitFor(() -> answers.size() == 1);
        // The pause and the extra looper run give a late second callback time to arrive before the
        // test checks that there was exactly one answer.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals("[Please sign in again]", answers.toString());
    }

    @Test
    public void aSavedSessionIsRestoredByTheNextStart() throws Exception {
        // startSession stores the session, and newProcess clears the in-memory singleton, as the
        // next assertion confirms.
        UserSession.getInstance().startSession("user12345", "tok", "dev", UserSession.LOGGEDIN_VIA_FACEBOOK, "ann", "[]", "a@example.com");
        newProcess();
        assertFalse(UserSession.getInstance().isLoggedIn());
        // Loading from shared preferences must bring back the sign-in way, id, token, name and
        // e-mail.
        LocalStorageAccess.getInstance(app).loadUserDataFromSharedPrefs();
        UserSession session = UserSession.getInstance();
        assertTrue(session.isLoggedinViaFacebook());
        assertEquals("user12345", session.userId);
        assertEquals("tok", session.userToken);
        assertEquals("ann", session.username);
        assertEquals("a@example.com", session.userEmail);
    }

    @Test
    public void fileEntriesReadTheServersJsonAndTellTheTimeLeft() throws Exception {
        // Timestamps are written in the same UTC ISO form the server uses in its JSON.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // Expiry is (26·60+5)·60+30 s ahead, which is 26 h 5 m 30 s, shown as "1d 2h 5m": 26 h
        // splits into 1 day and 2 h, and the 30 s are dropped. The type "JPG" becomes lowercase,
        // and the url id comes from "_id".
        JSONObject file = new JSONObject().put("originalName", "Photo.JPG").put("type", "JPG")
                .put("_id", "file1").put("createdAt", utc.format(new Date(now)))
                .put("expiryDate", utc.format(new Date(now + ((26 * 60 + 5) * 60 + 30) * 1000L)))
                .put("forwardable", true).put("viewed", true).put("markedDeleted", false);
        TorvetorFile received = TorvetorFile.fromReceivedFilesJson(file);
        assertEquals("jpg", received.getType());
        assertEquals("file1", received.getUrlId());
        assertTrue(received.getViewed());
        assertFalse(received.getPublic());
        assertEquals("1d 2h 5m", received.getExpirationString());

        // The same object gains urlId, isPublic and count. Shared entries take their url id from
        // "urlId" and their public flag from isPublic, and they report not viewed even though
        // "viewed" is true.
        TorvetorFile shared = TorvetorFile.fromSharedFilesJson(file.put("urlId", "url1").put("isPublic", true).put("count", 3));
        assertEquals("url1", shared.getUrlId());
        assertTrue(shared.getPublic());
        assertFalse(shared.getViewed());
        assertEquals(3, shared.getCount());
    }

    @Test
    public void aLateAnswerForAnEarlierFileDoesNotAttachToTheCurrentOne() throws Exception {
        UserSession session = UserSession.getInstance();
        // b.png becomes the file being shared, so an id that arrives for a.png is ignored.
        session.refreshSharingProcess("b.png");
        session.setCurrentlySharingFileId("id-a", "a.png");
        assertNull(session.getCurrentlySharingFileId());
        // Ids whose file name matches the current file are kept.
        session.setCurrentlySharingFileId("id-b", "b.png");
        session.setCurrentlySharingUrlId("url-b", "b.png");
        assertEquals("id-b", session.getCurrentlySharingFileId());
        assertEquals("url-b", session.getCurrentlySharingUrlId());
    }

    @Test
    public void recentRecipientsAreMergedWithoutRepeats() throws Exception {
        UserSession session = UserSession.getInstance();
        session.saveRecentUsernameRecipients(new JSONArray("[{\"username\":\"ann\"}]"));
        // ann appears in both saves but is stored once, and bob is added after her, giving two
        // entries.
        session.saveRecentUsernameRecipients(new JSONArray("[{\"username\":\"ann\"},{\"username\":\"bob\"}]"));
        JSONArray recent = new JSONArray(session.getRecentUsernameRecepients());
        assertEquals(2, recent.length());
        assertEquals("bob", recent.getJSONObject(1).getString("username"));
    }
}
