/*
 * Turns a link id from the "url" extra into an open viewer. A signed-out user is sent to SignIn
 * with the extras kept. A signed-in user with the "public" extra gets a POST3 request at once with
 * step 101. Otherwise the received-items list is fetched with step 10, the item whose
 * fileInfo.urlId equals the link id becomes a file description, and a POST2 request follows with
 * step 100. onTaskComplete dispatches on the step, opening Viewer on success and falling back to
 * Dashboard with a toast on failure.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen2 extends Activity implements AsyncTaskCompleteListener<String>
{

	/**
	 * Link id from the starting intent, used both to build viewer addresses and to match received
	 * items.
	 */
	String url;
	/**
	 * Set once a matching file is found or a public link is handled, and cleared again if the
	 * matching item cannot be read. If it is still false after the received-items scan, the user
	 * is told they have no permission.
	 */
	boolean flag=false;
	AppUtils au=AppUtils.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);


		url=getIntent().getStringExtra("url");

		if(!UserSession.getInstance().isLoggedIn())
		{
			Intent i = new Intent(this,SignIn.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("url", url);
			// Both extras are carried to SignIn so the link travels with it.
			if(getIntent().hasExtra("public"))
				i.putExtra("public", "public");

			startActivity(i);
			finish();

		}
		else
		{
			if(getIntent().hasExtra("public"))
			{
				flag=true;

				JSONObject message = new JSONObject();
				try {
					message.put("isNewPath",true);
					message.put("useToken",true);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Viewer address: server base, "/viewer/", the link id, "/", then the last five
				// characters of userId. For userId "a1b2c3d4e5f6" that suffix is "4e5f6". userId
				// must hold at least five characters, or substring throws.
				String url2 = getResources().getString(R.string.server)+"/viewer"+"/"+url+"/"+UserSession.getInstance().userId.substring(UserSession.getInstance().userId.length()-5,UserSession.getInstance().userId.length());

				JSONObject obj = new JSONObject();
				try {
					obj.put("name", "fileName");
					obj.put("id", url);
					obj.put("type", "jpg");
					obj.put("forward", false);
					obj.put("public", true);

					// expdate is the current GMT time in milliseconds from AppUtils.
					obj.put("expdate", AppUtils.GetGMTdatetimeAsDate().getTime());

					AsyncTask<String, String, String> task = new AsyncCallWS(SplashScreen2.this,
							"POST3", SplashScreen2.this, 101);
					// Entries are body, API path, viewer address and file JSON. Step 101 routes
					// the reply to the public branch of onTaskComplete.
					task.execute(new String[] {message.toString(),"/public/viewer/mobile/"+url, url2,obj.toString()});

				} catch (JSONException e) {
					e.printStackTrace();
				}								

			}
			else
			{
				launchTask(null, null, null);

			}
		}
	}
	public void launchTask(String message, String user, String pass){
		AsyncTask<String, String, String> task = new AsyncCallWS(this,
				"GET", SplashScreen2.this, 10);
		// Only the path is set and the other entries are null. Step 10 sends the reply to the
		// list-scanning branch.
		task.execute(new String[] { "/dashboard/received-items2",null,null, null });
	}






	@Override
	public void onTaskComplete(String result, String viewerUrl, String fileObject,int step) {
		// A null result ends here with no navigation.
		if(result!=null)
		{


			if(step==100)
			{
				// Success is a JSON reply or the plain text "OK". Anything else is treated as an
				// expired file.
				if(AppUtils.isJSONValid(result)||result.equals("OK"))
				{
					if(!result.equals("Created"))
					{
						Intent intent = new Intent(SplashScreen2.this, Viewer.class);

						JSONObject obj1;
						JSONObject obj2 = null;
						try {
							// isFollowing from the reply is copied into the file JSON before it
							// goes to Viewer, and parse errors are ignored.
							obj2=new JSONObject(fileObject);
							obj1 = new JSONObject(result);
							if(obj1.has("isFollowing"))
								obj2.put("isFollowing", obj1.getBoolean("isFollowing"));
						}catch (JSONException e1) {

						}

						intent.putExtra("url", viewerUrl);
						intent.putExtra("obj", obj2.toString());
						intent.putExtra("flag", true);
						startActivity(intent);
						finish();
					}
				}
				else
				{
					MessageHandler.getInstance(SplashScreen2.this).showLongToastMessage(
							getString(R.string.file_expired));
					Intent intent = new Intent(SplashScreen2.this, Dashboard.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
			else if(step==101)
			{
				// This branch decides on fileObject, not on result. Valid JSON opens Viewer, and
				// otherwise that text is shown as the toast.
				if(AppUtils.isJSONValid(fileObject))
				{

					Intent intent = new Intent(SplashScreen2.this, Viewer.class);

					intent.putExtra("url", viewerUrl);
					intent.putExtra("obj", fileObject);
					intent.putExtra("flag", true);
					startActivity(intent);
					finish();
				}
				else
				{
					MessageHandler.getInstance(SplashScreen2.this).showLongToastMessage(
							fileObject);
					Intent intent = new Intent(SplashScreen2.this, Dashboard.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}

			else
			{

				try {
					JSONArray obj = new JSONArray(result);
					// An empty list goes straight to the no-permission path.
					if(obj.length()==0)
					{
						MessageHandler.getInstance(SplashScreen2.this).showLongToastMessage(
								getString(R.string.no_permission));
						Intent intent = new Intent(SplashScreen2.this, Dashboard.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
						return;
					}
					// Only the first item whose urlId equals the link id is used. break stops the
					// scan once its request is started.
					for(int i=0;i<obj.length();i++)
					{

						if(((JSONObject)obj.get(i)).getJSONObject("fileInfo").get("urlId").equals(url))
						{
							flag=true;

							JSONObject message = new JSONObject();
							try {
								message.put("isNewPath",true);
								message.put("useToken",true);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							String url2 = getResources().getString(R.string.server)+"/viewer"+"/"+((JSONObject)obj.get(i)).getJSONObject("fileInfo").get("urlId")+"/"+UserSession.getInstance().userId.substring(UserSession.getInstance().userId.length()-5,UserSession.getInstance().userId.length());

							JSONObject obj2 = new JSONObject();
							try {
								obj2.put("name", ((JSONObject)obj.get(i)).getJSONObject("fileInfo").getString("originalName"));
								obj2.put("id", ((JSONObject)obj.get(i)).getJSONObject("fileInfo").get("urlId"));
								obj2.put("fileId", ((JSONObject)obj.get(i)).getJSONObject("fileInfo").get("_id"));
								obj2.put("type", ((JSONObject)obj.get(i)).getJSONObject("fileInfo").getString("type"));
								obj2.put("forward", ((JSONObject)obj.get(i)).getJSONObject("fileInfo").getBoolean("forwardable"));
								obj2.put("public", ((JSONObject)obj.get(i)).getJSONObject("fileInfo").getBoolean("isPublic"));
								obj2.put("senderName", ((JSONObject)obj.get(i)).getJSONObject("sender").getString("name"));
								obj2.put("senderUserId", ((JSONObject)obj.get(i)).getJSONObject("sender").getString("id"));

								// senderMailOrFacebookId prefers the sender's facebookId and falls
								// back to email.
								if(((JSONObject)obj.get(i)).getJSONObject("sender").has("facebookId"))
									obj2.put("senderMailOrFacebookId", ((JSONObject)obj.get(i)).getJSONObject("sender").getString("facebookId"));
								else
									obj2.put("senderMailOrFacebookId", ((JSONObject)obj.get(i)).getJSONObject("sender").getString("email"));


								// The trailing Z is matched as a literal character, and the parsed
								// expiry is sent as milliseconds in expdate.
								SimpleDateFormat format = new SimpleDateFormat(
										"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.getDefault());
								Date expdate = null;

								try {
									expdate = format.parse(((JSONObject)obj.get(i)).getJSONObject("fileInfo").get("expiryDate").toString());
								} catch (ParseException e) {
									e.printStackTrace();
								}

								obj2.put("expdate", expdate.getTime());
								obj2.put("u2","");


								AsyncTask<String, String, String> task = new AsyncCallWS(SplashScreen2.this,
										"POST2", SplashScreen2.this, 100);
								task.execute(new String[] {message.toString(),"/viewer/mobile/"+((JSONObject)obj.get(i)).getJSONObject("fileInfo").get("urlId"), url2,obj2.toString()});

								break;

							} catch (JSONException e) {
								e.printStackTrace();
								// A missing field in the matching item clears flag. The scan then
								// continues, and another match can set it again.
								flag=false;
							}								

						}

					}
					// flag is set before the request's reply arrives, so this check only tells
					// whether a viewer request was started.
					if(!flag)
					{
						MessageHandler.getInstance(SplashScreen2.this).showLongToastMessage(
								getString(R.string.no_permission));
						Intent intent = new Intent(SplashScreen2.this, Dashboard.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}



	}







}
