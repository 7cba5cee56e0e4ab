/*
 * Answers the system account manager for this app's account type. addAccount returns an intent for
 * the SignIn screen that carries the caller's response, so that screen can report back.
 * editProperties throws, and the other requests return null.
 */
package com.torvetor.utils;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torvetor.SignIn;

/**
 * The account authenticator behind AuthenticationService. Adding an account from the system
 * settings opens the sign-in screen; nothing else is supported.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used only as the package context for the SignIn intent.
     */
    private final Context mContext;

    public AccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(mContext, SignIn.class);
        // SignIn is an AccountAuthenticatorActivity, which reads the response from this extra.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        // A result holding KEY_INTENT tells the account manager to launch this intent rather than
        // treat the bundle as the finished account result.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // The framework's side of AbstractAccountAuthenticator turns this exception into an
        // unsupported-operation error for the caller, rather than an empty answer.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // Returning null means no answer comes back in a bundle. The same holds for every method
        // below, so no tokens, labels, credential updates or feature checks are ever supplied.
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }
}
