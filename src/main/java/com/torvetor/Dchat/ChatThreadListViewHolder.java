/*
 * Caches the five child views of a thread-list row, looked up by id once when the row is first
 * tagged, so rebinding skips the lookups; setChatThread records which thread the row currently
 * shows.
 */
package com.torvetor.Dchat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvetor.R;

public class  ChatThreadListViewHolder {
	public ChatThread chatThread = null;
	public ImageView rowUserImage = null;
	public TextView rowFromTo = null;
	public TextView rowTitle = null;
	public TextView rowDate = null;
	public TextView rowUnread = null; 
	public ChatThreadListViewHolder(View base) 
	{
		rowUserImage = (ImageView)base.findViewById(R.id.threads_user_pic);
		rowFromTo = (TextView)base.findViewById(R.id.threads_from);
		rowTitle = (TextView)base.findViewById(R.id.threads_title);
		rowDate = (TextView)base.findViewById(R.id.threads_date);
		rowUnread = (TextView)base.findViewById(R.id.threads_unread);
	}
	

	public void setChatThread(ChatThread ct)
	{
		chatThread = ct;
	}
}
