/*
 * Keeps the received-items and shared-items lists as JSONArray objects, downloading them through
 * NetworkAccess and saving their raw text through LocalStorageAccess. The getters parse the stored
 * text once and keep the result in memory. refreshData starts both downloads, and each successful
 * response is parsed into memory and saved to storage before its callback runs, so getters called
 * afterwards see the new data. A single instance holds this cache, and each getInstance call
 * replaces the context passed on to NetworkAccess and LocalStorageAccess.
 */
package com.torvetor.Controllers;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

public class TorvetorDataProvider {

    /**
     * refreshData passes null to onResponse on success, so callers must read the data through the
     * getters.
     */
    public interface TorvetorDataProviderCallback {
        void onResponse(String response);

        void onErrorResponse(String error);
    }



    Context mContext = null;

    private static TorvetorDataProvider instance = null;

    public static TorvetorDataProvider getInstance(Context ctx) {
        if (instance == null) {
            instance = new TorvetorDataProvider();
        }
        instance.mContext = ctx;
        return instance;
    }

    /**
     * A null value means the list has not been loaded yet or the last parse failed; in either case
     * the next getter call reads storage again.
     */
    JSONArray sharedItems = null;

    /**
     * When nothing is stored, or the stored text is not a JSON array, this returns null and tries
     * storage again on the next call.
     */
    public JSONArray getSharedItems() {
        if (sharedItems == null) {
            String strSharedItems = loadSharedItemsFromStorage();
            if (strSharedItems != null) {
                try {
                    sharedItems = new JSONArray(strSharedItems);
                } catch (JSONException e) {
                    e.printStackTrace();
                    sharedItems = null;
                }
            }
        }
        return sharedItems;
    }

    JSONArray receivedItems = null;

    /**
     * Works the same way as getSharedItems, but for the received list.
     */
    public JSONArray getReveivedItems() {
        if (receivedItems == null) {
            String strReceivedItems = loadReveivedItemsFromStorage();
            if (strReceivedItems != null) {
                try {
                    receivedItems = new JSONArray(strReceivedItems);
                } catch (JSONException e) {
                    e.printStackTrace();
                    receivedItems = null;
                }
            }
        }
        return receivedItems;
    }


    /**
     * Runs both downloads and reports success through callback only when both succeed. The counter
     * starts at 2 and each success takes one off; the first error is passed on at once and sets it
     * to 0, so the caller is told exactly once, and a later success no longer reaches 0.
     */
    public void refreshData(final TorvetorDataProviderCallback callback) {
        // Each call has its own counter, so a second call made before the first finishes leaves
        // the earlier requests' count alone.
        final int[] refreshDataActiveCallbacks = {2};
        downloadReceivedItemsFromServer(new TorvetorDataProviderCallback() {
            @Override
            public void onResponse(String response) {
                // Example where both succeed: 2→1, then 1→0, and only the second success reports
                // to the caller. Example where one fails: 2→1, then the error sets 0 and is
                // reported.
                refreshDataActiveCallbacks[0]--;
                if (refreshDataActiveCallbacks[0] == 0) {
                    callback.onResponse(null);
                }
            }

            @Override
            public void onErrorResponse(String error) {
                if (refreshDataActiveCallbacks[0] > 0) {
                    refreshDataActiveCallbacks[0] = 0;
                    callback.onErrorResponse(error);
                }
            }
        });
        downloadSharedItemsFromServer(new TorvetorDataProviderCallback() {
            @Override
            public void onResponse(String response) {
                refreshDataActiveCallbacks[0]--;
                if (refreshDataActiveCallbacks[0] == 0) {
                    callback.onResponse(null);
                }
            }

            @Override
            public void onErrorResponse(String error) {
                if (refreshDataActiveCallbacks[0] > 0) {
                    refreshDataActiveCallbacks[0] = 0;
                    callback.onErrorResponse(error);
                }
            }
        });
    }


    /**
     * callback.onResponse runs even when the response is null or does not parse, so refreshData
     * can report success while the shared list is unchanged or null.
     */
    private void downloadSharedItemsFromServer(final TorvetorDataProviderCallback callback) {
        NetworkAccess.NetworkAccessCallback_StringResponse callbackStringRequest = new NetworkAccess.NetworkAccessCallback_StringResponse() {

            @Override
            public void onResponse(String strResponse) {
                storeSharedItemsInStorage(strResponse);
                callback.onResponse(null);
            }

            @Override
            public void onErrorResponse(String err) {
                callback.onErrorResponse(err);
            }
        };

        // The request goes through the NetworkAccess singleton with the current mContext.
        NetworkAccess.getInstance(mContext)
                .getSharedItemsStringRequest(callbackStringRequest);
    }


    private void downloadReceivedItemsFromServer(final TorvetorDataProviderCallback callback) {
        NetworkAccess.NetworkAccessCallback_StringResponse callbackStringRequest = new NetworkAccess.NetworkAccessCallback_StringResponse() {

            @Override
            public void onResponse(String strResponse) {
                storeReveivedItemsInStorage(strResponse);
                callback.onResponse(null);
            }

            @Override
            public void onErrorResponse(String err) {
                callback.onErrorResponse(err);
            }
        };

        NetworkAccess.getInstance(mContext)
                .getRecievedItemsStringRequest(callbackStringRequest);
    }

    /**
     * Calling getInstance(mContext) here also sets the context inside LocalStorageAccess.
     */
    private String loadReveivedItemsFromStorage() {
        return LocalStorageAccess.getInstance(mContext)
                .getReceivedItems();
    }

    private String loadSharedItemsFromStorage() {
        return LocalStorageAccess.getInstance(mContext)
                .getSharedItems();
    }


    /**
     * The text is parsed before it is saved, so storage only receives text that parsed as a JSON
     * array. If parsing fails, the memory copy is cleared but the older stored text stays, so the
     * next getReveivedItems call reloads that older copy.
     */
    private void storeReveivedItemsInStorage(String strResponse) {
        if (strResponse != null) {
            try {
                receivedItems = new JSONArray(strResponse);
                LocalStorageAccess.getInstance(mContext)
                        .storeReceivedItems(strResponse);
            } catch (JSONException e) {
                receivedItems = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows the same parse-then-save order as for received items, with the same fallback to the
     * older stored text.
     */
    private void storeSharedItemsInStorage(String strResponse) {
        if (strResponse != null) {
            try {
                sharedItems = new JSONArray(strResponse);
                LocalStorageAccess.getInstance(mContext)
                        .storeSharedItems(strResponse);
            } catch (JSONException e) {
                sharedItems = null;
                e.printStackTrace();
            }
        }
    }





}
