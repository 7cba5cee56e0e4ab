/*
 * Uploads one file or note to a single email recipient in the background and gives the server's
 * reply body to the callback on the UI thread. The JSON body holds the recipient in a one-element
 * array, the file name, isPublic as text, and either the Base64 file or, when that is null, the
 * note text. The body is posted to the server base URL joined with the UPLOAD URL resource.
 */
package com.torvetor.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torvetor.Controllers.NetworkAccess;
import com.torvetor.R;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncCallWSUploadFile extends AsyncTask<String, String, String> {

    private static final String TAG = AsyncCallWSUploadFile.class
            .getSimpleName();
    Context _context;
    AppUtils appUtils = AppUtils.getInstance();
    ProgressDialog progressDialog;
    private NetworkAccess.NetworkAccessCallback_StringResponse callback;

    HttpResponse httpResponse;
    String response;
    String base64File;
    String dnoteText;
    String fileName;
    String recepientId;
    boolean isPublic;

    public AsyncCallWSUploadFile(Context context, String base64File,
                                 String dnoteText, String fileName, String recepientsId,
                                 boolean isPublic, NetworkAccess.NetworkAccessCallback_StringResponse cb) {
        _context = context;
        callback = cb;
        this.fileName = fileName;
        this.base64File = base64File;
        this.dnoteText = dnoteText;
        this.isPublic = isPublic;
        this.recepientId = recepientsId;
    }

    /**
     * The execute arguments are ignored, since everything comes from the constructor. Any failure
     * is printed and leaves response null.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            JSONObject js = new JSONObject();
            JSONArray recepientsJsonArray = new JSONArray();
            try {
                js.put("type", "email");
                recepientsJsonArray.put(recepientId);
                js.put("recipients", recepientsJsonArray);
                js.put("fileName", fileName);
                js.put("isPublic", String.valueOf(isPublic));
                // The file takes precedence: dnoteText is sent only when base64File is null.
                if (base64File != null) {
                    js.put("img", base64File);
                } else {
                    js.put("htmlVariable", dnoteText);
                }
                Log.d(TAG, "\"POST\" request sent : " + fileName);
                httpResponse = appUtils.PostRequest(_context.getResources()
                            .getString(R.string.server)
                            + _context.getString(R.urls.UPLOAD), js.toString(), _context);
                    response = EntityUtils.toString(httpResponse.getEntity());
                    Log.d(TAG, "\"POST\" request response : " + fileName + " : "
                            + response);


            } catch (JSONException e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;

    }

    @Override
    protected void onPostExecute(String result) {
        // This call has no null check, so the callback must be non-null. result is null when the
        // request failed.
        callback.onResponse(result);
    }

    @Override
    protected void onPreExecute() {
    }
}
