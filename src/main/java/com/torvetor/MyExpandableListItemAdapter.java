/*
 * Adapts a list of users into expandable cards: each title row shows a user's thumbnail, name,
 * mail and unread counter, and the expanded content is a two-column grid of that user's files.
 * Tapping a title collapses the cards, toggles the tapped one and stores its index in TitlePos.
 * The grid's item click later reads TitlePos to find the user whose file was tapped. A file click
 * builds a JSON request and payload and passes them to AsyncCallWS, with the hosting Context as
 * the completion listener. Three Filter factories rebuild filteredUsers from the untouched users
 * list, and every view lookup indexes filteredUsers. isPublicFeed picks the public or private
 * viewer endpoint and is also given to each grid adapter.
 */
package com.torvetor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torvetor.Controllers.MessageHandler;
import com.torvetor.model.User;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AppUtils;
import com.torvetor.utils.AsyncCallWS;
import com.torvetor.utils.ExpandableHeightGridView;
import com.torvetor.utils.ExtendedSimpleAdapter;
import com.torvetor.utils.RoundedTransformation;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items are Integer indices rather than User objects, so each position resolves its user through
 * whatever list filteredUsers currently holds.
 */
public class MyExpandableListItemAdapter extends ExpandableListItemAdapter<Integer> {

	private final Context mContext;
	Bitmap bmp = null;
	/**
	 * Full, unfiltered list; every filter reads from it, so each new query starts again from all
	 * users.
	 */
	private List<User> users;
	/**
	 * Starts as the same list reference as users and is replaced by each filter's publishResults;
	 * all rows and clicks read from it.
	 */
	private List<User> filteredUsers;
	/**
	 * Index of the last tapped title, read later by the grid click listener, so a file click
	 * resolves against the user whose card was last tapped.
	 */
	public int TitlePos;
	/**
	 * Overwritten by every getMenuAdapter call, so it holds the adapter of the most recently built
	 * grid.
	 */
	ExtendedSimpleAdapter simperAdapter;
	AppUtils au = AppUtils.getInstance();
	public boolean isPublicFeed = false;

	/**
	 * Registers one Integer item per user with the base adapter, for example items 0, 1 and 2 for
	 * three users.
	 */
	public MyExpandableListItemAdapter(final Context context, final List<User> Users) {
		super(context, R.layout.activity_expandablelistitem_card, R.id.activity_expandablelistitem_card_title,
				R.id.activity_expandablelistitem_card_content);
		mContext = context;
		users = Users;
		filteredUsers = Users;
		
		for(int i = 0; i < filteredUsers.size();i++){
			add(i);
		}
	}

	/**
	 * Follows the filtered list, so the row count shrinks or grows with each published filter
	 * result.
	 */
	public int getCount() {
		return filteredUsers.size();
	}

	@Override
	public View getTitleView(final int position, View convertView, final ViewGroup parent) {
		View tv = convertView;
		if (tv == null) {
			tv = new View(mContext);
		}
		
		// A new row is inflated on every call, so the listener and counter visibility set below
		// always apply to a fresh view.
		tv=LayoutInflater.from(mContext).inflate(R.layout.list_item, null);
        TextView title = (TextView) tv.findViewById(R.id.list_name);
        TextView mail = (TextView) tv.findViewById(R.id.list_mail);
        TextView count = (TextView) tv.findViewById(R.id.list_notification_counter_text);
        ImageView count_image = (ImageView) tv.findViewById(R.id.list_notification_counter);
        ImageView thumbNail = (ImageView) tv.findViewById(R.id.list_thumbnail);
         // A single space or an empty string marks a user without a thumbnail and falls back to
         // the placeholder. Any other value goes to Picasso.
         if(!filteredUsers.get(position).getThumbnailUrl().trim().isEmpty()){
			Picasso
             .with(this.mContext)
             .load(this.filteredUsers.get(position).getThumbnailUrl())
             .transform(new RoundedTransformation(200,0))
             .placeholder(R.drawable.unknown_user)
             .into(thumbNail);
         }else{
        	 thumbNail.setImageResource(R.drawable.unknown_user);
         }

        title.setText(this.filteredUsers.get(position).getName());
        mail.setText(this.filteredUsers.get(position).getMail());
        // The counter text and badge are made visible only for a count above zero; otherwise they
        // keep the layout's own visibility.
        if(filteredUsers.get(position).getcounter() > 0){
        	count.setVisibility(View.VISIBLE);
        	count_image.setVisibility(View.VISIBLE);
        	count.setText(String.valueOf(filteredUsers.get(position).getcounter()));
        }
        
        tv.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				// Every card is collapsed before the toggle, so the tapped card is the only one
				// left open after the tap.
				for(int i = 0 ;i < filteredUsers.size();i++){
					collapse(i);
				}
				toggle(position);
				TitlePos = position;
				
			}
        	
        });
        
		return tv;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getContentView(final int position, View convertView, final ViewGroup parent) {
		// Grid settings are applied only when a new grid is created; a recycled grid keeps them
		// and just receives a new adapter below.
		ExpandableHeightGridView View = (ExpandableHeightGridView) convertView;
		if (View == null) {
			View = new ExpandableHeightGridView(mContext,null);
			View.setNumColumns(2);
			View.setHorizontalSpacing(10);
			View.setVerticalSpacing(10);
			View.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			View.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			View.setExpanded(true);
			
		}
		// A fresh adapter is built on every call from the current user's files and wrapped so its
		// items fade in.
		AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(getMenuAdapter(position));
		alphaInAnimationAdapter.setAbsListView(View);
		assert alphaInAnimationAdapter.getViewAnimator() != null;
		View.setAdapter(alphaInAnimationAdapter);
		View.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try{
				
					JSONObject request = new JSONObject();
					request.put("isNewPath", true);
					request.put("useToken", true);
					
					// viewer URL ends with the last five characters of the session user id
					String u1 = mContext.getResources().getString(R.string.server) + "/viewer" 
							+ "/" + filteredUsers.get(TitlePos).getFile(position).getUrlId()
							+ "/" + UserSession.getInstance().userId.substring(UserSession.getInstance().userId.length()-5, UserSession.getInstance().userId.length());
					JSONObject data = new JSONObject();	
					data.put("senderUserId",filteredUsers.get(TitlePos).getId());
					data.put("name", filteredUsers.get(TitlePos).getFile(position).getName());
					data.put("fileId", filteredUsers.get(TitlePos).getFile(position).getFileId());
					data.put("type", filteredUsers.get(TitlePos).getFile(position).getType());
					data.put("forward", filteredUsers.get(TitlePos).getFile(position).getForwardeable());
					data.put("public", filteredUsers.get(TitlePos).getFile(position).getPublic());
					data.put("expdate", filteredUsers.get(TitlePos).getFile(position).getExpDate());
					data.put("senderName", filteredUsers.get(TitlePos).getName());
					Log.i("a",filteredUsers.get(TitlePos).toString() );
					
					// An empty Facebook id makes the mail address the sender identifier.
					if(filteredUsers.get(TitlePos).getFacebookId().equals("")){
						data.put("senderMailOrFacebookId", filteredUsers.get(TitlePos).getMail());
					}else{
						data.put("senderMailOrFacebookId", filteredUsers.get(TitlePos).getFacebookId());
					}
					
					// Only public files carry a public viewer URL in the payload's u2 field;
					// private files send an empty string.
					if(filteredUsers.get(TitlePos).getFile(position).getPublic() == true){
						data.put("u2", mContext.getResources().getString(R.string.server) + "/public/viewer/" + filteredUsers.get(TitlePos).getFile(position).getUrlId());	
					}else{
						data.put("u2","");
					}
					
					// This local u2 is the endpoint path prefix, separate from the payload field
					// of the same name.
					String u2 = "";
					if(isPublicFeed){
						u2 = "/public/viewer/mobile";
					}else{
						u2 = "/viewer/mobile";
					}
					
					// The hosting Context must implement AsyncTaskCompleteListener; otherwise this
					// cast throws ClassCastException, which neither catch below handles.
					AsyncTaskCompleteListener<String> act = (AsyncTaskCompleteListener<String>) mContext;
					AsyncTask<String, String, String> task = new AsyncCallWS(mContext, "POST2", act, 100);
					
					// Arguments in order: request flags, endpoint path plus the file's urlId,
					// viewer URL u1, payload JSON.
					task.execute(request.toString(),u2 + "/" + filteredUsers.get(TitlePos).getFile(position).getUrlId(),u1,data.toString());
				}catch (JSONException e){
					e.printStackTrace();
					showErrorMessage();
				}catch(IndexOutOfBoundsException io){
					io.printStackTrace();
					showErrorMessage();
				}
				
			}
			
		});
		return View;
	}
	
	
	/**
	 * Shared by both catch blocks so any failed file click shows the same short toast.
	 */
	protected void showErrorMessage(){
		MessageHandler.getInstance(mContext).showShortToastMessage(mContext.getString(R.string.error_opening_file));
	}

	/**
	 * Builds one map per file of the user at pos; grid cells keep the order of that user's files.
	 */
	private SimpleAdapter getMenuAdapter(final int pos) {

		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		
		for (int j = 0; j < filteredUsers.get(pos).getFiles().size(); j++) {
			HashMap<String, Object> map = new HashMap<String, Object>();		
			map.put("parentName", filteredUsers.get(pos).getName());
			map.put("itemImage", filteredUsers.get(pos).getFile(j).getImage());
			map.put("itemText", filteredUsers.get(pos).getFile(j).getName());
			map.put("itemType", filteredUsers.get(pos).getFile(j).getType());
			// A countdown is shown only for files not flagged deleted; deleted files get an empty
			// date text.
			if(filteredUsers.get(pos).getFile(j).getDelete() == false){		
				Date now = AppUtils.GetGMTdatetimeAsDate();
		   		
				long diff = filteredUsers.get(pos).getFile(j).getExpDate() - now.getTime();
				
		   		// Worked example: diff 93,780,000 ms gives 1563 minutes mod 60 = 3, 26 hours mod
		   		// 24 = 2, and 1 day, shown as "1d 2h 3m".
		   		long diffMinutes = (diff / (60 * 1000)) % 60;
		   		long diffHours = (diff / (60 * 60 * 1000)) % 24;
		   		long diffDays = diff / (60 * 60 * 1000 * 24);
		   		map.put("itemDate", diffDays + "d " + diffHours + "h " + diffMinutes + "m");
		   		
			}else{
				map.put("itemDate", "");
			}
			map.put("itemButton", filteredUsers.get(pos).getFile(j).getButton());
			map.put("itemId", filteredUsers.get(pos).getFile(j).getFileId());
			map.put("forwardable", filteredUsers.get(pos).getFile(j).getForwardeable());
			map.put("itemExpDate", filteredUsers.get(pos).getFile(j).getExpDate());
			map.put("Viewed", filteredUsers.get(pos).getFile(j).getViewed());
			map.put("isPublic", filteredUsers.get(pos).getFile(j).getPublic());
			map.put("urlId", filteredUsers.get(pos).getFile(j).getUrlId());
			data.add(map);
		}


		// The first five keys pair in order with the five view ids; the adapter also receives this
		// outer adapter and the current isPublicFeed.
		simperAdapter = new ExtendedSimpleAdapter(mContext, data, R.layout.grid_object, new String[] { "itemImage", "itemText", "itemType", "itemDate", "itemButton", "itemId" , "parentName", "forwardable", "itemExpDate", "Viewed", "isPublic", "urlId" }, 
				new int[] { R.id.grid_object_pic, R.id.grid_object_name, R.id.grid_object_button_Text, R.id.grid_object_date, R.id.grid_object_button },this, this.isPublicFeed);
		return simperAdapter;
	}

	
	@SuppressLint("DefaultLocale")
	public Filter removeUser(){
	     return new Filter() {
	    		@SuppressWarnings("unchecked")
				@Override
	            protected void publishResults(CharSequence charSequence, FilterResults filterResults) 
	            {
	                // Replaces the shown list and redraws; getCount then reports the new size.
	                filteredUsers = (List<User>) filterResults.values;
	                notifyDataSetChanged(); 
	            }

	            @Override
	            protected FilterResults performFiltering(CharSequence charSequence) 
	            {
	                FilterResults results = new FilterResults();
	                
	                // Null and empty queries both mean no filtering and publish the original users
	                // list itself.
	                if (charSequence == null || charSequence.length() == 0) 
	                {
	                    results.values = users;
	                    results.count = users.size();
	                }
	                else
	                {
	                    List<User> filterResultsData = new ArrayList<User>();

	                    for (User data : users) 
	                    {
	                        if (!data.getName().toLowerCase().equals((String.valueOf(charSequence).toLowerCase()))) 
	                        {
	                        	filterResultsData.add(data);
	                        }
	                    }
	                    results.values = filterResultsData;
	                    results.count = filterResultsData.size();
	                }
	                return results;
	            }
	        };

	}
	
	@SuppressLint("DefaultLocale")
	public Filter removeFile(){
	     return new Filter() {
	    	
	    	@SuppressWarnings("unchecked")
			@Override
	        protected void publishResults(CharSequence charSequence, FilterResults filterResults) 
	        {
	            filteredUsers = (List<User>) filterResults.values;
	            notifyDataSetChanged(); 
	        }
	        

	        @Override
	        protected FilterResults performFiltering(CharSequence charSequence) 
	        {
	            FilterResults results = new FilterResults();
	            
	            if (charSequence == null || charSequence.length() == 0) 
	            {
	                results.values = users;
	                results.count = users.size();
	            }
	            else
	            {
	                List<User> filterResultsData = new ArrayList<User>();
	                List<User> tmp = new ArrayList<User>();
	           
	                int t = 0;
	                
	                for (User data : users) 
                    {
                    	// One copy per user, built from name, thumbnail, mail, id and Facebook id;
                    	// index t pairs each copy with the user at the same position.
                    	tmp.add(new User(data.getName(),data.getThumbnailUrl(), data.getMail(), data.getId(), data.getFacebookId()));
                    }
	                
	                for (User data : users) 
	                {
	                	for(int y = 0; y < data.getFiles().size();y++){
	                		
	                		// Splits on comma-space, so "a1, b2" becomes {"a1", "b2"}; the file id
	                		// is lowercased before lookup, so only lowercase entries can match.
	                		// The set is rebuilt for each file with the same contents.
	                		Set<String> items = new HashSet<String>(Arrays.asList(charSequence.toString().split(", "))); 
	                		
	                		if(!items.contains(data.getFile(y).getFileId().toLowerCase()))
                            {
	                			tmp.get(t).getFiles().add(data.getFile(y));
                            }
	                	}
                        
                        // A copy with no remaining files is left out of the result entirely.
                        if(tmp.get(t).getFiles().size() > 0){
                        	filterResultsData.add(tmp.get(t));
                        }
 
                        // t advances for every user, kept or dropped, so it stays aligned with the
                        // copies in tmp.
                        t++;
	                }
	                results.values = filterResultsData;
	                results.count = filterResultsData.size();
	            }
	            return results;
	        }
	    };

	}
	
	@SuppressLint("DefaultLocale")
	public Filter getFilter(){
	     return new Filter() {
	    	
	    	@SuppressWarnings("unchecked")
			@Override
	        protected void publishResults(CharSequence charSequence, FilterResults filterResults) 
	        {
	            filteredUsers = (List<User>) filterResults.values;
	            notifyDataSetChanged(); 
	        }
	        

	        @Override
	        protected FilterResults performFiltering(CharSequence charSequence) 
	        {
	            FilterResults results = new FilterResults();
	            
	            if (charSequence == null || charSequence.length() == 0) 
	            {
	                results.values = users;
	                results.count = users.size();
	            }
	            else
	            {
	                List<User> filterResultsData = new ArrayList<User>();
	                List<User> tmp = new ArrayList<User>();
	           
	                int t = 0;
	                
	                for (User data : users) 
                    {
                    	tmp.add(new User(data.getName(),data.getThumbnailUrl(), data.getMail(), data.getId(), data.getFacebookId()));
                    }
	                
	                for (User data : users) 
	                {
	                    // Both the name and the query are lowercased, so the match ignores case.
	                    if (!data.getName().toLowerCase().contains(String.valueOf(charSequence).toLowerCase())) 
	                    {
	                    	for(int y = 0; y < data.getFiles().size();y++){
	                    	
	                        	if(data.getFile(y).getName().toLowerCase().contains(String.valueOf(charSequence).toLowerCase()))
	                            {
	                        		tmp.get(t).getFiles().add(data.getFile(y));

	                            }
	                    	}
	                        
	                        if(tmp.get(t).getFiles().size() > 0){
	                        	filterResultsData.add(tmp.get(t));
	                        }
	                     }else{
	                    	 // The original user object is added, with all of its files.
	                    	 filterResultsData.add(data);
	                     }
	                    
	                    // Incremented for every user so tmp.get(t) always matches the current
	                    // user.
	                    t++;
	                }
	                results.values = filterResultsData;
	                results.count = filterResultsData.size();
	            }
	            return results;
	        }
	    };

	}


	/**
	 * isPublicFeed is read when grids are built and again when a file is clicked, so a change
	 * affects later grids and clicks.
	 */
	public void setPublicFeed(boolean b) {
		isPublicFeed = b;
		
	}




}
