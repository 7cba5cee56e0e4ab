package com.torvetor;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.torvetor.Controllers.DataManager;
import com.torvetor.Controllers.LocalStorageAccess;
import com.torvetor.Controllers.MessageHandler;
import com.torvetor.Controllers.NetworkAccess;
import com.torvetor.Controllers.TorvetorDataProvider;
import com.torvetor.Controllers.VolleySingleton;
import com.torvetor.Dchat.TorvetorChatServices;
import com.torvetor.model.UserSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app under Robolectric against the running replacement server:
 * each test starts with the app's singletons as a new process has them, and can wait for the
 * app's background work to reach the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Screens that are showing; a test leaves them paused, as a user who goes away does, so their timers stop. */
    private final List<Activity> showing = new ArrayList<Activity>();

    @Before
    public void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {UserSession.class, LocalStorageAccess.class, DataManager.class,
                TorvetorDataProvider.class, NetworkAccess.class, MessageHandler.class,
                VolleySingleton.class, TorvetorChatServices.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Dashboard.setFirstFlow(true);
        LocalStorageAccess.getInstance(RuntimeEnvironment.getApplication());
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) { showing.add(a); }
            public void onActivityPaused(Activity a) { showing.remove(a); }
            public void onActivityCreated(Activity a, Bundle state) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    @After
    public void leaveTheScreens() {
        for (Activity a : new ArrayList<Activity>(showing)) {
            new Instrumentation().callActivityOnPause(a);
        }
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** One request to the server as another client would send it; returns the body. */
    static String call(String method, String path, String body, String userId, String token) throws Exception {
        String server = RuntimeEnvironment.getApplication().getString(R.string.server);
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        c.setRequestMethod(method);
        if (userId != null) {
            c.setRequestProperty("userId", userId);
            c.setRequestProperty("userToken", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        return bytes.toString("UTF-8");
    }

    /** A new account on the server, made and signed in as the app does; returns {userId, token}. */
    static String[] newUser(String name) throws Exception {
        String tag = name + UUID.randomUUID().toString().substring(0, 8);
        String token = UUID.randomUUID().toString();
        call("POST", "/user/email/mobile", new JSONObject().put("name", name).put("username", tag)
                .put("email", tag + "@example.com").put("password", "secret123").put("userToken", token)
                .put("deviceId", "device-" + tag).toString(), null, null);
        String login = call("POST", "/auth/mobile", new JSONObject().put("loginType", "email")
                .put("email", tag + "@example.com").put("password", "secret123").put("userToken", token)
                .put("deviceId", "device-" + tag).toString(), null, null);
        return new String[] {new JSONObject(login).getString("userId"), token, tag};
    }

    /** A new account, signed in on this device as a saved session; returns {userId, token, username}. */
    static String[] signedIn(String name) throws Exception {
        String[] user = newUser(name);
        UserSession.getInstance().startSession(user[0], user[1], "device-" + user[2],
                UserSession.LOGGEDIN_VIA_EMAIL, user[2], null, user[2] + "@example.com");
        return user;
    }

    /** Starts a screen as the system does (created, started, resumed, visible). */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
