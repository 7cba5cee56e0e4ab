/*
 * Runs a share request off the UI thread in two steps. It first POSTs a JSON body to a server
 * path. When the reply parses as a JSON array, it sends a PUT to the file endpoint that sets an
 * expiry time, the forwardable flag and the blur preference. Results are only logged, and the
 * returned string reports which branch ran.
 */
package com.torvetor.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.torvetor.AsyncTaskCompleteListener;
import com.torvetor.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AsyncCallWSsilent extends AsyncTask<String, String, String> {
	
	private static final String TAG = "AsyncCallWSsilent";
	Context _context;
	boolean _add;
	private AsyncTaskCompleteListener<String> callback;
	ProgressDialog pd;
	HttpResponse resMail,resPsotShare,resRecipients,resPutShare;
	String resMail_string,resPsotShare_string,resRecipients_string,fburlId,resPutShare_string;
	JSONObject JSONresponse=null;
	JSONObject JSONparams = null;
	String response;
	
	JSONObject request = new JSONObject();
	JSONArray uids2 = new JSONArray();
	AppUtils au = AppUtils.getInstance();
     
	public AsyncCallWSsilent(Context context, AsyncTaskCompleteListener<String> cb) {
	    _context = context;
	    this.callback = cb;
	    _add = false;
	}
	
	public AsyncCallWSsilent(Context context, boolean add) {
	    _context = context;
	    _add = add;
	}
	
	protected void onPreExecute(){
	}  
	
	@Override
	protected String doInBackground(String... params) {
		try {
			// params must hold at least three strings: the path, the POST body as a JSON object,
			// and an options object with days, hours, minutes, forward, blur and fileId.
			JSONparams =  new JSONObject(params[2]);
			request = new JSONObject(params[1]);
			String path = params[0].toString();
			resPsotShare = au.PostRequest(_context.getResources().getString(R.string.server)+path, request.toString(), _context);
			resPsotShare_string = EntityUtils.toString(resPsotShare.getEntity());
			// Preset before parsing, so an exception after this point still returns "1", while one
			// thrown earlier leaves response null.
			response = "1";
			// JSONTokener picks the type from the first token. An array reply takes the update
			// branch; an object or any other value is returned as the raw body.
			Object json = new JSONTokener(resPsotShare_string).nextValue();
        	if (json instanceof JSONArray){
        		SharedPreferences sp = _context.getSharedPreferences("com.torvetor", Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = sp.edit();
				
				// The key serves as a once-per-preferences flag, so the first_share event is sent
				// only on the first array reply.
				if (!sp.contains("firstever")) {
					AppsFlyerLib.sendTrackingWithEvent(_context, "first_share","");
					editor.putBoolean("firstever", true);
					editor.commit();
				}
        		JSONArray resShare = new JSONArray(resPsotShare_string);
        		// fburlId is overwritten on each pass, so after the loop it holds the viewer URL
        		// of the last element.
        		for(int i=0;i<resShare.length();i++){
        			((JSONObject)resShare.get(i)).put("isActive", true);
        			fburlId =_context.getResources().getString(R.string.server)+"/viewer/"+((JSONObject)resShare.get(i)).getString("urlId") ;
        		}
        		request = new JSONObject();
        		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        		
        		Calendar calendar = new GregorianCalendar();
        		long millis = calendar.getTimeInMillis();
        		
        		// Expiry is now plus the chosen minutes, hours and days
        		if (JSONparams.getInt("days")<=24) {
        			// This sum is int arithmetic. Capping days at 24 keeps the day term under
        			// Integer.MAX_VALUE, since 24 × 86,400,000 = 2,073,600,000.
        			millis = millis + JSONparams.getInt("minutes") * 60 * 1000
        					+ JSONparams.getInt("hours") * 60 * 60 * 1000
        					+ JSONparams.getInt("days") * 24 * 60 * 60 * 1000;
        		} else {
        			millis = millis + JSONparams.getInt("minutes") * 60 * 1000
        					+ JSONparams.getInt("hours") * 60 * 60 * 1000;
            		// A full 24-day block is added as an int, and the remaining days use a long
            		// literal. For days = 30, that is 2,073,600,000 plus 6 × 86,400,000L =
            		// 518,400,000.
            		millis += 24 *24 * 60 * 60 * 1000;
            		millis += (JSONparams.getInt("days") - 24) * 24L * 60 * 60 * 1000;
        		}
        		// format(Object) takes the Number as epoch millis. The GMT zone set above makes
        		// the literal 'Z' suffix accurate.
        		String expiryDate = dateFormat.format(millis);
        		request.put("expiryDate", expiryDate);
        		request.put("forwardable", JSONparams.getBoolean("forward"));
        		request.put("blurPreference", JSONparams.getBoolean("blur"));
        		// The target file comes from the options' fileId, not from the POST reply.
        		HttpResponse result = au.PutRequest(_context.getResources().getString(R.string.server)+"/file/"+JSONparams.getString("fileId").toString(), request.toString(), _context);
        		String resultString = EntityUtils.toString(result.getEntity());
        		Log.d(TAG , "Share result : "+ resultString);
        	}else{
        		response = resPsotShare_string;
        	}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return(response); 
	}
	
	@Override
	protected void onPostExecute(String result){
		
	}
}
