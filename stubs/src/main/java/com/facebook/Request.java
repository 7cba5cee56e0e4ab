// Stand-in for the Facebook SDK 3.x Request (a sign-in service that is not rebuilt here).
// The "me" request answers, on the main thread, with the stand-in account set by the system
// properties "facebook.standin.id", "facebook.standin.email" and "facebook.standin.name".
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final GraphUserCallback callback;

    private Request(GraphUserCallback callback) {
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback);
    }

    public void executeAsync() {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("id", Session.standInId());
        fields.put("email", System.getProperty("facebook.standin.email", "standin@example.com"));
        fields.put("name", System.getProperty("facebook.standin.name", "Stand-in User"));
        final GraphUser user = new GraphUser(fields);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(user, new Response());
            }
        });
    }
}
