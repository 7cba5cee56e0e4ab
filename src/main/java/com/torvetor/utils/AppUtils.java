package com.torvetor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;

import com.torvetor.Controllers.DataManager;
import com.torvetor.R;
import com.torvetor.model.UserSession;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: blocking HTTP calls with the session headers, JSON and date checks, device id,
 * keyboard and bitmap utilities.
 */
public class AppUtils {
    private static AppUtils instance = null;
    // Plain http only: the Android runtime carries old copies of some org.apache.http.conn.ssl
    // classes, which break httpclient's own SSL socket factory.
    private static final HttpClient httpClient = HttpClients.custom()
            .setConnectionManager(new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory())
                            .build()))
            .build();

    private Context mContext;

    public static AppUtils getInstance() {
        if (instance == null) {
            instance = new AppUtils();
        }
        return instance;
    }

    // Only keeps the reference: SignIn calls this from a field initialiser, before it is attached.
    public static AppUtils getInstance(Context context) {
        AppUtils appUtils = getInstance();
        appUtils.mContext = context;
        return appUtils;
    }

    public HttpResponse PostRequest(String url, String jsonBody, Context context)
            throws IOException, JSONException {
        HttpPost request = new HttpPost(url);
        request.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
        return execute(request, context);
    }

    public HttpResponse PostRequest(String url, Context context, String jsonBody)
            throws IOException, JSONException {
        return PostRequest(url, jsonBody, context);
    }

    public HttpResponse SimplePostRequest(String url, Context context, String body)
            throws IOException, JSONException {
        HttpPost request = new HttpPost(url);
        request.setEntity(new StringEntity(body, ContentType.create("text/plain", "UTF-8")));
        return execute(request, context);
    }

    public HttpResponse PutRequest(String url, String jsonBody, Context context)
            throws IOException, JSONException {
        HttpPut request = new HttpPut(url);
        request.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
        return execute(request, context);
    }

    public HttpResponse DeleteRequest(String url, Context context, String tag)
            throws IOException, JSONException {
        return execute(new HttpDelete(url), context);
    }

    public HttpResponse GetRequest(String url, Context context) throws IOException, JSONException {
        return execute(new HttpGet(url), context);
    }

    public HttpResponse Get1Request(String url1, String url2, Context context)
            throws IOException, JSONException {
        return GetRequest(url1, context);
    }

    // Sends the same session headers as NetworkAccess.getHeaderParams. The body is read into
    // memory so the connection goes back to the pool even when a caller never reads it.
    private HttpResponse execute(HttpRequestBase request, Context context) throws IOException {
        request.setHeader("userId", UserSession.getInstance().userId);
        request.setHeader("deviceId", UserSession.getInstance().deviceId);
        request.setHeader("userToken", UserSession.getInstance().userToken);
        request.setHeader("User-agent", context.getResources().getString(R.urls.user_agent));
        HttpResponse response = httpClient.execute(request);
        if (response.getEntity() != null) {
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
        }
        return response;
    }

    public static boolean isJSONValid(String text) {
        if (text == null) {
            return false;
        }
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            // not an object, try an array
        }
        try {
            new JSONArray(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The current UTC wall-clock time read as a local time, matching how expiry dates are parsed
     * (their 'Z' is taken as a literal, so they are read in the device's zone).
     */
    public static Date GetGMTdatetimeAsDate() {
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar local = Calendar.getInstance();
        local.set(gmt.get(Calendar.YEAR), gmt.get(Calendar.MONTH), gmt.get(Calendar.DAY_OF_MONTH),
                gmt.get(Calendar.HOUR_OF_DAY), gmt.get(Calendar.MINUTE), gmt.get(Calendar.SECOND));
        local.set(Calendar.MILLISECOND, gmt.get(Calendar.MILLISECOND));
        return local.getTime();
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Device id from the telephony device id, the SIM serial and ANDROID_ID, so the same device
     * always gives the same id (sign-up and sign-in both use it).
     */
    public String generateDeviceId() {
        final TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Prepending "" turns a null result into the text "null", so hashCode below never sees a
        // null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = ""
                + android.provider.Settings.Secure.getString(
                        mContext.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);

        // The most significant 64 bits come from the ANDROID_ID hash. The least significant 64
        // bits pack the device-id hash into the high 32 bits and the SIM serial hash into the low
        // 32. A negative int serial hash sign-extends to 64 bits, so the OR sets all of the high
        // 32 bits too.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    public static boolean isConnectedToInternet(Context context) {
        return DataManager.hasNetworkConnectivity(context);
    }

    public static boolean isPackageExists(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void closeKeyboard(Activity activity, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Shapes without an intrinsic size report -1.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    // One streamed Viewer page: Base64 of the page's PNG bytes.
    public Bitmap bytetofullimage(String data, int width, int height, int n) {
        return DataManager.base64ToBitmap(data);
    }
}
