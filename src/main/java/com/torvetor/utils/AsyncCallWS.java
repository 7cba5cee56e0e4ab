/*
 * Runs one HTTP call to the server whose base URL is R.string.server. The _type string chooses the
 * kind of call, and the path, body and extra data come from positional params. doInBackground
 * stores the raw response, the response body, the URL from params[2] and the request info from
 * params[3] in fields. onPostExecute then passes them with a step code to the callback on the UI
 * thread, or shows an offline toast when no response arrived. The POST type builds an upload from
 * the image UserSession has encoded, a file URI or HTML text, records the returned ids in
 * UserSession, and starts a thread that sends the thumbnail and share settings.
 */
package com.torvetor.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.torvetor.AsyncTaskCompleteListener;
import com.torvetor.Controllers.DataManager;
import com.torvetor.Controllers.GlobalConstants;
import com.torvetor.Controllers.MessageHandler;
import com.torvetor.R;
import com.torvetor.model.UserSession;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncCallWS extends AsyncTask<String,String,String> {
	
	private static final String TAG = AsyncCallWS.class.getSimpleName();
	Context _context;
	String _type;
	AppUtils appUtils = AppUtils.getInstance();
	ProgressDialog progressDialog;
	private AsyncTaskCompleteListener<String> callback;
	/**
	 * Passed back to the callback; steps 200 and 30 suppress the callback entirely.
	 */
	int _step;

	/**
	 * Stays null when the call threw before any reply, which onPostExecute treats as being
	 * offline.
	 */
	HttpResponse httpResponse;
	String response;
	String url;
	String requestInfo;
	Bitmap _bm;



	private Thread backgroundSendThumbnailAndFileInfo = null;

	/**
	 * This form has no callback and step 0, so results are never delivered.
	 */
	public AsyncCallWS(Context context, String type) {
		_context = context;
		_type = type;
	}
	
	public AsyncCallWS(Context context, String type, AsyncTaskCompleteListener<String> cb, int step) {
		_context = context;
		_type = type;
		callback = cb;
		_step = step;
	}
	
	public AsyncCallWS(Context context, String type, AsyncTaskCompleteListener<String> cb, int step, Bitmap bm) {
		_context = context;
		_type = type;
		callback = cb;
		_step = step;
		_bm = bm;
	}

	/**
	 * Every type except SIMPLE_POST reads params[2] and params[3] after its branch, so callers
	 * must pass at least four params.
	 */
	@Override
	protected String doInBackground(String... params) {
		try {
			if(_type.equals("SIMPLE_POST")) {
				// The URL is server + params[1] + params[2], and the body is params[0]. Returning
				// here skips the url, requestInfo and tokenId handling below, so the callback gets
				// null for url and requestInfo.
				httpResponse = appUtils.SimplePostRequest(_context.getResources().getString(R.string.server) + params[1] + params[2].toString(), _context, params[0].toString());
				response = EntityUtils.toString(httpResponse.getEntity());
				return response;
			} 
			else if (_type.equals("POST1")) {
				// POST1 uses a different PostRequest overload from POST2 and POST3; all three send
				// params[0] as the body to path params[1].
				httpResponse = appUtils.PostRequest(_context.getResources().getString(R.string.server) + params[1].toString()  , _context, params[0].toString());
				response = EntityUtils.toString(httpResponse.getEntity());
			} 
			else if(_type.equals("POST2")) {
				httpResponse = appUtils.PostRequest(_context.getResources().getString(R.string.server) + params[1].toString(), params[0].toString(), _context);
				response = EntityUtils.toString(httpResponse.getEntity());
			} else if (_type.equals("POST3")) {
				httpResponse = appUtils.PostRequest(_context.getResources().getString(R.string.server) + params[1].toString(), params[0].toString(), _context);
				response = EntityUtils.toString(httpResponse.getEntity());
				// requestInfo is read from params[3] after this branch, so the callback receives
				// the enriched object, or the raw body when the reply is not JSON.
				if(AppUtils.isJSONValid(response)) {
					JSONObject jsonObj = new JSONObject(response);
					// params[3] must itself be JSON. Otherwise the outer catch ends the call
					// before url and requestInfo are set.
					JSONObject jsonObjSender = new JSONObject(params[3]);
					try {
						if(jsonObj.has("isFollowing")) {
							jsonObjSender.put("isFollowing", jsonObj.getBoolean("isFollowing"));
						}
						jsonObjSender.put("senderUserId", jsonObj.getJSONObject("share").getJSONObject("sender").getString("_id"));
						jsonObjSender.put("name", jsonObj.getJSONObject("file").getString("originalName"));
						jsonObjSender.put("fileId", jsonObj.getJSONObject("file").get("_id"));
						jsonObjSender.put("type", jsonObj.getJSONObject("file").getString("type"));
						jsonObjSender.put("forward", jsonObj.getJSONObject("file").getBoolean("forwardable"));
						jsonObjSender.put("public", jsonObj.getJSONObject("file").getBoolean("isPublic"));
						jsonObjSender.put("senderName", jsonObj.getJSONObject("share").getJSONObject("sender").getString("name"));
						// Uses the sender's profileId when present and falls back to the email.
						if(jsonObj.getJSONObject("share").getJSONObject("sender").has("profileId")){
							jsonObjSender.put("senderMailOrFacebookId", jsonObj.getJSONObject("share").getJSONObject("sender").getString("profileId"));
						} else {
							jsonObjSender.put("senderMailOrFacebookId", jsonObj.getJSONObject("share").getJSONObject("sender").getString("email"));
						}
						// 'Z' is matched as a literal, so the timestamp is read in the device's
						// default time zone. One that does not parse leaves the caller's expdate.
						SimpleDateFormat sdfInDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.getDefault());
						Date date2 = null;
						try {
							date2 = sdfInDate.parse(jsonObj.getJSONObject("file").get("expiryDate").toString());
							jsonObjSender.put("expdate", date2.getTime());
						} catch (ParseException e) {
							e.printStackTrace();
						}
						jsonObjSender.put("u2", _context.getResources().getString(R.string.server) + "/public/viewer/" + jsonObj.getJSONObject("file").get("urlId") );
						params[3] = jsonObjSender.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					params[3] = response;
				}
			}
			else if (_type.equals("POST")) {
				JSONObject post = new JSONObject();
				final String img_thumbnail;
				String img_full;
				// params[3] picks the source. "1" takes the full image and the thumbnail Base64
				// from UserSession, waiting for their encoding threads. "2" reads the file at URI
				// params[2] and sends no thumbnail. Any other value is sent as HTML text.
				// params[0] is the file name and params[4] is the isPublic flag as text.
				if(params[3].equals("1")) {
					img_full = UserSession.getInstance().getCurrentlySharingBitmapBase64();
					img_thumbnail = UserSession.getInstance().getCurrentlySharingBitmapThumnailBase64();

					try {
						post.put("img", img_full);
						post.put("fileName", params[0].toString());
						post.put("isPublic",params[4].toString());

					} catch (JSONException e) {
						e.toString();
					}
				} else if(params[3].equals("2")) {
					img_thumbnail = null;
					img_full = DataManager.getInstance(_context).fileUriToBase64(Uri.parse(params[2].toString()));
					try {
						post.put("img", img_full);
						post.put("fileName", params[0].toString());
						post.put("isPublic",params[4].toString());

					} catch (JSONException e) {
						e.toString();
					}
				} else {
					img_thumbnail = null;
					try {
						post.put("htmlVariable", params[3].toString());
						post.put("fileName", params[0].toString());
						post.put("isPublic",params[4].toString());

					} catch (JSONException e) {
						e.toString();
					}
				}
				Log.d(TAG, "\"POST\" request sent : " + params[0].toString());
				httpResponse = appUtils.PostRequest(_context.getResources().getString(R.string.server) + params[1].toString(), post.toString(), _context);
				response = EntityUtils.toString(httpResponse.getEntity());
				Log.d(TAG, "\"POST\" request response : " + params[0].toString() + " : " +response);
				
				// Only a JSON reply is processed further; otherwise the raw body is returned and
				// no thumbnail or settings are sent.
				if(AppUtils.isJSONValid(response)) {
					final JSONObject request = new JSONObject();
					final JSONObject request2 = new JSONObject();
					try {
						JSONObject JSONresponse = new JSONObject(response);
						String urlId = _context.getResources().getString(R.string.server) + "/public/viewer/" + JSONresponse.get("urlId").toString();
						final String fileId = JSONresponse.get("_id").toString();
						// UserSession keeps these ids only if params[0] still matches the file
						// name of its current share.
						UserSession.getInstance().setCurrentlySharingFileId(fileId, params[0].toString());
						UserSession.getInstance().setCurrentlySharingUrlId(urlId, params[0].toString());
						SimpleDateFormat sdfInDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
						SimpleDateFormat sdfOutDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
						sdfInDate.setTimeZone(TimeZone.getTimeZone("UTC"));
						sdfOutDate.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date date = sdfInDate.parse(JSONresponse.get("createdAt").toString());

						Calendar cal = new GregorianCalendar();
						cal.setTimeInMillis(date.getTime());
						// Adding SHARE_HOURS_DEFAULT to the hour field relies on the lenient
						// calendar to carry into the next day. For example, hour 22 plus 5 becomes
						// hour 3 of the following day.
						cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY)+GlobalConstants.SHARE_HOURS_DEFAULT);

						String expiryDate = sdfOutDate.format(cal.getTime());
						// A public share sends the blur preference and a private one sends the
						// forwardable flag; the expiry is sent in both cases.
						if(Boolean.valueOf(params[4].toString())) {
							request.put("blurPreference", UserSession.getInstance().isBlur);

						} else {
							request.put("forwardable", UserSession.getInstance().isForwardable);
						}

						request.put("expiryDate", expiryDate);

						// org.json drops a key whose value is null, so for the file and text
						// sources the thumbnail request carries only fileId.
						request2.put("dataUrl", img_thumbnail);
						request2.put("fileId", fileId);

						// The thumbnail POST and then the settings PUT run on their own thread, so
						// the callback does not wait for them, and their exceptions are only
						// printed.
						backgroundSendThumbnailAndFileInfo = new Thread(new Runnable() {

							@Override
							public void run() {
								try{

									httpResponse = appUtils.PostRequest(_context.getResources().getString(R.string.server)+"/file/thumb", request2.toString(), _context);
									httpResponse = appUtils.PutRequest(_context.getResources().getString(R.string.server)+"/file/"+fileId, request.toString(), _context);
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
							}

						});
						backgroundSendThumbnailAndFileInfo.start();
						// On success the caller receives the new file id, not the response body.
						response = fileId;
					} catch (JSONException e) {

						e.printStackTrace();
					} catch (ParseException e) {

						e.printStackTrace();
					}
				} 
			}
			else if (_type.equals("GET")) {
				httpResponse = appUtils.GetRequest( _context.getResources().getString(R.string.server)+ params[0].toString(), _context);
				response = EntityUtils.toString(httpResponse.getEntity());
			}
			else if (_type.equals("GET1")) {
				httpResponse = appUtils.Get1Request( _context.getResources().getString(R.string.server)+ params[0].toString(), _context.getResources().getString(R.string.server) + params[1].toString(), _context);
				response = EntityUtils.toString(httpResponse.getEntity());
			}
			else if (_type.equals("DELETE")) {
				// DELETE never reads the body, so response stays null, and onPostExecute has no
				// branch for this type.
				httpResponse = appUtils.DeleteRequest(_context.getResources().getString(R.string.server)+ params[0].toString(), _context, params[1].toString());
			} else if (_type.equals("PUT")) {
				httpResponse = appUtils.PutRequest(_context.getResources().getString(R.string.server) + params[1].toString(), params[0].toString(), _context);
				response = EntityUtils.toString(httpResponse.getEntity());
			} 
			url = params[2];
			requestInfo = params[3];
			
			// For viewer URLs, a tokenId in the reply replaces the last path segment. For example,
			// .../public/viewer/abc with tokenId xyz becomes .../public/viewer/xyz.
			if(url != null && url.contains("/viewer/") && response != null && AppUtils.isJSONValid(response)) {
				JSONObject json = new JSONObject(response);
				if(json.has("tokenId")){
					String tokenId = json.getString("tokenId");
					String file_url = url.substring(0, url.lastIndexOf('/')+1);
					url = file_url.concat(tokenId);
				}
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
		
		// After a caught exception this is whatever response already held, which may be null.
		return response;
		
	}

	@Override
	protected void onPostExecute(String result) {
		
		if(_step == 200 || _step == 30 ) {
		} else {
			if (callback != null) {
				// A null httpResponse means the request threw before any reply; the user sees an
				// offline message, and the callback is not called.
				if (httpResponse == null)  {
					MessageHandler.getInstance(_context).showShortToastMessage(_context.getString(R.string.you_are_offline));
				} else if (_type.equals("POST1")) {
					// POST1 reports step 2 only for 403; every other status, including 401 and
					// 404, reports step 1.
					switch (httpResponse.getStatusLine().getStatusCode()) {
					case 200:
						callback.onTaskComplete(result, url, requestInfo, 1);
						break;
					case 401:
						callback.onTaskComplete(result, url, requestInfo, 1);
						break;
					case 403:
						callback.onTaskComplete(result, url, requestInfo, 2);
						break;
					case 404:
						callback.onTaskComplete(result, url, requestInfo, 1);
						break;
					default:
						callback.onTaskComplete(result, url, requestInfo, 1);
						break;
					}
				} else if(_type.equals("SIMPLE_POST")) {
					switch (httpResponse.getStatusLine().getStatusCode()) {
					case 200:
						// A 200 reply is reported as the string OK; any other status passes the
						// body through.
						callback.onTaskComplete("OK", url, requestInfo, _step);
						break;
					default:
						callback.onTaskComplete(result, url, requestInfo, _step);
						break;
					}
				} else if (_type.equals("POST")) {
					callback.onTaskComplete(result, url, requestInfo, _step);
				} else if (_type.equals("POST2")) {
					callback.onTaskComplete(result, url, requestInfo, _step);
				} else if (_type.equals("POST3")) {
					callback.onTaskComplete(result, url, requestInfo, _step);
				} else if (_type.equals("GET")) {
					callback.onTaskComplete(result, url, requestInfo, _step);
				} else if (_type.equals("GET1")) {
					// GET1 always reports step 0 instead of the caller's step.
					callback.onTaskComplete(result, url, requestInfo, 0);
				} else if (_type.equals("PUT")) {
					if (callback != null) {
						callback.onTaskComplete(result, url, requestInfo, _step);
					}
				}
			}
		}

	}

	@Override
	protected void onPreExecute() {
		if(_step == 200 ) {
		} else {

		}
	}



}
