/*
 * Routes an opened link or a passed file id to the right screen and, for a logged-in user, opens a
 * received file in the viewer. A view intent is turned into a file id for SplashScreen2, with
 * redirects followed on a thread for click links, or sent to SplashScreen when its path is too
 * short. A url extra starts a lookup instead: the received-items listing is fetched with step 10,
 * the entry whose urlId equals url becomes a step 100 POST, and that reply decides between Viewer
 * and Dashboard. The url and flag fields carry state between these callbacks.
 */
package com.torvetor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torvetor.Controllers.MessageHandler;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AppUtils;
import com.torvetor.utils.AsyncCallWS;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackReciviedFiles extends Activity implements AsyncTaskCompleteListener<String> {
    /**
     * Set once a listing entry matching url has had its viewer request sent; if it is still false
     * after the loop, the no-permission path runs.
     */
    boolean flag = false;
    /**
     * File id from the url extra that listing entries are matched against; it stays null when the
     * activity was opened from a link, so no lookup starts.
     */
    String url;
    AppUtils au = AppUtils.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the intent that started this activity
        Intent intent = getIntent();
        String action = intent.getAction();

        // Link openings are handled here; any other start reads the file id from the url extra
        // instead.
        if (Intent.ACTION_VIEW.equals(action)) {
            // Figure out what to do based on the path of the opened link
            List<String> params = intent.getData().getPathSegments();
            intent.getData().getHost();

            // Paths with at least two segments carry a file id; a shorter path just opens
            // SplashScreen.
            if (params.size() > 1) {
                // A second segment of click marks a link whose final target is only known after
                // its redirects.
                if (params.get(1).equals("click")) {

                    // Follow the redirect to find the final file id
                    new Thread() {
                        URLConnection con;

                        public void run() {
                            // Connecting blocks, and onCreate runs on the main thread, so the
                            // network work happens on this thread.
                            try {
                                con = new URL(intent.getData().toString()).openConnection();
                                con.connect();
                                InputStream is = con.getInputStream();
                                // Opening the stream is what makes the connection go through to
                                // its final address; the body itself is not read.
                                is.close();
                                Intent i = new Intent(BackReciviedFiles.this, SplashScreen2.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // The id is everything after the last slash of the URL the
                                // connection ended on, so a final address ending in /f/abc123
                                // gives abc123.
                                i.putExtra("url", con.getURL().toString().substring(con.getURL().toString().lastIndexOf("/") + 1, con.getURL().toString().length()));
                                startActivity(i);
                                finish();
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }

                    }.start();
                } else {

                    // A public segment anywhere in the path adds the first segment as the public
                    // extra; for segments en, public, abc that gives url abc and public en.
                    if (params.contains("public")) {
                        Intent i = new Intent(this, SplashScreen2.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("url", params.get(params.size() - 1));
                        i.putExtra("public", params.get(0));
                        startActivity(i);
                        finish();
                    } else {
                        Intent i = new Intent(this, SplashScreen2.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("url", params.get(params.size() - 1));
                        startActivity(i);
                        finish();
                    }
                }
            } else {
                // With zero or one path segment there is no file id to pass on.
                Intent i = new Intent(this, SplashScreen.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        } else {
            url = getIntent().getStringExtra("url");
        }

        // Only true for the url-extra start, since a link start never assigns url.
        if (url != null) {
            // A logged-out user signs in first, with the id handed along in the same url extra.
            if (!UserSession.getInstance().isLoggedIn()) {
                Intent i = new Intent(this, SignIn.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("url", url);
                startActivity(i);
                finish();
            } else {
                launchTask(null, null, null);
            }
        }
    }

    /**
     * Ignores its three parameters and always requests the received-items listing; 10 is a step
     * other than 100, so onTaskComplete treats the reply as the listing.
     */
    public void launchTask(String getSend, String params2, String json) {
        AsyncTask<String, String, String> a = new AsyncCallWS(this, "GET", this, 10);
        a.execute("/dashboard/received-items2", null, null, null);
    }

    @Override
    public void onTaskComplete(String result, String json1, String json2, int step) {
        if (result != null) {
            // Step 100 is the reply to the viewer POST made from the listing branch below.
            if (step == 100) {
                // JSON that AppUtils.isJSONValid accepts, or a bare OK or Created, counts as
                // success; any other reply is treated as an expired file.
                if (AppUtils.isJSONValid(result) == true || result.equals("OK") || result.equals("Created")) {
                    Intent i = new Intent(this, Viewer.class);
                    JSONObject obj2 = null;
                    try {
                        // json2 is parsed before result so that an OK or Created reply, which
                        // fails to parse as an object, still leaves obj2 set; only the isFollowing
                        // copy is skipped.
                        obj2 = new JSONObject(json2);
                        JSONObject obj1 = new JSONObject(result);
                        if (obj1.has("isFollowing"))
                            obj2.put("isFollowing", obj1.getBoolean("isFollowing"));
                    } catch (JSONException e) {
                    }
                    // json1 becomes the viewer address and the possibly enriched json2 the file
                    // details.
                    i.putExtra("url", json1);
                    i.putExtra("obj", obj2.toString());
                    i.putExtra("flag", true);
                    startActivity(i);
                    finish();
                } else {
                    MessageHandler.getInstance(this).showLongToastMessage(getString(R.string.file_expired));
                    Intent i = new Intent(this, Dashboard.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            } else {

                // Any other step is the received-items listing, read as a JSON array of entries
                // with fileInfo and sender objects.
                try {

                    JSONArray response = new JSONArray(result);
                    if (response.length() != 0) {
                        for (int j = 0; j < response.length(); j++) {
                            JSONObject currentFileJson = new JSONObject(response.get(j).toString());
                            // Entries are matched on fileInfo.urlId; an entry without fileInfo or
                            // urlId throws straight to the outer catch.
                            if (currentFileJson.getJSONObject("fileInfo").get("urlId").equals(url)) {
                                flag = true;
                                JSONObject request = new JSONObject();
                                try {
                                    // Body of the viewer POST, with both flags set to true.
                                    request.put("isNewPath", true);
                                    request.put("useToken", true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The address is the server, /viewer, the urlId and the last five
                                // characters of the user id, so urlId abc and user id 0123456789
                                // give server/viewer/abc/56789; the user id needs at least five
                                // characters.
                                String viewerUrl = getResources().getString(R.string.server) + "/viewer" + "/" + currentFileJson.getJSONObject("fileInfo").get("urlId") + "/" + UserSession.getInstance().userId.substring(UserSession.getInstance().userId.length() - 5, UserSession.getInstance().userId.length());
                                JSONObject resultJson = new JSONObject();
                                try {
                                    // File and sender details are gathered here as the fourth POST
                                    // argument; any missing key jumps to the catch below.
                                    resultJson.put("name", currentFileJson.getJSONObject("fileInfo").getString("originalName"));
                                    resultJson.put("fileId", currentFileJson.getJSONObject("fileInfo").get("_id"));
                                    resultJson.put("type", currentFileJson.getJSONObject("fileInfo").getString("type"));
                                    resultJson.put("forward", currentFileJson.getJSONObject("fileInfo").getBoolean("forwardable"));
                                    resultJson.put("public", currentFileJson.getJSONObject("fileInfo").getBoolean("isPublic"));
                                    resultJson.put("senderName", currentFileJson.getJSONObject("sender").getString("name"));
                                    resultJson.put("senderUserId", currentFileJson.getJSONObject("sender").getString("id"));
                                    // A sender's facebookId is preferred; email is used only when
                                    // it is absent.
                                    if (currentFileJson.getJSONObject("sender").has("facebookId")) {
                                        resultJson.put("senderMailOrFacebookId", currentFileJson.getJSONObject("sender").getString("facebookId"));
                                    } else {
                                        resultJson.put("senderMailOrFacebookId", currentFileJson.getJSONObject("sender").getString("email"));
                                    }
                                    // The Z is matched as a literal, so the expiry time is read in
                                    // the device's default time zone rather than as UTC.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                                    Date date2 = null;
                                    try {
                                        date2 = sdf.parse(currentFileJson.getJSONObject("fileInfo").get("expiryDate").toString());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // Stored as milliseconds since the epoch.
                                    resultJson.put("expdate", date2.getTime());
                                    resultJson.put("u2", "");
                                    // Step 100 sends the reply to the success-or-expired branch
                                    // above; the arguments are the body, /viewer/mobile/ plus the
                                    // urlId, the viewer address and the file details.
                                    AsyncTask<String, String, String> a = new AsyncCallWS(this, "POST2", this, 100);
                                    a.execute(request.toString(), "/viewer/mobile/" + currentFileJson.getJSONObject("fileInfo").get("urlId"), viewerUrl, resultJson.toString());
                                    // Only the first matching entry is used.
                                    break;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A failure while building the request clears flag so the user
                                    // is sent to the dashboard below.
                                    flag = false;
                                }
                            }
                        }
                    }
                        // flag stays false when no item matched, the matching item could not be
                        // read or the listing is empty, so the user is sent to the dashboard with
                        // a no-permission message.
                        if (!flag) {
                            MessageHandler.getInstance(this).showLongToastMessage(getString(R.string.no_permission));
                            Intent i = new Intent(this, Dashboard.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                } catch (JSONException e) {
                    // A listing that is not a JSON array, or an entry lacking fileInfo or urlId,
                    // ends here with a printed trace and no navigation.
                    e.printStackTrace();
                }
            }
        }
    }
}
