/*
 * Stores the signed-in user's session fields, a cache-size number and two raw server responses in
 * one private SharedPreferences file, through a lazily created singleton. Only
 * getInstance(Context) opens that file, so it must run before any read or write.
 * loadUserDataFromSharedPrefs starts UserSession from the stored values, and
 * saveUserSessionDataToSharedPrefs writes them back under the same keys. Every write uses commit,
 * which blocks until the data is written.
 */
package com.torvetor.Controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvetor.model.UserSession;

public class LocalStorageAccess {

    /**
     * This is a shared singleton with no synchronization; it is package-visible, so other classes
     * in this package can replace it.
     */
    static LocalStorageAccess instance = null;
    private SharedPreferences mSharedPreferences = null;
    private Context mContext = null;

    /**
     * The first call creates the instance and opens the file from ctx. Later calls keep that file
     * but replace mContext, so the stored context is always the one from the most recent caller.
     */
    public static LocalStorageAccess getInstance(Context ctx) {
        if (instance == null) {
            instance = new LocalStorageAccess();
            instance.mSharedPreferences = ctx.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        }
        instance.mContext = ctx;
        return instance;
    }

    /**
     * This overload never opens the preferences file; methods that use mSharedPreferences still
     * rely on an earlier getInstance(Context) call.
     */
    public static LocalStorageAccess getInstance() {
        if (instance == null) {
            instance = new LocalStorageAccess();
        }
        return instance;
    }



    private static final String SHARED_PREF_ID = "com.torvetor";

    private static final String RECEIVED_ITEMS_KEY = "received_items";
    private static final String SHARED_ITEMS_KEY = "shared_items";



    /**
     * Removes every key in the file, including both cached responses and the cache size, not only
     * the session fields.
     */
    public void clearDataFromSharedPrefs() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * A session counts as saved as soon as a userId string exists; the other fields may still load
     * as null or 0.
     */
    private boolean isUserSaved() {
        return (mSharedPreferences != null && mSharedPreferences.getString("userId", null) != null);
    }

    /**
     * When no userId is stored, UserSession is left as it is rather than being started with empty
     * values.
     */
    public void loadUserDataFromSharedPrefs() {
        if (isUserSaved()) {
            UserSession.getInstance().startSession(
                    mSharedPreferences.getString("userId", null),
                    mSharedPreferences.getString("userToken", null),
                    mSharedPreferences.getString("deviceId", null),
                    mSharedPreferences.getInt("loggedinVia", 0),
                    mSharedPreferences.getString("username", null),
                    mSharedPreferences.getString("recentUsernameRecepients", null),
                    mSharedPreferences.getString("userEmail", null));
        }
    }

    /**
     * Writes all seven session fields in one commit. The keys must match those read in
     * loadUserDataFromSharedPrefs, or that field is lost on the next load.
     */
    public void saveUserSessionDataToSharedPrefs() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("userId", UserSession.getInstance().userId);
        editor.putString("userToken", UserSession.getInstance().userToken);
        editor.putString("deviceId", UserSession.getInstance().deviceId);
        editor.putInt("loggedinVia", UserSession.getInstance().loggedinVia);
        editor.putString("username", UserSession.getInstance().username);
        editor.putString("recentUsernameRecepients", UserSession.getInstance().recentUsernameRecepients);
        editor.putString("userEmail", UserSession.getInstance().userEmail);
        editor.commit();
    }

    public void setLastCacheDimentions(int cacheDimentions) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("cacheDimentions", cacheDimentions);
        editor.commit();
    }
    /**
     * Returns 0 when no size has been stored.
     */
    public int getLastCacheDimentions() {
        return mSharedPreferences.getInt("cacheDimentions", 0);
    }



    /**
     * Stores the raw response text without parsing it; callers that read it parse it themselves.
     */
    public void storeReceivedItems(String strResponse) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(RECEIVED_ITEMS_KEY, strResponse);
        editor.commit();
    }

    public void storeSharedItems(String strResponse) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SHARED_ITEMS_KEY, strResponse);
        editor.commit();
    }

    /**
     * Returns null when nothing has been stored or after clearDataFromSharedPrefs.
     */
    public String getReceivedItems() {
        return mSharedPreferences.getString(RECEIVED_ITEMS_KEY, null);
    }

    public String getSharedItems() {
        return mSharedPreferences.getString(SHARED_ITEMS_KEY, null);
    }

}
