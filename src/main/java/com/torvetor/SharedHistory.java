/*
 * Shows the sharing history of one file. The header gets its thumbnail from the "Image" extra and
 * its name, dates and counts from the "file" JSON extra. The list of recipients comes from the
 * "data" JSON array, and MyAdapter renders a row for each entry. Toggling blur or removal on a row
 * sends a silentWS background request and flips the matching flag in the in-memory JSON at once.
 * Tapping a row that has nested "shares" shows that sub-array and sets flagForward, so onKeyDown
 * can bring Back to the top-level list. For public files, a Load More footer fetches later pages
 * and appends them to jarr.
 */
package com.torvetor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvetor.utils.AppUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedHistory extends ActionBarActivity {

	Bitmap imageBitmap = null;
	Uri tempUri;
	/**
	 * Top-level share entries. It starts from the "data" extra and grows as Load More appends
	 * pages; onKeyDown and the paging request both read it.
	 */
	JSONArray jarr;
	AppUtils au = AppUtils.getInstance();
	String tmp;
	Bitmap bitmap;
	boolean isPublic = false;
	/**
	 * File metadata from the "file" extra. The adapter's click handlers read its "fileId" to build
	 * request paths, so it must be parsed before any row is clicked.
	 */
	JSONObject obj;
	/**
	 * Set when the list shows a nested "shares" array; onKeyDown clears it after restoring jarr.
	 */
	boolean flagForward = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shared_history);

		// The empty list n is only handed to ArrayAdapter's constructor; row data always comes
		// from the JSON arrays.
		String data = getIntent().getExtras().getString("data");
		ListView list;
		List<String> n = new ArrayList<String>();
		getActionBar().setTitle(getString(R.string.title_activity_shared_history));
		bitmap = (Bitmap) getIntent().getParcelableExtra("Image");

		try {
			obj = new JSONObject(getIntent().getStringExtra("file"));
			ImageView im = (ImageView) findViewById(R.id.shared_pic);
			TextView shared_count = (TextView) findViewById(R.id.shared_count);
			TextView shared_view = (TextView) findViewById(R.id.shared_view);
			TextView shared_time = (TextView) findViewById(R.id.shared_time);
			TextView shared_name = (TextView) findViewById(R.id.shared_name);
			TextView shared_date = (TextView) findViewById(R.id.shared_date);

			im.setImageBitmap(bitmap);

			long counter = 0;
			shared_name.setText(obj.getString("filename"));

			Date d1 = new Date(obj.getLong("fileexpdate"));
			Date fileCreationDate = new Date(obj.getLong("filedate"));
			Date d5 = AppUtils.GetGMTdatetimeAsDate();

			// Milliseconds left until expiry, measured against the current time from AppUtils; it
			// turns negative once the file has expired.
			long diff = d1.getTime() - d5.getTime();

			// Splits the difference into whole days, hours and minutes. For 90,061,000 ms: days =
			// 1, hours = 25 % 24 = 1, minutes = 1501 % 60 = 1. A negative difference gives
			// negative parts.
			long diffMinutes = diff / (60 * 1000) % 60;
			long diffHours = diff / (60 * 60 * 1000) % 24;
			long diffDays = diff / (24 * 60 * 60 * 1000);

			DateFormat dateFormat = DateFormat.getDateTimeInstance();
			dateFormat.setTimeZone(TimeZone.getDefault());
			// The creation instant is shifted by the default zone's raw offset, without daylight
			// saving, before being formatted in that same zone; format accepts the Long as a
			// Number.
			Long l = fileCreationDate.getTime()+ TimeZone.getDefault().getRawOffset();
			
			shared_date.setText(dateFormat.format(l));
			
			shared_time.setText(diffDays + " " + getString(R.string.days) + ", "
					+ diffHours + " " + getString(R.string.hours) + ", "
					+ diffMinutes + " " + getString(R.string.minutes));			

			// Parsed after the header is filled. A JSONException here or earlier skips the rest of
			// onCreate, which leaves the list without an adapter.
			jarr = new JSONArray(data);
						
			// For public files the view count shown is the server's "count" field; the viewed
			// flags in jarr are not counted.
			if(obj.getBoolean("public"))
			{
				
				Dashboard.refreshit[Dashboard.SHARED_FILES_INDEX] = true;
				shared_count.setText(String.valueOf(obj.getLong("count")));			
				counter = obj.getLong("count");
				
			}
			else
			{
				// For private files the count is the number of entries, and the view count tallies
				// entries whose "viewed" is true. A missing "viewed" key throws and aborts
				// onCreate.
				shared_count.setText(String.valueOf(jarr.length()));
				for (int t = 0; t < jarr.length(); t++) 
				{
					if ((Boolean) ((JSONObject) jarr.get(t)).get("viewed"))
					{
						counter++;
					}
				}
	        }
			shared_view.setText(String.valueOf(counter));
			list = (ListView) findViewById(R.id.sharedhistorylist);
						
			if(obj.getBoolean("public"))
			{
				
				MyAdapter m = new MyAdapter(this,R.layout.shared_history_list_item, jarr,n);
				list.setAdapter(m);
				
				// The footer appears only when fewer entries are loaded than the server's total;
				// e.g. 20 loaded of 45 shows Load More.
				if (jarr.length()<obj.getLong("count"))
				{				
					Button btnLoadMore = new Button(this);
			        btnLoadMore.setText("Load More");
			        final LinearLayout llFooter = new LinearLayout(this);
			        btnLoadMore.setOnClickListener(new View.OnClickListener() 
			        {		            
			        	public void onClick(View v) 
			        	{
			        		new Thread()
			        		{
				        		HttpResponse res;
				        		String response = null;
				        		public void run()
				        		{
				        			try
				        			{
					        			try 
					        			{
					        				// Fetch the next page after the last loaded share
					        				final Object after = ((JSONObject)jarr.get(jarr.length()-1)).get("shareId");
					        				res = au.GetRequest(getResources().getString(R.string.server)
					    							+ "/dashboard/share-history2/" + obj.getString("fileId") + "/" + after, getApplicationContext());
					        				
					        				// Runs on the worker thread, so the network call does
					        				// not block the UI. Every exception from the request
					        				// or the JSON parsing is caught by the inner catch and
					        				// only printed.
					        				response = EntityUtils.toString(res.getEntity());
					        				
					        				final JSONArray jarr2 = new JSONArray(response);				        				
					        		        
					        		        // The page is appended and the adapter rebuilt on the UI
					        		        // thread, because the list reads jarr there and views
					        		        // must not be touched from the worker thread.
					        		        runOnUiThread(new Runnable()
					        				{
					        		    	  public void run() 
					        		    	  {
					        		    		  try
					        		    		  {
					        		    			  // Appends the new page in server order, so the
					        		    			  // next request's last shareId is the last one
					        		    			  // just received. A page asked for after a share
					        		    			  // that is no longer the last (Load More tapped
					        		    			  // twice) is already there and is not added again.
					        		    			  if (((JSONObject)jarr.get(jarr.length()-1)).get("shareId").equals(after))
					        		    				  for (int i = 0; i < jarr2.length(); i++)
					        		    					  jarr.put(jarr2.get(i));
					        		    		  } catch (JSONException e) {
					        		    			  e.printStackTrace();
					        		    		  }
					        		    		  List<String> n = new ArrayList<String>();
					        		    		  MyAdapter m = new MyAdapter(SharedHistory.this,R.layout.shared_history_list_item, jarr,n);
					        		    		  list.setAdapter(m);
					        		    		  
					        		    		  try
					        		    		  {
						        		    		  // The footer is removed only when the loaded total
						        		    		  // equals "count" exactly. E.g. with a count of 45,
						        		    		  // pages of 20, 20 and 5 remove it after the third
						        		    		  // load.
						        		    		  if (jarr.length() == obj.getLong("count"))
						        		    		  {
						        		    			  list.removeFooterView(llFooter);
						        		    		  }
					        		    		  } catch (JSONException e) {
					          				    	e.printStackTrace();
					          				      }
	 
					        		    		  list.invalidate();
					        		    	  }
					        		    	});   
					        		       
					        			} 
					        		    catch (Exception e)
					        		    {
					        		    	e.printStackTrace();
					        		    }
				        			} catch (IllegalStateException e) {
				        				e.printStackTrace();
				        			} catch (Resources.NotFoundException e) {
				        				e.printStackTrace();
				        			}
			        			
				        		}		        			
			        		
			        	}.start();
		            
			        }
			    });					        
				    // Centres the button inside a horizontal footer row that is as wide as the
				    // list.
				    LinearLayout.LayoutParams paramsBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		                    LinearLayout.LayoutParams.WRAP_CONTENT);		
				    paramsBtn.gravity = Gravity.CENTER;
		
				    llFooter.addView(btnLoadMore, paramsBtn);			  
				    list.addFooterView(llFooter);
				}				
			}
				
			else
			{
	    		MyAdapter m = new MyAdapter(this,R.layout.shared_history_list_item, jarr,n);
				list.setAdapter(m);
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean flag = false;
		
		// Back from a nested shares list returns to the top-level history
		if (keyCode == KeyEvent.KEYCODE_BACK
		        && event.getRepeatCount() == 0 && flagForward)
		{
			ListView list = (ListView) findViewById(R.id.sharedhistorylist);		
			List<String> n = new ArrayList<String>();
		   
			// Back always restores the top-level jarr, however many nested levels were opened;
			// other keys fall through to the default handling.
			MyAdapter m = new MyAdapter(this,R.layout.shared_history_list_item, jarr,n);
		    list.setAdapter(m);
		    list.invalidate();
		    flagForward = false;
		    flag = true;
	    }
	    else
	    {
	    	flag = super.onKeyDown(keyCode, event);
	    }
	    
		return flag;
	
	}
	
	class MyAdapter extends ArrayAdapter<String> 
	{
		private final Context context;
		private JSONArray users;
		public MyAdapter(Context context, int facebookRow,
				JSONArray data, List<String> n) 
		{
			// Passes the empty list to the superclass. The JSON array is stored separately and
			// drives getCount and getView.
			super(context, R.layout.shared_history_list_item, n);
			this.context = context;
			this.users = data;

		}

		@Override
		public int getCount() 
		{

			// The row count follows the live JSONArray, so entries appended by Load More show up
			// once the adapter is set again.
			return users.length();
		}

		/**
		 * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
		 * lookups.
		 */
		private class ViewHolder {
			TextView tv;
			TextView tv2;
			ImageView iv;
			ImageView biv;
			ImageView civ;
			ImageView eiv;			
			TextView tv3;

		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) 
		{

			View vi = convertView;
			final ViewHolder viewHolder;
			
			if (vi == null) 
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = inflater.inflate(R.layout.shared_history_list_item,parent, false);
				viewHolder = new ViewHolder();
				viewHolder.tv = (TextView) vi.findViewById(R.id.shared_list_name);
				viewHolder.tv2 = (TextView) vi.findViewById(R.id.shared_list_mail);
				viewHolder.tv3 = (TextView) vi.findViewById(R.id.shared_list_shares);
				viewHolder.iv = (ImageView) vi.findViewById(R.id.shared_list_thumbnail);
				viewHolder.biv = (ImageView) vi.findViewById(R.id.shared_list_blur);
				viewHolder.civ = (ImageView) vi.findViewById(R.id.shared_list_chain);
				viewHolder.eiv = (ImageView)vi.findViewById(R.id.shared_list_eye);
				
				try {
					// This image lasts only until the binding below sets biv again from the same
					// flag. Errors here are ignored.
					if ((Boolean) ((JSONObject) users.get(position)).get("blurViewer")) {
						viewHolder.biv.setImageResource(R.drawable.blur_off);
					} else {
						viewHolder.biv.setImageResource(R.drawable.blur_on);
					}
				} catch (Exception e) {
				}
				
				vi.setTag(viewHolder);
			}
			else 
			{
				viewHolder = (ViewHolder) vi.getTag();
			}

			
			try 
			{
				
				viewHolder.tv.setText(((JSONObject) users.get(position)).get("name").toString());
					
				// Email is optional; a single space keeps the text view's height when it is
				// absent.
				if (((JSONObject) users.get(position)).has("email"))
				{
					viewHolder.tv2.setText(((JSONObject) users.get(position)).get("email").toString());
				}
				else
				{
				    viewHolder.tv2.setText(" ");
				}	
				
				// Relative picture paths are served by our own server
				if(!((JSONObject) users.get(position)).get("picture").toString().startsWith("/"))
				{    
					// Pictures whose path does not start with "/" are loaded as full URLs. The
					// placeholder shows until Picasso finishes loading into the row's ImageView.
					Picasso.with(context)
					.load(((JSONObject) users.get(position)).get(
							"picture").toString())
					.placeholder(R.drawable.ic_contact_picture)
					.into(viewHolder.iv);
				}
				else
				{
					Picasso.with(context)
					.load(getResources().getString(R.string.server) + ((JSONObject) users.get(position)).get("picture").toString())
					.placeholder(R.drawable.ic_contact_picture)
					.into(viewHolder.iv);
				}
				
				if ((Boolean) ((JSONObject) users.get(position)).get("blurViewer")) 
				{
					viewHolder.biv.setImageResource(R.drawable.blur_on);
				} else 
				{
					viewHolder.biv.setImageResource(R.drawable.blur_off);
				}
				
				if ((Boolean) ((JSONObject) users.get(position)).get("removed")) 
				{
					viewHolder.civ.setImageResource(R.drawable.chain_broken);
				} else
				{
					viewHolder.civ.setImageResource(R.drawable.chain_on);
				}
				
				if ((Boolean) ((JSONObject) users.get(position)).get("viewed")) 
				{ 
					viewHolder.eiv.setVisibility(View.VISIBLE);		
				} 
				else
				{
					viewHolder.eiv.setVisibility(View.GONE);					
				}
				
				// Shows how many entries the nested "shares" array holds, or "None" when it is
				// empty. A missing "shares" key throws, and the rest of the row keeps its recycled
				// values.
				if (((JSONArray)((JSONObject) users.get(position)).get("shares")).length()>0)
				{ 
					viewHolder.tv3.setText(String.valueOf(((JSONArray)((JSONObject) users.get(position)).get("shares")).length()));				 
				} 
				else
				{
					viewHolder.tv3.setText("None");					
				}
				
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// Listeners are attached again on every getView because they capture the final
			// position; a recycled row would otherwise act on its old entry.
			viewHolder.biv.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
										
					try 
					{
						// When blurViewer is true, a PUT with body "{}" is sent; otherwise a
						// DELETE with body "shared". The icon and the local flag flip at once,
						// without waiting for the server's answer.
						if ((Boolean) ((JSONObject) users.get(position)).get("blurViewer")) 
						{							
							new silentWS().execute("/share/blur/" + obj.getString("fileId") + "/" + ((JSONObject) users.get(position)).get("_id").toString(),"{}","2",null);
							viewHolder.biv.setImageResource(R.drawable.blur_off);
							((JSONObject) users.get(position)).put("blurViewer", false);
						} 
						else 
						{						
							new silentWS().execute("/share/blur/" + obj.getString("fileId") + "/" + ((JSONObject) users.get(position)).get("_id").toString(),"shared","1",null);
							viewHolder.biv.setImageResource(R.drawable.blur_on);
							((JSONObject) users.get(position)).put("blurViewer", true);
						}
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}
					
					
				}
			});
			
			viewHolder.civ.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
											
					try 
					{
						// A removed entry is re-added with a PUT to /share/add; an active one is
						// removed with a DELETE to /share/remove. The local "removed" flag flips
						// at once, so the next tap sends the opposite request.
						if ((Boolean) ((JSONObject) users.get(position)).get("removed")) 
						{							
							new silentWS().execute("/share/add/" + obj.getString("fileId") + "/" + ((JSONObject) users.get(position)).get("_id").toString(), "{}","2",null);
							viewHolder.civ.setImageResource(R.drawable.chain_on);
							((JSONObject) users.get(position)).put("removed", false);
						} 
						else 
						{
							new silentWS().execute("/share/remove/" + obj.getString("fileId") + "/" + ((JSONObject) users.get(position)).get("_id").toString(),"shared","1",null);
							viewHolder.civ.setImageResource(R.drawable.chain_broken);
							((JSONObject) users.get(position)).put("removed", true);
						}
					} catch (JSONException e) 
					{ 
						e.printStackTrace();
					}
				}
			});
			
			vi.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					try 
					{
						// Only entries with at least one nested share open a sub-list. The new
						// adapter's rows have the same click handlers, so deeper levels can be
						// opened too.
						if (((JSONArray)((JSONObject) users.get(position)).get("shares")).length() > 0) 
						{
							flagForward = true;
							ListView list = (ListView) findViewById(R.id.sharedhistorylist);
							List<String> n = new ArrayList<String>();
							MyAdapter m = new MyAdapter(SharedHistory.this,R.layout.shared_history_list_item, (JSONArray)((JSONObject) users.get(position)).get("shares"),n);
							list.setAdapter(m);
							list.invalidate();
						}
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			});			

			return vi;
		}
	}
	
	// params: path, body, mode ("1" = DELETE, otherwise PUT)
	private class silentWS extends AsyncTask<String, Void, String> 
	{
		HttpResponse res;
		String response;
		@Override
		protected String doInBackground(String... params) 
		{	    
			
				try 
				{
				// params[2] picks the method: "1" sends a DELETE; any other value sends a PUT.
				// params[0] is appended to the server base, and params[1] is the body.
				if (params[2].toString().equals("1")) 
				{
					
					res = au.DeleteRequest(getApplicationContext().getResources().getString(R.string.server) +
							params[0].toString(), getApplicationContext(),params[1].toString());

				} else 
				{
					
					res = au.PutRequest(getApplicationContext().getResources().getString(R.string.server) +
							params[0].toString(), params[1].toString(), getApplicationContext());
					

				}
				
				// Reads the whole response body. If any step throws, the field stays null and null
				// is returned.
				response = EntityUtils.toString(res.getEntity());				
				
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
				
				

			return response;
		}
		
		
	}
	

}
