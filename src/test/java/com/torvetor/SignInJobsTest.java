/*
 * Drives the app's sign-in screens end to end under Robolectric against a server that AppTest's
 * call helper also reaches. Each test launches from the launcher intent, types into EditText
 * fields by id, clicks views, and then checks the screen the app asks for next and the state left
 * behind. The tests compare three sources for that state: the SharedPreferences file
 * "com.torvetor" (userId, userToken, deviceId, loggedinVia), the UserSession singleton, and the
 * server's user record fetched with the saved credentials. Robolectric does not launch requested
 * activities itself, so a test calls next or follow before it inspects a new screen, and it awaits
 * background replies with waitFor.
 */
package com.torvetor;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.torvetor.Controllers.DataManager;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing up, signing in (e-mail, Facebook, the system's add-account), forgot password, the intro and the start. */
public class SignInJobsTest extends AppTest {

    /**
     * The application Robolectric created for this run, used for the launch intent, string
     * resources, the prefs file and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // ---- helpers

    /** Starts the launcher activity and follows it to the screen it opens. */
    private Activity launch() throws Exception {
        // The activity class is read from the launcher intent and loaded by name, so whichever
        // activity is registered as the launcher is the one started.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.torvetor");
        Activity splash = start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // The first activity must finish itself after asking for another screen, and the screen
        // returned is that other one.
        assertTrue(splash.isFinishing());
        return follow(splash);
    }

    /** The next screen the app asks for, waiting for background work to ask. */
    private Intent next(Activity from) throws Exception {
        // A one-element array lets the lambda, which can capture only effectively final locals,
        // hand back the intent it found.
        Intent[] out = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each request is seen once and a
        // second next on the same activity waits for a new request.
        waitFor(() -> (out[0] = shadowOf(from).getNextStartedActivity()) != null);
        return out[0];
    }

    /** Starts the screen the app asked for, as the system would. */
    private Activity follow(Activity from) throws Exception {
        Intent intent = next(from);
        // The new activity is started with the very intent that was requested, so its extras and
        // flags reach it.
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    private static EditText field(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    private static void type(Activity a, int id, String text) {
        field(a, id).setText(text);
    }

    /**
     * Returns null when the field shows no error, so tests can assertNull or poll until a server
     * reply sets one.
     */
    private static String error(Activity a, int id) {
        CharSequence e = field(a, id).getError();
        return e == null ? null : e.toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * The prefs file named after the package, where tests expect the session keys userId,
     * userToken, deviceId and loggedinVia.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.torvetor", Context.MODE_PRIVATE);
    }

    /** GET /user with the session this device saved. */
    private JSONObject savedUser() throws Exception {
        // Passes the saved userId and userToken as call's last two arguments; both are null when
        // nothing was saved.
        return new JSONObject(call("GET", "/user", null, prefs().getString("userId", null),
                prefs().getString("userToken", null)));
    }

    private void signIn(Activity signIn, String email, String password) {
        type(signIn, R.id.email_text, email);
        type(signIn, R.id.lock_close_text, password);
        click(signIn, R.id.signin_button);
    }

    private void fillSignUp(Activity signUp, String name, String username, String email, String p1, String p2) {
        type(signUp, R.id.name_signup, name);
        type(signUp, R.id.unique_user_name_signup, username);
        type(signUp, R.id.email_signup_text, email);
        type(signUp, R.id.lock_signup_open_text, p1);
        type(signUp, R.id.lock_signup_close_text, p2);
    }

    /**
     * Appends the first eight characters of a random UUID, which are hex digits, so "new" becomes
     * "new" plus eight hex digits and names and e-mails from earlier runs on the same server do
     * not collide.
     */
    private static String tag(String name) {
        return name + UUID.randomUUID().toString().substring(0, 8);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was shown or the latest one is no longer showing, so tests
        // can both poll for a dialog and assert that none is open.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    // ---- jobs

    @Test
    public void theLauncherOpensSignInWithNothingSavedAndTheDashboardWithASavedSession() throws Exception {
        assertTrue(launch() instanceof SignIn);

        signedIn("saved");
        newProcess();
        // The in-memory session is asserted to be logged out after newProcess, so reaching
        // Dashboard has to rest on what was saved.
        assertFalse(UserSession.getInstance().isLoggedIn());
        Activity shown = launch();
        assertTrue(shown instanceof Dashboard);
        // Dashboard must stay open rather than move on as the first activity did.
        assertFalse(shown.isFinishing());
    }

    @Test
    public void signUpMakesTheAccountSavesTheSessionAndShowsTheIntroOnlyTheFirstTime() throws Exception {
        Activity signIn = launch();
        click(signIn, R.id.signin_screen_signup_button);
        Activity signUp = follow(signIn);
        String name = tag("new");
        fillSignUp(signUp, "New Person", name, name + "@example.com", "password1", "password1");
        click(signUp, R.id.signup_button);
        assertEquals(IntroductionScreen.class.getName(), next(signUp).getComponent().getClassName());

        String userId = prefs().getString("userId", null);
        assertEquals(userId, UserSession.getInstance().userId);
        // The saved deviceId must match AppUtils' generated id, which is also the key checked in
        // the server's devices map below.
        assertEquals(AppUtils.getInstance(app).generateDeviceId(), prefs().getString("deviceId", null));
        JSONObject user = savedUser();
        assertEquals(name, user.getString("username"));
        assertEquals("New Person", user.getString("name"));
        String deviceId = AppUtils.getInstance(app).generateDeviceId();
        // Device registration can finish after the next screen is requested, so the test polls the
        // server until the devices map holds this id before it reads the timezone.
        waitFor(() -> savedUser().getJSONObject("devices").has(deviceId));
        assertEquals(TimeZone.getDefault().getID(), savedUser().getJSONObject("devices").getJSONObject(deviceId).getString("timezone"));
        // Signs in directly at /auth/mobile with the new credentials to show that the server
        // stored the password; only the returned userId is checked.
        String login = call("POST", "/auth/mobile", new JSONObject().put("loginType", "email")
                .put("email", name + "@example.com").put("password", "password1").put("userToken", "t")
                .put("deviceId", "d").toString(), null, null);
        assertEquals(userId, new JSONObject(login).getString("userId"));

        // The first SignIn activity opens sign-up again, and this second account on the same
        // device must skip the intro and go to Dashboard.
        click(signIn, R.id.signin_screen_signup_button);
        Activity again = follow(signIn);
        String other = tag("second");
        fillSignUp(again, "Second", other, other + "@example.com", "password2", "password2");
        click(again, R.id.signup_button);
        assertEquals(Dashboard.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void signInWithEmailSavesTheSessionRegistersTheDeviceAndShowsTheIntroOnlyTheFirstTime() throws Exception {
        // The array from newUser is read as [0] the userId the app should save and [2] the
        // username, which also forms the e-mail's local part; "secret123" is the password used to
        // sign in.
        String[] user = newUser("signin");
        Activity signIn = launch();
        signIn(signIn, user[2] + "@example.com", "secret123");
        assertEquals(IntroductionScreen.class.getName(), next(signIn).getComponent().getClassName());
        // SignIn finishes itself once sign-in succeeds.
        assertTrue(signIn.isFinishing());

        String deviceId = AppUtils.getInstance(app).generateDeviceId();
        assertEquals(user[0], prefs().getString("userId", null));
        assertEquals(deviceId, prefs().getString("deviceId", null));
        assertEquals(UserSession.LOGGEDIN_VIA_EMAIL, prefs().getInt("loggedinVia", 0));
        assertEquals(user[2], savedUser().getString("username"));
        waitFor(() -> savedUser().getJSONObject("devices").has(deviceId));
        assertEquals("Android", savedUser().getJSONObject("devices").getJSONObject(deviceId).getString("platform"));
        assertEquals("1.0", savedUser().getJSONObject("devices").getJSONObject(deviceId).getString("app_version"));

        // A SignIn started directly on the same device goes to Dashboard on this second sign-in.
        Activity second = start(SignIn.class, new Intent(app, SignIn.class));
        signIn(second, user[2] + "@example.com", "secret123");
        assertEquals(Dashboard.class.getName(), next(second).getComponent().getClassName());
    }

    @Test
    public void facebookSignInThroughTheStandInLogsInWithLoginTypeFacebook() throws Exception {
        // nanoTime gives a profile id that earlier runs are unlikely to have used, so the server
        // record found below belongs to this sign-in.
        String profileId = String.valueOf(System.nanoTime());
        // The property is set before launch and cleared in finally so that it does not carry into
        // later tests in the same JVM.
        System.setProperty("facebook.standin.id", profileId);
        try {
            Activity signIn = launch();
            click(signIn, R.id.signin_facebook);
            assertEquals(IntroductionScreen.class.getName(), next(signIn).getComponent().getClassName());
            assertTrue(UserSession.getInstance().isLoggedinViaFacebook());
            assertEquals(UserSession.LOGGEDIN_VIA_FACEBOOK, prefs().getInt("loggedinVia", 0));
            JSONObject user = savedUser();
            // The user fetched with the saved session must be the one whose profileId is the value
            // set above.
            assertEquals(prefs().getString("userId", null), user.getString("id"));
            assertEquals(profileId, user.getString("profileId"));
        } finally {
            System.clearProperty("facebook.standin.id");
        }
    }

    @Test
    public void forgotPasswordWithARegisteredEmailShowsThatTheResetMailWasSent() throws Exception {
        String[] user = newUser("forgot");
        Activity signIn = launch();
        type(signIn, R.id.email_text, user[2] + "@example.com");
        click(signIn, R.id.forgot_pass_link);
        // The reset request is answered in the background, so the test waits for the dialog before
        // reading it.
        waitFor(() -> dialogMessage() != null);
        assertEquals(app.getString(R.string.reset_password_email_was_sent), dialogMessage());
        assertEquals(app.getString(R.string.torvetor_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theIntroButtonOpensTheDashboard() throws Exception {
        String[] user = newUser("intro");
        Activity signIn = launch();
        signIn(signIn, user[2] + "@example.com", "secret123");
        Activity intro = follow(signIn);
        assertTrue(intro instanceof IntroductionScreen);
        click(intro, R.id.ok_got_it);
        Intent intent = next(intro);
        assertEquals(Dashboard.class.getName(), intent.getComponent().getClassName());
        // Dashboard is opened with FLAG_ACTIVITY_CLEAR_TOP and the intro finishes itself, so the
        // intro is not left beneath Dashboard.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(intro.isFinishing());
        assertFalse(start(Dashboard.class, intent).isFinishing());
    }

    @Test
    public void theTermsLinkOpensTheServersTermsPage() throws Exception {
        Activity signIn = launch();
        click(signIn, R.id.signin_screen_signup_button);
        Activity signUp = follow(signIn);
        click(signUp, R.id.Terms_Link);
        Activity web = follow(signUp);
        assertTrue(web instanceof WebViewActivity);
        String url = app.getString(R.string.server) + "/terms-of-use";
        // The WebView is taken as the first child of the content view, so this holds only while
        // WebViewActivity puts the WebView first in its content root.
        WebView view = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // The same path on the server must also return a page that contains "Terms of use".
        assertTrue(call("GET", "/terms-of-use", null, null, null).contains("Terms of use"));
    }

    @Test
    public void withoutANetworkSignInSaysSoAndCloses() throws Exception {
        // DataManager keeps a ConnectivityManager in this static field, which is reset by
        // reflection before and after so the cleared network state below is not hidden by a
        // manager kept from another test.
        Field cached = DataManager.class.getDeclaredField("_connectivityMngr");
        cached.setAccessible(true);
        cached.set(null, null);
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).clearAllNetworks();
            shadowOf(cm).setActiveNetworkInfo(null);
            Activity signIn = launch();
            // launch still returns SignIn, and the internet-required dialog is showing over it,
            // which stays open until the dialog's positive button is pressed.
            assertEquals(app.getString(R.string.internet_connection_required), dialogMessage());
            assertFalse(signIn.isFinishing());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Finishing can follow the click asynchronously, so waitFor is used rather than a
            // direct assertion.
            waitFor(signIn::isFinishing);
        } finally {
            cached.set(null, null);
        }
    }

    @Test
    public void theSystemsAddAccountReachesSignInThroughTheAuthenticator() throws Exception {
        // Finds the app's service that answers the standard authenticator intent, and exactly one
        // must exist in the package.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage("com.torvetor");
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        bind.setClassName(app, found.get(0).serviceInfo.name);
        // Creates the service directly instead of binding through the system, then calls its
        // binder the way AccountManager would.
        Service service = Robolectric.buildService(
                Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class), bind).create().get();
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // The arrays let the anonymous response record what the authenticator reports.
        final Bundle[] result = new Bundle[1];
        final boolean[] continued = new boolean[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle bundle) {
                result[0] = bundle;
            }

            @Override
            public void onRequestContinued() {
                continued[0] = true;
            }

            @Override
            public void onError(int code, String message) {
                // An error stores an empty Bundle, so the KEY_INTENT lookup below yields null and
                // the getComponent call fails the test.
                result[0] = new Bundle();
            }
        };
        // result[0] is read on the next line without waiting, so the authenticator has to reply
        // before addAccount returns.
        IAccountAuthenticator.Stub.asInterface(service.onBind(bind))
                .addAccount(response, "com.torvetor", null, null, new Bundle());
        Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        Activity signIn = start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        assertTrue(signIn instanceof SignIn);
        assertFalse(signIn.isFinishing());
        // The authenticator must also have reported that the request continues in the returned
        // activity.
        assertTrue(continued[0]);
    }

    // ---- rules and error paths

    @Test
    public void signUpChecksEachFieldInTurnAndShowsTheServersTextForATakenNameOrEmail() throws Exception {
        Activity signIn = launch();
        click(signIn, R.id.signin_screen_signup_button);
        Activity s = follow(signIn);
        // Each row holds name, username, e-mail, password, repeated password, the id of the field
        // expected to carry the error and that error's string resource. Every row breaks exactly
        // one rule, for example "ann b" with its space breaks the alphanumeric username rule, so
        // the error lands on that field.
        Object[][] cases = {
                {"", "user1", "a@example.com", "password1", "password1", R.id.name_signup, R.string.name_can_not_be_empty},
                {"Ann", "", "a@example.com", "password1", "password1", R.id.unique_user_name_signup, R.string.user_name_must_not_be_empty},
                {"Ann", "ann b", "a@example.com", "password1", "password1", R.id.unique_user_name_signup, R.string.user_name_must_be_alphanumeric},
                {"Ann", "ann", "a@example", "password1", "password1", R.id.email_signup_text, R.string.email_invalid},
                {"Ann", "ann", "a@example.com", "pass1", "pass1", R.id.lock_signup_open_text, R.string.password_at_least_8_chars},
                {"Ann", "ann", "a@example.com", "password1", "password2", R.id.lock_signup_close_text, R.string.passwords_not_identical},
        };
        for (Object[] c : cases) {
            fillSignUp(s, (String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
            // Clears any earlier error on the checked field so the assertion sees only this
            // submit's message.
            field(s, (Integer) c[5]).setError(null);
            // The keyboard's Done on the last field submits as the button does.
            field(s, R.id.lock_signup_close_text).onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(app.getString((Integer) c[6]), error(s, (Integer) c[5]));
        }
        // The taken username is reused with a fresh e-mail, then the taken e-mail with a fresh
        // username, to draw each of the server's two conflict texts.
        String[] taken = newUser("taken");
        fillSignUp(s, "Ann", taken[2], tag("free") + "@example.com", "password1", "password1");
        click(s, R.id.signup_button);
        // These texts come from the server's reply, so they are compared as literals, not
        // resources.
        waitFor(() -> "This username is already taken".equals(error(s, R.id.unique_user_name_signup)));
        fillSignUp(s, "Ann", tag("free"), taken[2] + "@example.com", "password1", "password1");
        click(s, R.id.signup_button);
        waitFor(() -> "This email is already registered".equals(error(s, R.id.email_signup_text)));
        // Neither attempt may open a screen, start a session or save a userId.
        assertNull(shadowOf(s).getNextStartedActivity());
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertNull(prefs().getString("userId", null));
    }

    @Test
    public void signInShowsTheFieldChecksAndTheServersTextForAWrongPasswordOrUnknownEmail() throws Exception {
        String[] user = newUser("wrong");
        Activity signIn = launch();
        // An address ending in "@example" fails the e-mail check, then an empty password fails the
        // eight-character check.
        signIn(signIn, user[2] + "@example", "secret123");
        assertEquals(app.getString(R.string.email_invalid), error(signIn, R.id.email_text));
        signIn(signIn, user[2] + "@example.com", "");
        assertEquals(app.getString(R.string.password_at_least_8_chars), error(signIn, R.id.lock_close_text));

        // Errors are cleared before each server round so that waitFor cannot pass on a message
        // left from the previous check.
        field(signIn, R.id.lock_close_text).setError(null);
        signIn(signIn, user[2] + "@example.com", "not-the-password");
        waitFor(() -> "Wrong password".equals(error(signIn, R.id.lock_close_text)));
        field(signIn, R.id.email_text).setError(null);
        // The "nobody-" prefix gives an address that no account uses.
        signIn(signIn, "nobody-" + user[2] + "@example.com", "secret123");
        waitFor(() -> "No account uses this e-mail".equals(error(signIn, R.id.email_text)));
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertNull(prefs().getString("userId", null));
    }

    @Test
    public void afterAFailedSignInSigningUpStillStartsASession() throws Exception {
        String[] user = newUser("failed");
        Activity signIn = launch();
        signIn(signIn, user[2] + "@example.com", "not-the-password");
        // Any error on the password field shows that the failed reply has arrived.
        waitFor(() -> error(signIn, R.id.lock_close_text) != null);
        assertFalse(UserSession.getInstance().isLoggedIn());

        click(signIn, R.id.signin_screen_signup_button);
        Activity signUp = follow(signIn);
        String name = tag("after");
        fillSignUp(signUp, "After", name, name + "@example.com", "password1", "password1");
        click(signUp, R.id.signup_button);
        // The requested screen is not checked here, since next only waits until sign-up has asked
        // for one before the session is compared.
        next(signUp);
        assertTrue(UserSession.getInstance().userId != null);
        assertEquals(UserSession.getInstance().userId, prefs().getString("userId", null));
        assertEquals(name, savedUser().getString("username"));
    }

    @Test
    public void forgotPasswordShowsTheServersTextForAnUnknownEmailAndTheFieldErrorForAnInvalidOne() throws Exception {
        Activity signIn = launch();
        type(signIn, R.id.email_text, "nobody-" + tag("x") + "@example.com");
        click(signIn, R.id.forgot_pass_link);
        waitFor(() -> dialogMessage() != null);
        // The server's text is shown with the prefix "Error: ".
        assertEquals("Error: No account uses this e-mail", dialogMessage());
        // Dismissed so that dialogMessage returns null again for the check below.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // An invalid address is caught before any request, so the field gets an error and no
        // dialog opens.
        type(signIn, R.id.email_text, "not an address");
        click(signIn, R.id.forgot_pass_link);
        assertEquals(app.getString(R.string.enter_valid_email_to_restore_password), error(signIn, R.id.email_text));
        assertNull(dialogMessage());
    }
}
