/*
 * Wraps the app's server calls behind one shared instance. Each request method builds a URL from
 * the server resource plus an endpoint path, creates a Volley request whose headers come from
 * getHeaderParams, and adds it to the queue held by VolleySingleton. On success the body, or for
 * user info a flat map, goes to the caller's callback; on failure the text from parseError does.
 * getInstance must run before any instance method, since they all read mContext. Uploads go
 * through a separate task, and redirect lookup uses a direct HttpURLConnection.
 */
package com.torvetor.Controllers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.torvetor.R;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AsyncCallWSUploadFile;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAccess {
	private static NetworkAccess instance = null;
	/**
	 * Socket timeouts in milliseconds, handed to DefaultRetryPolicy through setRequestPolicies.
	 */
	public static final int LONG_REQUEST_TIMEOUT=10000;
	public static final int MEDIUM_REQUEST_TIMEOUT=5000;
	public static final int SHORT_REQUEST_TIMEOUT=2000;

	/**
	 * Retry counts for DefaultRetryPolicy: 0 means a single attempt, 1 allows one extra attempt.
	 */
	public static final int NO_RETRY_POLICY=0;
	public static final int ONE_RETRY_POLICY=1;

	/**
	 * Set on every getInstance call; URLs, resource strings and the user-agent header are all read
	 * through it.
	 */
	Context mContext=null;
	private static final boolean USE_PROD_PARAMETERS = true;

	public static NetworkAccess getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkAccess();
		}
		// The context is replaced on every call, so requests use the application context of the
		// context passed most recently, even on an existing instance; no Activity is kept.
		instance.mContext=context.getApplicationContext();
		// Return the instance
		return instance;
	}

	/**
	 * With a backoff multiplier of 1.0, Volley adds the current timeout to itself on each retry,
	 * so SHORT with ONE_RETRY waits 2000 ms and then 4000 ms, while NO_RETRY makes a single 2000
	 * ms attempt. Requests that never call this keep Volley's default policy.
	 */
	private void setRequestPolicies(JsonObjectRequest jsonObjReq,int timeOut,int retryCount){
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(timeOut,retryCount,1.0f));
	}
	private void setRequestPolicies(StringRequest stringRequest,int timeOut,int retryCount){
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOut,retryCount,1.0f));
	}

	/**
	 * Converts json object to map (name -> value)
	 * @param jObject
	 * @return
	 * @throws JSONException 
	 */

	private static Hashtable<String, String> jsonToMap(JSONObject jObject) throws JSONException {
		// Each top-level key is copied once, and getString gives the value's text form, so the map
		// is flat text. If getString throws, the exception propagates and getUserInfo reports it
		// as a server error.
		Hashtable<String, String> result = new Hashtable<String, String>();
		Iterator<String> keysIterator = jObject.keys();
		while(keysIterator.hasNext()){
			String key = keysIterator.next();
			String value = jObject.getString(key);
			result.put(key, value);
		}
		return result;
	}

	/** extracts error message from volley error object
	 * @param error
	 * @return
	 */
	private String parseError(VolleyError error){
		// Fallback for when no body can be read. A timeout or a missing connection leaves
		// networkResponse null, the resulting exception is caught below, and so callers always get
		// a non-null message.
		String errorMessage="Internal Error";
		try {
			// The server's error body, decoded as UTF-8, becomes the message unchanged, so callers
			// may receive raw JSON or HTML text.
			String responseBody = new String(error.networkResponse.data, "utf-8");
			Log.e("ServerAccess", "Response body: "+responseBody);
			errorMessage=responseBody;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return errorMessage;
	}
	
	/**
	 * Returns common header parameters
	 * map
	 * @return
	 */
	protected Map<String,String> getHeaderParams()
	{
		// A new map is built on every call, so a request can add its own headers, as
		// updateUserName does, without affecting others. Volley asks for headers when it sends the
		// request, so the values reflect UserSession at send time.
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("userId", UserSession.getInstance().userId);
		headers.put("deviceId", UserSession.getInstance().deviceId);
		headers.put("userToken", UserSession.getInstance().userToken);
		headers.put("User-agent", mContext.getResources().getString( R.urls.user_agent));
		return headers;
	}

	public void uploadFile(String recepientsId, String base64File,
			String dnoteText, String fileName, boolean isPublic,
			NetworkAccessCallback_StringResponse callback) {
		// All arguments and the callback go to AsyncCallWSUploadFile, which is then started. This
		// path bypasses the Volley queue, getHeaderParams and parseError.
		AsyncCallWSUploadFile taskUpload = new AsyncCallWSUploadFile(mContext,base64File,dnoteText,fileName,recepientsId,isPublic, callback);
		taskUpload.execute();
	}

	public void getUserInfo(final NetworkAccessCallback_HashtableResponse callback)
	{

		// Server base and endpoint path are joined without a separator, here and in every method
		// below, so the resource strings must fit together as stored.
		String url_GetUserInfo=mContext.getString(R.string.server)+mContext.getString(R.urls.USER);  
		JsonObjectRequest userRequest = new JsonObjectRequest
				(Request.Method.GET, url_GetUserInfo, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// A JSONException during conversion is reported as the fixed text Server
						// Error rather than the response body.
						Hashtable<String,String>result=null;
						try {
							result=jsonToMap(response);
							callback.onResponse(result);
						} catch (JSONException e) {
							e.printStackTrace();
							callback.onErrorResponse("Server Error");
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onErrorResponse(parseError(error));
					}

				})
		{
			// Anonymous subclass so that this request's headers come from getHeaderParams; every
			// request below uses the same pattern.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeaderParams();
			};
		};

		// Adding request to request queue
		VolleySingleton.getInstance(mContext).addToRequestQueue(userRequest);
	}


	public void getSharedItemsStringRequest( final NetworkAccessCallback_StringResponse callback)
	{

		// The path comes from GlobalConstants, while the other calls read theirs from resources.
		String url_GetSharedItemsGroupByTags=mContext.getString(R.string.server)+GlobalConstants.SHARED_ITEMS2_URL;  
		StringRequest stringRequest = new StringRequest(Request.Method.GET,url_GetSharedItemsGroupByTags,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						callback.onResponse(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onErrorResponse(parseError(error));
					}
				})
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeaderParams();
			}
		};

		// 2000 ms and a single attempt, so a slow server fails quickly to the error callback
		// instead of being retried.
		setRequestPolicies(stringRequest,SHORT_REQUEST_TIMEOUT,NO_RETRY_POLICY);
		// Adding request to request queue
		VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);


	}


	public void getSharedItemsJsonRequest( final NetworkAccessCallback_StringResponse callback)
	{

		String url_GetSharedItemsGroupByTags=mContext.getString(R.string.server)+mContext.getString(R.urls.SHARED_ITEMS);  
		JsonObjectRequest sharedRequest = new JsonObjectRequest
				(Request.Method.GET, url_GetSharedItemsGroupByTags, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The parsed object is serialized back to text, so callers get the same
						// String callback as getSharedItemsStringRequest. A body that is not a
						// JSON object reaches the error listener instead.
						callback.onResponse(response.toString());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onErrorResponse(parseError(error));
					}

				})
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeaderParams();
			};
		};

		// Adding request to request queue
		VolleySingleton.getInstance(mContext).addToRequestQueue(sharedRequest);
	}


	public void getRecievedItemsStringRequest(final NetworkAccessCallback_StringResponse callback)
	{

		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				mContext.getString(R.string.server)+mContext.getString(R.urls.RECEIVED_ITEMS),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						callback.onResponse(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onErrorResponse(parseError(error));
					}
				})
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeaderParams();
			}
		};
		// Same short single-attempt policy as the shared-items string request.
		setRequestPolicies(stringRequest,SHORT_REQUEST_TIMEOUT,NO_RETRY_POLICY);
		VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
	} 



	public void followUser( String userId, final NetworkAccessCallback_StringResponse callback)
	{
		// userId is appended as is, without encoding or a separator. unfollowUser uses the same
		// URL and differs only by sending DELETE instead of POST.
		String url_FollowUser= mContext.getString(R.string.server)+mContext.getString(R.urls.FOLLOW)+userId;  
		StringRequest stringRequest = new StringRequest(Request.Method.POST,url_FollowUser,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						callback.onResponse(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onErrorResponse(parseError(error));
					}
				})
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeaderParams();
			}
		};
		VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
	}

	public void unfollowUser( String userId, final NetworkAccessCallback_StringResponse callback)
	{
		String url_FollowUser= mContext.getString(R.string.server)+mContext.getString(R.urls.FOLLOW)+userId;  
		StringRequest stringRequest = new StringRequest(Request.Method.DELETE,url_FollowUser,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						callback.onResponse(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onErrorResponse(parseError(error));
					}
				})
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeaderParams();
			}
		};
		VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
	}

	public void getFeedCards(int startItem, final NetworkAccessCallback_StringResponse callback) {
		// For example, startItem 40 gives server + FEED + "/40?pageSize=200"; the page size is
		// fixed at 200.
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				mContext.getString(R.string.server)+mContext.getString(R.urls.FEED)+"/"+startItem+"?pageSize=200",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						callback.onResponse(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onErrorResponse(parseError(error));
					}
				})
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeaderParams();
			}
		};
		setRequestPolicies(stringRequest,SHORT_REQUEST_TIMEOUT,NO_RETRY_POLICY);
		VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
	}

	public void getFollowersCount(final NetworkAccessCallback_StringResponse callback)
	{
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				mContext.getString(R.string.server)+mContext.getString(R.urls.FOLLOWERS_COUNT),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						callback.onResponse(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onErrorResponse(parseError(error));
					}
				})
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeaderParams();
			}
		};
		setRequestPolicies(stringRequest,SHORT_REQUEST_TIMEOUT,NO_RETRY_POLICY);
		VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
	}

	public void updateUserName(final String userName, final NetworkAccessCallback_StringResponse callback)
	{

		// The name is sent both in the query string, encoded so that characters like '&', '#' or
		// spaces stay part of it, and as a header.
		String url_UpdateUserName=mContext.getString(R.string.server)+ mContext.getString(R.urls.USER_NAME) + "?username=" + Uri.encode(userName);  
		StringRequest stringRequest = new StringRequest(Request.Method.POST,url_UpdateUserName,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						callback.onResponse(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onErrorResponse(parseError(error));
					}
				})
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String,String> headers = getHeaderParams();
				// Added on top of the common headers; getHeaderParams returns a fresh map, so this
				// header stays on this request only.
				headers.put("username", userName);
				return headers;
			}
		};
		VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
	}	

	/**
	 * @param namePrefix
	 * @param callback
	 */
	public void getUsernames(final String namePrefix, final NetworkAccessCallback_StringResponse callback) {
		// The prefix is encoded as a single path segment, so "a b/c" becomes "a%20b%2Fc" and a
		// slash in it cannot add path levels.
		String url_GetUserNames = mContext.getString(R.string.server)+
				mContext.getString(R.urls.USER_NAMES) +"/" + Uri.encode(namePrefix);
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				url_GetUserNames,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						callback.onResponse(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onErrorResponse(parseError(error));
					}
				})
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeaderParams();
			}
		};
		VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
	}

	/**
	 * Makes one blocking request with redirects turned off and returns the Location header. It
	 * returns null when that header is absent or when anything fails, because every exception is
	 * caught silently; this includes Android's refusal of network I/O on the main thread. It is
	 * static and does not use mContext.
	 */
	public static String getRedirectURL(String url)
	{
		String newUrl=null;
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setInstanceFollowRedirects(false);
			con.connect();
			int responseCode = con.getResponseCode();
			System.out.println(responseCode);
			newUrl = con.getHeaderField("Location");
		} catch (Exception e) {
		} finally {
			if (con != null) {
				// Runs in finally, so the connection is released on both success and failure.
				con.disconnect();
			}
		}
		return newUrl;
	}

	/**
	 * @param userId
	 * @param callback
	 */
	public void markedViewd(String userId, final NetworkAccessCallback_StringResponse callback) {
		// userId is appended without encoding; the request is a PUT with no body.
		String url_markViewed=mContext.getString(R.string.server)+  mContext.getString(R.urls.MARK_VIEWED) + userId;  
		StringRequest stringRequest = new StringRequest(Request.Method.PUT,url_markViewed,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						callback.onResponse(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onErrorResponse(parseError(error));
					}
				})
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeaderParams();
			}
		};
		VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);

	}

	/**
	 * Fire-and-forget: both listeners are empty and no callback is taken, so the caller learns
	 * nothing about success or failure.
	 */
	public void deleteChat(String userId) {
		String url_deleteChat = mContext.getString(R.string.server)+  mContext.getString(R.urls.DELETE_CHAT) + userId;  
		StringRequest stringRequest = new StringRequest(Request.Method.DELETE,url_deleteChat,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				})
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeaderParams();
			}
		};
		VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);

	}


	/**
	 * User info callback
	 *
	 */
	public interface NetworkAccessCallback_HashtableResponse {
		/**
		 * Used by getUserInfo; for each request exactly one of these two methods is called.
		 */
		public void onResponse(Hashtable<String,String> response);
		public void onErrorResponse(String errorMessage);
	}
	/**
	 * Callback for the remaining request methods and for uploadFile; the Volley requests pass
	 * parseError's text on failure.
	 */
	public interface NetworkAccessCallback_StringResponse {
		public void onResponse(String response);
		public void onErrorResponse(String errorMessage);
	}



}
