package com.torvetor.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {
    /**
     * Each bind creates a new authenticator and hands the system its binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Get an instance of the AccountAuthenticator and return the Binder for it
        AccountAuthenticator authenticator = new AccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
