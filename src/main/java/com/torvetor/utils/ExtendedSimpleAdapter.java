/*
 * Backs a grid of file items with an action menu for each cell. bindView fills each cell from a
 * map and saves the item's metadata (id, parent, forwardable flag, expiry, viewed and public
 * flags, url) in string-keyed caches for that position. getView reads those caches to set the
 * badges, then builds a menu whose choices depend on Dashboard.getTag(), the time left before
 * expiry and the flags. Menu choices can delete (a background DELETE through silentWS), toggle
 * forwarding (a PUT through AsyncCallWS), open SetTimer or ChooseRecipients, or share a public
 * link. Two filters swap filterdMapData for a subset of map.
 */
package com.torvetor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torvetor.ChooseRecipients;
import com.torvetor.Controllers.MessageHandler;
import com.torvetor.Dashboard;
import com.torvetor.Dchat.TorvetorChatServices;
import com.torvetor.FBDialog;
import com.torvetor.MyExpandableListItemAdapter;
import com.torvetor.R;
import com.torvetor.SetTimer;
import com.torvetor.model.UserSession;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The from array must hold the to.length bound keys followed by seven metadata keys in a fixed
 * order (id, parent, forwardable, expiry, viewed, public, url), because bindView reads them at
 * from[count] to from[count+6].
 */
public class ExtendedSimpleAdapter extends SimpleAdapter
{
	/**
	 * Full, unfiltered list; both filters read from it and hand it back unchanged when the
	 * constraint is empty.
	 */
	List<? extends Map<String, ?>> map;
	/**
	 * List that getCount, getItem and getView read; the publishResults of either filter replaces
	 * it.
	 */
	List<? extends Map<String, ?>> filterdMapData;
	/**
	 * The first to.length keys are bound to views, and the seven keys after them carry metadata.
	 */
	String[] from;
	int[] to;
	int layoutResource;
	Context mContext;
	/**
	 * Set at the start of each getView, before createViewFromResource may need it to inflate a
	 * row.
	 */
	LayoutInflater mInflater;
	MyExpandableListItemAdapter _mExpandableListItemAdapter;
	/**
	 * Per-position caches are keyed by String.valueOf(position), e.g. "3", and are rewritten each
	 * time that position is bound.
	 */
	HashMap<String,String> ids = new HashMap<String,String>();
	HashMap<String,String> urls = new HashMap<String,String>();
	HashMap<String,Boolean> forwardable = new HashMap<String,Boolean>();
	HashMap<String,Boolean> Viewed = new HashMap<String,Boolean>();
	HashMap<String,Boolean> isPublic = new HashMap<String,Boolean>();
	HashMap<String,Date> expdates = new HashMap<String,Date>();
	AppUtils au = AppUtils.getInstance();
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	/**
	 * Static, so every adapter instance shares it; deleted item ids pile up here and are joined
	 * with ", " for the other adapter's removeFile filter.
	 */
	static List<String> filters = new ArrayList<String>();
	/**
	 * Overwritten on every bind, so it holds the parent value of the row bound most recently.
	 */
	private String Parent;
	/**
	 * When true, getView hides each cell's action icon.
	 */
	private boolean isPublicFeed = false;

	/**
	 * map and filterdMapData start as the same list object, so a removal from filterdMapData also
	 * changes map until a filter assigns a new list.
	 */
	public ExtendedSimpleAdapter(Context context, List<? extends Map<String, ?>> dataMap, int resource, String[] fromArray, int[] toArray, MyExpandableListItemAdapter mEListItemAdapter,boolean isPublicFeed)
	{
		super(context, dataMap, resource, fromArray, toArray);
		layoutResource = resource;
		map = dataMap;
		filterdMapData = dataMap;
		from = fromArray;
		to = toArray;
		mContext = context;
		_mExpandableListItemAdapter = mEListItemAdapter;
		this.isPublicFeed = isPublicFeed;
	}    

	/**
	 * Counts only the filtered rows, so the grid shows exactly what the last published filter
	 * kept.
	 */
	public int getCount() 
	{  
		return filterdMapData.size();  
	}

	public Object getItem(int position) 
	{  
		return filterdMapData.get(position);  
	}

	/**
	 * The listeners below capture the final position, so every menu action works on the position
	 * this cell had when it was bound.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Binding runs first because it puts this position's entries into the caches that the
		// badge checks below unbox.
		View v = createViewFromResource(position, convertView, parent, layoutResource); 

		// Both badges are shown or hidden here, so a recycled row drops a badge left from its
		// previous item.
		ImageView iv = (ImageView) v.findViewById(R.id.grid_object_viewed_mark);        
		ImageView iv2 = (ImageView) v.findViewById(R.id.grid_object_public_mark);        

		// The thumbnail URL comes from the row's "itemId". Any exception is swallowed so the cell
		// still shows. Picasso shows the app icon while loading.
		try
		{
			ImageView imgView = (ImageView) v.findViewById(R.id.grid_object_pic);
			String imgURL = TorvetorChatServices.getInstance(mContext).getFileThumbnailURL(filterdMapData.get(position).get("itemId").toString());
			Picasso.with(mContext).load(imgURL).placeholder(R.drawable.app_icon).into(imgView);
		}
		catch (Exception e)
		{
			e.toString();
		}

		// The Boolean saved by bindView is unboxed here; each badge is set to VISIBLE or
		// INVISIBLE, so the cell keeps its layout space.
		if(Viewed.get(String.valueOf(position)))
		{
			iv.setVisibility(View.VISIBLE);
		}
		else
		{
			iv.setVisibility(View.INVISIBLE);
		}

		if(isPublic.get(String.valueOf(position)))
		{
			iv2.setVisibility(View.VISIBLE);
		}
		else
		{
			iv2.setVisibility(View.INVISIBLE);
		}

		// Action icon for the cell; its touch area is enlarged by 10 pixels on each side.
		ImageView i = (ImageView)v.findViewById(R.id.grid_object_action);

		expandTouchArea(i, 10);

		// Only visibility changes here; the click listener is attached below either way.
		if (isPublicFeed)
		{
			i.setVisibility(View.INVISIBLE);
		}

		i.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				// The menu depends on the current fragment tag. For "Public_feed" no items are
				// set, but a dialog is still created and shown at the end.
				String FragmentTag = Dashboard.getTag();

				if(FragmentTag.equals("Dchat"))
				{
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.getDefault());
					Date expdate = expdates.get(String.valueOf(position));
					Date currentdate = AppUtils.GetGMTdatetimeAsDate();
					String[] arrayMenu;

					// Milliseconds left before expiry. A negative value means the item has expired
					// and gets the receivedFileActions3 menu; for example, an expiry 90 seconds
					// away gives 90000.
					long Totaltime = expdate.getTime()-currentdate.getTime();
					
					if(Totaltime<0)
					{
						arrayMenu = mContext.getResources().getStringArray(R.array.receivedFileActions3);
					}
					else
					{
						// Unexpired received items get one of two menus, depending on whether the
						// item may be forwarded.
						if(forwardable.get(String.valueOf(position)))
						{
							arrayMenu = mContext.getResources().getStringArray(R.array.receivedFileActions);
						}
						else
						{
							arrayMenu = mContext.getResources().getStringArray(R.array.receivedFileActions2);
						}
					}

					builder.setTitle(mContext.getString(R.string.choose_action))
					.setItems(arrayMenu, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The 'which' argument contains the index position
							// of the selected item
							switch(which)
							{
							// Index 0 asks for confirmation and then deletes the received item.
							case 0:
								AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext);
								builder2.setTitle(mContext.getString(R.string.delete_file))                   
								.setMessage(mContext.getString(R.string.are_you_sure))
								.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// When the filtered list is already empty, the other
										// adapter's removeUser filter runs with the parent value
										// of the row bound last.
										if (filterdMapData.isEmpty())
										{
											_mExpandableListItemAdapter.removeUser().filter(Parent);
										}
										// Drops the stored "received_data" entry from the
										// "com.torvetor" preferences file.
										prefs = mContext.getSharedPreferences(
												"com.torvetor", Context.MODE_PRIVATE);
										editor = prefs.edit();
										editor.remove("received_data");
										editor.commit();
										forwardable.remove(position);
										expdates.remove(position);
										Viewed.remove(position);
										isPublic.remove(position);
										ids.remove(position);
										Dashboard.refreshit[1] = true;
										// The item id is read before
										// filterdMapData.remove(position), which moves every later
										// row down one place.
										filters.add(filterdMapData.get(position).get("itemId").toString());
										_mExpandableListItemAdapter.removeFile().filter(TextUtils.join(", ", filters));
										filterdMapData.remove(position);
										// Sends a background DELETE to "/share/remove/" plus the
										// id, with "received" as the second parameter.
										silentWS b = new silentWS();
										b.execute("/share/remove/"+ids.get(String.valueOf(position)).toString(),"received",null,null);
									}})
									.setNegativeButton(mContext.getString(R.string.no), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									}).show();
								break;
							// Index 1 fires an item click on the grid that is the icon's
							// grandparent, as if the cell itself had been tapped.
							case 1:
								ExpandableHeightGridView gridView = ((ExpandableHeightGridView)((v.getParent()).getParent()));
								gridView.performItemClick(((ExpandableHeightGridView)((v.getParent()).getParent())), position, position);
								break;
							case 2:
								AddRecipient(position);
								break;

							}
						}
					});
				}
				else if(FragmentTag.equals("Shared_files"))
				{
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.getDefault());
					Date expdate = expdates.get(String.valueOf(position));
					Date currentdate = AppUtils.GetGMTdatetimeAsDate();
					String[] arrayMenu;

					long Totaltime = expdate.getTime()-currentdate.getTime();
					
					if(Totaltime<0)
					{
						arrayMenu = mContext.getResources().getStringArray(R.array.receivedFileActions3);
					}
					else
					{
						// Unexpired private items get shareFileActions, with its third entry
						// relabelled to show the opposite of the current forwarding state; that
						// array must have at least three entries.
						if(!isPublic.get(String.valueOf(position)))
						{
							arrayMenu = mContext.getResources().getStringArray(R.array.shareFileActions);
							if(!forwardable.get(String.valueOf(position)))
							{
								arrayMenu[2] = mContext.getString(R.string.allow_forwarding);
							}
							else
							{
								arrayMenu[2] = mContext.getString(R.string.deny_forwarding);
							}
						}
						else
						{
							// Unexpired public items get the shorter shareFileActions2 menu.
							arrayMenu = mContext.getResources().getStringArray(R.array.shareFileActions2);
						}
					}

					builder.setTitle(mContext.getString(R.string.choose_action))
					.setItems(arrayMenu, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The 'which' argument contains the index position
							// of the selected item
							if (isPublic.get(String.valueOf(position)))
							{
								Activity activity = (Activity) mContext;
								switch (which) {
								case 0:
									AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext);
									builder2.setTitle(mContext.getString(R.string.delete_file))                   
									.setMessage(mContext.getString(R.string.are_you_sure))
									.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// Removes the row first and redraws the grid before
											// clearing the cached data and sending the request.
											filterdMapData.remove(position);
											notifyDataSetChanged();
											Activity activity = (Activity) mContext;
											// getPreferences uses the activity's own preferences
											// file, not the "com.torvetor" file the received
											// branch clears.
											prefs = activity.getPreferences(Context.MODE_PRIVATE);
											editor = prefs.edit();
											editor.remove("shared_data");
											editor.commit();
											forwardable.remove(position);
											expdates.remove(position);
											Viewed.remove(position);
											isPublic.remove(position);
											ids.remove(position);
											silentWS b = new silentWS();
											// Background DELETE to "/file/" plus the id, with
											// "shared" as the second parameter.
											b.execute("/file/"+ids.get(String.valueOf(position)).toString(),"shared",null,null);
										}})
										.setNegativeButton(mContext.getString(R.string.no), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												dialog.dismiss();
											}
										}).show();
									break;
								case 1:
									// Lists every activity that handles a text/plain ACTION_SEND
									// and builds one share intent for each activity that passes
									// the name checks.
									final List<Intent> targetedShareIntents = new ArrayList<Intent>();
									// Basic share intent used to find the
									// compatible apps
									Intent chkIntent = new Intent();
									chkIntent.setAction(Intent.ACTION_SEND);
									chkIntent.setType("text/plain");

									final List<ResolveInfo> resInfo = mContext.getPackageManager()
											.queryIntentActivities(chkIntent, 0);

									if (!resInfo.isEmpty()) {
										for (ResolveInfo info : resInfo) {
											Intent targetedShare = new Intent(
													Intent.ACTION_SEND);
											targetedShare.setType("text/plain");
											// Skips targets whose activity name contains any of
											// these substrings, or whose package name contains
											// "firefox".
											if (!info.activityInfo.name.contains("bluetooth") && !info.activityInfo.name.contains("docs") && !info.activityInfo.name.contains("keep") && !info.activityInfo.name.contains("nfc") && !info.activityInfo.packageName.contains("firefox") && !info.activityInfo.name.contains("gingersoftware") && !info.activityInfo.name.contains("zxing")) {

												// Facebook targets other than messenger get the
												// FBDialog activity with the viewer link as the
												// "link" extra, not a direct send.
												if(info.activityInfo.name.contains("facebook") && !info.activityInfo.name.contains("messenger"))
												{
													Activity a = (Activity) mContext;
													final Intent i = new Intent(a,FBDialog.class);
													i.putExtra("link", mContext.getResources().getString(R.string.server)+"/public/viewer/"+ urls.get(String.valueOf(position)));
													targetedShareIntents.add(i);

												}
												else if(info.activityInfo.name.contains("pinterest"))
												{

													// Pinterest gets an ACTION_VIEW intent on a
													// pinterest URI, with the viewer url and image url
													// URL-encoded.
													String url = mContext.getResources().getString(R.string.server)+"/public/viewer/"+ urls.get(String.valueOf(position));
													String imageUrl = "https://media.example/images/invisible_infographic.png";
													String description = mContext.getResources().getString(R.string.public_share_message);
													String shareUrl = String.format("pinterest://www.pinterest.com/pin/create/link/?url=%s&media=%s&description=%s", urlEncode(url), urlEncode(imageUrl), description);
													Intent share = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
													targetedShareIntents.add(share);

												}
												else
												{
													// Every other target gets the share message, a
													// newline and the viewer link as text. The package
													// is pinned so the intent opens only that app.
													targetedShare
													.putExtra(
															Intent.EXTRA_TEXT,
															mContext.getResources().getString(R.string.public_share_message)+"\n"+mContext.getResources().getString(R.string.server)+"/public/viewer/"+ urls.get(String.valueOf(position)));
													targetedShare.setPackage(info.activityInfo.packageName
															.toLowerCase());
													targetedShareIntents.add(targetedShare);
												}
											}
										}
										// The first surviving intent becomes the chooser's main
										// target and the rest are extra initial intents; when no
										// target passes the name checks no chooser is shown.
										if (!targetedShareIntents.isEmpty()) {
											Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
													mContext.getString(R.string.share_with));
											chooserIntent.putExtra(
													Intent.EXTRA_INITIAL_INTENTS,
													targetedShareIntents.toArray(new Parcelable[] {}));
											// Started from the activity that mContext is cast to,
											// so this path requires the adapter's context to be an
											// Activity.
											activity.startActivity(chooserIntent);
										}
									}
									break;
								case 2: // set unset timer
									// Splits the remaining time into whole days plus leftover
									// hours and minutes. For example, 93,780,000 ms gives days 1,
									// hours 26 % 24 = 2, and minutes 1563 % 60 = 3.
									Date expdate = expdates.get(String.valueOf(position));
									Date currentdate = AppUtils.GetGMTdatetimeAsDate();

									long Totaltime = expdate.getTime()-currentdate.getTime();
									long minutes = (Totaltime/(1000 * 60)) % 60;
									long hours = (Totaltime/(1000 * 60 * 60)) % 24;
									long days = (Totaltime/(1000 * 60 * 60 * 24));
									// Only unexpired items open SetTimer, with request code 3 and
									// flag true; the shared-files refresh flag is also set.
									if(Totaltime>0)
									{
										Intent in = new Intent(activity, SetTimer.class);
										in.putExtra("d", days);
										in.putExtra("h", hours);
										in.putExtra("m", minutes);
										in.putExtra("id", ids.get(String.valueOf(position)).toString());
										in.putExtra("flag", true);
										activity.startActivityForResult(in, 3);
										Dashboard.refreshit[Dashboard.SHARED_FILES_INDEX] = true;
									}
									else
									{
										MessageHandler.getInstance(mContext).showLongToastMessage(mContext.getString(R.string.file_expired));
									}
									break;
								}
							}
							else
							{
								switch(which)
								{
								case 0:
									AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext);
									builder2.setTitle(mContext.getString(R.string.delete_file))                   
									.setMessage(mContext.getString(R.string.are_you_sure))
									.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// Same deletion as the public case, except the Viewed
											// and isPublic caches are left alone and the
											// shared-files refresh flag is set.
											filterdMapData.remove(position);
											notifyDataSetChanged();
											Activity activity = (Activity) mContext;
											prefs = activity.getPreferences(Context.MODE_PRIVATE);
											editor = prefs.edit();
											editor.remove("shared_data");
											editor.commit();
											forwardable.remove(position);
											expdates.remove(position);
											ids.remove(position);
											Dashboard.refreshit[Dashboard.SHARED_FILES_INDEX] = true;
											silentWS b = new silentWS();
											b.execute("/file/"+ids.get(String.valueOf(position)).toString(),"shared",null,null);
										}})
										.setNegativeButton(mContext.getString(R.string.no), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												dialog.dismiss();
											}
										}).show();
									break;
								case 1:
									AddRecipient(position);
									break;
								case 2: // toggle forwarding
									// Builds {"forwardable": x}, where x is the opposite of the
									// cached flag, and flips the cache at once, so the menu label
									// swaps the next time it opens without waiting for the server.
									JSONObject data = new JSONObject();
									try {					
										if(!forwardable.get(String.valueOf(position)))
										{
											data.put("forwardable", true);
											forwardable.put(String.valueOf(position), true);
										}
										else
										{
											data.put("forwardable", false);
											forwardable.put(String.valueOf(position), false);
										}

									} catch (JSONException e1) {
										e1.printStackTrace();
									}		
									// AsyncCallWS takes the JSON body first and the path second,
									// using the "PUT" method given here.
									AsyncCallWS b = new AsyncCallWS(mContext,"PUT");
									b.execute(data.toString(),"/file/"+ids.get(String.valueOf(position)).toString(),null,null);
									break;
								// The same timer flow as the public case, at index 3 because the
								// private menu has one more entry before it.
								case 3: // set unset timer
									Activity activity = (Activity) mContext;
									Date expdate = expdates.get(String.valueOf(position));
									Date currentdate = AppUtils.GetGMTdatetimeAsDate();

									long Totaltime = expdate.getTime()-currentdate.getTime();
									long minutes = (Totaltime/(1000 * 60)) % 60;
									long hours = (Totaltime/(1000 * 60 * 60)) % 24;
									long days = (Totaltime/(1000 * 60 * 60 * 24));

									if(Totaltime>0)
									{
										Intent in = new Intent(activity, SetTimer.class);
										in.putExtra("d", days);
										in.putExtra("h", hours);
										in.putExtra("m", minutes);
										in.putExtra("id", ids.get(String.valueOf(position)).toString());
										in.putExtra("flag", true);
										activity.startActivityForResult(in, 3);
										Dashboard.refreshit[Dashboard.SHARED_FILES_INDEX] = true;
									}
									else
									{
										MessageHandler.getInstance(mContext).showLongToastMessage(mContext.getString(R.string.file_expired));
									}
									break;

								}

							}
						}

					});
				}
				else if(FragmentTag.equals("Public_feed"))
				{

				}
				// A dialog is created and shown for every tag, including tags that add no menu
				// items.
				AlertDialog dialog = builder.create();
				dialog.show();

			}
		});




		return v;
	}
	/**
	 * Reuses the recycled view when one is given, otherwise inflates a new one without attaching
	 * it to the parent. Either way the view is then bound.
	 */
	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) 
	{    
		View v;    
		if (convertView == null) 
		{        
			v = mInflater.inflate(resource, parent, false);    
		} 
		else 
		{        
			v = convertView;    
		}    
		bindView(position, v);    
		return v;
	}    

	/**
	 * Follows SimpleAdapter's default binding, but reads from filterdMapData and first saves the
	 * row's metadata into the position caches.
	 */
	private void bindView(int position, View view) 
	{
		// For a null row map, nothing is bound and the caches keep their previous values for this
		// position.
		final Map dataSet = filterdMapData.get(position);

		if (dataSet == null) 
		{        
			return;    
		}      

		final ViewBinder binder = super.getViewBinder();
		final int count = to.length;

		// Extra keys after the bound ones carry the item's metadata
		ids.put(String.valueOf(position), (String) dataSet.get(from[count]));
		// A single field, so the row bound last decides the parent used by the received-delete
		// branch.
		Parent = (String) dataSet.get(from[count+1]);
		forwardable.put(String.valueOf(position), (Boolean) dataSet.get(from[count+2]));
		// The expiry value must be a non-null Long holding epoch milliseconds; it is unboxed and
		// wrapped in a Date.
		expdates.put(String.valueOf(position), new Date((long)dataSet.get(from[count+3])));
		Viewed.put(String.valueOf(position), (Boolean) dataSet.get(from[count+4]));
		isPublic.put(String.valueOf(position), (Boolean) dataSet.get(from[count+5]));
		urls.put(String.valueOf(position), (String) dataSet.get(from[count+6]));

		// Binds only the first count keys. Target views that are missing from the layout are
		// skipped.
		for (int i = 0; i < count; i++) 
		{  
			final View v = view.findViewById(to[i]);
			if (v != null) 
			{ 
				final Object data = dataSet.get(from[i]);

				// A null value is bound as an empty string.
				String text = data == null ? "" : data.toString();
				if (text == null) { text = ""; }
				boolean bound = false;

				// A custom ViewBinder goes first; when it returns true, the default handling below
				// is skipped for that view.
				if (binder != null) 
				{ 
					bound = binder.setViewValue(v, data, text);
				}   

				if (!bound) 
				{
					// Checkable views take Boolean values. Ones that are also TextViews fall back
					// to text, and any other Checkable throws.
					if (v instanceof Checkable) 
					{                
						if (data instanceof Boolean) 
						{                    
							((Checkable) v).setChecked((Boolean) data);                
						} 
						else if (v instanceof TextView) 
						{                    
							setViewText((TextView) v, text);                
						} 
						else 
						{                    
							throw new IllegalStateException(v.getClass().getName() +     
									" should be bound to a Boolean, not a " +     
									(data == null ? "<unknown type>" : data.getClass()));               
						}            
					} 
					else if (v instanceof TextView) 
					{                
						setViewText((TextView) v, text);                
					} 
					else if (v instanceof ImageView) 
					{                
						// Integer values are image resource ids and Bitmaps are set directly.
						// Anything else goes, as text, to SimpleAdapter's string overload, which
						// reads it as a resource id or a URI.
						if (data instanceof Integer) 
						{                    
							setViewImage((ImageView) v, (Integer) data); 
						} 
						else if (data instanceof Bitmap) 
						{                    
							setViewImage((ImageView) v, (Bitmap) data); 
						}
						else 
						{                    
							setViewImage((ImageView) v, text);                
						}            
					} 
					else 
					{                
						// Any other view type cannot be bound and throws.
						throw new IllegalStateException(v.getClass().getName() + " is not a " +     
								" view that can be bounds by this SimpleAdapter");            }        
				}    
			}
		}
	}   

	/**
	 * Bitmap overload, because SimpleAdapter itself offers only int and String forms.
	 */
	private void setViewImage(ImageView v, Bitmap bmp) 
	{
		v.setImageBitmap(bmp);    
	}
	/**
	 * Keeps rows whose "itemText" contains the constraint, ignoring case; for example, "rep" keeps
	 * "Report.pdf". Lowercasing uses the default locale.
	 */
	@SuppressLint("DefaultLocale") 
	public Filter getFilter()
	{
		return new Filter() 
		{
			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				if (constraint == null || constraint.length() == 0)
				{
					// No filter implemented we return all the list
					results.values = map;

					results.count = map.size();
				}
				else 
				{
					// We perform filtering operation
					final List<Map<String, ?>> filterResultsData = new ArrayList<Map<String, ?>>();

					for (final Map<String, ?> data : map) 
					{
						// Requires a non-null "itemText" in every row of map.
						if(data.get("itemText").toString().toLowerCase().contains(constraint.toString().toLowerCase()))
						{

							filterResultsData.add(data);
						}


					}

					results.values = filterResultsData;

					results.count = filterResultsData.size();


				} 

				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults res) 
			{
				// Runs on the UI thread: swaps in the new list, then asks the grid to redraw.
				filterdMapData =  (List<? extends Map<String, ?>>) res.values;

				notifyDataSetChanged();
			}
		};

	}

	/**
	 * Keeps every row whose "itemId" differs from the constraint. A row is dropped only when the
	 * constraint is a String equal to the id, since String.equals returns false for any other
	 * CharSequence.
	 */
	public Filter getFilterId()
	{
		return new Filter() 
		{
			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				if (constraint == null || constraint.length() == 0)
				{
					// No filter implemented we return all the list
					results.values = map;

					results.count = map.size();
				}
				else 
				{
					// We perform filtering operation
					final List<Map<String, ?>> filterResultsData = new ArrayList<Map<String, ?>>();

					for (final Map<String, ?> data : map) 
					{
						if(!data.get("itemId").toString().equals(constraint))
						{

							filterResultsData.add(data);
						}

					}

					results.values = filterResultsData;

					results.count = filterResultsData.size();


				} 

				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults res) 
			{
				filterdMapData =  (List<? extends Map<String, ?>>) res.values;

				notifyDataSetChanged();
			}
		};

	}

	/**
	 * Posting the work delays it until after layout, when the hit rect is valid. A parent holds
	 * only one TouchDelegate, so each call replaces the previous one; a 40x40 view with padding 10
	 * becomes a 60x60 target.
	 */
	public static void expandTouchArea(final View smallView, final int extraPadding) 
	{
		smallView.post(new Runnable() {
			public void run() {
				Rect rect = new Rect();
				// Get hit rect of smallView
				smallView.getHitRect(rect);
				// Increase hit rect
				rect.top -= extraPadding;
				rect.left -= extraPadding;
				rect.right += extraPadding;
				rect.bottom += extraPadding;
				// Delegate touches in the enlarged rect to smallView
				((View) smallView.getParent()).setTouchDelegate(new TouchDelegate(rect, smallView));
			}
		});
	}

	/**
	 * Form-encodes with UTF-8, so spaces become '+'. Returns an empty string if the encoding is
	 * unsupported.
	 */
	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.wtf("", "UTF-8 should always be supported", e);
			return "";
		}
	}

	/**
	 * Fills UserSession with the file id, the forwardable flag and the remaining time as days,
	 * hours and minutes, then opens ChooseRecipients with "addRecipients" set to true.
	 */
	private void AddRecipient(int position) {
		// Add recipients
		Activity activity = (Activity) mContext;
		Intent i = new Intent(activity, ChooseRecipients.class);
		i.putExtra("addRecipients", true);
		String id = ids.get(String.valueOf(position)).toString();

		// The sharing process is refreshed before the current file id is set, and that order is
		// kept here.
		UserSession.getInstance().refreshSharingProcess(id);

		UserSession.getInstance().setCurrentlySharingFileId(id, id);
		UserSession.getInstance().isForwardable = forwardable.get(String.valueOf(position));

		long expdate     = expdates.get(String.valueOf(position)).getTime();
		Date currentdate = AppUtils.GetGMTdatetimeAsDate();
		long Totaltime   = expdate - currentdate.getTime();
		// Splits the remaining milliseconds into whole days plus leftover hours and minutes.
		UserSession.getInstance().days = (int) (Totaltime / (1000 * 60 * 60 * 24));
		UserSession.getInstance().hours = (int) ((Totaltime / (1000 * 60 * 60)) % 24);
		UserSession.getInstance().minutes = (int) ((Totaltime / (1000 * 60)) % 60);
		activity.startActivity(i);
	}

	/**
	 * Runs a DELETE in the background to the server base plus params[0], passing params[1] to
	 * DeleteRequest. Errors are only printed, and the result goes unused because there is no
	 * onPostExecute.
	 */
	private class silentWS extends AsyncTask<String, Void, String> 
	{
		HttpResponse res;
		String response;

		@Override
		protected String doInBackground(String... params) {

			try 
			{
				// The server base address comes from the R.string.server resource.
				res = au.DeleteRequest(mContext.getResources().getString(R.string.server)+params[0].toString(), mContext, params[1].toString());             
				response = EntityUtils.toString(res.getEntity());
			} 
			catch(ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e) 
			{
				e.printStackTrace();

			} 
			catch (Resources.NotFoundException e) 
			{
				e.printStackTrace();

			} 
			catch (IOException e) 
			{
				e.printStackTrace();

			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			// Null when the request or the body read threw before response was assigned.
			return response;

		}
	}
}
