package com.torvetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torvetor.Controllers.LocalStorageAccess;
import com.torvetor.model.UserSession;

/**
 * The launcher screen. It restores the saved session, then opens Dashboard for a signed-in user
 * or SignIn otherwise, and closes itself.
 */
public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalStorageAccess.getInstance(this).loadUserDataFromSharedPrefs();
        if (UserSession.getInstance().isLoggedIn()) {
            startActivity(new Intent(this, Dashboard.class));
        } else {
            startActivity(new Intent(this, SignIn.class));
        }
        finish();
    }
}
