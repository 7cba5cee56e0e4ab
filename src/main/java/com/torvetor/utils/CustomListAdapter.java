/*
 * Binds a JSON array of shared entries to shared_row list rows. For each entry, getView loads a
 * rounded avatar with Picasso, sets the name, and switches three status icons between a dark and a
 * light drawable according to the blurViewer, viewed and removed booleans.
 */
package com.torvetor.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.torvetor.Controllers.TorvetorApplicationClass;
import com.torvetor.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomListAdapter extends BaseAdapter {
	 
	private Activity activity;
	private LayoutInflater inflater;
	private JSONArray sentItems;
 
	ImageLoader imageLoader =TorvetorApplicationClass.getInstance().getImageLoader();
	
	public CustomListAdapter(Activity activity,  JSONArray sentItems) {
		this.activity = activity;
		this.sentItems = sentItems;
	}
 
	@Override
	public int getCount() {
		return sentItems.length();
	}
 
	@Override
	public Object getItem(int location) {
		// Returns null when the index lookup throws, for example on an out-of-range position.
		Object object = null;
		try {
			object = sentItems.get(location);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
 
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the array changes.
		return position;
	}
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
 
		// Both the inflater and the image loader are fetched lazily, on the first row drawn.
		if (inflater == null)
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row is reused as is, and every field below is overwritten for the new
		// position.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.shared_row, null);
		if (imageLoader == null)
			imageLoader = TorvetorApplicationClass.getInstance().getImageLoader();
 
		ImageView thumbNail = (ImageView) convertView.findViewById(R.id.shared_list_thumbnail);
		TextView name = (TextView) convertView.findViewById(R.id.shared_list_name);
		ImageView view = (ImageView) convertView.findViewById(R.id.shared_list_view);
		ImageView blur = (ImageView) convertView.findViewById(R.id.shared_list_blur);
		ImageView link = (ImageView) convertView.findViewById(R.id.shared_list_link);
		JSONObject jo;
		try {
			jo = (JSONObject) sentItems.get(position);
		// A picture value starting with "/" is a server-relative path and gets the server resource
		// prefixed. For example, "/img/a.png" becomes the server string followed by "/img/a.png",
		// while any other value is loaded as given.
		if (!jo.getString("picture").startsWith("/")) {
		Picasso.with(activity)
		    .load(jo.getString("picture"))
		    .transform(new RoundedTransformation(200, 0))
		    .placeholder(R.drawable.unknown_user)
		    .into(thumbNail);
		} else {
			Picasso.with(activity)
		    .load(activity.getResources().getString(R.string.server)+jo.getString("picture"))
		    .transform(new RoundedTransformation(200, 0))
		    .placeholder(R.drawable.unknown_user)
		    .into(thumbNail);
		}
		
		name.setText(jo.getString("name").toString());
					
			// Each flag selects the dark drawable when true and the light one otherwise.
			if (jo.getBoolean("blurViewer")) {
				blur.setImageResource(R.drawable.abc_ab_bottom_solid_dark_holo);
			} else{
				blur.setImageResource(R.drawable.abc_ab_bottom_solid_light_holo);
			}
			
			if (jo.getBoolean("viewed")) {
				view.setImageResource(R.drawable.abc_ab_bottom_solid_dark_holo);
			} else{
				view.setImageResource(R.drawable.abc_ab_bottom_solid_light_holo);
			}
			
			if (jo.getBoolean("removed")) {
				link.setImageResource(R.drawable.abc_ab_bottom_solid_dark_holo);
			} else{
				link.setImageResource(R.drawable.abc_ab_bottom_solid_light_holo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
 
		return convertView;
	}
 
}
